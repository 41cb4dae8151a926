/*
 * Contract for components that take a newly delivered Intent through onNewIntent.
 */
package br.com.daldania.ponto.fragment;

import android.content.Intent;

public interface FragmentExtension {
    void onNewIntent(Intent intent);
}
