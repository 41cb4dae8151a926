/*
 * Callback pair for a finished or cancelled photo request, passing its code.
 */
package br.com.daldania.ponto.fragment;

import android.content.Intent;

public interface FragmentPhoto {

    void onNewPhoto(Intent data, int requestCode);

    void onCancelPhoto(Intent data, int requestCode);
}
