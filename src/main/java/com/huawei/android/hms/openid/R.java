package com.huawei.android.hms.openid;

public final class R {


    public static final class string {

        public static int push_cat_body = 0;
        public static int push_cat_head = 0;
    }
}
