/*
 * Drives the app end to end and prints what it sees instead of asserting it. waitFor polls the
 * main looper so work posted from background threads runs, and printRows renders list rows through
 * their adapters. run seeds both servers and writes the preferences before MainActivity is built.
 * A timeout only prints, so later steps still run, and the printed screen shows how far things
 * got.
 */
package com.app.rflSmart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.stubs.BillingServer;
import com.app.stubs.ProvisioningServer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start under Robolectric: starts the provisioning and billing servers' stand-ins, points
 * the settings at them, launches MainActivity, places one call from the contacts and one from the
 * dialpad, opens the call history and prints what the screen shows. Run: mvn -q -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Up to 400 rounds of idling, checking and sleeping 50 ms gives roughly 20 seconds. Idling
     * comes first so that results posted to the main looper are applied before the condition reads
     * them.
     */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        boolean done = false;
        for (int i = 0; i < 400 && !done; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            done = condition.getAsBoolean();
            Thread.sleep(50);
        }
        // Only prints the outcome; a timeout does not fail the test.
        System.out.println((done ? "[ok] " : "[timed out] ") + what);
    }

    /**
     * Builds each row fresh with getView(i, null, list) and prints the given TextViews' text, two
     * spaces apart. A list with no adapter prints only its title.
     */
    static void printRows(String title, ListView list, int... textIds) {
        System.out.println(title + ":");
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder("  ");
            for (int id : textIds)
                row.append(((TextView) adapter.getView(i, null, list).findViewById(id)).getText()).append("  ");
            System.out.println(row);
        }
    }

    @Test
    public void run() throws Exception {
        ProvisioningServer server = new ProvisioningServer(0, 0);
        // Seeds balances for identifiers 1, 2 and 3 (id < 4) before the server starts.
        for (long id = 1; id < 4; id++)
            server.balances.put(id, "10.00 EUR");
        server.start();
        BillingServer billing = new BillingServer();
        billing.start(0);
        billing.addUser("1001", "secret");
        // The dialpad later types 4420, which starts with this 44 prefix, so a rate can be shown
        // for it.
        billing.addRate("44", "0.05");
        // Formats a call dated one hour (3,600,000 ms) before now. Locale.US keeps the digits
        // ASCII in the yyyy-MM-dd HH:mm:ss pattern.
        String hourAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() - 3600000));
        billing.addCall("1001", "442071234567", "UK", hourAgo, 75, "0.06");
        // The servers and credentials go into the default shared preferences before the activity
        // exists. commit writes synchronously, so they are in place when setup runs.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prov_server_ip", "127.0.0.1").putString("prov_server_port", "" + server.getPort())
                .putString("prov_request_port", "" + server.getRequestPort())
                .putString("pref_key_server", "127.0.0.1:" + billing.port()).putString("pref_key_username", "1001").putString("pref_key_password", "secret").commit();
        // Granting both permissions up front means no request dialog appears.
        // PermissionClass.checkPermission then reports allowed at once, and the contacts can be
        // read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
                Manifest.permission.RECORD_AUDIO);
        // Registers ContactsTestProvider under the contacts authority, so the contact list has
        // rows to tap.
        Robolectric.setupContentProvider(ContactsTestProvider.class, ContactsContract.AUTHORITY);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView state = activity.findViewById(R.id.action_reg_status);
        // Any text starting with Registered passes this wait. The next wait needs the two spaces
        // that come before the appended balance.
        waitFor("provisioned and registered", () -> state.getText().toString().startsWith("Registered"));
        waitFor("balance shown", () -> state.getText().toString().startsWith("Registered  "));
        ListView contacts = activity.findViewById(R.id.contact_list);
        waitFor("contacts loaded", () -> contacts.getAdapter().getCount() > 0);

        // Robolectric records a started activity but does not run it. So the Intent is taken from
        // the shadow and CallActivity is built from it by hand.
        contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, 0);
        // A one-element array lets the lambda hand back the Intent it found.
        Intent[] call = new Intent[1];
        waitFor("call placed", () -> (call[0] = shadowOf(activity).getNextStartedActivity()) != null
                && call[0].getComponent().getClassName().endsWith("CallActivity"));
        CallActivity callScreen = Robolectric.buildActivity(CallActivity.class, call[0]).setup().get();
        System.out.println("Call screen: " + ((TextView) callScreen.findViewById(R.id.call_number)).getText() + " "
                + ((TextView) callScreen.findViewById(R.id.call_state)).getText());
        Thread.sleep(1000);
        callScreen.findViewById(R.id.button_hangup).performClick();

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
        // Idling after the page switch lets the dialpad page's views exist before their keys are
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        for (int key : new int[]{R.id.key_4, R.id.key_4, R.id.key_2, R.id.key_0})
            activity.findViewById(key).performClick();
        TextView number = activity.findViewById(R.id.dialpad_number), rate = activity.findViewById(R.id.dialpad_rate);
        waitFor("rate shown", () -> rate.getText().length() > 0);
        activity.findViewById(R.id.dialpad_call).performClick();
        // getNextStartedActivity removes each Intent it returns, so this finds the second
        // CallActivity start, not the first one again.
        waitFor("call placed from the dialpad", () -> (call[0] = shadowOf(activity).getNextStartedActivity()) != null
                && call[0].getComponent().getClassName().endsWith("CallActivity"));
        callScreen = Robolectric.buildActivity(CallActivity.class, call[0]).setup().get();
        System.out.println("Call screen: " + ((TextView) callScreen.findViewById(R.id.call_number)).getText());
        callScreen.findViewById(R.id.button_hangup).performClick();

        // The history opens as an AlertDialog; its items are read through the dialog's shadow.
        shadowOf(activity).clickMenuItem(R.id.action_call_history);
        waitFor("call history shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        CharSequence[] history = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();

        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        // The call log list on page 1 gets an adapter only once its data has loaded.
        waitFor("call logs loaded", () -> activity.<ListView>findViewById(R.id.call_log_list).getAdapter() != null);

        System.out.println();
        // Prints the action bar title and status text, then each list, the dialpad and the
        // history, for comparison by eye.
        System.out.println(activity.getSupportActionBar().getTitle() + " | " + state.getText());
        printRows("Contacts", contacts, R.id.contact_name, R.id.contact_number);
        printRows("Call logs", activity.findViewById(R.id.call_log_list), R.id.call_log_header, R.id.call_log_name,
                R.id.call_log_datetime, R.id.call_log_duration);
        System.out.println("Dialpad: " + number.getText() + "  " + rate.getText());
        System.out.println("Call history:");
        for (int i = 0; history != null && i < history.length; i++)
            System.out.println("  " + history[i]);
        server.stop();
        billing.stop();
    }
}
