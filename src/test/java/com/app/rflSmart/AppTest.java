/*
 * Robolectric tests drive MainActivity, its pager fragments, dialogs and SIP callbacks end to end,
 * against local stub servers and ContactsTestProvider. Static state on MainActivity is cleared
 * before each test by reset. The start method writes the server settings, grants permissions,
 * registers the contacts provider and builds the activity, and tests that need an account call
 * register after it. Work crosses background threads, so waitFor, calledNumber and held poll,
 * idling the main looper between short sleeps, until the expected state shows.
 */
package com.app.rflSmart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.android.volley.NetworkDispatcher;
import com.app.provisioning.IncomingInformation;
import com.app.provisioning.ProviderTcp;
import com.app.provisioning.Transport_Type;
import com.app.stubs.BillingServer;
import com.app.stubs.ProvisioningServer;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.SettingsTunnel;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * Built by start and still null until a test calls it; each test builds its own instance.
     */
    MainActivity activity;
    /**
     * Both ports are written into the preferences by start. Only the provisioning test replaces
     * them with the stub server's real ports, so every other test points provisioning at port 1 on
     * localhost.
     */
    int provisioningPort = 1, requestPort = 1;

    /**
     * Makes up to 100 passes, each idling the main looper and then sleeping 50 ms, so the limit is
     * about 5 seconds. The condition is checked once more after the loop, so a state reached on
     * the last pass still passes, and a state never reached fails the test through the assertion.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Clears the static account, current call and stopCallMaking flag, so that no test sees an
     * account or call left by an earlier one.
     */
    @Before
    public void reset() {
        MainActivity.account = null;
        MainActivity.currentCall = null;
        MainActivity.stopCallMaking = false;
    }

    void start(String... permissions) {
        // commit writes synchronously, so the settings are stored before the activity below reads
        // them in its setup.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prov_server_ip", "127.0.0.1").putString("prov_server_port", "" + provisioningPort)
                .putString("prov_request_port", "" + requestPort).commit();
        // With no arguments this grants nothing, which lets tests check the refused paths.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        // Contacts queries under ContactsContract.AUTHORITY reach ContactsTestProvider and its
        // three fixed rows.
        Robolectric.setupContentProvider(ContactsTestProvider.class, ContactsContract.AUTHORITY);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work that setup posted to the main thread before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void register() {
        MainActivity.ip = "127.0.0.1";
        MainActivity.port = 5060;
        MainActivity.getRegistered();
    }

    /** The number of the CallActivity that the app opened within the wait, or null. */
    String calledNumber() throws InterruptedException {
        // Polls 30 times at 50 ms, about 1.5 seconds. Each pass takes the next started activity,
        // so intents for other activities are used up and dropped, and the first CallActivity
        // intent gives the number.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            if (intent != null && intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(CallActivity.class.getName()))
                return intent.getStringExtra(CallUtils.NUMBER_TO_CALL_INTENT_EXTRA);
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void appStartsProvisionsRegistersAndShowsBalance() throws Exception {
        // The stub's ports are read back after start, and those values replace the fields that
        // start writes into the preferences.
        ProvisioningServer server = new ProvisioningServer(0, 0);
        server.sipPort = 5070;
        // Ids 1 to 3 all get the same balance, so the test passes whichever of these ids the app
        // asks for.
        for (long id = 1; id < 4; id++)
            server.balances.put(id, "7.25 EUR");
        server.start();
        provisioningPort = server.getPort();
        requestPort = server.getRequestPort();
        // Resets the provisioning statics so that provisioning runs from the beginning in this
        // test.
        ProviderTcp.ctr = 1;
        IncomingInformation.ignoreMoreReq = false;
        Transport_Type.provInfo = null;
        start();
        TextView state = activity.findViewById(R.id.action_reg_status);
        waitFor(() -> state.getText().toString().startsWith("Registered"));
        // The registrar URI comes from the stub's sipPort, 5070, not from the 5060 that register
        // uses.
        assertEquals("sip:127.0.0.1:5070", MainActivity.account.getConfig().getRegConfig().getRegistrarUri());
        // The status text has two spaces between "Registered" and the balance.
        waitFor(() -> state.getText().toString().equals("Registered  7.25 EUR") && state.isShown());

        MainActivity.ip = null;
        MainActivity.account.getConfig().getRegConfig().setRegistrarUri("");
        MyApp.ep.utilLogWrite(3, "pjsua", "Signal not created");
        assertEquals("sip:127.0.0.1:5070", MainActivity.account.getConfig().getRegConfig().getRegistrarUri());
        server.stop();
    }

    @Test
    public void contactsListedFilteredAndTappedToCall() throws Exception {
        // RECORD_AUDIO is granted so that the tap at the end can start a call.
        start(Manifest.permission.READ_CONTACTS, Manifest.permission.RECORD_AUDIO);
        register();
        ListView list = activity.findViewById(R.id.contact_list);
        // The empty search matches all three provider rows.
        waitFor(() -> list.getAdapter().getCount() == 3);
        ((SearchView) activity.findViewById(R.id.action_search)).setQuery("ann", false);
        // The provider matches "ann" without regard to case, so the first two rows match and the
        // third does not.
        waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Anna Bell", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        // Position 1 is the second match, whose number is 200, and id 2 equals that row's _id.
        list.performItemClick(row, 1, 2);
        assertEquals("200", calledNumber());
    }

    @Test
    public void settingsOpenFromTheMenu() {
        start();
        // The menu item starts SettingsActivity, and its intent is used below to build it.
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        assertNotNull(settings.findPreference("pref_key_password"));
    }

    @Test
    public void refusedContactsHideTheList() throws Exception {
        start();
        // The result arrives refused, so the list must be hidden.
        activity.onRequestPermissionsResult(ContactsFragment.PERMISSION_CONTACTS,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, activity.findViewById(R.id.contact_list).getVisibility());
        // typing in the search box reads no contacts either
        ((SearchView) activity.findViewById(R.id.action_search)).setQuery("ann", false);
        // The expected state is an empty list, so the test idles a fixed 10 passes of 50 ms
        // instead of waiting for a condition.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(0, activity.<ListView>findViewById(R.id.contact_list).getAdapter().getCount());
    }

    @Test
    public void callNeedsPermissionAndAccount() throws Exception {
        start();
        // Request code 7 is refused first, so no call starts.
        activity.onCallRequest("123");
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(calledNumber());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission granted but the account still null after reset, no call starts
        // either.
        activity.onCallRequest("123");
        assertNull(calledNumber());
        register();
        activity.onCallRequest("123");
        // Only with both permission and account does a CallActivity start, and currentCall is set.
        assertEquals("123", calledNumber());
        assertNotNull(MainActivity.currentCall);
    }

    static String daysAgo(int days) {
        // The L suffix makes the product a long. As an int, 25 days gives 2,160,000,000 ms, past
        // the int limit of 2,147,483,647.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    @Test
    public void callLogsGroupedCalledSelectedAndDeleted() throws Exception {
        SQLiteDatabase db = new DialerDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // The four ages fall into four different header groups, so every row gets its own header.
        int[] days = {0, 1, 3, 10};
        // Inserts _id 1 to 4 with numbers 900 to 903. Only the second row has a name, and
        // call_type is the row index, 0 to 3.
        for (int i = 0; i < 4; i++)
            db.execSQL("INSERT INTO call_logs (_id, number, name, duration, date_time, call_type) VALUES (?, ?, ?, '00:05', ?, ?)",
                    new Object[]{i + 1, "90" + i, i == 1 ? "Bo" : null, daysAgo(days[i]), i});
        start(Manifest.permission.RECORD_AUDIO);
        register();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        ListView list = activity.findViewById(R.id.call_log_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        String[] headers = {"Today", "Yesterday", "Last Week", "Last Month"};
        for (int i = 0; i < 4; i++)
            assertEquals(headers[i], ((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.call_log_header)).getText().toString());
        // the row that hid the unnamed caller's number shows the named contact's number
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.call_log_number).getVisibility());

        // A tap on row 0 calls its number, 900.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 1);
        assertEquals("900", calledNumber());

        // The long click starts the action mode and checks row 1. Select all then checks all four
        // rows, and delete asks for confirmation with the count.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(1, null, list), 1, 2);
        assertTrue(list.isItemChecked(1));
        // Index 1 of the fragment list is taken to be the call logs fragment, matching pager page
        // 1.
        CallLogsFragment fragment = (CallLogsFragment) activity.getSupportFragmentManager().getFragments().get(1);
        fragment.mMode.getMenu().performIdentifierAction(R.id.cab_action_select_all, 0);
        assertEquals(4, list.getCheckedItemCount());
        fragment.mMode.getMenu().performIdentifierAction(R.id.cab_action_delete, 0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Delete 4 records?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button deletes the checked rows, and the list empties.
        waitFor(() -> activity.<ListView>findViewById(R.id.call_log_list).getAdapter().getCount() == 0);
    }

    /** Starts a billing server with user 1001 and points the settings at it. */
    BillingServer billing(String password) throws Exception {
        BillingServer billing = new BillingServer();
        // Port 0 is passed, and the port actually used is read back through port() for the
        // settings.
        billing.start(0);
        // User 1001 always has the password "secret". The password argument is stored in the
        // settings, so passing another value gives a wrong login.
        billing.addUser("1001", "secret");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_key_server", "127.0.0.1:" + billing.port()).putString("pref_key_username", "1001")
                .putString("pref_key_password", password).commit();
        return billing;
    }

    @Test
    public void dialpadShowsTheRateAndCallsTheTypedNumber() throws Exception {
        BillingServer billing = billing("secret");
        billing.addRate("44", "0.05");
        start(Manifest.permission.RECORD_AUDIO);
        register();
        // Page 2 of the pager is the dialpad.
        activity.<ViewPager>findViewById(R.id.pager).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.dialpad_call).performClick();
        // Pressing call with nothing typed starts no call.
        assertNull(calledNumber());
        // Typing 4, 4 and 7, then one delete, leaves "44", which matches the rate added above.
        for (int key : new int[]{R.id.key_4, R.id.key_4, R.id.key_7, R.id.dialpad_delete})
            activity.findViewById(key).performClick();
        TextView rate = activity.findViewById(R.id.dialpad_rate);
        waitFor(() -> rate.getText().toString().equals("Rate: 0.05"));
        activity.findViewById(R.id.dialpad_call).performClick();
        assertEquals("44", calledNumber());
        billing.stop();
        // After the server stops, one more key press makes a new lookup, which fails.
        activity.findViewById(R.id.key_pound).performClick();
        waitFor(() -> rate.getText().toString().equals("Rate not available"));
    }

    /** The call history dialog that the menu entry opens. */
    AlertDialog callHistory() throws InterruptedException {
        // Clearing the shadow's record means the wait below sees only the dialog opened by this
        // menu click, not one from an earlier call.
        ShadowAlertDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.action_call_history);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void callHistoryFromTheMenu() throws Exception {
        BillingServer billing = billing("wrong");
        start();
        // The wrong password gives HTTP 401, which is shown in the message.
        assertEquals("Call history not available: 401", shadowOf(callHistory()).getMessage().toString());
        // The password is changed in the preferences the app reads, so the next fetch logs in.
        MainActivity.mPrefs.edit().putString("pref_key_password", "secret").commit();
        assertEquals("No calls", shadowOf(callHistory()).getMessage().toString());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // One call is one hour ago and the other is 172,800,000 ms, two days, ago. Only the recent
        // one is listed.
        String start = format.format(new Date(System.currentTimeMillis() - 3600000));
        billing.addCall("1001", "442071234567", "UK", start, 75, "0.06");
        billing.addCall("1001", "33123456789", "France", format.format(new Date(System.currentTimeMillis() - 172800000)), 30, "0.02");
        CharSequence[] lines = shadowOf(callHistory()).getItems();
        // Fields are joined by two spaces, and the 75 second duration is shown as 01:15.
        assertArrayEquals(new String[]{start + "  442071234567  UK  01:15  0.06"}, lines);
        billing.stop();
        assertTrue(shadowOf(callHistory()).getMessage().toString().startsWith("Call history not available: "));
        // each fetch's request queues have ended their threads
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof NetworkDispatcher));
    }

    @Test
    public void callLogsQueryEndingAfterTheFragmentLeft() {
        start();
        // the query runs at once; its result reaches the main thread after the fragment has gone
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity.<ViewPager>findViewById(R.id.pager).setCurrentItem(1);
        CallLogsFragment logs = (CallLogsFragment) activity.getSupportFragmentManager().getFragments().get(1);
        // commitNow removes the fragment before the looper idles, so the query result is delivered
        // to a fragment already gone.
        activity.getSupportFragmentManager().beginTransaction().remove(logs).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // The delivery must not throw, and the fragment still keeps the cursor it received.
        assertNotNull(logs.getCallLogsCursor());
    }

    @Test
    public void incomingCallAnsweredAndStoredOnHangUp() throws Exception {
        start();
        register();
        // The number 555 is taken from the SIP URI in the remote info, not from the display name.
        MainActivity.account.onIncomingCall(new OnIncomingCallParam(4, "\"Alice Smith\" <sip:555@127.0.0.1>"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("555", intent.getStringExtra(CallUtils.NUMBER_TO_CALL_INTENT_EXTRA));
        CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        call.findViewById(R.id.button_answer).performClick();
        assertEquals("CONFIRMED", ((TextView) call.findViewById(R.id.call_state)).getText().toString());
        // the caller hangs up: the stack reports it on its own thread and then deletes the call
        Thread stack = new Thread(() -> call.findViewById(R.id.button_hangup).callOnClick());
        stack.start();
        stack.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(call.isFinishing());
        // Ending an answered incoming call stores it as CALL_TYPE_INCOMING.
        assertEquals(DialerContract.CALL_TYPE_INCOMING, storedCallType("555"));
    }

    static int storedCallType(String number) {
        // simpleQueryForLong reads the first column of the first row and throws if no row matches,
        // so a call that was never stored fails the test.
        return (int) new DialerDbHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .compileStatement("SELECT call_type FROM call_logs WHERE number = '" + number + "'").simpleQueryForLong();
    }

    @Test
    public void logLinesOfTheSipStack() throws Exception {
        start();
        register();
        // Call id -1 gives CallActivity a current call without one being placed through the stack.
        MainActivity.currentCall = new MyCall(MainActivity.account, -1);
        CallActivity call = Robolectric.buildActivity(CallActivity.class,
                new Intent().putExtra(CallUtils.NUMBER_TO_CALL_INTENT_EXTRA, "321")).setup().get();
        // Opening the call screen sets stopMusic; the log line below must clear it.
        assertTrue(MainActivity.stopMusic);
        MyApp.ep.utilLogWrite(3, "pjsua", "Audio channel update");
        assertFalse(MainActivity.stopMusic);

        MyApp.ep.utilLogWrite(3, "pjsua", "STATUS_CALL_LIMIT_REACHED");
        // The dialog is shown through the main looper, so the test idles before reading it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.call_limit_reached),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textOne)).getText().toString());

        // The log line stores a missed call for the number held in SettingsTunnel.userName.
        SettingsTunnel.userName = "777";
        MyApp.ep.utilLogWrite(3, "pjsua", "Adding Missed Call Number");
        assertEquals(DialerContract.CALL_TYPE_MISSED, storedCallType("777"));
    }

    @Test
    public void keepCpuOnHoldsTheWakeLockOnlyUnderTheKeyguard() throws Exception {
        start();
        // The keyguard manager is the one KeepCpuOn reads, so its shadow's restricted mode sets
        // what that thread sees.
        ShadowKeyguardManager keyguard = shadowOf(MainActivity.keepCpuOn.keyguardManager);
        keyguard.setinRestrictedInputMode(true);
        // KeepCpuOn changes the lock from its own thread, so both states are waited for instead of
        // checked at once.
        waitFor(() -> held());
        keyguard.setinRestrictedInputMode(false);
        waitFor(() -> !held());
    }

    /** The wake lock's state, read again while the KeepCpuOn thread changes it. */
    static boolean held() {
        // The loop has no limit; it returns on the first read that does not throw.
        while (true)
            try {
                return KeepCpuOn.wakeLock.isHeld();
            } catch (ConcurrentModificationException e) {
                // read again
            }
    }

    @Test
    public void torBroadcastsGiveConnectionAndSocksPort() throws Exception {
        start();
        // Starts from not connected, so the assertion below shows the broadcasts set it.
        MainActivity.torConnected = false;
        Context app = RuntimeEnvironment.getApplication();
        String status = "org.torproject.android.intent.extra.STATUS";
        app.sendBroadcast(new Intent("org.torproject.android.intent.action.STATUS").putExtra(status, "STARTING"));
        shadowOf(Looper.getMainLooper()).idle();
        // The default true also covers a missing key, so a STARTING status leaves first time
        // connecting unchanged or absent.
        assertTrue(MainActivity.mPrefs.getBoolean("connect_first_time", true));
        app.sendBroadcast(new Intent("bandwidth").putExtra("up", 5L).putExtra(status, "ON"));
        app.sendBroadcast(new Intent("log").putExtra("log", "NOTICE Bootstrapped 100%: Done"));
        // The app reads 9150 from this log line; it is checked below both as an int field and as
        // the string saved under storeTorPort.
        app.sendBroadcast(new Intent("log").putExtra("log", "SOCKS_PORT:9150"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MainActivity.mPrefs.getBoolean("connect_first_time", true));
        assertTrue(MainActivity.torConnected);
        assertEquals(9150, MainActivity.torSocksPort);
        assertEquals("9150", PreferenceManager.getDefaultSharedPreferences(app).getString("storeTorPort", null));
        // each broadcast replaced the logger; the replaced ones end
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof MyLogger).count() == 1);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void dialogsAndDialpadShowTheirText() {
        start();
        // The last two arguments are the button labels, so the no button must show "Never".
        DialogYesNo yesNo = new DialogYesNo(activity, "Title", "Message", "Sure", "Never");
        yesNo.show();
        assertEquals("Message", ((TextView) yesNo.findViewById(R.id.textMessageContent)).getText().toString());
        assertEquals("Never", yesNo.buttonNo.getText().toString());
        Dialog info = Utils.infoDialog(activity, "Head", "Info");
        assertEquals("Info", ((TextView) info.findViewById(R.id.textOne)).getText().toString());
        // Cancel must dismiss the info dialog.
        info.findViewById(R.id.cancel).performClick();
        assertFalse(info.isShowing());
        DialpadTextView dialpad = new DialpadTextView(activity, null);
        dialpad.setText("5");
        dialpad.setTextColor(Color.BLACK);
        // Both specs as 0 mean UNSPECIFIED, so the view takes the size it wants. createBitmap
        // throws on a zero width or height.
        dialpad.measure(0, 0);
        Bitmap bitmap = Bitmap.createBitmap(dialpad.getMeasuredWidth(), dialpad.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        dialpad.draw(new Canvas(bitmap));
        // Counts pixels whose alpha is above zero; one or more means the digit was drawn.
        int inked = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++)
                inked += Color.alpha(bitmap.getPixel(x, y)) > 0 ? 1 : 0;
        assertTrue(inked > 0);
    }
}
