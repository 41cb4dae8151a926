/*
 * Shows a support prompt with a custom layout and three buttons, and forwards each press to a
 * NoticeDialogListener as a positive, neutral or negative click, passing the fragment itself. The
 * listener is either given to newInstance or, when that field is still null in onCreate, looked up
 * from mActivity through ListenerCastUtil.
 */
package br.com.daldania.ponto.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.annotation.NonNull;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.util.ListenerCastUtil;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class DonateDialogFragment extends AbstractDialogFragment {

    private NoticeDialogListener listener;

  /**
   * The three button callbacks share one shape: they ignore the dialog and index and do nothing
   * when no listener was found.
   */
  private void notifyPositive(DialogInterface dialog, int idx) {
    if (this.listener != null)
      this.listener.onDialogPositiveClick(this);
  }

  private void notifyNeutral(DialogInterface dialog, int idx) {
    if (this.listener != null)
      this.listener.onDialogNeutralClick(this);
  }

  private void notifyNegative(DialogInterface dialog, int idx) {
    if (this.listener != null)
      this.listener.onDialogNegativeClick(this);
  }

  public static DonateDialogFragment newInstance(NoticeDialogListener listener) {
    DonateDialogFragment f = new DonateDialogFragment();
    f.listener = listener;
    return f;
  }

  @Override
  public void onCreate(Bundle savedState) {
    // A listener given to newInstance wins. Otherwise it is fetched from the activity, as happens
    // when the framework recreates the fragment and the field starts out null.
    this.listener = this.listener == null ?
        ListenerCastUtil.getNoticeDialogListener(this.mActivity) :
        this.listener;
    super.onCreate(savedState);
  }

  @SuppressLint("InflateParams")
  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedState) {
    LayoutInflater inflater = this.mActivity.getLayoutInflater();

    MaterialAlertDialogBuilder builder = new CustomAlertDialogBuilder(this.mActivity);

    builder.setTitle(R.string.supportApp);
    // Inflated with a null parent, which the lint suppression above allows, because the dialog
    // provides the container.
    builder.setView(inflater.inflate(R.layout.dialog_donate, null));

    builder.setPositiveButton(R.string.supportApp, this::notifyPositive);
    builder.setNeutralButton(R.string.later, this::notifyNeutral);
    builder.setNegativeButton(R.string.no, this::notifyNegative);

    Dialog dialog = builder.create();

    // Touches outside the dialog are ignored, so closing it normally goes through one of the
    // buttons.
    dialog.setCanceledOnTouchOutside(false);

    return dialog;
  }
}
