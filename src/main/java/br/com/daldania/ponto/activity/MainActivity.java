/*
 * Hosts the app's single-activity shell: a navigation drawer switches between screens kept as
 * fragments in one container, and the activity tracks which fragment is current so the title, the
 * checked drawer item and the drawer lock stay in step. It listens to checkpoint and preference
 * changes to refresh widgets and notifications and to flag balances for recalculation. Each start
 * runs version migrations, then either a pending migration or balance rebuild, or else the
 * day-count prompts. Billing results decide whether banner and interstitial ads are loaded or torn
 * down. Nested background tasks do the long work (file and day-shift migration, month and total
 * balance rebuild), showing progress and keeping the screen on.
 */
package br.com.daldania.ponto.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.backup.BackupService;
import br.com.daldania.ponto.backup.GoogleDriveBackupCloud;
import br.com.daldania.ponto.billing.BillingManager;
import br.com.daldania.ponto.billing.BillingUpdatesListener;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.DayDAO;
import br.com.daldania.ponto.dao.MonthDAO;
import br.com.daldania.ponto.dao.SpecialCheckpointDAO;
import br.com.daldania.ponto.dialog.BackupDialogFragment;
import br.com.daldania.ponto.dialog.CustomAlertDialogBuilder;
import br.com.daldania.ponto.dialog.DonateDialogFragment;
import br.com.daldania.ponto.dialog.LikeDialogFragment;
import br.com.daldania.ponto.dialog.RateDialogFragment;
import br.com.daldania.ponto.fragment.AboutFragment;
import br.com.daldania.ponto.fragment.BackupFragment;
import br.com.daldania.ponto.fragment.ChartFragment;
import br.com.daldania.ponto.fragment.DayFragment;
import br.com.daldania.ponto.fragment.DonateFragment;
import br.com.daldania.ponto.fragment.ExtractFragment;
import br.com.daldania.ponto.fragment.FragmentExtension;
import br.com.daldania.ponto.fragment.FragmentPhoto;
import br.com.daldania.ponto.fragment.HelpFragment;
import br.com.daldania.ponto.fragment.InconsistencyFragment;
import br.com.daldania.ponto.fragment.MonthFragment;
import br.com.daldania.ponto.fragment.NfcFragment;
import br.com.daldania.ponto.fragment.OverallFragment;
import br.com.daldania.ponto.fragment.RewardsFragment;
import br.com.daldania.ponto.fragment.SettingsFragment;
import br.com.daldania.ponto.fragment.SpecialFragment;
import br.com.daldania.ponto.fragment.WeekFragment;
import br.com.daldania.ponto.listener.CheckpointChangedListener;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.Day;
import br.com.daldania.ponto.preferences.TolerancePreference;
import br.com.daldania.ponto.receiver.WiFiReceiver;
import br.com.daldania.ponto.task.CustomAsyncTask;
import br.com.daldania.ponto.task.NotificationTask;
import br.com.daldania.ponto.task.ResetBalanceTask;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.FileUtil;
import br.com.daldania.ponto.util.LocaleManager;
import br.com.daldania.ponto.util.NotificationUtil;
import br.com.daldania.ponto.util.RewardsUtil;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.Utility;
import br.com.daldania.ponto.util.VolumeUtil;
import br.com.daldania.ponto.widget.CheckpointSmallWidget;
import br.com.daldania.ponto.widget.CheckpointWidget;
import br.com.daldania.ponto.widget.DayBalanceWidget;
import br.com.daldania.ponto.widget.TotalBalanceWidget;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Registered as the listener for drawer selections, back-stack changes, nested preference screens,
 * shared preference changes, checkpoint changes and billing updates. These callbacks all route
 * into showFragment, setCurrentFragment and the ad and balance helpers below.
 */
public class MainActivity extends PermissionActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        FragmentManager.OnBackStackChangedListener,
        PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        SharedPreferences.OnSharedPreferenceChangeListener,
        CheckpointChangedListener,
        BillingUpdatesListener {

    /**
     * Request codes for activity results; onActivityResult dispatches on them, and any code not
     * listed here goes to the superclass.
     */
    public static final int REQUEST_CODE_ALERT_RINGTONE = 0x02;
    public static final int REQUEST_CODE_PHOTO_CAMERA = 0x03;
    public static final int REQUEST_CODE_PHOTO_GALLERY = 0x04;
    public static final int REQUEST_CODE_GOOGLE_DRIVE = 0x05;

    /**
     * Assigned in initToolbarAndDrawer, so setupListeners and showFragment must run after that
     * call.
     */
    private FragmentManager fragmentManager;
    // The reference to the current fragment displayed to the user.
    private Fragment currentFragment;
    /**
     * Stays null when construction throws in initBillingManager; every use checks for null first.
     */
    private BillingManager billingManager;
    private AdView adView;
    /**
     * Placeholder that fills the banner's space while the banner is hidden; updateAdHeight sizes
     * it and shows it.
     */
    private View donateAdView;
    /**
     * Last list reported by billing; null until the first update, which wasNotPurchasedAnything
     * treats as no purchase.
     */
    private List<Purchase> purchases;
    /**
     * Set while the drawer is showing, so a banner that finishes loading during that time is
     * hidden at once by onAdLoaded.
     */
    private boolean adPaused;
    /**
     * True from onPause until the next onStart or onResume; while set, checkpoint changes skip the
     * notification and widget refreshes.
     */
    private boolean activityPaused;
    /**
     * Shared by the four prompt dialogs so only one is open at a time; every button handler clears
     * it.
     */
    private boolean dialogShowing;
    private InterstitialAd interstitialAd;
    /**
     * Drawer id of the current screen; -1 before any screen is set, so the first showFragment call
     * always proceeds.
     */
    private int selectedItemId = -1;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Consecutive banner load failures; reset on a successful load or after the tenth failure.
     */
    private int bannerFailCount = 0;
    private int interstitialFailCount = 0;
    /**
     * Becomes true on the first loadInterstitialAd call and is never cleared; until then
     * showInterstitialAd does nothing.
     */
    private boolean interstitialRequested = false;
    /**
     * True while an interstitial load is in flight, so showInterstitialAd does not start a second
     * one.
     */
    private boolean interstitialLoading = false;

    static {
        // Lets AppCompat inflate vector drawables referenced from resources on older platform
        // versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // When requestCode is REQUEST_CODE_ALERT_RINGTONE, the data object returned
        // is an alert ringtone that was picked by the user from the ringtone picker.
        if (requestCode == REQUEST_CODE_ALERT_RINGTONE && data != null) {
            // The picker result may carry no URI; that case is stored as an empty string rather
            // than null.
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            String ringtone = uri != null ? uri.toString() : "";
            Settings.setNotificationSound(ringtone);
        } else if (requestCode == REQUEST_CODE_PHOTO_CAMERA || requestCode == REQUEST_CODE_PHOTO_GALLERY) {
            // Only a current fragment implementing FragmentPhoto receives the photo result; result
            // codes other than OK and CANCELED are dropped.
            if (currentFragment != null && currentFragment instanceof FragmentPhoto) {
                if (resultCode == RESULT_OK) {
                    ((FragmentPhoto) currentFragment).onNewPhoto(data, requestCode);
                } else if (resultCode == RESULT_CANCELED) {
                    ((FragmentPhoto) currentFragment).onCancelPhoto(data, requestCode);
                }
            }
        } else if (requestCode == REQUEST_CODE_GOOGLE_DRIVE) {
            if (resultCode == Activity.RESULT_OK) {
                // A cancelled sign-in leaves the backup unconnected; only RESULT_OK passes the
                // returned intent on.
                new GoogleDriveBackupCloud().connect(this, data);
            }
        } else {
            // Request codes not handled above fall through to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then an open floating action menu, and only then leaves
        // the screen; each earlier step consumes the press.
        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        FloatingActionMenu fab = findViewById(R.id.fab);
        if (fab != null && fab.isOpened()) {
            fab.close(true);
            return;
        }

        // With a back-stack entry this pops to the previous fragment; with none, the activity
        // finishes.
        super.onBackPressed();
    }

    @Override
    public void onBackStackChanged() {
        // Pushing or popping changes the container's fragment, so the current fragment, checked
        // item, title and drawer lock are read again from it.
        setCurrentFragment(fragmentManager.findFragmentById(R.id.container));

        // The indicator is disabled only on settings screens, so returning to any other screen
        // runs the balance rebuild that settings changes may have flagged.
        if (drawerToggle.isDrawerIndicatorEnabled()) {
            updatePendingBalances();
        }
    }

    @Override
    public void onBillingUnavailable() {
        // Without billing, purchases cannot be known, so ads load as they would for a user with no
        // purchase.
        loadAdMob();
    }

    @Override
    public void onCheckpointChanged(Checkpoint checkpoint) {
        // A change dated today, by timestamp or by base date, affects today's balance, so the
        // notification, all four widgets and the current screen are refreshed.
        if (DateUtil.equals(checkpoint.getDate(), DateUtil.now().getTime()) || DateUtil.equals(checkpoint.getBaseDate(), DateUtil.now().getTime())) {
            if (!activityPaused) {
                // Posted so the task starts on the UI thread, whatever thread the DAO reported the
                // change from.
                runOnUiThread(this::startNotificationTask);
                CheckpointWidget.CheckpointWidgetService.reset(this);
                CheckpointSmallWidget.CheckpointSmallWidgetService.reset(this);
                DayBalanceWidget.DayBalanceWidgetService.reset(this);
                TotalBalanceWidget.TotalBalanceWidgetService.reset(this);
            }

            final Fragment currentFragment = getCurrentFragment();
            if (currentFragment instanceof CheckpointChangedListener) {
                ((CheckpointChangedListener) currentFragment).onCheckpointChanged(checkpoint);
            }
        } else if (!activityPaused) {
            CheckpointWidget.CheckpointWidgetService.reset(this);
            CheckpointSmallWidget.CheckpointSmallWidgetService.reset(this);
            TotalBalanceWidget.TotalBalanceWidgetService.reset(this);
        }

        // Every checkpoint change, dated today or not, lets the backup service write a new backup
        // when one is due.
        new BackupService(this).generateIfNecessary();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the toggle re-read its layout after rotation or another configuration change.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locale and settings come first because everything after reads them; the theme must be
        // applied before setContentView for the layout to use it.
        LocaleManager.setLocale(this);
        Settings.init(this);
        Settings.registerOnSharedPreferenceChangeListener(this);
        Settings.applyTheme();
        // bindViews, initToolbarAndDrawer and setupListeners below must keep this order: the
        // toggle needs the bound drawer and toolbar, and the listeners need the toggle and
        // fragment manager.
        setContentView(R.layout.activity_main);

        //  Bind views.
        bindViews();

        //  Setup toolbar and navigation drawer.
        initToolbarAndDrawer();

        //  Initialize listeners and callbacks.
        setupListeners();

        //  Enable home up button.
        enableHomeUp();

        //  Initialize Google Play billing manager.
        initBillingManager();

        //  Create app notification channels.
        NotificationUtil.createNotificationChannels(this);

        // Sets up the Wi-Fi receiver from the current settings; onSharedPreferenceChanged calls it
        // again when the auto checkpoint option changes.
        WiFiReceiver.init(this);

        //  Show initial Fragment.
        if (savedInstanceState == null) {
            // After recreation the fragment manager restores fragments itself, so the first screen
            // is shown only on a fresh start. An itemId extra picks that screen, with the day
            // screen as default, and restore=true keeps it off the back stack.
            showFragment(getIntent().getIntExtra("itemId", R.id.nav_day), null, true);
        }
    }

    @Override
    protected void onDestroy() {
        // Undoes any volume reduction left by an interstitial that was still on screen.
        VolumeUtil.restore(this);

        if (billingManager != null) {
            billingManager.destroy();
        }

        if (adView != null) {
            adView.destroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
        // The item is always reported as handled; showFragment decides whether it leads to a
        // screen.
        selectItem(item.getItemId());
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An incoming intent that names a screen switches to it; the current fragment then also
        // receives the intent if it implements FragmentExtension.
        if (intent.hasExtra("itemId")) {
            selectItem(intent.getIntExtra("itemId", R.id.nav_day));
        }

        if (currentFragment != null && currentFragment instanceof FragmentExtension) {
            FragmentExtension fragmentExtension = (FragmentExtension) currentFragment;
            fragmentExtension.onNewIntent(intent);
        }
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            // Pausing stops the banner's refresh while the activity is not in front.
            adView.pause();
        }

        super.onPause();

        activityPaused = true;
    }

    @Override
    protected void onPostCreate(final Bundle savedInstance) {
        super.onPostCreate(savedInstance);
        // Syncs the toggle icon with the drawer's restored open state once the views exist.
        drawerToggle.syncState();
    }

    @Override
    public boolean onPreferenceStartScreen(final PreferenceFragmentCompat caller, final PreferenceScreen preferenceScreen) {
        // Opens a nested preference screen as its own SettingsFragment rooted at that screen's
        // key, tagged with the key and pushed on the back stack so Back returns to the parent
        // screen. It gets no itemId argument, so setCurrentFragment reads 0 for it and stores 0 in
        // selectedItemId.
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        final Fragment fragment = new SettingsFragment();
        final Bundle arguments = new Bundle();
        arguments.putString("title", preferenceScreen.getTitle().toString());
        arguments.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.getKey());
        fragment.setArguments(arguments);
        transaction.replace(R.id.container, fragment, preferenceScreen.getKey());
        transaction.addToBackStack(null);
        // A state-loss commit avoids an exception when this runs after onSaveInstanceState; the
        // change may then be lost on recreation.
        transaction.commitAllowingStateLoss();
        return true;
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        // A null list is ignored, keeping the last known purchases and ad state.
        if (purchases != null) {
            this.purchases = purchases;

            final Fragment currentFragment = getCurrentFragment();
            if (currentFragment instanceof DonateFragment) {
                final DonateFragment donateFragment = (DonateFragment) currentFragment;
                // Each owned SKU is disabled on an open donate screen so it cannot be bought
                // again.
                for (Purchase purchase : purchases) {
                    donateFragment.disableNewPurchase(purchase.getSku());
                }
            }

            // Any purchase removes the ads; an empty list loads them.
            if (wasNotPurchasedAnything()) {
                loadAdMob();
            } else {
                MainApplication.sendOpenEvent(false, false);
                destroyAdMob();
            }
        }
    }

    @Override
    protected void onResume() {
        // Purchases are queried again only once billing has connected; the result comes back
        // through onPurchasesUpdated.
        if (billingManager != null && billingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingManager.queryPurchases();
        }

        if (adView != null) {
            adView.resume();
        }

        // The title is taken again from the current fragment's arguments.
        updateTitle();
        super.onResume();

        activityPaused = false;
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        // Android 11 and later report a clear() (Erase all data) with a null key.
        if (key == null) {
            return;
        }
        // Both month-boundary keys only change how days group into months, so only the month
        // balance is flagged; it is rebuilt the next time updatePendingBalances runs.
        if (key.equals("FirstDayOfMonth") || key.equals("FirstDayOfMonthPrevious")) {
            Settings.setPendingUpdateMonthBalance(true);
        } else if (key.contains("Tolerance") && !key.contains("WiFiTolerance")
                || key.contains("MinInterval")
                || key.endsWith("Workday")
                || key.endsWith("Expedients")
                || key.endsWith("EntranceCompany")
                || key.endsWith("IntervalOutput")
                || key.endsWith("IntervalReturn")
                || key.endsWith("LeavingCompany")) {
            // Tolerance keys other than the Wi-Fi one, minimum interval keys and the per-day
            // schedule keys affect every day's balance, so the total is flagged and the
            // notification refreshed. Because && binds tighter than ||, the Wi-Fi exclusion
            // applies only to the Tolerance test. Example: MondayEntranceCompany ends with
            // EntranceCompany and lands here.
            Settings.setPendingUpdateTotalBalance(true);
            new NotificationTask(this).executeSafe();
        } else if (key.equals("ClockSync")
                || key.equals("AutomaticBackupEnabled")
                || key.equals("AutomaticBackupTime")
                || key.equals("NotificationAsAlarm")
                || key.contains("MaximumWorkload")
                || key.endsWith("DiffInMinutes")) {
            // No balance is flagged for these keys; only the notification task runs again.
            new NotificationTask(this).executeSafe();
        } else if (key.equals("WiFiAutoCheckpointEnabled")) {
            if (Settings.isWiFiAutoCheckpointEnabled()) {
                // Enabling first requests location permission and sets up the receiver from the
                // request's callback; disabling sets it up again directly.
                requestLocationPermission(this::initWiFiReceiver);
            } else {
                WiFiReceiver.init(this);
            }
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        activityPaused = false;
        // Version migrations run first so the flags they set are acted on during this same start.
        runVersionMigrations();

        // At most one heavy step runs per start: a pending migration, else a pending balance
        // rebuild. Only when neither applies do the notification, day-count prompt and balance
        // reset tasks run. Short-circuit evaluation skips updatePendingBalances while a migration
        // is pending.
        if (!startPendingMigrations() && !updatePendingBalances()) {
            new NotificationTask(this).executeSafe();
            new DayCountTask(this).executeSafe();
            new ResetBalanceTask(this).executeSafe();
        }

        // Backup generation is tried on every start, whichever branch ran above.
        new BackupService(this).generateIfNecessary();
    }

    public void destroyAdMob() {
        // Used once a purchase is found: the placeholder and banner are hidden, the banner
        // destroyed and its reference dropped, so a later loadAdMob would look the view up again.
        if (adView != null) {
            hideDonateAdView();
            adView.setVisibility(View.GONE);
            adView.destroy();
            adView = null;
        }

        // With no loaded interstitial kept, showInterstitialAd has nothing to show.
        interstitialAd = null;
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    public Fragment getCurrentFragment() {
        return currentFragment;
    }

    public List<Purchase> getPurchases() {
        return purchases;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    public void pauseAdMob() {
        // The flag is set even without a visible banner, so onAdLoaded can hide a banner that
        // loads later.
        adPaused = true;

        if (adView != null && adView.getVisibility() == View.VISIBLE) {
            // The placeholder takes the banner's size before the banner is hidden, so the space
            // stays filled.
            updateAdHeight();
            adView.setVisibility(View.GONE);
            adView.pause();
        }
    }

    public void resumeAdMob() {
        adPaused = false;
        // Only a banner that is currently gone is shown again, with the placeholder hidden.
        if (adView != null && adView.getVisibility() == View.GONE) {
            hideDonateAdView();
            adView.resume();
            adView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches screen as a drawer selection would, pushing the change on the back stack.
     */
    public void selectItem(int itemId) {
        showFragment(itemId, null, false);
    }

    /**
     * The given arguments are merged after itemId and title, so they can override those two keys.
     */
    public void selectItem(int itemId, Bundle arguments) {
        showFragment(itemId, arguments, false);
    }

    @Override
    public void setTitle(CharSequence title) {
        // The toolbar is the support action bar, so the title is set on it directly.
        toolbar.setTitle(title);
    }

    public void showInterstitialAd() {
        // Does nothing until loadInterstitialAd has run once, and only loadAdMob starts that
        // chain.
        if (interstitialRequested) {
            // If interstitial ad already loaded, show.
            if (interstitialAd != null) {
                // Volume is lowered for the ad and restored in onAdDismissedFullScreenContent or
                // onDestroy.
                VolumeUtil.reduce(this);
                interstitialAd.show(this);
                Settings.addInterstitialLoadedCount();
            } else if (!interstitialLoading) {
                // Else, starts loading new interstitial ad only if it's currently not loading.
                loadInterstitialAd();
                // Each outcome is counted separately: shown, load restarted, or still loading.
                Settings.addInterstitialNotLoadingCount();
            } else {
                Settings.addInterstitialLoadingCount();
            }
        }
    }

    public boolean wasNotPurchasedAnything() {
        // Null means billing has not reported yet; both null and empty count as no purchase.
        return purchases == null || purchases.isEmpty();
    }

    private void bindViews() {
        toolbar = findViewById(R.id.toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        donateAdView = findViewById(R.id.txvDonateAdView);
    }

    /**
     * Maps drawer ids to fragment classes; any other id, including exit, gives null and
     * showFragment ignores it.
     */
    private Class fragmentClassForItem(int itemId) {
        switch (itemId) {
            case R.id.nav_about:
                return AboutFragment.class;
            case R.id.nav_backup:
                return BackupFragment.class;
            case R.id.nav_chart:
                return ChartFragment.class;
            case R.id.nav_day:
                return DayFragment.class;
            case R.id.nav_donate:
                return DonateFragment.class;
            case R.id.nav_extract:
                return ExtractFragment.class;
            case R.id.nav_help:
                return HelpFragment.class;
            case R.id.nav_inconsistency:
                return InconsistencyFragment.class;
            case R.id.nav_moth:
                return MonthFragment.class;
            case R.id.nav_nfc:
                return NfcFragment.class;
            case R.id.nav_overall:
                return OverallFragment.class;
            case R.id.nav_rewards:
                return RewardsFragment.class;
            case R.id.nav_settings:
                return SettingsFragment.class;
            case R.id.nav_special:
                return SpecialFragment.class;
            case R.id.nav_week:
                return WeekFragment.class;
            default:
                return null;
        }
    }

    private void hideDonateAdView() {
        // Callers reach this only when a banner view exists.
        donateAdView.setVisibility(View.GONE);
    }

    private void enableHomeUp() {
        // Shows the home button that the drawer toggle draws as menu icon or back arrow.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    private void startFilesMigration() {
        // Runs from the storage permission callback that follows the migration dialog's continue
        // button.
        new FilesMigrationTask(this).executeSafe();
    }

    private void startNotificationTask() {
        new NotificationTask(this).executeSafe();
    }

    private void initWiFiReceiver() {
        WiFiReceiver.init(this);
    }

    private void initToolbarAndDrawer() {
        setSupportActionBar(toolbar);
        // The toggle links toolbar and drawer; onPostCreate syncs its state and
        // updateDrawerIndicator switches it.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        fragmentManager = getSupportFragmentManager();
    }

    private void setupListeners() {
        // Both DAOs report changes to this activity, routing them to onCheckpointChanged; the
        // listener is set through static methods, so it is not tied to one DAO instance.
        CheckpointDAO.setChangeListener(this);
        SpecialCheckpointDAO.setChangeListener(this);
        drawerLayout.addDrawerListener(drawerToggle);
        // Hides the banner whenever any part of the drawer is showing, and shows it again at slide
        // offset 0 or when the drawer closes.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                resumeAdMob();
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                pauseAdMob();
            }

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                if (slideOffset > 0.0f) {
                    pauseAdMob();
                } else {
                    resumeAdMob();
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
        navigationView.setNavigationItemSelectedListener(this);
        // With the drawer indicator off, on settings screens, the toolbar's back arrow acts as the
        // Back key.
        drawerToggle.setToolbarNavigationClickListener(this::handleNavigationClick);
        fragmentManager.addOnBackStackChangedListener(this);
    }

    private void handleNavigationClick(View view) {
        onBackPressed();
    }

    private void updateTitle() {
        // Does nothing until a fragment with arguments is current.
        final Bundle arguments = currentFragment != null ? currentFragment.getArguments() : null;
        if (arguments != null) {
            setTitle(arguments.getString("title"));
        }
    }

    private boolean showBackupDialogIfDue(int daysCount) {
        // Needs more than 5 recorded days, the prompt still enabled, automatic backup off or
        // neither cloud login check passing, no other prompt open, and no settings screen on
        // display.
        if (!dialogShowing
                && daysCount > 5
                && Settings.isBackupDialogEnabled()
                && (!Settings.isAutomaticBackupEnabled()
                || (!Settings.isGoogleDriveLogged(7)
                && !Settings.isDropboxLogged(7)))
                // Don't show dialog if on Settings fragment
                && !(getCurrentFragment() instanceof SettingsFragment)) {
            // The first eligible start only stores a timestamp; the dialog appears on a later
            // start more than 7 days (604,800,000 ms) after it. Example: stamp on day 0, starts on
            // day 3 return false, and a start on day 8 shows the dialog.
            long timeInMillis = Settings.getBackupDialogLater();
            if (timeInMillis == 0L) {
                Settings.setBackupDialogLater(System.currentTimeMillis());
            } else if (System.currentTimeMillis() - timeInMillis > (1000L * 60L * 60L * 24L * 7L)) {
                dialogShowing = true;
                // Counts how often the prompt was shown; accepting resets the count.
                Settings.setBackupDialogCount(Settings.getBackupDialogCount() + 1);
                // No disables this prompt for good; Later restarts the 7-day wait; Yes resets the
                // count, restarts the wait and opens settings at the backup screen through the
                // rootKey argument.
                BackupDialogFragment.newInstance(new NoticeDialogListener() {
                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        dialogShowing = false;
                        Settings.setBackupDialogEnabled(false);
                        MainApplication.sendEvent("Backup", "Dialog", "No");
                    }

                    @Override
                    public void onDialogNeutralClick(DialogFragment dialog) {
                        dialogShowing = false;
                        Settings.setBackupDialogLater(System.currentTimeMillis());
                        MainApplication.sendEvent("Backup", "Dialog", "Later");
                    }

                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        dialogShowing = false;
                        Settings.setBackupDialogCount(0);
                        Settings.setBackupDialogLater(System.currentTimeMillis());

                        Bundle arguments = new Bundle();
                        arguments.putString("rootKey", "screenBackup");
                        selectItem(R.id.nav_settings, arguments);

                        MainApplication.sendEvent("Backup", "Dialog", "Yes");
                    }
                }).show(getSupportFragmentManager(), "BackupDialogFragment");
                // Returning true stops DayCountTask from trying the next prompt on this start.
                return true;
            }
        }

        return false;
    }

    private void updateAdHeight() {
        if (adView != null) {
            // The placeholder is made as tall as the banner, or one smart-banner height if that is
            // larger, and becomes visible.
            donateAdView.setMinimumHeight(Math.max(adView.getHeight(), AdSize.SMART_BANNER.getHeightInPixels(this)));
            donateAdView.setVisibility(View.VISIBLE);
        }
    }

    private boolean showDonateDialogIfDue(int daysCount) {
        // Needs more than 30 days, the rate prompt already disabled, the donate prompt enabled and
        // no purchase on record.
        if (!dialogShowing
                && daysCount > 30
                && Settings.isDonateDialogEnabled()
                && !Settings.isRateDialogEnabled()
                && wasNotPurchasedAnything()) {
            // Same two-step timing as the backup prompt but with a 30-day gap (2,592,000,000 ms);
            // the rate prompt's answers also reset this stamp, so the wait starts from that
            // answer.
            long timeInMillis = Settings.getDonateDialogLater();
            if (timeInMillis == 0L) {
                Settings.setDonateDialogLater(System.currentTimeMillis());
            } else if (System.currentTimeMillis() - timeInMillis > (1000L * 60L * 60L * 24L * 30L)) {
                dialogShowing = true;
                // No disables this prompt; Later and Yes both restart the 30-day wait, and Yes
                // also opens the donate screen.
                DonateDialogFragment.newInstance(new NoticeDialogListener() {
                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        dialogShowing = false;
                        Settings.setDonateDialogEnabled(false);
                        MainApplication.sendEvent("SupportApp", "Dialog", "No");
                    }

                    @Override
                    public void onDialogNeutralClick(DialogFragment dialog) {
                        dialogShowing = false;
                        Settings.setDonateDialogLater(System.currentTimeMillis());
                        MainApplication.sendEvent("SupportApp", "Dialog", "Later");
                    }

                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        dialogShowing = false;
                        Settings.setDonateDialogLater(System.currentTimeMillis());
                        selectItem(R.id.nav_donate);

                        MainApplication.sendEvent("SupportApp", "Dialog", "Yes");
                    }
                }).show(getSupportFragmentManager(), "DonateDialogFragment");

                return true;
            }
        }

        return false;
    }

    private boolean showLikeDialogIfDue(int daysCount) {
        // Needs more than 10 days and no other prompt as a condition, so it is the first of the
        // like, rate and donate chain.
        if (!dialogShowing
                && daysCount > 10
                && Settings.isLikeDialogEnabled()) {
            long timeInMillis = Settings.getLikeDialogLater();
            if (timeInMillis == 0L) {
                Settings.setLikeDialogLater(System.currentTimeMillis());
            } else if (System.currentTimeMillis() - timeInMillis > (1000L * 60L * 60L * 24L * 7L)) {
                dialogShowing = true;
                // No and Yes both disable this prompt and stamp the rate prompt's wait, so the
                // rate prompt, which needs this one disabled, comes at least 7 days later. Yes
                // opens the page in its app, falling back to the browser when no app handles that
                // address.
                LikeDialogFragment.newInstance(new NoticeDialogListener() {
                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        dialogShowing = false;
                        Settings.setLikeDialogEnabled(false);
                        Settings.setRateDialogLater(System.currentTimeMillis());
                        MainApplication.sendEvent("Like", "Dialog", "No");
                    }

                    @Override
                    public void onDialogNeutralClick(DialogFragment dialog) {
                        dialogShowing = false;
                        Settings.setLikeDialogLater(System.currentTimeMillis());
                        MainApplication.sendEvent("Like", "Dialog", "Later");
                    }

                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        dialogShowing = false;
                        Settings.setLikeDialogEnabled(false);
                        Settings.setRateDialogLater(System.currentTimeMillis());
                        try {
                            //noinspection SpellCheckingInspection
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000")));
                        } catch (ActivityNotFoundException e) {
                            //noinspection SpellCheckingInspection
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampletimeclock")));
                        }
                        MainApplication.sendEvent("Like", "Dialog", "Yes");
                    }
                }).show(getSupportFragmentManager(), "LikeDialogFragment");
                return true;
            }
        }

        return false;
    }

    private boolean showRateDialogIfDue(int daysCount) {
        // Needs more than 15 days, this prompt still enabled and the like prompt already disabled.
        if (!dialogShowing
                && daysCount > 15
                && Settings.isRateDialogEnabled()
                && !Settings.isLikeDialogEnabled()) {
            long timeInMillis = Settings.getRateDialogLater();
            if (timeInMillis == 0L) {
                Settings.setRateDialogLater(System.currentTimeMillis());
            } else if (System.currentTimeMillis() - timeInMillis > (1000L * 60L * 60L * 24L * 7L)) {
                dialogShowing = true;
                // No and Yes both disable this prompt, which the donate prompt requires, and stamp
                // the donate wait. Yes opens the store listing for this package, or the web
                // listing when no store app handles the link.
                RateDialogFragment.newInstance(new NoticeDialogListener() {
                    @Override
                    public void onDialogNegativeClick(DialogFragment dialog) {
                        dialogShowing = false;
                        Settings.setRateDialogEnabled(false);
                        Settings.setDonateDialogLater(System.currentTimeMillis());
                        MainApplication.sendEvent("Rate", "Dialog", "No");
                    }

                    @Override
                    public void onDialogNeutralClick(DialogFragment dialog) {
                        dialogShowing = false;
                        Settings.setRateDialogLater(System.currentTimeMillis());
                        MainApplication.sendEvent("Rate", "Dialog", "Later");
                    }

                    @Override
                    public void onDialogPositiveClick(DialogFragment dialog) {
                        dialogShowing = false;
                        Settings.setRateDialogEnabled(false);
                        Settings.setDonateDialogLater(System.currentTimeMillis());
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                        }
                        MainApplication.sendEvent("Rate", "Dialog", "Yes");
                    }
                }).show(getSupportFragmentManager(), "RateDialogFragment");
                return true;
            }
        }

        return false;
    }

    @SuppressWarnings("deprecation")
    private void runVersionMigrations() {
        try {
            // A stored code of 0 means no version was recorded, so no migration runs and only the
            // current code is saved. Otherwise every version after the stored one up to the
            // current one is migrated in order. Example: stored 20 and current 23 run 21, 22 and
            // 23, and 21 has no case.
            int storeVersionCode = Settings.getVersionCode();
            // versionCode is deprecated, hence the suppression on the method.
            int currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA).versionCode;
            if (storeVersionCode > 0) {
                while (++storeVersionCode <= currentVersionCode) {
                    migrateFromVersion(storeVersionCode);
                }
            }

            // Saved even when nothing migrated, so each step runs once per upgrade.
            Settings.setVersionCode(currentVersionCode);
        } catch (PackageManager.NameNotFoundException e) {
            // If thrown, the failure is reported and the stored code is left unchanged.
            MainApplication.sendException(e);
        }
    }

    private void migrateFromVersion(int versionCode) {
        // Each case upgrades stored data for one version; many only flag a total balance rebuild,
        // which onStart then runs.
        switch (versionCode) {
            case 5:
                Settings.setPendingUpdateTotalBalance(true);
                break;
            case 8:
                // Creates and cancels a PendingIntent with request code 0 for this activity, which
                // removes any matching one still registered.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
                pendingIntent.cancel();
                break;
            case 15:
            case 18:
                Settings.setPendingUpdateTotalBalance(true);
                break;
            case 19: {
                // The block keeps this editor local; the editor declared under case 20 is visible
                // in later cases because a switch body is one scope, and those cases assign it
                // again.
                SharedPreferences.Editor editor = Settings.startEditor();
                // Copies the general tolerance into the interval diff setting without detaching
                // the listener, so onSharedPreferenceChanged sees this write.
                Settings.setTimeToIntervalDiffInMinutes(String.valueOf(Settings.getToleranceInMinutes()), editor);
                editor.apply();
            }
            break;
            case 20:
                // The listener is detached during bulk writes so onSharedPreferenceChanged does
                // not react to each new default, and it is attached again after apply.
                Settings.unregisterOnSharedPreferenceChangeListener(this);
                SharedPreferences.Editor editor = Settings.startEditor();
                Settings.setMaximumWorkloadInMinutes(String.valueOf(0), editor);
                Settings.setToleranceWorkloadInMinutes(String.valueOf(0), editor);
                Settings.setMaximumWorkloadExceededEnabled(String.valueOf(false), editor);
                Settings.setMinimumRestBetweenWorkdayInMinutes(String.valueOf(0), editor);
                Settings.setMaximumWorkloadExceededDiffInMinutes(String.valueOf(0), editor);
                Settings.setMaximumWorkloadInconsistencyEnabled(String.valueOf(true), editor);
                Settings.setMinimumRestBetweenWorkdayInconsistencyEnabled(String.valueOf(true), editor);
                // Every tolerance type starts as both ways.
                Settings.setToleranceWorkloadType(String.valueOf(TolerancePreference.TOLERANCE_MORE_AND_LESS), editor);
                Settings.setToleranceIntervalTimeType(String.valueOf(TolerancePreference.TOLERANCE_MORE_AND_LESS), editor);
                Settings.setToleranceIntervalOutputType(String.valueOf(TolerancePreference.TOLERANCE_MORE_AND_LESS), editor);
                Settings.setToleranceIntervalReturnType(String.valueOf(TolerancePreference.TOLERANCE_MORE_AND_LESS), editor);
                Settings.setToleranceLeavingCompanyType(String.valueOf(TolerancePreference.TOLERANCE_MORE_AND_LESS), editor);
                Settings.setToleranceEntranceCompanyType(String.valueOf(TolerancePreference.TOLERANCE_MORE_AND_LESS), editor);
                editor.apply();
                Settings.registerOnSharedPreferenceChangeListener(this);
                break;
            case 22:
                Settings.unregisterOnSharedPreferenceChangeListener(this);
                editor = Settings.startEditor();
                Settings.setMaximumWorkShiftInMinutes(String.valueOf(0), editor);
                Settings.setMaximumWorkShiftExceededEnabled(String.valueOf(false), editor);
                Settings.setMaximumWorkShiftExceededDiffInMinutes(String.valueOf(0), editor);
                Settings.setMaximumWorkShiftInconsistencyEnabled(String.valueOf(true), editor);
                editor.apply();
                Settings.registerOnSharedPreferenceChangeListener(this);
                Settings.setPendingUpdateTotalBalance(true);
                break;
            case 23:
                //  Tolerance type 1 applies both ways, 2 only for more and 3 only for less.
                Settings.unregisterOnSharedPreferenceChangeListener(this);
                editor = Settings.startEditor();
                // Splits each of the six tolerances into a for-more and a for-less value from its
                // old type: the old minutes go to whichever sides the type covers, and any other
                // side gets 00:00. Example: an entrance tolerance of 10 with type only-more gives
                // more 10 and less 00:00.
                int toleranceEntranceCompanyType = Settings.getToleranceEntranceCompanyType();
                String toleranceEntranceCompanyForMoreInMinutes = toleranceEntranceCompanyType == TolerancePreference.TOLERANCE_MORE_AND_LESS
                        || toleranceEntranceCompanyType == TolerancePreference.TOLERANCE_ONLY_MORE
                        ? String.valueOf(Settings.getToleranceEntranceCompanyInMinutes()) : "00:00";
                Settings.setToleranceEntranceCompanyForMoreInMinutes(toleranceEntranceCompanyForMoreInMinutes, editor);
                String toleranceEntranceCompanyForLessInMinutes = toleranceEntranceCompanyType == TolerancePreference.TOLERANCE_MORE_AND_LESS
                        || toleranceEntranceCompanyType == TolerancePreference.TOLERANCE_ONLY_LESS
                        ? String.valueOf(Settings.getToleranceEntranceCompanyInMinutes()) : "00:00";
                Settings.setToleranceEntranceCompanyForLessInMinutes(toleranceEntranceCompanyForLessInMinutes, editor);
                int toleranceIntervalOutputType = Settings.getToleranceIntervalOutputType();
                String toleranceIntervalOutputForMoreInMinutes = toleranceIntervalOutputType == TolerancePreference.TOLERANCE_MORE_AND_LESS
                        || toleranceIntervalOutputType == TolerancePreference.TOLERANCE_ONLY_MORE
                        ? String.valueOf(Settings.getToleranceIntervalOutputInMinutes()) : "00:00";
                Settings.setToleranceIntervalOutputForMoreInMinutes(toleranceIntervalOutputForMoreInMinutes, editor);
                String toleranceIntervalOutputForLessInMinutes = toleranceIntervalOutputType == TolerancePreference.TOLERANCE_MORE_AND_LESS
                        || toleranceIntervalOutputType == TolerancePreference.TOLERANCE_ONLY_LESS
                        ? String.valueOf(Settings.getToleranceIntervalOutputInMinutes()) : "00:00";
                Settings.setToleranceIntervalOutputForLessInMinutes(toleranceIntervalOutputForLessInMinutes, editor);
                int toleranceIntervalReturnType = Settings.getToleranceIntervalReturnType();
                String toleranceIntervalReturnForMoreInMinutes = toleranceIntervalReturnType == TolerancePreference.TOLERANCE_MORE_AND_LESS
                        || toleranceIntervalReturnType == TolerancePreference.TOLERANCE_ONLY_MORE
                        ? String.valueOf(Settings.getToleranceIntervalReturnInMinutes()) : "00:00";
                Settings.setToleranceIntervalReturnForMoreInMinutes(toleranceIntervalReturnForMoreInMinutes, editor);
                String toleranceIntervalReturnForLessInMinutes = toleranceIntervalReturnType == TolerancePreference.TOLERANCE_MORE_AND_LESS
                        || toleranceIntervalReturnType == TolerancePreference.TOLERANCE_ONLY_LESS
                        ? String.valueOf(Settings.getToleranceIntervalReturnInMinutes()) : "00:00";
                Settings.setToleranceIntervalReturnForLessInMinutes(toleranceIntervalReturnForLessInMinutes, editor);
                int toleranceLeavingCompanyType = Settings.getToleranceLeavingCompanyType();
                String toleranceLeavingCompanyForMoreInMinutes = toleranceLeavingCompanyType == TolerancePreference.TOLERANCE_MORE_AND_LESS
                        || toleranceLeavingCompanyType == TolerancePreference.TOLERANCE_ONLY_MORE
                        ? String.valueOf(Settings.getToleranceLeavingCompanyInMinutes()) : "00:00";
                Settings.setToleranceLeavingCompanyForMoreInMinutes(toleranceLeavingCompanyForMoreInMinutes, editor);
                String toleranceLeavingCompanyForLessInMinutes = toleranceLeavingCompanyType == TolerancePreference.TOLERANCE_MORE_AND_LESS
                        || toleranceLeavingCompanyType == TolerancePreference.TOLERANCE_ONLY_LESS
                        ? String.valueOf(Settings.getToleranceLeavingCompanyInMinutes()) : "00:00";
                Settings.setToleranceLeavingCompanyForLessInMinutes(toleranceLeavingCompanyForLessInMinutes, editor);
                int toleranceIntervalTimeType = Settings.getToleranceIntervalTimeType();
                String toleranceIntervalTimeForMoreInMinutes = toleranceIntervalTimeType == TolerancePreference.TOLERANCE_MORE_AND_LESS
                        || toleranceIntervalTimeType == TolerancePreference.TOLERANCE_ONLY_MORE
                        ? String.valueOf(Settings.getToleranceIntervalTimeInMinutes()) : "00:00";
                Settings.setToleranceIntervalTimeForMoreInMinutes(toleranceIntervalTimeForMoreInMinutes, editor);
                String toleranceIntervalTimeForLessInMinutes = toleranceIntervalTimeType == TolerancePreference.TOLERANCE_MORE_AND_LESS
                        || toleranceIntervalTimeType == TolerancePreference.TOLERANCE_ONLY_LESS
                        ? String.valueOf(Settings.getToleranceIntervalTimeInMinutes()) : "00:00";
                Settings.setToleranceIntervalTimeForLessInMinutes(toleranceIntervalTimeForLessInMinutes, editor);
                int toleranceWorkloadType = Settings.getToleranceWorkloadType();
                String toleranceWorkloadForMoreInMinutes = toleranceWorkloadType == TolerancePreference.TOLERANCE_MORE_AND_LESS
                        || toleranceWorkloadType == TolerancePreference.TOLERANCE_ONLY_MORE
                        ? String.valueOf(Settings.getToleranceWorkloadInMinutes()) : "00:00";
                Settings.setToleranceWorkloadForMoreInMinutes(toleranceWorkloadForMoreInMinutes, editor);
                String toleranceWorkloadForLessInMinutes = toleranceWorkloadType == TolerancePreference.TOLERANCE_MORE_AND_LESS
                        || toleranceWorkloadType == TolerancePreference.TOLERANCE_ONLY_LESS
                        ? String.valueOf(Settings.getToleranceWorkloadInMinutes()) : "00:00";
                Settings.setToleranceWorkloadForLessInMinutes(toleranceWorkloadForLessInMinutes, editor);
                editor.apply();
                Settings.registerOnSharedPreferenceChangeListener(this);
                break;
            case 34:
                // Any positive workload tolerance flags a total rebuild.
                if (Settings.getToleranceWorkloadForMoreInMinutes() > 0
                        || Settings.getToleranceWorkloadForLessInMinutes() > 0) {
                    Settings.setPendingUpdateTotalBalance(true);
                }
                break;
            case 35:
                Settings.unregisterOnSharedPreferenceChangeListener(this);
                editor = Settings.startEditor();
                // Sets the previous-month option to false.
                Settings.setFirstDayOfMonthPrevious(String.valueOf(false), editor);
                editor.apply();
                Settings.registerOnSharedPreferenceChangeListener(this);
                break;
            case 39:
                Settings.unregisterOnSharedPreferenceChangeListener(this);
                editor = Settings.startEditor();
                // Sets the special tolerance option to false and flags a total rebuild.
                Settings.setSpecialTolerance(String.valueOf(false), editor);
                editor.apply();
                Settings.registerOnSharedPreferenceChangeListener(this);
                Settings.setPendingUpdateTotalBalance(true);
                break;
            case 43:
                // Counts the weekday schedule keys and weekend expedient keys that were never
                // stored; any missing key flags a total rebuild.
                int count = 0;
                count += Settings.getString("MondayEntranceCompany", null) == null ? 1 : 0;
                count += Settings.getString("TuesdayEntranceCompany", null) == null ? 1 : 0;
                count += Settings.getString("WednesdayEntranceCompany", null) == null ? 1 : 0;
                count += Settings.getString("ThursdayEntranceCompany", null) == null ? 1 : 0;
                count += Settings.getString("FridayEntranceCompany", null) == null ? 1 : 0;
                count += Settings.getString("MondayIntervalOutput", null) == null ? 1 : 0;
                count += Settings.getString("TuesdayIntervalOutput", null) == null ? 1 : 0;
                count += Settings.getString("WednesdayIntervalOutput", null) == null ? 1 : 0;
                count += Settings.getString("ThursdayIntervalOutput", null) == null ? 1 : 0;
                count += Settings.getString("FridayIntervalOutput", null) == null ? 1 : 0;
                count += Settings.getString("MondayIntervalReturn", null) == null ? 1 : 0;
                count += Settings.getString("TuesdayIntervalReturn", null) == null ? 1 : 0;
                count += Settings.getString("WednesdayIntervalReturn", null) == null ? 1 : 0;
                count += Settings.getString("ThursdayIntervalReturn", null) == null ? 1 : 0;
                count += Settings.getString("FridayIntervalReturn", null) == null ? 1 : 0;
                count += Settings.getString("MondayLeavingCompany", null) == null ? 1 : 0;
                count += Settings.getString("TuesdayLeavingCompany", null) == null ? 1 : 0;
                count += Settings.getString("WednesdayLeavingCompany", null) == null ? 1 : 0;
                count += Settings.getString("ThursdayLeavingCompany", null) == null ? 1 : 0;
                count += Settings.getString("FridayLeavingCompany", null) == null ? 1 : 0;
                count += Settings.getString("SundayExpedients", null) == null ? 1 : 0;
                count += Settings.getString("SaturdayExpedients", null) == null ? 1 : 0;
                if (count != 0) {
                    Settings.setPendingUpdateTotalBalance(true);
                }
                break;
            case 50:
                //  Defer the day shift migration to the next start.
                if (Settings.isDayShift(1)
                        || Settings.isDayShift(2)
                        || Settings.isDayShift(3)
                        || Settings.isDayShift(4)
                        || Settings.isDayShift(5)
                        || Settings.isDayShift(6)
                        || Settings.isDayShift(7)) {
                    // The flag is acted on by startPendingMigrations, which runs
                    // DayShiftMigrationTask.
                    Settings.setPendingDayShiftMigration(true);
                }
                break;
            case 58:
                // Only separate, non-unique tolerances with a positive value on either side for
                // any checkpoint kind flag a rebuild.
                if (!Settings.isUniqueTolerance()
                        && (Settings.getToleranceEntranceCompanyForMoreInMinutes() > 0
                        || Settings.getToleranceEntranceCompanyForLessInMinutes() > 0
                        || Settings.getToleranceIntervalOutputForMoreInMinutes() > 0
                        || Settings.getToleranceIntervalOutputForLessInMinutes() > 0
                        || Settings.getToleranceIntervalReturnForMoreInMinutes() > 0
                        || Settings.getToleranceIntervalReturnForLessInMinutes() > 0
                        || Settings.getToleranceLeavingCompanyForMoreInMinutes() > 0
                        || Settings.getToleranceLeavingCompanyForLessInMinutes() > 0)) {
                    Settings.setPendingUpdateTotalBalance(true);
                }
                break;
            case 87:
                // The old folder is looked up under the configured storage directory; if present,
                // the file migration is flagged, otherwise the missing setting or folder is
                // reported and nothing is flagged.
                String storageDirectory = Settings.getStorageDirectory();
                if (storageDirectory.trim().length() > 0) {
                    File folder = new File(storageDirectory, "PontoFacil");
                    if (folder.exists()) {
                        Settings.setPendingFilesMigration(true);
                    } else {
                        MainApplication.sendEvent("FilesMigration", "FolderNotFound", Utility.getLogTime());
                    }
                } else {
                    MainApplication.sendEvent("FilesMigration", "SettingsNotFound", Utility.getLogTime());
                }
                break;
            case 91:
                Settings.setPendingUpdateTotalBalance(true);
                break;
        }
    }

    private boolean startPendingMigrations() {
        if (Settings.isPendingFilesMigration()) {
            // The dialog cannot be dismissed; its only button asks for storage permission and then
            // starts FilesMigrationTask. Returning true keeps onStart from starting the balance
            // and prompt tasks meanwhile.
            CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(this);
            alertDialogBuilder.setTitle(R.string.filesMigration);
            alertDialogBuilder.setMessage(R.string.filesMigrationDetails);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.continuee, this::requestStorageAndMigrate);
            alertDialogBuilder.show();
            return true;
        } else if (Settings.isPendingDayShiftMigration()) {
            // Runs only when no file migration is pending; a completed run starts a total balance
            // rebuild.
            new DayShiftMigrationTask(this).executeSafe();
            return true;
        }

        return false;
    }

    private boolean updatePendingBalances() {
        // A total rebuild also rebuilds months and clears both flags, so it takes precedence. The
        // running flag stops a second task while one is working, but true is still returned so
        // onStart skips its other tasks.
        if (Settings.isPendingUpdateTotalBalance()) {
            if (!UpdateTotalBalanceTask.running) {
                new UpdateTotalBalanceTask(this).executeSafe();
            }
            return true;
        }

        if (Settings.isPendingUpdateMonthBalance()) {
            if (!MonthBalanceTask.running) {
                new MonthBalanceTask(this).executeSafe();
            }
            return true;
        }

        return false;
    }

    private void requestStorageAndMigrate(DialogInterface dialog, int which) {
        // Storage permission is requested on the button press; the migration starts from its
        // callback.
        requestStoragePermission(this::startFilesMigration);
    }

    private void showFragment(int itemId, Bundle arguments, boolean restore) {
        // Selecting the current item only closes the drawer.
        if (selectedItemId != itemId) {
            //  Find available menu item to the provided id.
            MenuItem item = navigationView.getMenu().findItem(itemId);

            //  If requested item was not found do nothing.
            if (item == null) {
                return;
            }

            // The exit item finishes the activity instead of showing a screen.
            if (item.getItemId() == R.id.nav_exit) {
                finish();
                return;
            }

            //  Try to get a fragment instance already created based on the selected item title.
            Fragment fragment = fragmentManager.findFragmentByTag(item.getTitle().toString());

            //  If fragment does not exist, create based on the selected item.
            if (fragment == null) {
                //  Get the corresponding fragment class for the provided id.
                Class<?> fragmentClass = fragmentClassForItem(itemId);

                //  Check if fragment class was found otherwise ignore selection.
                if (fragmentClass == null) {
                    return;
                }

                //  Create fragment instance using fragment class.
                fragment = fragmentManager.getFragmentFactory().instantiate(getClassLoader(), fragmentClass.getName());
            }

            //  Initial fragment's arguments object.
            Bundle fragmentArguments = fragment.getArguments();
            // setCurrentFragment and updateTitle read these arguments back, so every fragment
            // shown through here carries itemId and title.
            if (fragmentArguments == null) {
                fragmentArguments = new Bundle();
                fragment.setArguments(fragmentArguments);
            }

            //  Set arguments with item info.
            fragmentArguments.putInt("itemId", itemId);
            fragmentArguments.putString("title", item.getTitle().toString());

            //  Set custom arguments passed, if any, to the fragment.
            if (arguments != null) {
                fragmentArguments.putAll(arguments);
            }

            //  Wait the transactions to be committed in order to check whether the fragment
            //  is currently added to the container.
            fragmentManager.executePendingTransactions();

            final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // A fragment already known to the manager under this title tag is shown again rather
            // than replaced.
            if (fragment.isAdded()) {
                fragmentTransaction.show(fragment);
            } else {
                fragmentTransaction.replace(R.id.container, fragment, item.getTitle().toString());
            }

            //  Add fragment to back stack if not being restored programmatically.
            if (!restore) {
                fragmentTransaction.addToBackStack(null);
            }

            // A state-loss commit lets a selection made after onSaveInstanceState go through
            // instead of throwing.
            fragmentTransaction.commitAllowingStateLoss();

            //  Set current fragment when it's being restored.
            if (restore) {
                // Without a back-stack entry onBackStackChanged never fires, so a restored screen
                // is made current here; other screens become current through that listener.
                setCurrentFragment(fragment);
            }
        }

        //  Close navigation drawer.
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private void loadAdMob() {
        // consumeOnePoint reports whether a reward point was available; when one was, no ads load
        // this time. The result is sent along with the open event.
        boolean available = RewardsUtil.consumeOnePoint(false);
        MainApplication.sendOpenEvent(available, true);

        if (!available) {
            // The banner is set up once; later calls only load an interstitial, unless the banner
            // gave up and cleared adView.
            if (adView == null) {
                //  Using test devices.
                RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                        .setTestDeviceIds(Arrays.asList("967558721C33759ECB0B166894B36EA5",
                                "2CC43A2822CF00DE300E492040A616E2"))
                        .build();
                MobileAds.setRequestConfiguration(requestConfiguration);

                adView = findViewById(R.id.adView);
                // A failed banner load retries after 3 seconds up to nine times; the tenth failure
                // in a row is reported, the count reset and adView dropped so the next loadAdMob
                // builds it again. Example: failures 1 to 9 retry, and failure 10 gives up.
                adView.setAdListener(new AdListener() {
                    private void reloadBanner() {
                        if (adView != null) {
                            adView.loadAd(new AdRequest.Builder().build());
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        MainApplication.sendEvent("BannerAd", "Clicked", Utility.getLogTime());
                    }

                    @Override
                    public void onAdClosed() {
                        MainApplication.sendEvent("BannerAd", "Closed", Utility.getLogTime());
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        bannerFailCount++;
                        if (bannerFailCount < 10) {
                            new Handler().postDelayed(() -> reloadBanner(), 3000);
                        } else {
                            MainApplication.sendEvent("BannerAd", "Failed To Load", "[code: " + adError.getCode() + " / cause: " + adError.getCause() + " / message: " + adError.getMessage() + "]");
                            bannerFailCount = 0;
                            adView = null;
                        }
                    }

                    @Override
                    public void onAdImpression() {
                        MainApplication.sendEvent("BannerAd", "Impression", Utility.getLogTime());
                    }

                    @Override
                    public void onAdLoaded() {
                        MainApplication.sendEvent("BannerAd", "Loaded", Utility.getLogTime());
                        // A banner that loads while the drawer is showing is hidden again through
                        // pauseAdMob.
                        adView.setVisibility(View.VISIBLE);

                        if (adPaused) {
                            pauseAdMob();
                        }

                        bannerFailCount = 0;
                    }

                    @Override
                    public void onAdOpened() {
                        MainApplication.sendEvent("BannerAd", "Opened", Utility.getLogTime());
                    }
                });

                // The placeholder fills the bottom space until the banner loads.
                updateAdHeight();

                if (adView != null) {
                    // The banner is pinned to the bottom, full width, at the smart banner height
                    // for this screen.
                    int heightInPixels = AdSize.SMART_BANNER.getHeightInPixels(this);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, heightInPixels);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    adView.setLayoutParams(params);

                    adView.loadAd(new AdRequest.Builder().build());
                }
            }

            loadInterstitialAd();
        }
    }

    private void initBillingManager() {
        // Any exception from creating the billing manager is reported and leaves it null, which
        // onResume and onDestroy check.
        if (billingManager == null) {
            try {
                billingManager = new BillingManager(this, this);
            } catch (Exception e) {
                MainApplication.sendEvent("Billing", "Failure", e.getMessage());
            }
        }
    }

    private void setCurrentFragment(final Fragment fragment) {
        // Keeps the drawer selection, selectedItemId, title and drawer lock in step with the
        // fragment; a fragment without arguments only updates the reference.
        currentFragment = fragment;

        final Bundle arguments = currentFragment != null ? currentFragment.getArguments() : null;
        if (arguments != null) {
            final int itemId = arguments.getInt("itemId");
            // getInt gives 0 when itemId is absent, as for nested preference screens.
            navigationView.setCheckedItem(itemId);
            navigationView.setSelected(true);
            selectedItemId = itemId;
            setTitle(arguments.getString("title"));

            //  Disable navigation drawer indicator on settings fragment.
            updateDrawerIndicator(!(fragment instanceof SettingsFragment));
        }
    }

    private void loadInterstitialAd() {
        // After the ad is closed it is dropped and counted, the volume restored and the next ad
        // loaded at once.
        FullScreenContentCallback fullScreenContentCallback = new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                interstitialAd = null;
                Settings.addInterstitialCount();
                VolumeUtil.restore(MainActivity.this);
                loadInterstitialAd();
                MainApplication.sendEvent("InterstitialAd", "Dismissed Full Screen Content", Utility.getLogTime());
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                MainApplication.sendEvent("InterstitialAd", "Failed To Show Full Screen Content", Utility.getLogTime());
            }

            @Override
            public void onAdShowedFullScreenContent() {
                MainApplication.sendEvent("InterstitialAd", "Showed Full Screen Content", Utility.getLogTime());
            }
        };

        // Both flags are set before the load; the load callbacks clear interstitialLoading.
        interstitialRequested = true;
        interstitialLoading = true;
        InterstitialAd.load(this, getString(R.string.interstitial_ad_unit_id), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                interstitialAd = null;
                interstitialLoading = false;

                int code = adError.getCode();
                String message = adError.getMessage();
                // A frequency-cap no-fill is counted and not retried. Other failures retry after 3
                // seconds up to nine times, and the tenth in a row is reported and resets the
                // count without a retry.
                if (code == AdRequest.ERROR_CODE_NO_FILL && message.startsWith("Frequency cap reached")) {
                    Settings.addInterstitialFrequencyCapReachedCount();
                } else {
                    interstitialFailCount++;
                    if (interstitialFailCount < 10) {
                        new Handler().postDelayed(() -> reloadInterstitial(), 3000);
                    } else {
                        MainApplication.sendEvent("InterstitialAd", "Failed To Load", "[code: " + code + " / cause: " + adError.getCause() + " / message: " + message + "]");
                        interstitialFailCount = 0;
                    }
                }
            }

            @Override
            public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                // Stores the ad in the activity's field, which the parameter shadows here.
                MainActivity.this.interstitialAd = interstitialAd;
                interstitialFailCount = 0;
                interstitialLoading = false;
                MainActivity.this.interstitialAd.setFullScreenContentCallback(fullScreenContentCallback);
                MainApplication.sendEvent("InterstitialAd", "Loaded", Utility.getLogTime());
            }

            private void reloadInterstitial() {
                loadInterstitialAd();
            }
        });
    }

    /**
     * On settings screens the drawer is locked shut and the toggle shows a back arrow that
     * handleNavigationClick routes to Back; elsewhere the drawer and menu icon come back.
     */
    private void updateDrawerIndicator(boolean enabled) {
        if (enabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            drawerToggle.setDrawerIndicatorEnabled(true);
            drawerToggle.syncState();
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu_back);
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerToggle.syncState();
        }
    }

    /**
     * Counts the stored days off the UI thread, then offers at most one prompt in a fixed order:
     * backup, like, rate, donate. Each show method returns true only when it opened its dialog.
     */
    private static class DayCountTask extends CustomAsyncTask<Void, Void, Integer> {

        private DayCountTask(Activity activity) {
            super(activity);
        }

        @Override
        protected void onAfterExecute(Integer count, boolean canUpdateUI) {
            // Prompts only when the UI can still be updated and the activity is still there.
            if (canUpdateUI) {
                MainActivity activity = (MainActivity) getActivity();
                if (activity != null
                        && !activity.showBackupDialogIfDue(count)
                        && !activity.showLikeDialogIfDue(count)
                        && !activity.showRateDialogIfDue(count)) {
                    activity.showDonateDialogIfDue(count);
                }
            }
        }

        @Override
        protected Integer onBackgroundExecute(Void... aVoid) {
            // The DAO is opened and closed within each run.
            final DayDAO dao = new DayDAO(getContext()).open();
            final int count = dao.count();
            dao.close();
            return count;
        }
    }

    /**
     * Moves every file from the old folder under the storage directory into FileUtil's root,
     * keeping relative paths; the result decides whether the pending flag clears.
     */
    private static class FilesMigrationTask extends CustomAsyncTask<Void, Integer, Boolean> {

        private FilesMigrationTask(Activity activity) {
            super(activity, 1, false);
        }

        @Override
        protected void onAfterExecute(Boolean result, boolean canUpdateUI) {
            //Get the activity context
            Activity activity = getActivity();

            // Screen-on was enabled in onBeforeExecute and is dropped whatever the outcome.
            Utility.disableKeepScreenOn(activity);

            // The flag clears on success even when the UI can no longer be updated, so the
            // migration is not asked for again.
            if (result) {
                Settings.setPendingFilesMigration(false);
            }

            if (canUpdateUI) {
                if (result) {
                    CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(activity);
                    alertDialogBuilder.setTitle(R.string.filesMigration);
                    alertDialogBuilder.setMessage(R.string.filesMigrationSuccessfully);
                    alertDialogBuilder.setPositiveButton(R.string.ok, null);
                    alertDialogBuilder.show();
                } else {
                    CustomAlertDialogBuilder alertDialogBuilder = new CustomAlertDialogBuilder(activity);
                    alertDialogBuilder.setTitle(R.string.filesMigration);
                    alertDialogBuilder.setMessage(R.string.filesMigrationWarning);
                    alertDialogBuilder.setCancelable(false);
                    // Retry starts a fresh task; Cancel stops further attempts and records the
                    // error flag.
                    alertDialogBuilder.setPositiveButton(R.string.retry, this::retryMigration);
                    alertDialogBuilder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                        Settings.setPendingFilesMigration(false);
                        Settings.setPendingFilesMigrationError(true);
                    });
                    alertDialogBuilder.show();
                }
            }
        }

        private void retryMigration(DialogInterface dialog, int which) {
            MainApplication.sendEvent("FilesMigration", "Retry", Utility.getLogTime());
            (new FilesMigrationTask(getActivity())).executeSafe();
        }

        @Override
        protected void onBeforeExecute() {
            // Keeps the screen on and shows an indeterminate listing message until the file count
            // is known.
            Utility.enableKeepScreenOn(getActivity());
            setProgressMessage(R.string.listingFiles);
            setProgressIndeterminate(true);
        }

        /**
         * Switches to a determinate bar that counts entries.
         */
        private void startProgress(int maximum) {
            setProgressMessage(R.string.migratingFiles);
            setProgressIndeterminate(false);
            setProgressMax(maximum);
        }

        @Override
        protected Boolean onBackgroundExecute(Void... aVoid) {
            boolean success;

            try {
                // Listing, copying and deleting all happen here; any exception outside the
                // per-entry handling counts as failure.
                File oldRoot = new File(Settings.getStorageDirectory(), "PontoFacil");
                List<File> files = listFilesRecursive(oldRoot);
                int count = files.size();

                // An empty or absent old folder counts as success with nothing to do.
                if (count == 0) {
                    MainApplication.sendEvent("FilesMigration", "EmptyFolder", Utility.getLogTime());
                    return true;
                }

                MainApplication.sendEvent("FilesMigration", "Count", String.valueOf(count));

                Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    // Progress setup runs on the UI thread, and only while the activity is not
                    // finishing.
                    activity.runOnUiThread(() -> startProgress(count));
                }

                String oldAbsolute = oldRoot.getAbsolutePath();
                String newAbsolute = FileUtil.getRoot().getAbsolutePath();
                int progress = 0;
                int errorCount = 0;

                for (File file : files) {
                    try {
                        if (file.isFile()) {
                            // The new path swaps the old root path for the new one; only regular
                            // files are copied, and directories are just deleted later.
                            File newFile = new File(file.getAbsolutePath().replace(oldAbsolute, newAbsolute));
                            FileUtil.copy(file, newFile);
                        }

                        // The source is deleted after its copy; a failed delete is reported but
                        // not counted as an error, and a failed copy skips the delete.
                        try {
                            file.delete();
                        } catch (Exception e) {
                            MainApplication.sendEvent("FilesMigration", "CouldNotDeleteFile", file.getAbsolutePath());
                            MainApplication.sendEvent("FilesMigration", "CouldNotDeleteFileError", e.getLocalizedMessage());
                        }
                    } catch (Exception e) {
                        MainApplication.sendEvent("FilesMigration", "CouldNotCopyFile", file.getAbsolutePath());
                        MainApplication.sendEvent("FilesMigration", "CouldNotCopyFileError", e.getLocalizedMessage());
                        errorCount++;
                    }

                    // Progress counts every entry, directories included, matching the total given
                    // to startProgress.
                    publishProgress(++progress);
                }

                // The old root is deleted only when every copy succeeded; otherwise the error
                // ratio is reported, for example 2/40.
                if (errorCount == 0) {
                    try {
                        oldRoot.delete();
                    } catch (Exception e) {
                        MainApplication.sendEvent("FilesMigration", "CouldNotDeleteFolder", oldRoot.getAbsolutePath());
                        MainApplication.sendEvent("FilesMigration", "CouldNotDeleteFolderError", e.getLocalizedMessage());
                    }
                } else {
                    MainApplication.sendEvent("FilesMigration", "ErrorCount", errorCount + "/" + count);
                }

                success = errorCount == 0;
            } catch (Exception e) {
                MainApplication.sendEvent("FilesMigration", "Error", e.getLocalizedMessage());
                success = false;
            }

            return success;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            setProgressValue(values[0]);
        }

        public List<File> listFilesRecursive(File directory) {
            // Lists a tree depth-first with each directory added after its contents, so deleting
            // in list order reaches a folder after its files. A missing or unreadable directory
            // gives an empty list.
            List<File> files = new ArrayList<>();
            File[] filesList = directory.listFiles();

            if (filesList != null && filesList.length > 0) {
                for (File file : filesList) {
                    if (file.isDirectory()) {
                        files.addAll(listFilesRecursive(file));
                    }

                    files.add(file);
                }
            }

            return files;
        }
    }

    private static class DayShiftMigrationTask extends CustomAsyncTask<Void, Integer, Void> {

        /**
         * Set only after the whole loop finished; read in onAfterExecute and in the finally block.
         */
        private boolean migrated;

        private DayShiftMigrationTask(Activity activity) {
            super(activity, 1, false);
        }

        @Override
        protected void onAfterExecute(Void unused, boolean canUpdateUI) {
            //Get the activity context
            Activity activity = getActivity();

            Utility.disableKeepScreenOn(activity);

            // A completed migration changes checkpoints' day-shift marks, so the total balance is
            // rebuilt.
            if (migrated) {
                // Recalculate the total balance.
                new UpdateTotalBalanceTask(activity).executeSafe();
            }
        }

        @Override
        protected void onBeforeExecute() {
            Utility.enableKeepScreenOn(getActivity());
            setProgressMessage(R.string.migratingDayShifts);
        }

        @Override
        protected Void onBackgroundExecute(Void... aVoid) {
            // The finally block clears the pending flag only if the loop completed; an exception
            // before that leaves the flag set, so a later start runs the migration again.
            migrated = false;
            try {
                //  Day shift settings are indexed from 1 (Monday) to 7 (Sunday).
                final boolean sunday = Settings.isDayShift(7);
                final boolean monday = Settings.isDayShift(1);
                final boolean tuesday = Settings.isDayShift(2);
                final boolean wednesday = Settings.isDayShift(3);
                final boolean thursday = Settings.isDayShift(4);
                final boolean friday = Settings.isDayShift(5);
                final boolean saturday = Settings.isDayShift(6);

                final CheckpointDAO dao = new CheckpointDAO(getContext()).open();
                final List<Checkpoint> checkpoints = dao.selectAll();
                final int count = checkpoints.size();
                final Calendar calendar = Calendar.getInstance();

                int i = 0;
                for (Checkpoint checkpoint : checkpoints) {
                    try {
                        calendar.setTime(checkpoint.getDate());
                        // A checkpoint is marked as day shift when its hour is 12 or earlier (up
                        // to 12:59), it is not yet marked, and day shift is on for its weekday.
                        // Example: Tuesday 02:30 with day 2 enabled is marked; Tuesday 13:00 is
                        // not.
                        if (calendar.get(Calendar.HOUR_OF_DAY) <= 12
                                && !checkpoint.isDayShift()
                                && (sunday && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
                                || monday && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
                                || tuesday && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY
                                || wednesday && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY
                                || thursday && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY
                                || friday && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY
                                || saturday && calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)) {
                            checkpoint.setDayShift(true);
                            dao.update(checkpoint);
                        }
                    } catch (Exception e) {
                        //  Skip checkpoints that could not be migrated.
                    }

                    // Percentage taken before the increment: with 200 checkpoints the 51st
                    // publishes 25, and 100 is published after the loop. An empty list skips the
                    // loop and so the division.
                    publishProgress(i++ * 100 / count);
                }

                dao.close();
                publishProgress(100);

                migrated = true;
            } finally {
                if (migrated) {
                    Settings.setPendingDayShiftMigration(false);
                    // A total rebuild is flagged as well.
                    Settings.setPendingUpdateTotalBalance(true);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            setProgressValue(values[0]);
        }
    }

    /**
     * Rebuilds monthly balances from the stored days after a month-boundary setting changes;
     * running is static so updatePendingBalances can skip starting another task.
     */
    private static class MonthBalanceTask extends CustomAsyncTask<Void, Integer, Void> {

        private static boolean running;

        private MonthBalanceTask(Activity activity) {
            super(activity, 1, false);
            // Set in the constructor, before execution, and cleared in onAfterExecute.
            running = true;
        }

        @Override
        protected void onAfterExecute(Void unused, boolean canUpdateUI) {
            running = false;

            //Get the activity context
            Activity activity = getActivity();

            Utility.disableKeepScreenOn(activity);

            // Notifications are refreshed with the new balances.
            new NotificationTask(activity).executeSafe();
        }

        @Override
        protected void onBeforeExecute() {
            Utility.enableKeepScreenOn(getActivity());
            setProgressMessage(R.string.calculatingMothBalance);
        }

        @Override
        protected Void onBackgroundExecute(Void... aVoid) {
            //  Opens month database connection and clears previously calculated values for update.
            final MonthDAO dao = new MonthDAO(getContext()).open();
            dao.clear();

            //  Cache list of days.
            final Calendar calendar = Calendar.getInstance();
            // Days are read through a DAO built from the month DAO.
            final List<Day> days = new DayDAO(dao).selectAll();
            final int count = days.size();

            //  Iterate monthly dates in order to recalculate the balance.
            int month = -1;
            int year = -1;
            int progress = 0;
            for (Day day : days) {
                calendar.setTime(day.getDate());
                // Each day maps to the first day of its accounting month: the previous-month
                // option moves it one month forward, and a day before the configured first day
                // belongs to the month before. Example: first day 21 maps 10 March to 1 February
                // and 25 March to 1 March; with the option on, 25 March maps to 1 April.
                if (Settings.isFirstDayOfMonthPrevious()) {
                    calendar.add(Calendar.MONTH, 1);
                }
                if (Settings.getFirstDayOfMonth() > (calendar.get(Calendar.DAY_OF_MONTH))) {
                    calendar.add(Calendar.MONTH, -1);
                }
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                // Only a day whose mapped month differs from the previous day's in list order
                // triggers a month update, using that day's own date.
                if (calendar.get(Calendar.MONTH) != month || calendar.get(Calendar.YEAR) != year) {
                    month = calendar.get(Calendar.MONTH);
                    year = calendar.get(Calendar.YEAR);
                    dao.update(day.getDate(), false);
                    publishProgress(progress * 100 / count);
                }
                progress++;
            }

            // With more than one day, the month of the last day is updated once more.
            if (days.size() > 1) {
                Day day = days.get(days.size() - 1);
                dao.update(day.getDate(), false);
            }

            //  Close database connection.
            dao.close();
            publishProgress(100);
            // Only the month flag is cleared; a pending total rebuild stays pending.
            Settings.setPendingUpdateMonthBalance(false);

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            setProgressValue(values[0]);
        }
    }

    /**
     * Rebuilds every day's balance from normal and special checkpoints, then every month, then
     * clears both pending flags and resets all widgets.
     */
    public static class UpdateTotalBalanceTask extends CustomAsyncTask<Void, Integer, Void> {

        private static boolean running;

        public UpdateTotalBalanceTask(Activity activity) {
            super(activity, 1, false);
            running = true;
        }

        @Override
        protected void onAfterExecute(Void unused, boolean canUpdateUI) {
            running = false;

            //Get the activity context
            Activity activity = getActivity();

            Utility.disableKeepScreenOn(activity);

            // Notifications are refreshed after the rebuild.
            new NotificationTask(activity).executeSafe();
        }

        @Override
        protected void onBeforeExecute() {
            Utility.enableKeepScreenOn(getActivity());
            setProgressMessage(R.string.calculatingTotalBalance);
        }

        @Override
        protected Void onBackgroundExecute(Void... aVoid) {
            DayDAO dayDAO = new DayDAO(getContext()).open();
            // Day balances are cleared and written again from scratch.
            dayDAO.clear();

            //  Cache list of overall checkpoints.
            final Calendar calendar = Calendar.getInstance();
            final List<Checkpoint> checkpoints = new CheckpointDAO(dayDAO).selectAll();
            // Special checkpoints follow the normal ones in the list, and the day check compares
            // only neighbours, so a day with both kinds is updated twice.
            checkpoints.addAll(new SpecialCheckpointDAO(dayDAO).selectAll());
            int count = checkpoints.size();

            int day = -1;
            int month = -1;
            int year = -1;
            int progress = 0;

            //  Iterate overall checkpoints in order to recalculate the balance.
            for (Checkpoint checkpoint : checkpoints) {
                // A new base date, compared by day, month and year, triggers one day update.
                calendar.setTime(checkpoint.getBaseDate());
                if (calendar.get(Calendar.DAY_OF_MONTH) != day
                        || calendar.get(Calendar.MONTH) != month
                        || calendar.get(Calendar.YEAR) != year) {
                    day = calendar.get(Calendar.DAY_OF_MONTH);
                    month = calendar.get(Calendar.MONTH);
                    year = calendar.get(Calendar.YEAR);
                    dayDAO.update(checkpoint.getBaseDate());
                    //  Each updated day adds one step for the monthly recalculation.
                    count++;
                    // count grows so the month loop's steps fit the same percentage. Example: 100
                    // checkpoints over 20 days end with count 120 and progress 100, and the month
                    // loop continues from there.
                    publishProgress(progress * 100 / count);
                }

                progress++;
            }

            //  Close days database connection.
            dayDAO.close();

            MonthDAO dao = new MonthDAO(getContext()).open();
            dao.clear();

            //  Cache list of days.
            final List<Day> days = new DayDAO(dao).selectAll();

            //  Iterate monthly dates in order to recalculate the balance.
            month = -1;
            year = -1;
            for (Day date : days) {
                calendar.setTime(date.getDate());
                // Same month mapping as in MonthBalanceTask.
                if (Settings.isFirstDayOfMonthPrevious()) {
                    calendar.add(Calendar.MONTH, 1);
                }
                if (Settings.getFirstDayOfMonth() > (calendar.get(Calendar.DAY_OF_MONTH))) {
                    calendar.add(Calendar.MONTH, -1);
                }
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                if (calendar.get(Calendar.MONTH) != month || calendar.get(Calendar.YEAR) != year) {
                    month = calendar.get(Calendar.MONTH);
                    year = calendar.get(Calendar.YEAR);
                    dao.update(date.getDate(), false);
                    publishProgress(progress * 100 / count);
                }
                progress++;
            }

            if (days.size() > 1) {
                Day date = days.get(days.size() - 1);
                dao.update(date.getDate(), false);
            }

            //  Close database connection.
            dao.close();

            publishProgress(100);
            // Both flags clear because months were rebuilt too.
            Settings.setPendingUpdateTotalBalance(false);
            Settings.setPendingUpdateMonthBalance(false);

            // Widgets show balances, so all four are reset.
            CheckpointWidget.CheckpointWidgetService.reset(getContext());
            CheckpointSmallWidget.CheckpointSmallWidgetService.reset(getContext());
            DayBalanceWidget.DayBalanceWidgetService.reset(getContext());
            TotalBalanceWidget.TotalBalanceWidgetService.reset(getContext());

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            setProgressValue(values[0]);
        }
    }
}
