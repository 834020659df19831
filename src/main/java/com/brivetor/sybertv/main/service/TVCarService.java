package com.brivetor.sybertv.main.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.brivetor.sybertv.main.event.TvcarShowProcessBar;
import com.brivetor.sybertv.main.event.TvcarUpdateOnInfo;

import io.binstream.libtvcar.Libtvcar;

import org.greenrobot.eventbus.EventBus;

/**
 * Registers with the TVCar library and turns its reports, which come on the library's threads,
 * into EventBus posts on the main thread for VodPlayerTvCarActivity.
 */
public class TVCarService extends Service implements Libtvcar.Callback {

    /** The stream is prepared; url is what the player plays. */
    public static class TVCarPreparedMessage {
        public final int errno;
        public final String url;

        public TVCarPreparedMessage(int errno, String url) {
            this.errno = errno;
            this.url = url;
        }
    }

    /** The library stopped; errno 0 is a normal stop, any other value a failure. */
    public static class BSServiceStopMessage {
        public final int errno;
        public final String message;

        public BSServiceStopMessage(int errno, String message) {
            this.errno = errno;
            this.message = message;
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        Libtvcar.setCallback(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Libtvcar.setCallback(null);
        super.onDestroy();
    }

    private void post(Object event) {
        mainHandler.post(() -> EventBus.getDefault().post(event));
    }

    @Override
    public void onPrepared(String url) {
        post(new TVCarPreparedMessage(0, url));
    }

    @Override
    public void onStopped(int errno, String message) {
        post(new BSServiceStopMessage(errno, message));
    }

    @Override
    public void onDownloadRate(long bytesPerSecond) {
        post(new TvcarUpdateOnInfo("yes", bytesPerSecond));
    }

    @Override
    public void onStatus(boolean show, String text) {
        post(new TvcarShowProcessBar("yes", show, text));
    }
}
