package com.brivetor.sybertv.main;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs one OkHttp request off the main thread, then calls back on the main thread: Complete with
 * getResult() holding the body of a 2xx reply, or Error with the status code (-1 for an I/O
 * failure) and a message.
 */
public class Task {

    public interface Callback {
        void Complete(Task task);

        void Error(int statusCode, String errorMsg);
    }

    private static final OkHttpClient client = new OkHttpClient();

    private final Handler mainHandler;
    private Callback callback;
    private String result;

    public Task(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public void setWebserviceListener(Callback callback) {
        this.callback = callback;
    }

    public String getResult() {
        return result;
    }

    public void execute(Request... requests) {
        client.newCall(requests[0]).enqueue(new okhttp3.Callback() {
            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                try (Response reply = response) {
                    String body = reply.body().string();
                    if (reply.isSuccessful()) {
                        result = body;
                        mainHandler.post(() -> callback.Complete(Task.this));
                    } else {
                        mainHandler.post(() -> callback.Error(reply.code(), "HTTP " + reply.code() + " " + reply.message()));
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                mainHandler.post(() -> callback.Error(-1, e.toString()));
            }
        });
    }
}
