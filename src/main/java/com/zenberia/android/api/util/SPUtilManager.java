package com.zenberia.android.api.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

/* 앱 기본 SharedPreferences (브릿지의 setString/getString과 같은 저장소) */
public class SPUtilManager {
    private final Context context;

    // 필드 초기화 시점에는 Context가 준비되지 않으므로 호출할 때 저장소를 가져온다.
    public SPUtilManager(Context context) {
        this.context = context;
    }

    private SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public Map<String, ?> getAll() {
        return preferences().getAll();
    }

    public String getValue(String key, String defaultValue) {
        return preferences().getString(key, defaultValue);
    }

    public void setValue(String key, String value) {
        preferences().edit().putString(key, value).commit();
    }
}
