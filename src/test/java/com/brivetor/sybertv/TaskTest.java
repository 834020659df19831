/*
 * Runs Task against the local backend and records one line per callback: the result on Complete,
 * the status code on Error.
 */
package com.brivetor.sybertv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brivetor.sybertv.main.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {

    private final List<String> outcomes = new ArrayList<>();

    /**
     * Each call uses a fresh Task and waits up to 5 seconds for a new outcome, so outcomes stays
     * in call order.
     */
    private void run(Request request) throws InterruptedException {
        Task task = new Task(RuntimeEnvironment.getApplication());
        task.setWebserviceListener(new Task.Callback() {
            @Override
            public void Complete(Task task) {
                outcomes.add("complete " + task.getResult());
            }

            @Override
            public void Error(int statusCode, String errorMsg) {
                outcomes.add("error " + statusCode);
            }
        });
        // Counted before execute, so a callback that lands quickly is still seen.
        int before = outcomes.size();
        task.execute(request);
        assertTrue(Host.runUntil(() -> outcomes.size() > before, 5000));
    }

    @Test
    public void callsBackWithTheBodyOrTheStatusOrMinusOne() throws Exception {
        // Only the backend is needed; startServers does nothing if it already ran.
        ScreenTestBase.startServers();
        String api = "http://127.0.0.1:" + Host.backendPort() + "/api/";
        run(new Request.Builder().url(api + "check_online?token=t")
                .post(RequestBody.create(null, "{\"id\":7}")).build());
        run(new Request.Builder().url(api + "nothing").build());
        // Port 1 is expected to refuse the connection, which the callback reports with status -1.
        run(new Request.Builder().url("http://127.0.0.1:1/").build());
        assertEquals("complete {\"status\":true}", outcomes.get(0));
        assertEquals("error 404", outcomes.get(1));
        assertEquals("error -1", outcomes.get(2));
    }
}
