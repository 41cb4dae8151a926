/*
 * Shows a first-run screen where the user picks Portuguese or English, reads a welcome message and
 * continues into MainActivity. If Settings reports that the language dialog is no longer enabled,
 * it skips straight to MainActivity instead. onCreate initializes Settings and the theme, then
 * either forwards or inflates the layout. Views, listeners and window setup are then wired in that
 * order, since the last two use fields that initViews fills. Choosing a language rewrites every
 * label in place, and Continue clears the dialog flag so later launches go directly to
 * MainActivity.
 */
package br.com.daldania.ponto.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.util.LocaleManager;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.Utility;

public class WelcomeActivity extends PermissionActivity implements View.OnClickListener {
    private View languagesView;
    private View portugueseButton;
    private View englishButton;
    private View welcomeView;
    private TextView welcomeTitle;
    private WebView welcomeMessage;
    private Button continueButton;
    private TextView acceptTermsAndPrivacy;
    private TextView termsOfUse;
    private TextView andText;
    private TextView privacyPolicy;
    private TextView loadingText;
    private TextView appNameText;

    private void initViews() {
        appNameText = findViewById(R.id.txvAppName);

        languagesView = findViewById(R.id.viewLanguages);
        portugueseButton = findViewById(R.id.btnPortuguese);
        englishButton = findViewById(R.id.btnEnglish);

        welcomeView = findViewById(R.id.viewWelcome);

        welcomeTitle = findViewById(R.id.txvWelcomeTitle);
        welcomeMessage = findViewById(R.id.txvWelcomeMessage);

        continueButton = findViewById(R.id.btnContinue);

        acceptTermsAndPrivacy = findViewById(R.id.txvAcceptTermsAndPrivacy);
        termsOfUse = findViewById(R.id.txvTermsOfUse);
        andText = findViewById(R.id.txvAnd);
        privacyPolicy = findViewById(R.id.txvPrivacyPolicy);

        loadingText = findViewById(R.id.txvLoading);
    }

    private void openMainActivity() {
        Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
        // Extras from the launching intent are copied onto the new intent, so MainActivity
        // receives whatever this activity was started with. finish() then drops the welcome screen
        // so Back does not return to it.
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            intent.putExtras(extras);
        startActivity(intent);
        finish();
    }

    private void setupWindow() {
        // A transparent WebView background lets the layout's own background show behind the HTML
        // message. The fullscreen flag hides the status bar for this screen.
        welcomeMessage.setBackgroundColor(Color.TRANSPARENT);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void setupListeners() {
        portugueseButton.setOnClickListener(this);
        englishButton.setOnClickListener(this);
        continueButton.setOnClickListener(this);
        termsOfUse.setOnClickListener(this);
        privacyPolicy.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == portugueseButton || v == englishButton) {
            String language = v == portugueseButton ? "pt" : "en";
            Settings.setLanguage(language);
            MainApplication.sendEvent("Welcome", "Language", language);

            // Strings are read through the context returned by LocaleManager.setLocale, not
            // through this activity. The chosen language was stored in Settings just before this
            // call.
            Context context = LocaleManager.setLocale(WelcomeActivity.this);

            // The picker is swapped for the welcome panel, and every label, including the loading
            // text shown later, is refilled without recreating the activity.
            languagesView.setVisibility(View.GONE);
            welcomeView.setVisibility(View.VISIBLE);

            appNameText.setText(context.getString(R.string.app_name));
            welcomeTitle.setText(context.getString(R.string.welcome));
            // The message is an HTML string resource rendered by the WebView, so it is loaded as
            // text/html in UTF-8.
            welcomeMessage.loadData(context.getString(R.string.welcomeMessage), "text/html", "UTF-8");
            continueButton.setText(context.getString(R.string.continuee));
            acceptTermsAndPrivacy.setText(context.getString(R.string.acceptTermsAndPrivacy));
            termsOfUse.setText(context.getString(R.string.termsOfUse));
            andText.setText(context.getString(R.string.and));
            privacyPolicy.setText(context.getString(R.string.privacyPolicy));
            loadingText.setText(context.getString(R.string.loading));
        } else if (v == continueButton) {
            // With the flag off, the check in onCreate skips this screen on later launches. The
            // panel and legal links are hidden and the loading text is shown while MainActivity
            // starts.
            Settings.setLanguageDialogEnabled(false);
            welcomeView.setVisibility(View.GONE);
            acceptTermsAndPrivacy.setVisibility(View.GONE);
            termsOfUse.setVisibility(View.GONE);
            andText.setVisibility(View.GONE);
            privacyPolicy.setVisibility(View.GONE);
            loadingText.setVisibility(View.VISIBLE);
            openMainActivity();
        } else if (v == termsOfUse) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/termos-de-uso")));
            MainApplication.sendEvent("TermsOfUse", "Welcome", Utility.getLogTime());
        } else if (v == privacyPolicy) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/politica-de-privacidade")));
            MainApplication.sendEvent("PrivacyPolicy", "Welcome", Utility.getLogTime());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Settings is initialized before any other Settings call, because the theme and the
            // dialog flag are read from it right after.
            Settings.init(WelcomeActivity.this);
            Settings.applyTheme();

            // When the dialog is off, no layout is inflated; the activity only forwards and
            // finishes.
            if (!Settings.isLanguageDialogEnabled())
                openMainActivity();
            else {
                // The stored locale is applied before the layout is inflated.
                LocaleManager.setLocale(WelcomeActivity.this);
                setContentView(R.layout.activity_welcome);
                MainApplication.setScreenName("Welcome");

                initViews();
                setupListeners();
                setupWindow();
            }

        } catch (Exception ex) {
            // Any exception during setup disables this screen and still forwards to MainActivity.
            // The cause, the message and the exception itself are then reported.
            Settings.setLanguageDialogEnabled(false);
            openMainActivity();
            MainApplication.sendEvent("Welcome", "ErrorCause", ex.getCause() != null ? ex.getCause().toString() : "UNKNOWN");
            MainApplication.sendEvent("Welcome", "ErrorMessage", ex.getMessage());
            MainApplication.sendException(ex);
        }
    }
}
