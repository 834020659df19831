package com.brivetor.sybertv.main.util;

import android.content.Context;
import android.preference.PreferenceManager;

import com.brivetor.sybertv.SyberTvApplication;

public class PrefUtils {

    /**
     * The value stored in the app's default SharedPreferences under the key string keyResId, or ""
     * when it is unset.
     */
    public static String getStringProperty(int keyResId) {
        Context context = SyberTvApplication.getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getString(context.getString(keyResId), "");
    }
}
