/*
 * Exercises the information and money screens of the main activity: help, about, rewarded ads,
 * banner ads and donations, each reached by selecting its drawer item. Before every test Settings
 * is bound to the application and the CheckpointDAO change listener is cleared. The network type
 * is faked through a shadowed ConnectivityManager, billing results are fed straight into the
 * activity's callbacks, and outgoing intents are read from Robolectric's record of started
 * activities.
 */
package br.com.daldania.ponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Button;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Collections;

import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.activity.WelcomeActivity;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;

/** Help, About, ads, rewards and donations (jobs H, Ab, A5, A6, R, $). */
@RunWith(RobolectricTestRunner.class)
public class InfoJobsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Robolectric builds a new application for each test, so Settings is bound to this one
        // before any activity opens.
        Settings.init(app);
        // The listener is held by the class, so it is reset to null before each test.
        CheckpointDAO.setChangeListener(null);
    }

    private static MainActivity open(int itemId) throws Exception {
        MainActivity main = AppHost.openMain();
        // selectItem switches screens as the drawer would, and idling lets the fragment
        // transaction finish before views are looked up.
        main.selectItem(itemId);
        AppHost.idle();
        return main;
    }

    private static Intent nextStarted(MainActivity main) {
        // Robolectric removes the intent as it returns it, so successive calls read successive
        // launches in order.
        return shadowOf(main).getNextStartedActivity();
    }

    private static void onWiFi(Context context, boolean wifi) {
        // Reports a connected active network of type Wi-Fi or mobile, which the rewards screen
        // reads to decide whether videos can be watched.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE,
                0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void helpShowsThePageOfTheLanguageAndSendsOtherLinksToTheBrowser() throws Exception {
        // English with the language dialog off makes the help page name end in -en.
        Settings.setLanguage("en");
        Settings.setLanguageDialogEnabled(false);
        MainActivity main = open(R.id.nav_help);
        WebView help = main.findViewById(R.id.wvwHelp);
        assertEquals("file:///android_asset/help/index-en.html", shadowOf(help).getLastLoadedUrl());
        // Opening the asset shows that the loaded page exists among the assets; a missing file
        // would throw.
        app.getAssets().open("help/index-en.html").close();

        // Every method of the proxy returns the same Uri, which covers getUrl, the value the
        // client reads.
        WebResourceRequest link = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, arguments) -> Uri.parse("https://app.example/"));
        // The client takes over the link by returning true and launches it as a view intent from
        // the application instead of loading it in the WebView.
        assertTrue(shadowOf(help).getWebViewClient().shouldOverrideUrlLoading(help, link));
        assertEquals("https://app.example/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
    }

    @Test
    public void aboutOpensItsLinksSharesAndSevenTapsReopenTheWelcome() throws Exception {
        MainActivity main = open(R.id.nav_about);
        main.findViewById(R.id.btnRate).performClick();
        assertEquals("market://details?id=br.com.daldania.ponto", nextStarted(main).getDataString());
        // Rating also switches off the rate prompt.
        assertFalse(Settings.isRateDialogEnabled());
        main.findViewById(R.id.btnInstagram).performClick();
        assertEquals(Intent.ACTION_VIEW, nextStarted(main).getAction());
        main.findViewById(R.id.btnShare).performClick();
        // Share starts a chooser, and the shared text sits in the wrapped intent.
        Intent shared = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(main.getString(R.string.shareText), shared.getStringExtra(Intent.EXTRA_TEXT));

        // Seven taps on the developer name restart the welcome flow: WelcomeActivity starts, main
        // finishes and the language dialog is enabled again.
        for (int i = 0; i < 7; i++) {
            main.findViewById(R.id.txvDeveloper).performClick();
        }
        assertEquals(WelcomeActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(Settings.isLanguageDialogEnabled());
    }

    @Test
    public void unpaidShowsTheBannerAndAnInterstitialAfterAnOutputClockIn() throws Exception {
        // With confirmation off, one FAB tap records a checkpoint without a dialog.
        SharedPreferences.Editor editor = Settings.startEditor();
        Settings.setRequestConfirmation("false", editor);
        editor.apply();
        // A checkpoint at 00:00 today makes the FAB tap below record the day's second checkpoint,
        // an output, which is what counts an interstitial.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        Checkpoint input = new Checkpoint();
        input.setDate(midnight.getTime(), false);
        CheckpointDAO dao = new CheckpointDAO(app).open();
        dao.insert(input);
        dao.close();

        MainActivity main = AppHost.openMain();
        View banner = main.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's only visible text is Ad.
        assertEquals("Ad\n", AppHost.visibleTexts(banner));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opening the drawer hides the banner and closing it shows it again. Passing false skips
        // the animation, so the change takes effect at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertEquals(View.GONE, banner.getVisibility());
        drawer.closeDrawer(GravityCompat.START, false);
        assertEquals(View.VISIBLE, banner.getVisibility());

        main.findViewById(R.id.fabCheckpoint).performClick();
        AppHost.idle();
        // The FAB tap raises the interstitial count from 0 to 1.
        assertEquals(1, Settings.getInterstitialCount());
    }

    @Test
    public void onlyASignedPurchaseRemovesTheAdsAndMarksItsDonation() throws Exception {
        MainActivity main = open(R.id.nav_donate);
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"donate_49_90\",\"purchaseToken\":\"t\"}", "c2lnbg==");
        // Delivered through the billing manager's update callback, the purchase is not taken:
        // nothing counts as bought and the banner stays.
        main.getBillingManager().onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        AppHost.idle();
        assertTrue(main.wasNotPurchasedAnything());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());

        // Delivered straight to the activity, the same purchase disables the 50 donation button
        // and hides the ads.
        main.onPurchasesUpdated(Collections.singletonList(purchase));
        assertFalse(main.findViewById(R.id.btnDonate50).isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void onWiFiARewardedAdGrantsAPointStartsTheWaitAndRemovesTheAdsForTheDay() throws Exception {
        onWiFi(app, true);
        MainActivity main = open(R.id.nav_rewards);
        Button reward = main.findViewById(R.id.btnRewardedVideo);
        assertEquals(main.getString(R.string.viewRewardedVideo), reward.getText().toString());

        reward.performClick();
        AppHost.idle();
        assertEquals(1, Settings.getRewardsPoints());
        // The next reward time is six hours ahead, 6 × 3,600,000 = 21,600,000 ms, with one minute
        // of slack for the test's own run time.
        assertEquals(System.currentTimeMillis() + 6 * 3600000L, Settings.getRewardsNextTime(), 60000);
        assertFalse(reward.isEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.adView).getVisibility());
        // A restarted activity also keeps the banner hidden, because the reward removes ads for
        // the rest of the day.
        assertNotEquals(View.VISIBLE, ShellJobsTest.restart().findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void rewardedAdsNeedWiFiAndStopAtTenPoints() throws Exception {
        onWiFi(app, false);
        Button reward = open(R.id.nav_rewards).findViewById(R.id.btnRewardedVideo);
        // On mobile data the button says that videos need Wi-Fi.
        assertEquals(app.getString(R.string.onlyWithWiFi), reward.getText().toString());

        onWiFi(app, true);
        // Ten points with today as the last reward day is the daily cap. The restart makes the
        // screen read the new settings.
        Settings.setRewardsPoints(10);
        Settings.setRewardsLastDay(DateUtil.format(Calendar.getInstance().getTime(), DateUtil.CustomStyle.DB_DATE));
        MainActivity main = ShellJobsTest.restart();
        main.selectItem(R.id.nav_rewards);
        AppHost.idle();
        reward = main.findViewById(R.id.btnRewardedVideo);
        assertEquals(app.getString(R.string.maximumRewardsPoints), reward.getText().toString());
        assertFalse(reward.isEnabled());
    }

    @Test
    public void donateShowsItsButtonsAndUnpaidNothingCounts() throws Exception {
        MainActivity main = open(R.id.nav_donate);
        // Only some donation buttons are visible: the 5 button is gone, while the 50 button and
        // subscription 3 show.
        assertEquals(View.GONE, main.findViewById(R.id.btnDonate5).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnDonate50).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnSubscription3).getVisibility());

        // The purchase flows these clicks start never complete here, so nothing is bought and the
        // banner stays.
        main.findViewById(R.id.btnDonate50).performClick();
        main.findViewById(R.id.btnSubscription3).performClick();
        AppHost.idle();
        assertTrue(main.wasNotPurchasedAnything());
        assertEquals(View.VISIBLE, main.findViewById(R.id.adView).getVisibility());
        main.findViewById(R.id.btnManagerSubscriptions).performClick();
        // Managing subscriptions opens the store's subscriptions page as a view intent.
        assertEquals("https://play.google.com/store/account/subscriptions", nextStarted(main).getDataString());
    }
}
