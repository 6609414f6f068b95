/*
 * Robolectric tests that run the app's HTTP tasks against a local BillingServer, started fresh on
 * a free port before each test. Each test's callback stores its outcome in the shared got
 * reference, and await() polls that reference. The no-network tests clear the active network
 * first, then assert on logs or on the dialog that was shown.
 */
package com.app.rflSmart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.app.stubs.BillingServer;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private final BillingServer server = new BillingServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AtomicReference<Object> got = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; port() then reports which one it got.
        server.start(0);
        server.addUser("alice", "secret");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("pref_key_server", "127.0.0.1:" + server.port())
                .putString("pref_key_username", "alice").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Object await() throws InterruptedException {
        // Waits at most about 10 s (1000 rounds of 10 ms). Idling the main looper runs callbacks
        // posted to it. Returns null on timeout.
        for (int i = 0; i < 1000 && got.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return got.get();
    }

    private void noNetwork() {
        // With a null active network, the shadowed ConnectivityManager reports no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void noNetworkNoRateTask() {
        noNetwork();
        CheckRatesHTTPTask.executeTask(app, (error, response) -> got.set(error), "4420");
        assertTrue(ShadowLog.getLogsForTag("CheckRatesHTTPTask").isEmpty());
    }

    @Test
    public void cookiePostDeliversAnswer() throws Exception {
        // The session's otp matches the posted "otp=1234", so the server answers
        // "status=success,user=alice". The callback joins error and result into "false
        // status=success,user=alice".
        String session = server.issueSession("alice", "1234");
        HTTPCookieTask.executeTask(app, (error, result) -> got.set(error + " " + result), null, "otp=1234", session,
                "http://127.0.0.1:" + server.port() + BillingServer.POST_PATH);
        assertEquals("false status=success,user=alice", await());
    }

    @Test
    public void noNetworkCookieDialog() {
        noNetwork();
        // A started Activity is needed so the progress dialog can be shown.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        HTTPCookieTask.executeTask(a, (error, result) -> got.set(error), HTTPCookieTask.createProgressBarDefault(a),
                "otp=1234", "x", "http://127.0.0.1:" + server.port() + BillingServer.POST_PATH);
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.textOne);
        assertEquals("Internet not Available.", text.getText().toString());
    }
}
