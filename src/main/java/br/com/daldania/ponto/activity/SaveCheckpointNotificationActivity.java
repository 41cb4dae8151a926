package br.com.daldania.ponto.activity;

/**
 * This Activity is called by the notification
 */
public class SaveCheckpointNotificationActivity extends SaveCheckpointActivity {

    @Override
    public String getOrigin() {
        // Origin stored on the new checkpoint.
        return "Notification";
    }
}
