/*
 * Trampoline that opens WelcomeActivity on the day navigation item through the itemId extra, then
 * finishes itself immediately.
 */
package br.com.daldania.ponto.activity;

import android.content.Intent;
import android.os.Bundle;

import br.com.daldania.ponto.R;

public class DayBalanceWidgetActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, WelcomeActivity.class).putExtra("itemId", R.id.nav_day));
        finish();
    }

}
