/*
 * Handles an NFC tag discovered as NDEF: the first record of the first message is read as text,
 * and only the exact word "checkpoint" registers a new checkpoint stamped now with origin "NFC".
 * The save runs through SaveCheckpointActivity.ExternalSaveCheckpointTask, whose callback posts a
 * notification with edit actions. Any other payload shows an unknown-command toast and finishes.
 * On destroy the backup service is asked to generate a backup if needed.
 */
package br.com.daldania.ponto.activity;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.backup.BackupService;
import br.com.daldania.ponto.enums.NotificationType;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.NotificationUtil;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.ToastUtil;

public class NfcActivity extends BaseActivity {

    private void showRegisteredNotification(Checkpoint checkpoint) {
        Intent intent = new Intent(this, MainActivity.class);
        NotificationUtil.create(
                this,
                "NFC",
                getString(checkpoint.isInput() ? R.string.inputRegistered : R.string.outputRegistered,
                        checkpoint.getDate(DateUtil.CustomStyle.HHMM)),
                intent,
                NotificationType.AUTOMATIC,
                NotificationUtil.getNormalActionsForEdit(this, checkpoint),
                null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        StringBuilder stringBuilder = new StringBuilder();
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(getIntent().getAction())) {
            NdefMessage[] msgs = null;
            // Extras arrive as Parcelable, and each is cast to NdefMessage so the first record can
            // be read.
            Parcelable[] rawMsgs = getIntent().getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            if (rawMsgs != null) {
                msgs = new NdefMessage[rawMsgs.length];
                for (int i = 0; i < rawMsgs.length; i++) {
                    msgs[i] = ((NdefMessage) rawMsgs[i]);
                }
            }
            if (msgs != null && msgs[0] != null) {
                byte[] payload = msgs[0].getRecords()[0].getPayload();
                // Each payload byte becomes one char, so only single-byte characters survive, and
                // the whole payload must equal "checkpoint" with no extra header bytes.
                for (byte b : payload) {
                    stringBuilder.append((char) b);
                }
            }
        }

        if ("checkpoint".equals(stringBuilder.toString())) {
            // Settings are loaded only when a checkpoint will be saved, before isRequestPhoto is
            // read.
            Settings.init(this);
            Checkpoint checkpoint = new Checkpoint();
            checkpoint.setDate(DateUtil.now().getTime(), true);
            checkpoint.setOrigin("NFC");
            checkpoint.setPendingAddPhoto(Settings.isRequestPhoto());

            SaveCheckpointActivity.ExternalSaveCheckpointTask task =
                    new SaveCheckpointActivity.ExternalSaveCheckpointTask(this, false, false, () -> showRegisteredNotification(checkpoint));

            task.executeSafe(checkpoint);

        } else {
            // An empty builder, from a non-NDEF intent or a missing message array, also lands here
            // and produces the toast with an empty command.
            ToastUtil.show(this, getString(R.string.unknownCommand, stringBuilder), Toast.LENGTH_LONG);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        new BackupService(this).generateIfNecessary();
    }

}
