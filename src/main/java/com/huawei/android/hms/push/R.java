package com.huawei.android.hms.push;

public final class R
{

	public static final class layout
	{

		public static int hwpush_trans_activity;

	}

}
