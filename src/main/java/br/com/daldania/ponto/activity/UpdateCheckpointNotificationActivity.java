package br.com.daldania.ponto.activity;

/**
 * This Activity is called by the notification
 */
public class UpdateCheckpointNotificationActivity extends UpdateCheckpointActivity {

    @Override
    public String getOrigin() {
        // Origin set on the checkpoint before it is edited.
        return "Notification";
    }
}
