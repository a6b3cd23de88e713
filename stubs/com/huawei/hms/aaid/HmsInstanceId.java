/*
 * Stand-in for Huawei's push SDK (HMS Core), which Maven Central does not serve. It holds only what
 * HmsPushInit calls and has no push service behind it: the token is a digest of the app id, the
 * scope and the package name, so the same app always gets the same token.
 */
package com.huawei.hms.aaid;

import android.content.Context;

import java.security.MessageDigest;

public class HmsInstanceId {
    private final Context ctx;

    private HmsInstanceId(Context ctx) {
        this.ctx = ctx;
    }

    public static HmsInstanceId getInstance(Context ctx) {
        return new HmsInstanceId(ctx);
    }

    public String getToken(String appId, String scope) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((appId + "|" + scope + "|" + ctx.getPackageName()).getBytes("UTF-8"));
        StringBuilder sb = new StringBuilder();
        for (byte b : hash) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
