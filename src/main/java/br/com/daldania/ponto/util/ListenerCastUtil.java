/*
 * Finds the receiver for notice-dialog callbacks: MainActivity's current fragment when it
 * implements NoticeDialogListener, otherwise the activity itself if it does, otherwise null. A
 * null or finishing activity always yields null.
 */
package br.com.daldania.ponto.util;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.listener.NoticeDialogListener;

public class ListenerCastUtil {
    public static NoticeDialogListener getNoticeDialogListener(Activity activity) {
        NoticeDialogListener listener = null;
        if (activity != null && !activity.isFinishing()) {
            if (activity instanceof MainActivity) {
                Fragment fragment = ((MainActivity)activity).getCurrentFragment();
                if (fragment instanceof NoticeDialogListener) {
                    return (NoticeDialogListener) fragment;
                }
            }
            if (activity instanceof NoticeDialogListener) {
                listener = (NoticeDialogListener) activity;
            }
        }
        return listener;
    }
}
