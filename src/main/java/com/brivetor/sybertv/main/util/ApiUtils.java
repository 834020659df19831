package com.brivetor.sybertv.main.util;

import com.brivetor.sybertv.R;
import com.brivetor.sybertv.SyberTvApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.MediaType;

/** The backend's endpoints; its base URL is the api_base_url setting. */
public class ApiUtils {

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private static final String BASE_URL = SyberTvApplication.getContext().getString(R.string.api_base_url);
    public static final String SAVE_TIME_LAST_PLAYED = BASE_URL + "save_time_last_played";
    public static final String CHECK_ONLINE = BASE_URL + "check_online";

    /** The token query from the pref_token preference, e.g. token=abc. */
    public static String addToken() {
        try {
            return "token=" + URLEncoder.encode(PrefUtils.getStringProperty(R.string.pref_token), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds the query to the URI, after any query it already holds and before its fragment:
     * appendUri("http://h/p?a=1#f", "token=x") gives "http://h/p?a=1&token=x#f".
     */
    public static String appendUri(String uri, String appendQuery) {
        if (appendQuery == null || appendQuery.isEmpty()) {
            return uri;
        }
        int hash = uri.indexOf('#');
        String base = hash < 0 ? uri : uri.substring(0, hash);
        String fragment = hash < 0 ? "" : uri.substring(hash);
        String separator = !base.contains("?") ? "?" : base.endsWith("?") || base.endsWith("&") ? "" : "&";
        return base + separator + appendQuery + fragment;
    }
}
