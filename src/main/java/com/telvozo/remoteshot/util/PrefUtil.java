/*
 * Wraps a private SharedPreferences file as a singleton and hands out the stored connection code,
 * creating the code on the first request.
 */
package com.telvozo.remoteshot.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtil {

    private static final String PREF_NAME = "remote_shot";
    private static final String KEY_SECRET_CODE = "secret_code";

    private static PrefUtil prefUtil;
    private SharedPreferences preferences;

    private PrefUtil(Context context) {
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static PrefUtil getInstance(Context context) {
        if (prefUtil == null)
            prefUtil = new PrefUtil(context.getApplicationContext());
        return prefUtil;
    }

    /*
    * 连接码: 首次使用时生成4位随机数字并保存, 热点名, 密码和摄像头标题都由它得出
    * */
    public String getSecretCode() {
        String code = preferences.getString(KEY_SECRET_CODE, null);
        if (code == null) {
            code = TextUtil.randomNumber(4);
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the next call in this process reads the same code.
            preferences.edit().putString(KEY_SECRET_CODE, code).apply();
        }
        return code;
    }
}
