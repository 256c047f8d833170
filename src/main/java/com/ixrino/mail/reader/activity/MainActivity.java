/*
 * Runs the main screen of a mail reader app: the account list, the toggles for which parts of a
 * mail are read aloud, the mail-check frequency, a check-now button, pause and play controls, a
 * slide-down menu, and premium or trial gating through in-app billing. onCreate looks up the
 * views, wires their listeners, builds the menu, fills in the mail options, and starts billing
 * setup; a successful inventory query then sets isPremium and calls updateUi. onResume starts
 * ReaderService when it is not running, shows a wait screen until a TTS init broadcast moves
 * currentState, and registers five receivers that onPause unregisters. User actions go out as
 * broadcasts carrying a single boolean extra, or as stored preferences. Broadcasts coming back are
 * routed through onReceiveIntent to update the check and pause/play controls.
 */
package com.ixrino.mail.reader.activity;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ixrino.inapp.IabHelper;
import com.ixrino.inapp.IabResult;
import com.ixrino.inapp.Inventory;
import com.ixrino.inapp.Purchase;
import com.ixrino.mail.reader.C;
import com.ixrino.mail.reader.R;
import com.ixrino.mail.reader.activity.helper.InAppHelper;
import com.ixrino.mail.reader.activity.helper.ReplacementsHelper;
import com.ixrino.mail.reader.activity.helper.SchedulerDialog;
import com.ixrino.mail.reader.bo.Actions;
import com.ixrino.mail.reader.bo.Emails;
import com.ixrino.mail.reader.bo.Extras;
import com.ixrino.mail.reader.bo.Hours;
import com.ixrino.mail.reader.bo.TimeValue;
import com.ixrino.mail.reader.listener.IntentReceiver;
import com.ixrino.mail.reader.service.ReaderService;
import com.ixrino.mail.reader.util.ReaderUtils;
import com.ixrino.mail.reader.util.Talker;
import com.ixrino.mail.reader.util.Utils;

import java.util.Calendar;
import java.util.Locale;

/**
 * Acts as the OnIntentReceiver callback for its own five IntentReceiver instances, so every
 * registered broadcast ends up in onReceiveIntent on this activity.
 */
public class MainActivity extends FragmentActivity implements IntentReceiver.OnIntentReceiver {

    private static final String LOG_TAG = MainActivity.class.getName();

    private ImageButton imgButtonMenu; // App logo used as menu button
    private ImageButton imgButtonAddAccount; // Plus button

    private ImageButton imgButtonRemoveAccount; // Minus button
    private ImageButton imgButtonCheckNow; // Download button
    private ImageButton imgButtonMailDate,
            imgButtonMailSubject,
            imgButtonMailSummary,
            imgButtonMailSender;

    private TextView textHeaderAccounts,
            textHeaderMailFreq,
            textHeaderMailSender,
            textHeaderMailDate,
            textHeaderMailSummary,
            textHeaderMailSubject;

    private ImageButton imgButtonPause;

    private ImageButton imgButtonPlay;

    private Button buttonAccounts;

    private Button buttonMailFreq,
            buttonRetry;
    private TextView textCheckNow,
            textMuted;
    private TextView textInit,
            textVolumeLevel;

    private ImageView premiumTick;

    private RelativeLayout rellayoutMainMenu;
    private RelativeLayout rellayoutMiddle,
            rellayoutWaitScreen;

    private IntentReceiver speechStateListener,
            engineInitReceiver,
            screenOffReceiver,
            mailActionsListener,
            uiActionsListener;

    /**
     * Set by the pause and play buttons; the shown code only writes it.
     */
    private boolean readingPaused = false;
    /**
     * Time in ms of the last user-started check, or -1 before any. processNothingNewEvent uses it
     * to tell a manual check from a scheduled one.
     */
    private long lastCheckNowTime = -1;

    /**
     * One of the STATE_* values. It is written from broadcast handling and the retry button, and
     * polled from the background thread of waitForInitTask.
     */
    private int currentState = 0;

    private ProgressBar progressBarChecking,
            progressBarWaitScreen;

    private LinearLayout menuItemsLayout;

    /**
     * Request code for the account picker; onActivityResult compares against it after the billing
     * helper declines the result.
     */
    private static int ACTIVITY_CHOOSE_ACCOUNT = 108;

    /**
     * Request code declared alongside ACTIVITY_CHOOSE_ACCOUNT; none of the shown calls passes it.
     */
    private static int ACTIVITY_GRANT_PERMISSION = 109;

    private AudioManager audioManager;

    private SeekBar volumeSeekBar;

    /**
     * Background poller that waits for currentState to reach at least STATE_INITIALIZING and then
     * refreshes the wait screen. A new one is created on each onResume without a running service
     * and on each retry.
     */
    private AsyncTask<Void, Void, Void> waitForInitTask;

    private InAppHelper inAppHelper;
    /**
     * Cached from the billing inventory and mirrored in the IS_PREMIUM preference, which is the
     * fallback when the query fails. It gates mute hours, replacements, mail frequency and extra
     * accounts, together with inTrialPeriod.
     */
    private boolean isPremium = false;
    /**
     * Recomputed in each onResume from the saved first start time. Either this or isPremium
     * unlocks the paid features.
     */
    private boolean inTrialPeriod = false;

    /**
     * Billing helper created in onCreate; the billing callbacks return early when it is null.
     */
    private IabHelper iabHelper;

    /**
     * The numeric order matters: waitForInitTask loops while currentState < STATE_INITIALIZING, so
     * the task keeps waiting only while the state is STATE_DEFAULT (0).
     */
    private static final int STATE_DEFAULT = 0,
            STATE_INITIALIZING = 1,
            STATE_INIT_FAILED = 2,
            STATE_INIT_OK = 3;

    /**
     * Receives the result of the inventory query that starts after billing setup succeeds in
     * onCreate.
     */
    IabHelper.QueryInventoryFinishedListener gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            debugLog("Query inventory finished.");

            // The helper may be gone by the time this asynchronous callback runs, so nothing is
            // touched in that case.
            if (iabHelper == null)
                return;

            // On failure the last stored IS_PREMIUM value is used and updateUi is not called, so
            // the screen keeps whatever it showed before.
            if (result.isFailure()) {
                isPremium = Settings.getBooleanPref("IS_PREMIUM", false, getBaseContext());
            } else {
                debugLog("Query inventory was successful.");

                Purchase premiumPurchase = inventory.getPurchase("premium");
                // Premium requires both an owned "premium" purchase and a developer payload that
                // InAppHelper accepts; a purchase whose payload fails the check counts as basic.
                isPremium = (premiumPurchase != null &&
                        inAppHelper.verifyDeveloperPayload(premiumPurchase));
                // Persisting the result lets a later failed query fall back to it.
                Settings.setBooleanPref("IS_PREMIUM", isPremium, getBaseContext());
                debugLog("User has " + (isPremium ? "PREMIUM" : "BASIC") + " features.");

                debugLog("Initial inventory query finished.");

                // Refreshes the premium tick and the trial toast or dialog with the new isPremium.
                updateUi();
            }
        }
    };

    /**
     * Handles the end of the purchase flow started by onBuyPremiumClicked with request code 10001.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            debugLog("Purchase finished: " + result + ", purchase: " + purchase);

            if (iabHelper == null)
                return;

            // A failed or cancelled purchase returns silently, without any dialog.
            if (result.isFailure()) {
                return;
            }

            // The payload returned with the purchase must pass the same check used by the
            // inventory query, or the purchase is rejected with an error alert.
            if (!inAppHelper.verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            debugLog("Purchase successful.");

            // Only the "premium" SKU unlocks features; any other SKU is accepted without changing
            // isPremium.
            if (purchase.getSku().equals("premium")) {
                debugLog("Purchase is premium upgrade. Congratulating user.");
                alert("Thank you for upgrading to premium!");
                isPremium = true;
                Settings.setBooleanPref("IS_PREMIUM", isPremium, getBaseContext());
                updateUi();
            }
        }
    };

    /**
     * The order is required: views must be found before listeners are attached, before the menu is
     * built and before the options read them. Billing setup comes last because its callbacks call
     * updateUi, which uses premiumTick.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.start(MainActivity.this);
        setContentView(R.layout.activity_main);

        // Needed before buildMainMenu, which reads the music stream maximum to size the volume
        // bar.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        setUIElements();
        setUIActions();

        buildMainMenu();

        setMailOptions();

        // Records an app start through Utils; the rating prompt in onResume goes through the same
        // Utils class.
        Utils.addAppStart(getBaseContext());

        debugLog("Creating IAB helper.");
        inAppHelper = new InAppHelper(this);
        // The helper is built with the public key that InAppHelper supplies.
        iabHelper = new IabHelper(this, inAppHelper.getPublic64Key());
        iabHelper.enableDebugLogging(false);

        debugLog("Starting setup.");
        // Setup runs asynchronously; the inventory query is started only from inside this
        // callback, after setup has succeeded.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                debugLog("Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (iabHelper == null)
                    return;

                debugLog("Setup successful. Querying inventory.");
                // The result arrives in gotInventoryListener.
                iabHelper.queryInventoryAsync(gotInventoryListener);
            }
        });
    }

    /**
     * Reached from the menu's buy item, the paid-feature alert and the trial-expired dialog. It
     * refuses when already premium and otherwise starts the billing flow.
     */
    public void onBuyPremiumClicked() {
        debugLog("Buy unlimited accounts clicked");

        if (isPremium) {
            complain("No need! You've purchased premium features!");
        } else {
            debugLog("Launching purchase flow for gas.");
            String payload = inAppHelper.getPayload();
            // The payload comes from InAppHelper; an empty one means no Google account was found,
            // and the flow is not started.
            if (TextUtils.isEmpty(payload)) {
                complain("No google user account found, cannot make purchase.");
            } else {
                // Request code 10001 returns through onActivityResult, where iabHelper gets first
                // claim on the result before the account picker logic runs.
                iabHelper.launchPurchaseFlow(
                        this,
                        "premium",
                        10001,
                        mPurchaseFinishedListener,
                        payload
                );
            }
        }
    }

    /**
     * New receiver objects are created on each start. They are registered in onResume and
     * unregistered in onPause, so onStart must run before them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        speechStateListener = new IntentReceiver(this);
        engineInitReceiver = new IntentReceiver(this);
        screenOffReceiver = new IntentReceiver(this);
        mailActionsListener = new IntentReceiver(this);
        uiActionsListener = new IntentReceiver(this);

        // setDefaultOptions runs when the FIRST_START_OVER flag is still false. Nothing shown here
        // sets that flag to true, so in that case the defaults are rewritten on every start.
        if (!isFirstTimeOver()) {
            setDefaultOptions();
        }
    }

    /**
     * Called after billing results are known. It shows the premium tick, and for basic users it
     * shows either the remaining trial time or, once, the trial-expired dialog.
     */
    protected void updateUi() {

        premiumTick.setVisibility(isPremium ? View.VISIBLE : View.GONE);

        if (!isPremium) {
            if (inTrialPeriod) {
                TimeValue firstInstall = ReaderUtils.getFirstInstall(this);
                // The trial lasts 1209600000 ms, which is 14 days. With a first install exactly 10
                // days ago, 1209600000 - 864000000 = 345600000 ms, or 4 days, are left.
                long trialLeftMilis = firstInstall.getTime() + 1209600000L - System.currentTimeMillis();
                debugLog("trial left milis: " + trialLeftMilis);
                String days = Utils.getDurationDays(trialLeftMilis, this);
                Toast.makeText(this, getString(R.string.toast_trial_time_left) + " " + days, Toast.LENGTH_LONG).show();
            } else {
                // The TRIAL_EXPIRATION_SHOWED flag makes the restriction and the dialog happen
                // only once; later calls just show a toast.
                if (!Settings.getBooleanPref("TRIAL_EXPIRATION_SHOWED", false, getBaseContext())) {
                    // show dialog
                    restrictPremiumFeatures();
                    showTrialExpiredDialog();
                    Settings.setBooleanPref("TRIAL_EXPIRATION_SHOWED", true, getBaseContext());
                } else {
                    Toast.makeText(this, R.string.toast_trial_expired, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Its only button leads straight into the purchase flow; there is no separate cancel button.
     */
    private void showTrialExpiredDialog() {
        ImageView premiumTick = new ImageView(getContext());
        premiumTick.setImageResource(R.drawable.premium_tick);

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.dialog_title_trial_expired)
                .setMessage(R.string.dialog_msg_trial_expired)
                .setView(premiumTick)
                .setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        onBuyPremiumClicked();
                    }
                })
                ;
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Restores the service, the state screen, the receivers, the trial state, the first-run tips,
     * Play Services availability and the pause/play buttons each time the activity comes to the
     * front.
     */
    @Override
    protected void onResume() {

        debugLog("onResume");

        super.onResume();

        // When the service is not running, the poller is started before the service, so the wait
        // screen shows while the TTS engine initializes.
        if (!ReaderService.isRunning()) {
            startWaitForInitTask();
            debugLog("service not running, starting waitForInitTask..");
            startService(new Intent(getBaseContext(), ReaderService.class));
        } else {
            // When the service is already running, no init broadcast may follow, so the state is
            // read directly from ReaderService.
            if (ReaderService.isTTSInitialized()) {
                currentState = STATE_INIT_OK;
            } else {
                currentState = STATE_INIT_FAILED;
            }
            setWaitScreen();
        }

        // Closes a menu that was left open when the activity was paused.
        if (isLayoutVisible(rellayoutMainMenu)) {
            toggleMainMenu();
        }

        // Receivers must be registered before anything can broadcast back to this screen; onPause
        // unregisters the same five.
        registerReceivers();

        TimeValue firstStart = ReaderUtils.getSavedFirstStart(getBaseContext());
        debugLog("saved time is:" + ((firstStart == null) ? "null " : firstStart.getDate()));

        // Computed before the first-run branch. The trial functions in ReaderUtils get null on the
        // very first run, because firstStart is saved only below.
        inTrialPeriod = ReaderUtils.inTrialPeriod(getBaseContext(), firstStart);

        // A first run is detected by INSTALL_TIME_MILIS still being 0. Writing the current time
        // right after the tip makes every later resume take the rating branch instead.
        if (!isFirstRunOver()) {
            showFirstTip(firstStart);
            Settings.setLongPref("INSTALL_TIME_MILIS", System.currentTimeMillis(), getBaseContext());
            // The first start is stored once, only when none is saved yet. showFirstTip uses the
            // same null test to decide whether to mention the trial.
            if (firstStart == null) {
                ReaderUtils.saveFirstStart(new TimeValue(System.currentTimeMillis()), getBaseContext());
            }
        } else {
            showRateSuggestionIfNeeded();
        }

        debugLog("google play available? " + GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext()));
        // Any result other than SUCCESS gets the library's resolution dialog, with request code
        // 111.
        int googlePlayResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
        boolean googlePlayAvailable = (googlePlayResult == ConnectionResult.SUCCESS);

        if (!googlePlayAvailable) {
            Dialog resolveDialog = GooglePlayServicesUtil.getErrorDialog(googlePlayResult, this, 111);
            resolveDialog.show();
        }

        // Each button is shown only when the Talker singleton exists and reports that it can
        // resume or that it is reading.
        boolean playAvailable = (Talker.getInstance() != null && Talker.getInstance().canResume());
        boolean pauseAvailable = (Talker.getInstance() != null && Talker.getInstance().isReading());

        imgButtonPause.setVisibility(pauseAvailable ? View.VISIBLE : View.GONE);
        imgButtonPlay.setVisibility(playAvailable ? View.VISIBLE : View.GONE);

        // With no accounts, the check-now controls are shown as disabled.
        setEmailCheckEnabled(isAccountSet());
    }

    /**
     * The background thread only polls currentState every 200 ms. The UI work happens in
     * setWaitScreen, which posts to the UI thread, so calling it from doInBackground is allowed.
     */
    private void startWaitForInitTask() {

        waitForInitTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                setWaitScreen();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Exits as soon as any non-default state is set, for example STATE_INIT_OK or
                // STATE_INIT_FAILED from onReceiveIntent.
                while (currentState < STATE_INITIALIZING) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                debugLog("waitForInitTask finish.. setting wait screen. currentState:" + currentState);
                // Refreshes the screen for the state that ended the loop.
                setWaitScreen();

                return null;
            }
        };

        waitForInitTask.execute((Void) null);
    }

    /**
     * Maps currentState to the two layouts and the retry button. It can be called from any thread
     * because all view changes are posted to the UI thread.
     */
    private void setWaitScreen() {

        debugLog("setting wait screen, state:" + currentState);
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // The switch reads currentState when the posted runnable runs, not when
                // setWaitScreen was called.
                switch (currentState) {
                    case STATE_DEFAULT :
                    case STATE_INITIALIZING :
                        rellayoutWaitScreen.setVisibility(View.VISIBLE);
                        rellayoutMiddle.setVisibility(View.GONE);
                    break;
                    // On failure the wait screen stays visible; only its text changes and the
                    // retry button appears.
                    case STATE_INIT_FAILED :
                        textInit.setText(R.string.text_tts_init_failed);
                        buttonRetry.setVisibility(View.VISIBLE);
                    break;
                    case STATE_INIT_OK :
                        rellayoutWaitScreen.setVisibility(View.GONE);
                        rellayoutMiddle.setVisibility(View.VISIBLE);
                    break;
                }
            }
        });
    }

    /**
     * True once onResume has stored an install time greater than 0.
     */
    private boolean isFirstRunOver() {
        return Settings.getLongPref("INSTALL_TIME_MILIS", 0L, getBaseContext()) > 0;
    }

    /**
     * Passes a boolean feature switch to ReaderService with the SWITCH_READER action; the shown
     * code does not call it.
     */
    protected void startServiceWithExtra(String featureSwitchExtra, boolean turnOn) {
        debugLog("sending broadcast with extra: " + featureSwitchExtra + " " + turnOn);
        Intent intent = new Intent(this, ReaderService.class);
        intent.setAction(Actions.SWITCH_READER);
        intent.putExtra(featureSwitchExtra, turnOn);
        startService(intent);
    }

    /**
     * Each action gets its own receiver. Actions.SERVICE and Actions.UI broadcasts, including the
     * ones this activity sends, all arrive in onReceiveIntent.
     */
    private void registerReceivers() {
        registerReceiver(speechStateListener, new IntentFilter(Actions.READING_STATE));
        registerReceiver(engineInitReceiver, new IntentFilter(Actions.TTS_ENGINE_INIT));
        registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registerReceiver(mailActionsListener, new IntentFilter(Actions.SERVICE));
        registerReceiver(uiActionsListener, new IntentFilter(Actions.UI));
    }

    /**
     * Receivers are unregistered before the superclass call, which pairs with registration in
     * onResume.
     */
    @Override
    protected void onPause() {
        unregisterReceivers();
        super.onPause();
    }

    /**
     * Must be called only after registerReceivers for the same instances; unregistering a receiver
     * that is not registered throws IllegalArgumentException.
     */
    private void unregisterReceivers() {
        unregisterReceiver(speechStateListener);
        unregisterReceiver(engineInitReceiver);
        unregisterReceiver(screenOffReceiver);
        unregisterReceiver(mailActionsListener);
        unregisterReceiver(uiActionsListener);
    }

    /**
     * Handles the action bar menu inflated from R.menu.main, where only the settings item has an
     * action.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_settings :
                Intent intent = new Intent(this, Settings.class);
                startActivity(intent);
                break;
            default:
                break;
        }

        // The superclass still sees every item, including the handled settings item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Rebuilds the slide-down menu from scratch. The order is settings, TTS settings, mute hours,
     * replacements, about, then the volume row; toggleMainMenu inserts the buy item at index 4,
     * before about.
     */
    private void buildMainMenu() {

        // Clearing first lets toggleMainMenu call this again without duplicating items.
        menuItemsLayout.removeAllViews();

        menuItemsLayout.addView(createMenuItem(R.string.text_menu_settings,
                R.drawable.menu_settings, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        toggleMainMenu();
                        Intent intent = new Intent(getBaseContext(), Settings.class);
                        startActivity(intent);
                    }
                }));

        menuItemsLayout.addView(createMenuItem(R.string.text_menu_settings_tts, R.drawable.menu_tts_settings, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleMainMenu();
                // Opens the system TTS settings screen through its action string; the NEW_TASK
                // flag starts it in a separate task.
                Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }));

        menuItemsLayout.addView(createMenuItem(R.string.text_menu_mute_hours, R.drawable.menu_clock, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleMainMenu();
                // Mute hours and replacements are open to premium users and users in the trial;
                // everyone else sees the paid-feature alert with detail text.
                if (isPremium || inTrialPeriod) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // The dialog is given the screen height in pixels, read from the default
                    // display.
                    SchedulerDialog scheduler = new SchedulerDialog(getContext(), metrics.heightPixels);
                    scheduler.show();
                } else {
                    showPayedFeatureAlert(getString(R.string.dialog_title_mute_hours), getString(R.string.dialog_msg_mute_hours_info));
                }
            }
        }));

        menuItemsLayout.addView(createMenuItem(R.string.text_menu_replacements, R.drawable.menu_replacements, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleMainMenu();
                if (isPremium || inTrialPeriod) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    ReplacementsHelper replacer = new ReplacementsHelper(getContext(), metrics);
                    replacer.showReplacementsDialog();
                } else {
                    showPayedFeatureAlert(getString(R.string.dialog_title_replacements), getString(R.string.dialog_msg_replacements));
                }
            }
        }));

        menuItemsLayout.addView(createMenuItem(R.string.text_menu_about, R.drawable.gmail_reader_bw, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleMainMenu();
                startActivity(new Intent(getBaseContext(), AboutActivity.class));
            }
        }));

        View volumeView = View.inflate(getBaseContext(), R.layout.menu_volume , null);
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The default volume is half the music stream maximum, using integer division before
        // rounding: a maximum of 15 gives 7.
        int readerVolume = Settings.getIntPref(C.PrefKey.READER_VOLUME, Math.round(maxVolume / 2), getBaseContext());

        menuItemsLayout.addView(volumeView);

        textVolumeLevel = (TextView) volumeView.findViewById(R.id.textVolumeLevel);
        volumeSeekBar = (SeekBar) volumeView.findViewById(R.id.seekBarVolume);
        volumeSeekBar.setMax(maxVolume);
        // The label updates live while dragging. The preference, the spoken test and the stream
        // volume change only when the touch ends.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The chosen level is stored under C.PrefKey.READER_VOLUME and also applied at
                // once to the music stream, with no flags.
                Settings.setIntPref(C.PrefKey.READER_VOLUME, seekBar.getProgress(), getBaseContext());
                ReaderService.readTestIfPossible(getString(R.string.reading_volume) + " " + seekBar.getProgress(), getBaseContext());
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBar.getProgress(), 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textVolumeLevel.setText(progress + " / " + maxVolume);
            }
        });

        // Set after the listener is attached so that a change of progress also updates the level
        // label.
        volumeSeekBar.setProgress(readerVolume);
    }

    private boolean isLayoutVisible(View layout) {

        return layout.getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the FIRST_START_OVER flag, with the default taken from a boolean resource.
     */
    private boolean isFirstTimeOver() {

        return Settings.getBooleanPref(R.string.FIRST_START_OVER, R.bool.FIRST_START_OVER_DEFAULT, this);
    }

    /**
     * Null-safe; it dismisses only a dialog that is currently showing.
     */
    private void dismissDialog(AlertDialog alert) {

        if (alert != null && alert.isShowing()) {
            alert.dismiss();
        }
    }

    /**
     * Slides the menu in or out over 300 ms. Any visibility other than GONE counts as open, and
     * the view becomes GONE only after the closing animation ends.
     */
    private void toggleMainMenu() {

        TranslateAnimation translateAnimation;
        boolean isOpen = rellayoutMainMenu.getVisibility() != View.GONE;
        Animation.AnimationListener collapseListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            // Hiding the menu here, not before the animation, lets the slide-out play on a visible
            // view.
            @Override
            public void onAnimationEnd(Animation animation) {
                rellayoutMainMenu.setVisibility(View.GONE);
            }
        };

        // Opening makes the layout visible first, then slides it down from 1.5 times its own
        // height above its place.
        if (!isOpen) {
            rellayoutMainMenu.setVisibility(View.VISIBLE);
            translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF,
                    -1.5f, Animation.RELATIVE_TO_SELF,
                    0.0f);

            // Syncs the slider with the stored volume each time the menu opens, since the stored
            // value may have changed since the menu was built.
            int readerVolume = Settings.getIntPref(C.PrefKey.READER_VOLUME, Math.round(audioManager.
                    getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2), getBaseContext());
            volumeSeekBar.setProgress(readerVolume);

            // For basic users the menu is rebuilt and the buy item is placed at index 4, so it
            // appears just before About and only once.
            if (!isPremium) {
                buildMainMenu();
                menuItemsLayout.addView(
                        createMenuItem(
                                R.string.text_menu_buy_premium,
                                R.drawable.premium_tick,
                                new View.OnClickListener() {

                                    @Override
                                    public void onClick(View v) {

                                        toggleMainMenu();
                                        onBuyPremiumClicked();
                                    }
                                }),
                        4
                );
            }
        } else {
            // Closing slides the menu up by its full height, then the collapse listener hides it.
            translateAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF,
                    -1.0f);
            translateAnimation.setAnimationListener(collapseListener);
        }

        translateAnimation.setDuration(300);
        translateAnimation.setInterpolator(new AccelerateInterpolator(1));

        rellayoutMainMenu.startAnimation(translateAnimation);
    }

    /**
     * Inflates one R.layout.menu_item row. The click listener goes on the inner itemLayout view,
     * not on the returned root.
     */
    private View createMenuItem(int textId, int drawableId, View.OnClickListener onClickListener) {
        View menuItem = getLayoutInflater().inflate(R.layout.menu_item, null);

        TextView menuItemText = (TextView) menuItem.findViewById(R.id.menuItemText);
        menuItemText.setText(textId);
        ImageView imageIcon = (ImageView) menuItem.findViewById(R.id.imageIcon);
        imageIcon.setImageResource(drawableId);

        View itemLayout = menuItem.findViewById(R.id.itemLayout);
        itemLayout.setOnClickListener(onClickListener);

        return menuItem;
    }

    /**
     * Must run before setUIActions, buildMainMenu and setMailOptions, which all use these fields.
     */
    protected void setUIElements() {

        imgButtonMenu = (ImageButton) findViewById(R.id.imgButtonLogo);
        imgButtonAddAccount = (ImageButton) findViewById(R.id.imageButtonAddAccount);
        imgButtonRemoveAccount = (ImageButton) findViewById(R.id.imageButtonRemoveAccount);
        imgButtonCheckNow = (ImageButton) findViewById(R.id.imageButtonCheckNow);
        imgButtonMailDate = (ImageButton) findViewById(R.id.imgButtonMailDate);
        imgButtonMailSubject = (ImageButton) findViewById(R.id.imgButtonSubject);
        imgButtonMailSummary = (ImageButton) findViewById(R.id.imgButtonSummary);
        imgButtonMailSender = (ImageButton) findViewById(R.id.imgButtonMailSender);
        imgButtonPause = (ImageButton) findViewById(R.id.imgButtonPause);
        imgButtonPlay = (ImageButton) findViewById(R.id.imgButtonPlay);
        premiumTick = (ImageView) findViewById(R.id.imageViewPremium);

        buttonMailFreq = (Button) findViewById(R.id.buttonMailFreq);
        buttonAccounts = (Button) findViewById(R.id.buttonAccounts);
        buttonRetry = (Button) findViewById(R.id.buttonRetry);

        textHeaderAccounts = (TextView) findViewById(R.id.textAccounts);
        textHeaderMailFreq = (TextView) findViewById(R.id.textMailFreq);
        textHeaderMailSender = (TextView) findViewById(R.id.textMailSender);
        textHeaderMailDate = (TextView) findViewById(R.id.textMailDate);
        textHeaderMailSummary = (TextView) findViewById(R.id.textMailSummary);
        textHeaderMailSubject = (TextView) findViewById(R.id.textMailSubject);

        textCheckNow = (TextView) findViewById(R.id.textCheckNow);
        textMuted = (TextView) findViewById(R.id.textMuted);
        textInit = (TextView) findViewById(R.id.textInit);

        rellayoutMainMenu = (RelativeLayout) findViewById(R.id.rellayout_menu_main);
        rellayoutMiddle = (RelativeLayout) findViewById(R.id.rellayoutMiddle);
        rellayoutWaitScreen = (RelativeLayout) findViewById(R.id.relativeLayoutWaitScreen);

        menuItemsLayout = (LinearLayout) findViewById(R.id.layout_menu_main);

        progressBarChecking = (ProgressBar) findViewById(R.id.progressBarChecking);
        progressBarWaitScreen = (ProgressBar) findViewById(R.id.progressBarWaitScreen);
    }

    /**
     * True only when ReaderUtils returns a non-empty account array; null and empty both count as
     * no account.
     */
    protected boolean isAccountSet() {

        String[] accounts = ReaderUtils.getAccounts(getBaseContext());
        return accounts != null && accounts.length > 0;
    }

    /**
     * Tapping an entry only changes the text of the accounts button. The remove button later reads
     * that text to decide which account to delete.
     */
    protected void showAccountsList() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        alert.setTitle(getString(R.string.text_accounts));
        final String[] accountsList = ReaderUtils.getAccounts(getBaseContext());
        // With no accounts the dialog is not shown at all.
        if (accountsList != null && accountsList.length != 0) {
            alert.setItems(accountsList, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    buttonAccounts.setText(accountsList[which]);
                }
            });
            alert.show();

        }
    }

    /**
     * Attaches every click and touch handler; it expects setUIElements to have filled the fields.
     */
    protected void setUIActions() {

        imgButtonMenu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleMainMenu();
            }
        });

        // Pause and play swap their own visibility at once, without waiting for the service to
        // confirm the new reading state.
        imgButtonPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBroadcast(Actions.UI, Actions.Extras.PAUSE_READING);
                imgButtonPause.setVisibility(View.GONE);
                imgButtonPlay.setVisibility(View.VISIBLE);
                readingPaused = true;
            }
        });

        imgButtonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBroadcast(Actions.UI, Actions.Extras.RESUME_READING);
                imgButtonPause.setVisibility(View.VISIBLE);
                imgButtonPlay.setVisibility(View.GONE);
                readingPaused = false;
            }
        });

        imgButtonAddAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Basic users outside the trial can have only one account; adding a second needs
                // premium or the trial.
                if (isAccountSet() && !isPremium && !inTrialPeriod) {
                    showPayedFeatureAlert(R.string.dialog_title_unlimited_accounts);
                } else if (Utils.isInternetConnection(getContext())) {
                    showAccountPicker();
                } else {
                    Utils.showSimpleAlertDialog(getContext(), getString(R.string.toast_check_internet), getString(R.string.button_ok));
                }
            }
        });

        imgButtonRemoveAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Removes the account whose name the accounts button shows, which setMailOptions
                // sets to the last stored account or a list selection sets to the chosen one.
                if (isAccountSet()) {

                    String removedAccount = buttonAccounts.getText().toString();
                    debugLog("deleting item: " + removedAccount);
                    ReaderUtils.removeAccount(removedAccount, getBaseContext());
                    Toast.makeText(getBaseContext(), R.string.toast_account_removed, Toast.LENGTH_SHORT).show();
                    // Clears that account's last-read marker and the saved last mails, so a later
                    // repeat finds nothing to read.
                    Settings.setLongPref(removedAccount + C.PrefKey.LAST_EMAIL_READ, 0L, getBaseContext());
                    ReaderUtils.saveLastMails(getBaseContext(), new Emails());
                }
                // After the last account is gone, the check frequency drops to 0 and the change is
                // broadcast.
                if (!isAccountSet()) {
                    Settings.setIntPref(C.PrefKey.MAIL_CHECK_FREQ, 0, getBaseContext());
                    sendBroadcast(Actions.UI, Actions.Extras.MAIL_CHECK_FREQ_CHANGED);
                }
                // Refreshes the labels, counts and the enabled state of the options after any
                // change.
                setMailOptions();

            }
        });

        buttonMailFreq.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Changing the check frequency is a paid feature outside the trial.
                if (isPremium || inTrialPeriod) {
                    showMailFreqDialog();
                } else {
                    showPayedFeatureAlert(R.string.dialog_title_mail_checking);
                }
            }
        });

        imgButtonCheckNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                checkNow();
            }
        });

        textCheckNow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                checkNow();
            }
        });

        // Any touch on the middle area closes an open menu. Returning false lets the touch reach
        // the views underneath.
        rellayoutMiddle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                if (isLayoutVisible(rellayoutMainMenu)) {
                    toggleMainMenu();
                }
                return false;
            }
        });

        buttonAccounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no account set, the accounts button doubles as an add button.
                if (!isAccountSet()) {
                    showAccountPicker();
                } else {
                    showAccountsList();
                }
            }
        });


        buttonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The state is reset to default so the new poller waits again until the next init
                // broadcast sets a result.
                sendBroadcast(Actions.UI, Actions.Extras.RETRY_TTS_INIT);
                currentState = STATE_DEFAULT;
                startWaitForInitTask();
                buttonRetry.setVisibility(View.GONE);
            }
        });


        // Each reading option flips its own preference on click; the icon pairs and default values
        // here must match those used in setMailOptions.
        setOptionButtonAction(imgButtonMailSender, R.drawable.icon_sender, R.drawable.icon_sender_active, C.PrefKey.READ_SENDER, C.DefValue.READ_SENDER_DEFAULT, textHeaderMailSender);
        setOptionButtonAction(imgButtonMailDate, R.drawable.icon_date, R.drawable.icon_date_active, C.PrefKey.READ_DATE, C.DefValue.READ_DATE_DEFAULT, textHeaderMailDate);
        setOptionButtonAction(imgButtonMailSubject, R.drawable.icon_subject, R.drawable.icon_subject_active, C.PrefKey.READ_SUBJECT, C.DefValue.READ_SUBJECT_DEFAULT, textHeaderMailSubject);
        setOptionButtonAction(imgButtonMailSummary, R.drawable.icon_text, R.drawable.icon_text_active, C.PrefKey.READ_SUMMARY, C.DefValue.READ_SUMMARY_DEFAULT, textHeaderMailSummary);
    }

    /**
     * Starts a manual mail check by broadcast. The time is stored so that a quick "nothing new"
     * reply can offer to repeat the last mails.
     */
    protected void checkNow() {

        if (Utils.isInternetConnection(getBaseContext())) {
            // When the ringer is silent or on vibrate, the ring volume is raised to half before
            // checking.
            if (isPhoneSilent()) {
                increaseVolume();
            }
            sendBroadcast(Actions.UI, Actions.Extras.MAIL_CHECK_NOW);
            // Shows the checking spinner until a service broadcast re-enables the button.
            setEmailCheckEnabled(false);
            lastCheckNowTime = System.currentTimeMillis();
        } else {
            Toast.makeText(getBaseContext(), R.string.toast_check_internet, Toast.LENGTH_LONG).show();
        }
        // Pause and play are hidden whether or not the check could start.
        imgButtonPlay.setVisibility(View.GONE);
        imgButtonPause.setVisibility(View.GONE);
    }

    private Context getContext() {

        return this;
    }

    /**
     * Refreshes the whole options area from stored preferences: account label and count, frequency
     * label, muted note, check-now state and the four reading toggles.
     */
    protected void setMailOptions() {

        boolean isAccountSet = isAccountSet();
        String[] accounts = ReaderUtils.getAccounts(getBaseContext());
        // Shows the last stored account, or the add-account text when there is none.
        buttonAccounts.setText((accounts != null) && (accounts.length != 0) ?
                accounts[accounts.length - 1] :
                getString(R.string.button_add_account));

        int currentFreq = Settings.getIntPref(C.PrefKey.MAIL_CHECK_FREQ, C.DefValue.MAIL_CHECK_FREQ, getBaseContext());

        // The stored frequency value is matched against R.array.mailCheckFreqValues, and the label
        // at the same index of R.array.mailCheckFreqs is shown; with no match, the label keeps its
        // old text.
        if (currentFreq > -1) {
            for (int i = 0; i < getResources().getIntArray(R.array.mailCheckFreqValues).length; i++) {
                if (currentFreq == getResources().getIntArray(R.array.mailCheckFreqValues)[i]) {
                    debugLog("current freq:" + currentFreq + " order:" + i);
                    buttonMailFreq.setText(getResources().getStringArray(R.array.mailCheckFreqs)[i]);
                    break;
                }
            }
        }

        // The frequency button is disabled without an account.
        setOptionButtonState(isAccountSet, buttonMailFreq, textHeaderMailFreq);

        // Shows the count in brackets, for example "(2)", and leaves it out when ReaderUtils
        // returns null.
        textHeaderAccounts.setText(getString(R.string.text_accounts) + ((accounts != null) ? " (" + accounts.length + ")" : ""));
        textMuted.setVisibility(isReaderMutedNow() ? View.VISIBLE : View.GONE);

        setEmailCheckEnabled(isAccountSet);

        // Without an account every reading option shows as inactive and disabled, whatever its
        // stored value.
        boolean disableOptions = !isAccountSet;

        setOptionState(disableOptions ? false :
                        Settings.getBooleanPref(C.PrefKey.READ_SENDER, C.DefValue.READ_SENDER_DEFAULT, this),
                disableOptions,
                imgButtonMailSender,
                textHeaderMailSender,
                R.drawable.icon_sender_active,
                R.drawable.icon_sender);
        setOptionState(disableOptions ? false :
                        Settings.getBooleanPref(C.PrefKey.READ_DATE, C.DefValue.READ_DATE_DEFAULT, this),
                disableOptions,
                imgButtonMailDate,
                textHeaderMailDate,
                R.drawable.icon_date_active,
                R.drawable.icon_date);
        setOptionState(disableOptions ? false :
                        Settings.getBooleanPref(C.PrefKey.READ_SUBJECT, C.DefValue.READ_SUBJECT_DEFAULT, this),
                disableOptions,
                imgButtonMailSubject,
                textHeaderMailSubject,
                R.drawable.icon_subject_active,
                R.drawable.icon_subject);
        setOptionState(disableOptions ? false :
                        Settings.getBooleanPref(C.PrefKey.READ_SUMMARY, C.DefValue.READ_SUMMARY_DEFAULT, this),
                disableOptions,
                imgButtonMailSummary,
                textHeaderMailSummary,
                R.drawable.icon_text_active,
                R.drawable.icon_text);
    }

    /**
     * Shorthand for the non-reading case.
     */
    protected void setEmailCheckEnabled(boolean enabled) {
        setEmailCheckEnabled(enabled, false);
    }

    /**
     * Three looks: reading (spinner, reading text, disabled), idle or checking (enabled decides
     * between the download icon and the spinner), and, without an account, a disabled grey
     * download icon that ignores both flags.
     */
    protected void setEmailCheckEnabled(boolean enabled, boolean reading) {

        if (isAccountSet()) {
            // While reading, imgButtonCheckNow is hidden but its enabled state is left as it was.
            if (reading) {
                imgButtonCheckNow.setVisibility(View.GONE);
                progressBarChecking.setVisibility(View.VISIBLE);
                textCheckNow.setText(getString(R.string.text_reading));
                textCheckNow.setTextColor(getResources().getColor(R.color.color_icon_header));
                textCheckNow.setEnabled(false);
            } else {
                imgButtonCheckNow.setImageResource(R.drawable.icon_download_active);
                imgButtonCheckNow.setEnabled(true);
                textCheckNow.setEnabled(true);
                imgButtonCheckNow.setVisibility(enabled ? View.VISIBLE : View.GONE);
                progressBarChecking.setVisibility(enabled ? View.GONE : View.VISIBLE);
                textCheckNow.setTextColor(getResources().getColor((enabled ?
                        R.color.color_icon_header_emphasized :
                        R.color.color_icon_header)));
                textCheckNow.setText(enabled ? getString(R.string.text_check_mail_now) : getString(R.string.text_checking_mail));
            }
        } else {
            imgButtonCheckNow.setVisibility(View.VISIBLE);
            imgButtonCheckNow.setEnabled(false);
            textCheckNow.setEnabled(false);
            imgButtonCheckNow.setImageResource(R.drawable.icon_download);

            progressBarChecking.setVisibility(View.GONE);
            textCheckNow.setTextColor(getResources().getColor(R.color.color_icon_header));
        }
    }

    /**
     * Offers the labels of R.array.mailCheckFreqs; the chosen index is passed on unchanged.
     */
    protected void showMailFreqDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        ImageView tempView = new ImageView(getBaseContext());
        tempView.setImageResource(R.drawable.gmail_reader_logo);
        alert.setView(tempView);

        alert.setItems(getResources().getStringArray(R.array.mailCheckFreqs), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onMailCheckingFrequencySelected(which);
            }
        });

        alert.show();
    }

    /**
     * The index must be valid for both arrays, which are assumed to be parallel.
     * restrictPremiumFeatures passes index 0.
     */
    void onMailCheckingFrequencySelected(int newValueOrder) {
        buttonMailFreq.setText(getResources().getStringArray(R.array.mailCheckFreqs)[newValueOrder]);
        int currentValue = Settings.getIntPref(C.PrefKey.MAIL_CHECK_FREQ, C.DefValue.MAIL_CHECK_FREQ, getBaseContext());
        int value = getResources().getIntArray(R.array.mailCheckFreqValues)[newValueOrder];

        // Storing and broadcasting happen only when the value really changes; the label is updated
        // in every case.
        if (value != currentValue) {
            Settings.setIntPref(C.PrefKey.MAIL_CHECK_FREQ, value, getBaseContext());
            sendBroadcast(Actions.UI, Actions.Extras.MAIL_CHECK_FREQ_CHANGED);
            // A frequency of 0 needs no internet and no mute warning; any other value warns when
            // offline or inside mute hours.
            if (value != 0 && !Utils.isInternetConnection(getBaseContext())) {
                Toast.makeText(getBaseContext(), R.string.toast_check_internet, Toast.LENGTH_LONG).show();
            }
            if (value != 0 && isReaderMutedNow()) {
                Utils.showSimpleAlertDialog(getContext(), R.string.dialog_msg_reader_now_muted, R.string.button_ok);
            }
        }
    }

    /**
     * Muted when the current hour of day, from 0 to 23, falls inside the stored mute intervals. It
     * returns false when no hours are stored.
     */
    private boolean isReaderMutedNow() {

        Hours muteHours = ReaderUtils.getMuteHours(getBaseContext());
        boolean result = false;
        if (muteHours != null && muteHours.getHours() != null) {
            int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            result = muteHours.isWithinIntervals(currentHour);
        }
        return result;
    }

    /**
     * The billing helper gets the first claim on the result. Only results it declines are checked
     * for the account picker.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Pass on the activity result to the helper for handling
        if (!(iabHelper == null) && iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            debugLog("onActivityResult handled by IABUtil.");
        } else {
            // not handled, so handle it ourselves
            debugLog("onActivityResult: code:" + requestCode + ", result:" + resultCode);
            // A cancelled picker, or any other request code, is ignored.
            if ((requestCode == ACTIVITY_CHOOSE_ACCOUNT) && (resultCode == RESULT_OK)) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                // Duplicate names are refused with a dialog that names the account. A new account
                // is stored, shown, and checked at once through a MAIL_CHECK_NOW broadcast.
                if (!isAccountPresent(accountName)) {
                    ReaderUtils.addAccount(accountName, getBaseContext());
                    setMailOptions();
                    if (isPhoneSilent()) {
                        increaseVolume();
                    }
                    // The same broadcast that checkNow sends, but lastCheckNowTime is not updated
                    // here.
                    Intent i = new Intent(Actions.UI);
                    i.putExtra(Actions.Extras.MAIL_CHECK_NOW, true);
                    sendBroadcast(i);
                    setEmailCheckEnabled(false);
                } else {
                    Utils.showSimpleAlertDialog(getContext(), getString(R.string.dialog_msg_account_already_set) + " (" + accountName + ")", getString(R.string.button_ok));
                }
            }
        }
    }

    /**
     * Raises the ring stream, not the music stream, to half its maximum, rounded after integer
     * division; a maximum of 7 gives 3.
     */
    private void increaseVolume() {

        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
        audioManager.setStreamVolume(AudioManager.STREAM_RING, Math.round(maxVolume / 2), 0);
        Toast.makeText(this, R.string.toast_volume_increased, Toast.LENGTH_SHORT).show();
    }

    /**
     * Linear search with exact, case-sensitive string equality; it returns false when ReaderUtils
     * returns null.
     */
    private boolean isAccountPresent(String accountName) {

        String[] accountNames = ReaderUtils.getAccounts(getBaseContext());
        if (accountNames != null) {

            for (int i = 0; i < accountNames.length; i++) {

                if (accountNames[i].equals(accountName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Binds an option icon to a boolean preference. Each click plays a short bounce, closes an
     * open menu, and flips and stores the value.
     */
    private void setOptionButtonAction(final ImageButton button, final int iconId, final int activeIconId, final String boolPrefName, final boolean defaultValue, final TextView textHeader) {

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                button.startAnimation(getOptionButtonAnimation(button));

                if (isLayoutVisible(rellayoutMainMenu)) {
                    toggleMainMenu();
                }

                // Reads the stored value at click time, so the toggle stays right even if the
                // preference was changed elsewhere.
                boolean checked = Settings.getBooleanPref(boolPrefName, defaultValue, getBaseContext());
                setOptionState(!checked, false, button, textHeader, activeIconId, iconId);
                Settings.setBooleanPref(boolPrefName, !checked, getBaseContext());
            }
        });
    }

    /**
     * Builds a two-step bounce: 50 ms up by 5% of the view's height, then 50 ms back down, started
     * from the end of the first animation.
     */
    private TranslateAnimation getOptionButtonAnimation(final ImageButton imgButton) {

        final TranslateAnimation animUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF,
                -0.05f);
        animUp.setDuration(50);

        final TranslateAnimation animDown = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF,
                -0.05f, Animation.RELATIVE_TO_SELF,
                0.0f);
        animDown.setDuration(50);

        Animation.AnimationListener firstPartOverListener = new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                imgButton.startAnimation(animDown);
            }
        };

        animUp.setAnimationListener(firstPartOverListener);
        return animUp;
    }

    /**
     * Sets the icon and header color for active or inactive. The button is disabled only when it
     * is both inactive and disableIfInactive is set; in every other case it is enabled again.
     */
    private void setOptionState(boolean activate, boolean disableIfInactive, ImageButton iconButton, TextView iconHeader, int activeIconId, int iconId) {
        iconButton.setImageResource((activate ? activeIconId : iconId));
        if (iconHeader != null) {
            iconHeader.setTextColor((activate ?
                    getResources().getColor(R.color.color_icon_header_emphasized) :
                    getResources().getColor(R.color.color_icon_header)));
        }
        if (disableIfInactive && !activate) {
            iconButton.setEnabled(false);
        } else {
            iconButton.setEnabled(true);
        }
    }

    /**
     * Switches the green button and its optional header between enabled and disabled looks, and
     * sets both to the same color.
     */
    private void setOptionButtonState(boolean enable, Button button, TextView header) {
        button.setBackgroundResource((enable ? R.drawable.style_button_green : R.drawable.style_button_green_disabled));
        int color = enable ?
                getResources().getColor(R.color.color_option_header) :
                getResources().getColor(R.color.color_icon_header);
        button.setTextColor(color);
        button.setEnabled(enable);
        if (header != null) {
            header.setTextColor(color);
        }
    }

    /**
     * Single entry point for the five receivers. It dispatches on the action and then on which
     * boolean extra is present; only the first matching extra in each chain is handled.
     */
    @Override
    public void onReceiveIntent(Intent intent) {
        debugLog("intent received, action :" + intent.getAction());
        if (intent.getAction() != null &&
                intent.getAction().equals(Actions.READING_STATE)) {

            // A finished or stopped reading ends with the check button enabled and both pause and
            // play hidden.
            if (intent.hasExtra(Actions.Extras.READING_STATE_FINISHED) ||
                    intent.hasExtra(Actions.Extras.READING_STATE_STOPPED)) {
                debugLog("received state finished or stopped");
                if (isAccountSet()) {
                    setEmailCheckEnabled(true);
                }
                imgButtonPause.setVisibility(View.GONE);
                imgButtonPlay.setVisibility(View.GONE);
                setEmailCheckEnabled(true, false);
            } else if (intent.hasExtra(Actions.Extras.READING_STATE_STARTED)) {
                imgButtonPause.setVisibility(View.VISIBLE);
                setEmailCheckEnabled(false, true);
            } else if (intent.hasExtra(Actions.Extras.READING_STATE_PAUSED)) {
                setEmailCheckEnabled(true, false);
                imgButtonPause.setVisibility(View.GONE);
                imgButtonPlay.setVisibility(View.VISIBLE);
            } else if (intent.hasExtra(Actions.Extras.READING_STATE_RESUMED)) {
                setEmailCheckEnabled(false, true);
                imgButtonPause.setVisibility(View.VISIBLE);
                imgButtonPlay.setVisibility(View.GONE);
            }
        } else if (intent.getAction() != null &&
                intent.getAction().equals(Actions.TTS_ENGINE_INIT)) {

            // The language code comes with the init result; it picks the locale for the spoken
            // phrases.
            String lang = intent.getStringExtra(Extras.TTS_LANGUAGE_CODE);

            debugLog("received tts engine init, engine language is: " + lang);

            boolean initOk = intent.getBooleanExtra(Extras.TTS_ENGINE_INIT_RESULT, false);

            // These assignments end the waitForInitTask loop, which then shows the main area or
            // the failure text.
            if (initOk) {
                setLocalizedReadingTexts(lang);
                currentState = STATE_INIT_OK;
            } else {
                currentState = STATE_INIT_FAILED;
            }
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
        } else if (intent.getAction().equals(Actions.SERVICE)) {
            // The failure message from the service is shown as is, and the check button becomes
            // usable again.
            if (intent.hasExtra(Actions.Extras.MAIL_CHECK_FAILED)) {
                String msg = intent.getStringExtra(Actions.Extras.MAIL_CHECK_FAILED);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                if (isAccountSet()) {
                    setEmailCheckEnabled(true);
                }
            } else if (intent.hasExtra(Actions.Extras.MAIL_NOTHING_NEW)) {
                setEmailCheckEnabled(true);
                processNothingNewEvent();
            } else if (intent.hasExtra(Actions.Extras.MAILCHECK_RUNNING)) {
                textMuted.setVisibility(isReaderMutedNow() ? View.VISIBLE : View.GONE);
                setEmailCheckEnabled(false);
            } else if (intent.hasExtra(Actions.Extras.MAILCHECK_FINISHED)) {
                setEmailCheckEnabled(true);
            } else if (intent.hasExtra(Actions.Extras.MAIL_CHECK_SKIPPED)) {
                textMuted.setVisibility(isReaderMutedNow() ? View.VISIBLE : View.GONE);
            }
        } else if (intent.getAction().equals(Actions.UI)) {
            // Mute hours may have changed, so the muted note is recalculated for the current hour.
            if (intent.hasExtra(Actions.Extras.MUTE_HOURS_CHANGED)) {
                textMuted.setVisibility(isReaderMutedNow() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * A reply within 10 s of a manual check offers to read the last saved mails again; any later
     * reply, such as one from a scheduled check, shows a plain no-mail dialog and a toast.
     */
    private void processNothingNewEvent() {
        // For example, a check started at 1000 ms and answered at 8000 ms gives 7000 < 10000, so
        // the repeat offer appears.
        if (lastCheckNowTime > 0 && System.currentTimeMillis() - lastCheckNowTime < 10000) {
            final Emails lastMails = ReaderUtils.getLastMails(getBaseContext());
            DialogInterface.OnClickListener onOkClickListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The listener checks again for emptiness before handing the saved mails to
                    // Talker.
                    if (!lastMails.isEmpty()) {
                        Talker.getInstance(getBaseContext()).processMails(lastMails.getMails());
                    }
                }
            };

            if (!lastMails.isEmpty()) {
                Utils.showSimpleAlertDialog(this,
                        getString(R.string.dialog_msg_repeat_last),
                        getString(R.string.button_ok),
                        getString(R.string.dialog_title_nothing_new),
                        onOkClickListener,
                        getString(R.string.button_cancel));
            } else {
                Toast.makeText(this, R.string.dialog_title_nothing_new, Toast.LENGTH_SHORT).show();
            }
        } else {
            Utils.showSimpleAlertDialog(this,
                    getString(R.string.dialog_msg_no_mail),
                    getString(R.string.button_ok),
                    getString(R.string.dialog_title_nothing_new));
            Toast.makeText(getBaseContext(), R.string.dialog_title_nothing_new, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The trial is mentioned only when no first start was saved before.
     */
    private void showFirstTip(TimeValue firstStart) {

        if (firstStart == null) {
            Utils.showSimpleAlertDialog(this,
                    getString(R.string.dialog_msg_thanks4install) + "\n\n" + getString(R.string.dialog_msg_enjoy_trial),
                    getString(R.string.button_ok), getString(R.string.dialog_title_welcome));
        } else {
            Utils.showSimpleAlertDialog(this,
                    getString(R.string.dialog_msg_thanks4install),
                    getString(R.string.button_ok), getString(R.string.dialog_title_welcome));
        }
    }

    /**
     * Opens the Google Play services account chooser limited to "com.google" accounts, with the
     * last flag set to true. The choice returns in onActivityResult under ACTIVITY_CHOOSE_ACCOUNT.
     */
    protected void showAccountPicker() {
        String[] accountTypes = new String[]{ "com.google" };
        Intent accountPickerIntent = AccountPicker.newChooseAccountIntent(null, null,
                accountTypes,
                true,
                null,
                null,
                null,
                null);
        // When no activity can handle the chooser intent, the error is logged and nothing is shown
        // to the user.
        try {
            startActivityForResult(accountPickerIntent, ACTIVITY_CHOOSE_ACCOUNT);
        } catch (ActivityNotFoundException e) {
            errorLog(e);
        }
    }

    /**
     * Asks Utils whether it is time to suggest a rating and shows it if so; the result is ignored
     * by the one caller.
     */
    private boolean showRateSuggestionIfNeeded() {

        boolean show = Utils.isNeedToAskRating(this);
        if (show) {
            Utils.showRateSuggestion(this);
        }
        return show;
    }

    /**
     * Writes the default reading options from boolean resources, plus the default speech pitch and
     * speed.
     */
    private void setDefaultOptions() {

        Settings.setBooleanPref(R.string.OPTION_DATE, getResources().getBoolean(R.bool.OPTION_DATE_DEFAULT), this);
        Settings.setBooleanPref(R.string.OPTION_SENDER, getResources().getBoolean(R.bool.OPTION_SENDER_DEFAULT), this);
        Settings.setBooleanPref(R.string.OPTION_TIME, getResources().getBoolean(R.bool.OPTION_TIME_DEFAULT), this);
        Settings.setBooleanPref(R.string.OPTION_TEXT, getResources().getBoolean(R.bool.OPTION_TEXT_DEFAULT), this);
        Settings.setBooleanPref(R.string.OPTION_NUMBER, getResources().getBoolean(R.bool.OPTION_NUMBER_DEFAULT), this);

        Settings.setStringPref(C.PrefKey.SPEECH_PITCH, C.DefValue.SPEECH_PITCH, this);
        Settings.setStringPref(C.PrefKey.SPEECH_SPEED, C.DefValue.SPEECH_SPEED, this);
    }

    /**
     * Saves the spoken phrases in the engine's language, so the reading code can use preferences
     * instead of the app's own locale.
     */
    private void setLocalizedReadingTexts(String languageCode) {

        Configuration conf = new Configuration(getResources().getConfiguration());

        // A three-letter code is looked up in Utils.localeMap; any other length is passed straight
        // to the Locale constructor.
        if (languageCode.length() == 3) {
            conf.locale = Utils.localeMap.get(languageCode);
        } else {
            conf.locale = new Locale(languageCode);
        }

        // A context with the changed configuration gives localized resources, while the activity's
        // own configuration stays unchanged.
        Resources resources = createConfigurationContext(conf).getResources();

        String text = resources.getString(R.string.reading_new_message);
        Settings.setStringPref("READING_NEW_MESSAGE", text, getBaseContext());

        text = resources.getString(R.string.reading_time_preposition);
        Settings.setStringPref(C.PrefKey.READING_TIME_PREPOSITION, text, getBaseContext());

        text = resources.getString(R.string.reading_date_preposition);
        Settings.setStringPref(C.PrefKey.READING_DATE_PREPOSITION, text, getBaseContext());

        text = resources.getString(R.string.reading_sender_preposition);
        Settings.setStringPref(C.PrefKey.READING_SENDER_PREPOSITION, text, getBaseContext());

        text = resources.getString(R.string.reading_account);
        Settings.setStringPref(C.PrefKey.READING_ACCOUNT, text, getBaseContext());

        text = resources.getString(R.string.reading_new_email);
        Settings.setStringPref(C.PrefKey.READING_NEW_EMAIL, text, getBaseContext());

        text = resources.getString(R.string.reading_new_emails);
        Settings.setStringPref(C.PrefKey.READING_NEW_EMAILS, text, getBaseContext());

        text = resources.getString(R.string.reading_subject);
        Settings.setStringPref(C.PrefKey.READING_SUBJECT, text, getBaseContext());

        text = resources.getString(R.string.reading_battery);
        Settings.setStringPref(C.PrefKey.READING_BATTERY, text, getBaseContext());

        text = resources.getString(R.string.reading_percent);
        Settings.setStringPref(C.PrefKey.READING_PERCENT, text, getBaseContext());

        text = resources.getString(R.string.reading_level_low);
        Settings.setStringPref(C.PrefKey.READING_LEVEL_LOW, text, getBaseContext());

        text = resources.getString(R.string.reading_level_full);
        Settings.setStringPref(C.PrefKey.READING_LEVEL_FULL, text, getBaseContext());
    }

    /**
     * Sends a broadcast with the given action and one boolean extra set to true; most UI actions
     * here use this form.
     */
    protected void sendBroadcast(String action, String simpleExtra) {

        sendBroadcast(new Intent(action).putExtra(simpleExtra, true));
    }

    /**
     * Cancelling the dialog finishes the whole activity. The dialog is built locally, so the
     * passed waitDialog is not shown or changed.
     */
    protected void showWaitDialog(AlertDialog waitDialog, int titleStringId) {

        View progressView = getLayoutInflater().inflate(R.layout.progressbar, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(titleStringId)
                .setView(progressView)
                .setMessage("");
        AlertDialog alert = builder.create();
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                finish();
            }
        });
        alert.show();
    }

    /**
     * Resets paid settings for an expired trial: frequency index 0, SHOW_CONTROL_PANEL off, and
     * every account except the first one ReaderUtils returns removed.
     */
    void restrictPremiumFeatures() {
        onMailCheckingFrequencySelected(0);
        Settings.setBooleanPref("SHOW_CONTROL_PANEL", false, getBaseContext());

        String[] accounts = ReaderUtils.getAccounts(getBaseContext());
        if (accounts != null && accounts.length > 1) {
            // Starts at index 1, so the first stored account is kept.
            for (int i = 1; i < accounts.length; i ++) {
                ReaderUtils.removeAccount(accounts[i], getBaseContext());
            }
        }

        setMailOptions();
    }

    /**
     * Shows the generic paid-feature text with no extra detail.
     */
    void showPayedFeatureAlert(int messageTitleId) {
        showPayedFeatureAlert(getString(messageTitleId), null);
    }

    /**
     * The optional detail is put above the generic text with a blank line between them. OK leads
     * to the purchase flow.
     */
    void showPayedFeatureAlert(String title, String detailInfo) {
        String info = getString(R.string.dialog_msg_feature_is_payed);

        ImageView premiumTick = new ImageView(getContext());
        premiumTick.setImageResource(R.drawable.premium_tick);

        AlertDialog.Builder bld = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        if (!TextUtils.isEmpty(detailInfo)) info = detailInfo + "\n\n" + info;
        bld.setMessage(info);
        bld.setTitle(title);
        bld.setNeutralButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBuyPremiumClicked();
            }
        });
        bld.setView(premiumTick);
        debugLog("Showing payed feature alert dialog.");
        bld.create().show();
    }

    /**
     * Silent and vibrate both count as silent; any other ringer mode does not.
     */
    private boolean isPhoneSilent() {

        boolean silent;
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
            case AudioManager.RINGER_MODE_VIBRATE:
                silent = true;
                break;
            default:
                silent = false;
        }
        return silent;
    }

    // In-App helper functions

    void complain(String message) {
        // Logs at error level and also shows the message to the user in an alert.
        Log.e(LOG_TAG, "**** Error: " + message);
        alert("Error: " + message);
    }

    /**
     * Plain dialog whose OK button only closes it.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        debugLog("Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Logs only when C.debugMode is set.
     */
    private void debugLog(String msg) {
        if (C.debugMode) Log.d(LOG_TAG, msg);
    }

    /**
     * Logs the exception with its stack trace at error level.
     */
    private void errorLog(Exception e) {
        Log.e(LOG_TAG, e.getMessage(), e);
    }

}
