/*
 * Shows help pages bundled in the app's assets inside a WebView, picking the page by the current
 * language and adding a "?dark" query in dark mode. onCreateView inflates the layout, attaches the
 * back-key listener, then configures and loads the WebView. A tapped link with the file scheme
 * stays in the WebView, any other scheme goes to an ACTION_VIEW intent, and each finished page
 * load sends a "Help" event with its URL. The back key moves through the WebView history before
 * the activity receives it.
 */
package br.com.daldania.ponto.fragment;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.util.Settings;

public class HelpFragment extends TrackerFragment implements View.OnKeyListener {

    private WebView helpWebView;
    private View rootView;

    private void findWebView() {
        helpWebView = rootView.findViewById(R.id.wvwHelp);
    }

    private void setupWebView() {
        helpWebView.getSettings().setJavaScriptEnabled(true);
        helpWebView.getSettings().setBuiltInZoomControls(true);
        helpWebView.getSettings().setDisplayZoomControls(false);

        // Two clients are needed because WebView calls the WebResourceRequest overload of
        // shouldOverrideUrlLoading from API 24 on and the String overload on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            helpWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    MainApplication.sendEvent("Help", "Load", url);
                    super.onPageFinished(view, url);
                }

                // Local files are loaded in the WebView, other links are opened externally
                @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean shouldOverrideUrlLoading(WebView view,
                                                        WebResourceRequest request) {

                    if ("file".equals(request.getUrl().getScheme())) {
                        view.loadUrl(request.getUrl().toString());
                    } else {
                        // Otherwise allow the OS to handle it
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    }
                    // Returning true in both branches means the WebView never follows a link on
                    // its own; file links are loaded explicitly above.
                    return true;
                }
            });
        } else {
            helpWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    MainApplication.sendEvent("Help", "Load", url);
                    super.onPageFinished(view, url);
                }

                // Local files are loaded in the WebView, other links are opened externally
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    if ("file".equals(Uri.parse(url).getScheme())) {
                        view.loadUrl(url);
                    } else {
                        // Otherwise allow the OS to handle it
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    return true;
                }
            });
        }

        // The asset name embeds Settings.getLanguage(), so each language needs its own index file
        // under help.
        helpWebView.loadUrl("file:///android_asset/help/index-" + Settings.getLanguage() + ".html" +
                (Settings.isDarkMode(getActivity()) ? "?dark" : ""));
    }

    private void attachKeyListener() {
        helpWebView.setOnKeyListener(this);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_help, container, false);

        findWebView();

        attachKeyListener();

        setupWebView();

        return rootView;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key press is handled. Back is consumed while the WebView has history; otherwise
        // false lets the activity handle it, for example by leaving the screen.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK && helpWebView.canGoBack()) {
                helpWebView.goBack();
                return true;
            }
        }
        return false;
    }

    @Override
    public String getScreenName() {
        // The same label is used as the category of the page-load events.
        return "Help";
    }
}
