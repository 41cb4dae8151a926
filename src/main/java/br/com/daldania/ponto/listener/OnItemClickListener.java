/*
 * Separate callbacks for a short and a long click, each with the view and its position.
 */
package br.com.daldania.ponto.listener;

import android.view.View;

public interface OnItemClickListener {

    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);

}
