/*
 * Shows a local file in a WebView inside an alert dialog that is titled with the file name and has
 * a single Close button. show builds the fragment with the File as a Serializable argument, and
 * onCreate reads it back. onCreateDialog inflates the layout, and onCreateView configures the
 * WebView and loads the URI that FileUtil gives for the file. No listener is notified.
 */
package br.com.daldania.ponto.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.util.FileUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;

public class HtmlDialogFragment extends AbstractDialogFragment {

    private View dialogView;
    private WebView webView;
    /**
     * Set only from the arguments in onCreate, so it is available again after the fragment is
     * recreated.
     */
    private File file;

  private void configureWebView() {
    this.webView = dialogView.findViewById(R.id.webView);
    WebSettings settings = this.webView.getSettings();
    // Overview mode together with a wide viewport makes a wide page open zoomed out to fit the
    // screen width. Pinch zoom stays available, but the on-screen zoom buttons are hidden.
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
  }

  private void loadFile() {
    // Loads the string form of the URI that FileUtil returns for this file and context.
    this.webView
        .loadUrl(FileUtil.getUriFromFile(this.getContext(), this.file, null).toString());
  }

  private static HtmlDialogFragment createWithFile(File file) {
    HtmlDialogFragment f = new HtmlDialogFragment();
    Bundle args = new Bundle(1);
    args.putSerializable("file", file);
    f.setArguments(args);
    return f;
  }

  public static void show(FragmentManager fragmentManager, File file) {
    HtmlDialogFragment f = createWithFile(file);
    // The fragment is registered in the FragmentManager under this tag.
    f.show(fragmentManager, "WebViewDialogFragment");
  }

  @Override
  public void onCreate(Bundle savedState) {
    this.file = (File) this.requireArguments()
        .getSerializable("file");
    super.onCreate(savedState);
  }

  @SuppressLint("InflateParams")
  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedState) {
    LayoutInflater inflater = this.mActivity.getLayoutInflater();
    MaterialAlertDialogBuilder builder = new CustomAlertDialogBuilder(this.mActivity);

    builder.setTitle(this.file.getName());

    this.dialogView = inflater.inflate(R.layout.dialog_html, null);
    builder.setView(this.dialogView);

    // A null click listener is enough, since an AlertDialog button dismisses the dialog after its
    // click.
    builder.setNeutralButton(R.string.close, null);

    Dialog alert = builder.create();

    alert.setCanceledOnTouchOutside(false);

    return alert;
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    // configureWebView must run first because it looks up webView, which loadFile uses. Both rely
    // on dialogView from onCreateDialog.
    this.configureWebView();
    this.loadFile();
    return super.onCreateView(inflater, container, savedState);
  }
}
