/*
 * Starts the app and holds its shared static state. onCreate sets up logging and the SIP stack,
 * builds the contacts, call-log and dialpad pages, then starts provisioning. Applying the
 * provisioning reply posts message 12, which calls getRegistered with the ip and port that
 * provisioning stored. notifyRegState puts the outcome in the menu title and, on success, asks for
 * the balance, which showBalance adds to the same title. Incoming calls and call-state changes
 * from the SIP stack open or update CallActivity on the UI thread.
 */
package com.app.rflSmart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.VolleyError;
import com.app.provisioning.ProvisioningInformation;
import com.app.provisioning.Transport_Type;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import opt.log.OmLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.pjsip_status_code;

/**
 * The app's start: sets up logging, the SIP stack and provisioning, and shows the contacts and
 * call logs under a menu with the search box and the registration state.
 */
public class MainActivity extends AppCompatActivity implements OnCallRequestListener, MyAppObserver {

    public static final String SignalEncodeStore = "SignalEncodeStore";
    public static final String imei = "imei";
    public static final int LogLevel_2 = OmLogger.INFO;

    /**
     * Application context kept for code that runs without an activity, such as storing a missed
     * call and KeepCpuOn.
     */
    public static Context conProv;
    /**
     * sharedpreferences is the private MyPrefs file that provisioning writes. mPrefs is the
     * default file behind the settings, holding the credentials and the provisioning server
     * settings.
     */
    public static SharedPreferences sharedpreferences, mPrefs;
    public static Handler handler_;
    public static String ip;
    public static int port;
    public static MyAccount account;
    public static MyCall currentCall;
    public static boolean stopCallMaking, stopMusic, torConnected;
    public static int torSocksPort;

    private static final Random random = new Random();
    /**
     * The live activity, used by the static methods that update the menu; null before onCreate.
     */
    private static MainActivity instance;
    static KeepCpuOn keepCpuOn;
    /**
     * Kept statically so the menu title can be rebuilt from both parts whenever either one
     * changes.
     */
    private static String regState = "", balance = "";

    public PermissionClass permissionClass;
    private Menu menu;
    private final ContactsFragment contactsFragment = ContactsFragment.newInstance("");
    private final CallLogsFragment callLogsFragment = CallLogsFragment.newInstance();
    private final DialpadFragment dialpadFragment = new DialpadFragment();
    private ViewPager pager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        conProv = getApplicationContext();
        sharedpreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs on the main looper, so background threads can trigger registration and dialogs by
        // message number: 12 registers and 17 shows the call-limit dialog.
        handler_ = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 12)
                    getRegistered();
                else if (msg.what == 17)
                    Utils.infoDialog(MainActivity.this, getString(R.string.app_name), getString(R.string.call_limit_reached));
            }
        };
        // The logger is installed before the SIP stack starts, because the catch below logs
        // through OmLogger.logger.
        MyLogger myLogger = new MyLogger();
        OmLogger.setLogger(myLogger);
        OmLogger.setLogLevel(LogLevel_2);
        myLogger.start();
        // A SIP stack failure is only logged, so the screen still opens.
        try {
            MyApp.init(this);
        } catch (Exception e) {
            OmLogger.logger.error("SIP stack not started: " + e);
        }

        setContentView(R.layout.activity_main);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // The same fragment instances are always returned, so the page listener and
                // onResume call queryDB on the fragment actually shown.
                return position == 0 ? contactsFragment : position == 1 ? callLogsFragment : dialpadFragment;
            }

            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.contacts : position == 1 ? R.string.call_logs : R.string.dialpad);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Call logs are reloaded each time their page is selected, so calls stored since
                // the last visit are listed.
                if (position == 1)
                    callLogsFragment.queryDB();
            }
        });

        CallUtils.checkAndDisplayNetworkConnectivityAlert(this);
        // The IMEI stays null if getDeviceId throws, for example without the phone permission.
        String phoneImei = null;
        try {
            phoneImei = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
        } catch (Exception e) {
            OmLogger.logger.info("No IMEI: " + e);
        }
        new ProvisioningInformation(this, Utils.getDeviceName(), new StringBuffer(Build.DISPLAY), phoneImei,
                Utils.getMACAddress(this));
        // Returns at once because the request runs on its own thread. Once
        // IncomingInformation.processInformation applies the reply, it posts message 12 to
        // handler_.
        Transport_Type.startProvisioning();

        IntentFilter torActions = new IntentFilter("log");
        torActions.addAction("org.torproject.android.intent.action.STATUS");
        torActions.addAction("bandwidth");
        // From API 33, a receiver for broadcasts from other apps must declare itself exported, so
        // the flag form is used there.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(new TorReceiver(), torActions, RECEIVER_EXPORTED);
        else
            registerReceiver(new TorReceiver(), torActions);

        // Static and checked for null, so a recreated activity does not start a second KeepCpuOn
        // thread. The thread is marked daemon.
        if (keepCpuOn == null) {
            keepCpuOn = new KeepCpuOn(conProv);
            Thread keepCpuOnThread = new Thread(keepCpuOn);
            keepCpuOnThread.setDaemon(true);
            keepCpuOnThread.start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The reload runs only when the call-log page is current and its view exists.
        if (pager.getCurrentItem() == 1 && callLogsFragment.getView() != null)
            callLogsFragment.queryDB();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.main, menu);
        // The menu exists only from here, so a state or balance that arrived earlier is shown now.
        setRegistrationStatusVisible();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_call_history) {
            showCallHistory();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A random number from min to max, both included. */
    public static int getPort(int min, int max) {
        // Example: getPort(5000, 5002) adds nextInt(3), which is 0 to 2, giving 5000, 5001 or
        // 5002. A max below min makes the bound zero or negative, and nextInt then throws.
        return min + random.nextInt(max - min + 1);
    }

    /**
     * Shows the registration state and the balance in the menu; "initialising" until settings have
     * arrived.
     */
    public static void setRegistrationStatusVisible() {
        // Needs both the activity and its menu; the menu appears only after onCreateOptionsMenu,
        // which calls this again.
        if (instance == null || instance.menu == null)
            return;
        MenuItem item = instance.menu.findItem(R.id.action_reg_status);
        if (item == null)
            return;
        // trim drops the two spaces while the balance is still empty, so the title reads just
        // "Registered" until a balance such as "12.50" arrives.
        item.setTitle(((Transport_Type.showInit ? instance.getString(R.string.initialising) : regState) + "  " + balance).trim());
        item.setVisible(true);
    }

    /** Shows the balance that provisioning reported, beside the registration state. */
    public static void showBalance(String balance) {
        // Stored first so that a menu created later still shows it; the title itself is changed
        // only on the UI thread.
        MainActivity.balance = balance;
        final MainActivity activity = instance;
        if (activity != null)
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    setRegistrationStatusVisible();
                }
            });
    }

    /** Asks the billing server for the user's call history and shows it, one line a call. */
    private void showCallHistory() {
        // Credentials come from the settings and are empty when unset.
        new CallHistoryProvider(this).gettingCallHistory(mPrefs.getString("pref_key_username", ""),
                mPrefs.getString("pref_key_password", ""), new CallHistoryData() {
                    public void onSuccess(String response) {
                        try {
                            List<String> lines = new ArrayList<>();
                            // Example: a 125-second call shows its duration as 02:05, between the
                            // country and the amount.
                            for (CallLogResponseDTO call : callLogs(response))
                                lines.add(String.format(Locale.US, "%s  %s  %s  %02d:%02d  %s", call.getStarttime(),
                                        call.getOriginaldestinationalias(), call.getCountryname(),
                                        call.getCallduration() / 60, call.getCallduration() % 60, call.getCallamount()));
                            AlertDialog.Builder dialog = historyDialog();
                            // An empty array gets a message instead of an empty list.
                            if (lines.isEmpty())
                                dialog.setMessage(R.string.no_calls);
                            else
                                dialog.setItems(lines.toArray(new String[0]), null);
                            dialog.show();
                        } catch (JSONException e) {
                            showHistoryError(e.getMessage());
                        }
                    }

                    public void onError(VolleyError error) {
                        // Shows the HTTP status code when the server answered, and otherwise the
                        // error's text, as for a failed connection.
                        showHistoryError(error.networkResponse != null
                                ? String.valueOf(error.networkResponse.statusCode) : String.valueOf(error));
                    }
                });
    }

    private AlertDialog.Builder historyDialog() {
        return new AlertDialog.Builder(this).setTitle(R.string.call_history).setPositiveButton(android.R.string.ok, null);
    }

    private void showHistoryError(String error) {
        historyDialog().setMessage(getString(R.string.history_error, error)).show();
    }

    /** The calls of the history server's JSON answer. */
    private static List<CallLogResponseDTO> callLogs(String json) throws JSONException {
        List<CallLogResponseDTO> calls = new ArrayList<>();
        // The answer must be a JSON array of objects; anything else throws JSONException, which
        // onSuccess shows as an error. Missing fields become empty strings, and a missing
        // callduration becomes 0.
        JSONArray array = new JSONArray(json);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CallLogResponseDTO call = new CallLogResponseDTO();
            call.setStarttime(object.optString("starttime"));
            call.setEndTime(object.optString("endTime"));
            call.setOriginaldestinationalias(object.optString("originaldestinationalias"));
            call.setCountryname(object.optString("countryname"));
            call.setCallamount(object.optString("callamount"));
            call.setCallduration(object.optInt("callduration"));
            calls.add(call);
        }
        return calls;
    }

    /** Creates or renews the SIP account for ip:port with the user's credentials. */
    public static void getRegistered() {
        String user = mPrefs.getString("pref_key_username", "");
        AccountConfig accountConfig = new AccountConfig();
        accountConfig.setIdUri("sip:" + user + "@" + ip + ":" + port);
        accountConfig.getRegConfig().setRegistrarUri("sip:" + ip + ":" + port);
        // Digest credentials for any realm ("*"), with data type 0 for a plain-text password.
        accountConfig.getSipConfig().getAuthCreds().add(
                new AuthCredInfo("digest", "*", user, 0, mPrefs.getString("pref_key_password", "")));
        try {
            // The account is created on the first call and modified on later ones, for example
            // when provisioning applies its settings again.
            if (account == null) {
                account = new MyAccount();
                account.create(accountConfig);
            } else {
                account.modify(accountConfig);
            }
        } catch (Exception e) {
            OmLogger.logger.error("Registration failed: " + e);
        }
    }

    @Override
    public void onCallRequest(String number) {
        CallUtils.callNumber(number, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissionClass != null)
            permissionClass.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ContactsFragment.PERMISSION_CONTACTS)
            contactsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void notifyRegState(pjsip_status_code code, String reason, int expiration) {
        // Counts as registered only with a 200 and a positive expiration; a 200 with expiration 0
        // leaves no registration in place.
        final boolean registered = code == pjsip_status_code.PJSIP_SC_OK && expiration > 0;
        regState = registered ? "Registered" : "Not registered: " + reason;
        runOnUiThread(new Runnable() {
            public void run() {
                setRegistrationStatusVisible();
            }
        });
        // Asks for the balance after each successful registration; if a balance request is already
        // running, requestBalance only restarts its slots.
        if (registered)
            Transport_Type.requestBalance();
    }

    @Override
    public void notifyIncomingCall(MyCall call) {
        // Kept so that CallActivity's answer and hang-up buttons act on this call.
        currentCall = call;
        String number = "";
        try {
            // Strips any display name and angle brackets, then the scheme and host: "X"
            // <sip:1234@host>;tag=1 becomes 1234.
            number = call.getInfo().getRemoteUri().replaceAll("^[^<]*<|>.*$", "").replaceAll("^sips?:|@.*$", "");
        } catch (Exception e) {
            OmLogger.logger.error("No caller: " + e);
        }
        Intent intent = new Intent(this, CallActivity.class);
        intent.putExtra(CallUtils.NUMBER_TO_CALL_INTENT_EXTRA, number);
        intent.putExtra(CallActivity.INCOMING_EXTRA, true);
        startActivity(intent);
    }

    @Override
    public void notifyCallState(MyCall call) {
        final CallInfo info;
        try {
            // read now: the call is deleted once it has ended and this has returned
            info = call.getInfo();
        } catch (Exception e) {
            return;
        }
        // Views are touched only on the UI thread, and the CallInfo read above is passed instead
        // of the call.
        runOnUiThread(new Runnable() {
            public void run() {
                CallActivity.showCallState(info);
            }
        });
    }

    @Override
    public void notifyBuddyState(MyBuddy buddy) {
    }
}
