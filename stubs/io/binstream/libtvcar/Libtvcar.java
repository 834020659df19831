/*
 * Stand-in for the TVCar library (not served here): a small working replacement. start() fetches
 * the link on a worker thread and measures the download rate; the link itself is the playable
 * url it reports, since this replacement does not accelerate anything.
 */
package io.binstream.libtvcar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class Libtvcar {

    /** The reports of the library, made on its worker thread. */
    public interface Callback {
        void onPrepared(String url);

        void onStopped(int errno, String message);

        void onDownloadRate(long bytesPerSecond);

        void onStatus(boolean show, String text);
    }

    private static volatile Callback callback;

    private Libtvcar() {
    }

    public static void setCallback(Callback newCallback) {
        callback = newCallback;
    }

    public static void start(String link) {
        new Thread(() -> prepare(link), "libtvcar").start();
    }

    private static void prepare(String link) {
        Callback reports = callback;
        if (reports == null) {
            return;
        }
        try {
            long begin = System.nanoTime();
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                reports.onStopped(status, connection.getResponseMessage());
                return;
            }
            long bytes = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream()) {
                for (int read; (read = in.read(buffer)) != -1; ) {
                    bytes += read;
                }
            }
            long nanos = Math.max(1, System.nanoTime() - begin);
            reports.onDownloadRate(bytes * 1_000_000_000L / nanos);
            reports.onPrepared(link);
        } catch (IOException | IllegalArgumentException e) {
            reports.onStopped(-1, e.toString());
        }
    }
}
