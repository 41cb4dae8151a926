/*
 * Delete-confirmation screen whose deletions carry the origin "Notification".
 */
package br.com.daldania.ponto.activity;

public class DeleteCheckpointNotificationActivity extends DeleteCheckpointActivity {

    @Override
    public String getOrigin() {
        return "Notification";
    }

}
