/*
 * Records a checkpoint at the current time with origin Wearable whenever this broadcast arrives.
 * It hands the checkpoint to the external save task with no completion callback and does not read
 * the intent's contents.
 */
package br.com.daldania.ponto.receiver;

import android.content.Context;
import android.content.Intent;

import br.com.daldania.ponto.activity.SaveCheckpointActivity;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.util.DateUtil;

@SuppressWarnings({"ResultOfMethodCallIgnored", "unchecked"})
public class WearableNotificationReceiver extends AbstractBroadcastReceiver {

    @Override
    protected void doInBackground(final Context context, Intent intent) {
        Checkpoint checkpoint = new Checkpoint();
        checkpoint.setDate(DateUtil.now().getTime(), true);
        checkpoint.setOrigin("Wearable");
        new SaveCheckpointActivity.ExternalSaveCheckpointTask(context, false, true, null)
                .executeSafe(checkpoint);
    }
}
