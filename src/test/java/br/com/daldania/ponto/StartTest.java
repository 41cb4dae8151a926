/*
 * Checks a first launch: the launcher opens WelcomeActivity with its language choice showing, and
 * after choosing Portuguese and continuing, AppHost.follow lands on MainActivity with DayFragment
 * in its container. Robolectric gives each test fresh preferences, so the welcome screen has not
 * yet been passed.
 */
package br.com.daldania.ponto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.activity.WelcomeActivity;
import br.com.daldania.ponto.fragment.DayFragment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherWelcomesThenHandsOverToTheDayScreen() throws Exception {
        Activity welcome = AppHost.launch();
        assertTrue(welcome instanceof WelcomeActivity);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.viewLanguages).getVisibility());

        welcome.findViewById(R.id.btnPortuguese).performClick();
        welcome.findViewById(R.id.btnContinue).performClick();
        MainActivity main = AppHost.follow(welcome);

        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof DayFragment);
    }
}
