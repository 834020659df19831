/*
 * Checks the string helpers: masking of hosts and addresses in messages, shortening of error texts
 * to their cause, and appending a query to a URI.
 */
package com.brivetor.sybertv;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.brivetor.sybertv.main.util.ApiUtils;
import com.brivetor.sybertv.main.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void filterHideServerMasksUrlHostsAndIpv4Addresses() {
        assertEquals("Play http://***/vod/a.m3u8?x=1", Utils.filterHideServer("Play http://10.1.2.3:8080/vod/a.m3u8?x=1"));
        assertEquals("https://***", Utils.filterHideServer("https://user:pw@cdn.example.com"));
        // Only dotted quads are masked: the digits with dashes and colons on the first line stay.
        assertEquals("16-12-2026 23:50\nalice *** W", Utils.filterHideServer("16-12-2026 23:50\nalice 203.0.113.7 W"));
        // A port after the address is masked along with it.
        assertEquals("at *** now", Utils.filterHideServer("at 192.168.0.1:554 now"));
        // 1.2.3 has three parts, so it is kept.
        assertEquals("[404] Not Found 1.2.3", Utils.filterHideServer("[404] Not Found 1.2.3"));
    }

    @Test
    public void getFilterErrorKeepsTheCauseWithoutTheAddress() {
        assertEquals("404", Utils.getFilterError("Response code: 404"));
        assertEquals("ConnectException", Utils.getFilterError("java.net.ConnectException: Failed to connect to /10.0.0.1:80"));
        assertEquals("UnknownHostException", Utils.getFilterError("java.net.UnknownHostException: cdn.example.com"));
        assertEquals("Invalid content type: text/html", Utils.getFilterError("Invalid content type: text/html"));
        // A message with no known cause stays whole, with its host masked.
        assertEquals("Unable to connect to http://***/a.m3u8", Utils.getFilterError("Unable to connect to http://10.0.0.1/a.m3u8"));
    }

    @Test
    public void appendUriAddsTheQueryBeforeAnyFragment() {
        assertEquals("http://h/p?token=x", ApiUtils.appendUri("http://h/p", "token=x"));
        assertEquals("http://h/p?a=1&token=x", ApiUtils.appendUri("http://h/p?a=1", "token=x"));
        // A bare trailing ? takes the query without an &.
        assertEquals("http://h/p?token=x", ApiUtils.appendUri("http://h/p?", "token=x"));
        // The query goes before the fragment, so #f ends up last.
        assertEquals("http://h/p?a=1&token=x#f", ApiUtils.appendUri("http://h/p?a=1#f", "token=x"));
        // An empty query leaves the URI as it was.
        assertEquals("http://h/p", ApiUtils.appendUri("http://h/p", ""));
    }

    @Test
    public void addTokenEncodesTheStoredToken() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_token", "a b&c").commit();
        // Form encoding: the space becomes + and the & becomes %26.
        assertEquals("token=a+b%26c", ApiUtils.addToken());
    }
}
