package com.brivetor.sybertv;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.brivetor.sybertv.main.service.TVCarService;

/**
 * The app's Application: keeps the application Context for the helpers that are not handed one
 * (PrefUtils, ApiUtils) and starts TVCarService, which turns the TVCar library's reports into
 * EventBus events.
 */
public class SyberTvApplication extends Application {

    private static SyberTvApplication instance;

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startService(new Intent(this, TVCarService.class));
    }
}
