package br.com.daldania.ponto.activity;

import android.content.Intent;
import android.os.Bundle;

import br.com.daldania.ponto.R;

/**
 * This Activity is called by TotalBalance Widget
 */
public class TotalBalanceWidgetActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Redirect to Day screen
        this.startActivity(new Intent(this, WelcomeActivity.class).putExtra("itemId", R.id.nav_day));
        // Finishes so only WelcomeActivity stays on the back stack.
        this.finish();

    }
}
