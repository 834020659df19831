/*
 * onBind stores the caller's name, registers with EventBus and starts a runnable on the main
 * looper that posts itself again after each run. onUnbind removes that runnable and unregisters,
 * which ends both the checks and the reports. Each NowPlayer answer becomes a new Task that posts
 * a JSON body to the check-online URL with the token query. The reply is only logged.
 */
package com.brivetor.sybertv.main.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.brivetor.sybertv.main.Task;
import com.brivetor.sybertv.main.event.CheckPlayerNow;
import com.brivetor.sybertv.main.event.NowPlayer;
import com.brivetor.sybertv.main.util.ApiUtils;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound by the player screens between onResume and onPause. While bound it asks the screen in
 * front what it plays (CheckPlayerNow) at once and then every 60 s, and reports each NowPlayer
 * answer to the backend's check-online endpoint.
 */
public class CheckOnline extends Service {

    /**
     * The first check goes out right after binding, with no wait.
     */
    private static final long CHECK_INTERVAL_MS = 60000;

    public class MyBinder extends Binder {
        public CheckOnline getService() {
            return CheckOnline.this;
        }
    }

    private final IBinder binder = new MyBinder();
    /**
     * The main looper's handler makes CheckPlayerNow go out on the main thread. onNowPlayer uses
     * the default thread mode, so it runs there too.
     */
    private final Handler handler_checkOnline = new Handler(Looper.getMainLooper());
    /**
     * Each run schedules the next one, so this single removeCallbacks in onUnbind is what ends the
     * chain.
     */
    private final Runnable runnable_checkOnline = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new CheckPlayerNow());
            handler_checkOnline.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };
    /**
     * The tests expect this to be the screen's simple class name. It is null if the intent has no
     * such extra, and org.json then leaves out the "activity" key.
     */
    private String callingActivity;

    @Override
    public IBinder onBind(Intent intent) {
        callingActivity = intent.getStringExtra("callingActivity");
        EventBus.getDefault().register(this);
        // This uses post rather than run, so the first check starts after onBind has returned its
        // binder.
        handler_checkOnline.post(runnable_checkOnline);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        handler_checkOnline.removeCallbacks(runnable_checkOnline);
        EventBus.getDefault().unregister(this);
        // Returning false asks Android not to call onRebind when clients bind again.
        return false;
    }

    @Subscribe
    public void onNowPlayer(NowPlayer event) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", event.id);
            jsonObject.put("type", event.type);
            // The body has the form
            // {"id":"42","type":"movie","time":…,"activity":"VodPlayerActivity"}. If a put throws,
            // the request still goes out with the keys added before it.
            jsonObject.put("time", event.time);
            jsonObject.put("activity", callingActivity);
        } catch (JSONException e) {
            Log.d("create json error", e.toString());
        }

        Request request = new Request.Builder()
                .url(ApiUtils.appendUri(ApiUtils.CHECK_ONLINE, ApiUtils.addToken()))
                .post(RequestBody.create(ApiUtils.JSON, jsonObject.toString()))
                .build();
        Task task = new Task(this);
        task.setWebserviceListener(new Task.Callback() {
            @Override
            public void Complete(Task task) {
                try {
                    // The reply must be a JSON object with a boolean "status". A missing key or a
                    // body that is not JSON ends in the catch below.
                    if (new JSONObject(task.getResult()).getBoolean("status")) {
                        Log.d("sybertv", "CheckOnline : Online");
                    } else {
                        Log.e("sybertv", "CheckOnline : Can't check online");
                    }
                } catch (JSONException e) {
                    Log.e("sybertv", "CheckOnline : " + e.getMessage());
                }
            }

            @Override
            public void Error(int statusCode, String errorMsg) {
                // A status code of -1 means an I/O failure. Nothing is retried, and the next tick
                // 60 s later sends a fresh report.
                Log.e("sybertv", "CheckOnline : " + errorMsg);
            }
        });
        task.execute(request);
    }
}
