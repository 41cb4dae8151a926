/*
 * Receives a view and the int option chosen from its context menu.
 */
package br.com.daldania.ponto.listener;

import android.view.View;

public interface OnContextMenuClickListener {
    void onContextMenuClick(View view, int option);
}
