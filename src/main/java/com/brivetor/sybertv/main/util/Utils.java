package com.brivetor.sybertv.main.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;

import androidx.core.text.HtmlCompat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

    /** The host (with any user info and port) of each URL; group 1 keeps the scheme. */
    private static final Pattern URL_HOST = Pattern.compile("\\b([a-zA-Z][a-zA-Z0-9+.-]*://)[^/\\s?#]+");
    private static final Pattern IPV4 = Pattern.compile("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b(?::\\d+)?");
    private static final Pattern RESPONSE_CODE = Pattern.compile("Response code: (\\d+)");
    /** A message that starts with an exception's name, e.g. "java.net.ConnectException: ...". */
    private static final Pattern EXCEPTION_NAME = Pattern.compile("^(?:[\\w$]+\\.)*([\\w$]*(?:Exception|Error))\\b");

    /** True when there is an active, connected network. */
    public static boolean isInternetConnectionAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static Spanned fromHtml(String html) {
        return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
    }

    /**
     * Masks server addresses in a text shown on screen, so a viewer cannot read where the stream
     * comes from: the host and port of each URL, and each bare IPv4 address, become three
     * asterisks; the scheme, the path and other text are unchanged.
     */
    public static String filterHideServer(String text) {
        String masked = URL_HOST.matcher(text).replaceAll("$1***");
        return IPV4.matcher(masked).replaceAll("***");
    }

    /**
     * Reduces an HTTP error message from ExoPlayer to its cause, without the address it failed
     * on: "Response code: 404" gives "404", "java.net.ConnectException: Failed to connect to
     * /10.1.2.3:80" gives "ConnectException"; any other message keeps its text with addresses
     * masked.
     */
    public static String getFilterError(String message) {
        Matcher code = RESPONSE_CODE.matcher(message);
        if (code.find()) {
            return code.group(1);
        }
        Matcher exception = EXCEPTION_NAME.matcher(message);
        if (exception.find()) {
            return exception.group(1);
        }
        return filterHideServer(message);
    }
}
