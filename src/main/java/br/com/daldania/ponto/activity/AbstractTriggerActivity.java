/*
 * Base for activities that register a checkpoint automatically when they are launched, if a rule
 * each subclass supplies for the day's checkpoint count allows it. On creation it loads settings
 * and starts a background count of the current day's checkpoints. When the count returns,
 * isValidCondition decides between saving a new checkpoint stamped now and simply finishing. A
 * successful save posts a notification with edit actions, and destroying the activity asks the
 * backup service to generate a backup if it judges one necessary.
 */
package br.com.daldania.ponto.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.backup.BackupService;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.enums.NotificationType;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.task.CustomAsyncTask;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.NotificationUtil;
import br.com.daldania.ponto.util.Settings;

import java.util.Calendar;

public abstract class AbstractTriggerActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings must be loaded before the task reads Settings.toBaseDay and
        // Settings.isRequestPhoto.
        Settings.init(this);
        new CountCheckpointsTask(this).executeSafe();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        new BackupService(this).generateIfNecessary();
    }

    /**
     * Receives the number of checkpoints already stored for the day chosen by
     * CountCheckpointsTask; returning true saves a new checkpoint, and false finishes the activity
     * without saving.
     */
    public abstract boolean isValidCondition(int checkpointsOfToday);

    private class CountCheckpointsTask extends CustomAsyncTask<Void, Void, Integer> {

        public CountCheckpointsTask(Activity activity) {
            super(activity);
        }

        @Override
        protected Integer onBackgroundExecute(Void... params) {
            CheckpointDAO db = new CheckpointDAO(getContext()).open();
            Calendar now = DateUtil.now();
            // When isYesterdayYet holds for the current time, the count is taken for the previous
            // calendar day; otherwise the time is mapped through Settings.toBaseDay before
            // counting.
            if (db.isYesterdayYet(now.getTime())) {
                now.add(Calendar.DATE, -1);
            } else {
                now.setTime(Settings.toBaseDay(now.getTime()));
            }
            int checkpointCount = db.countByDay(now.getTime());
            db.close();
            return checkpointCount;
        }

        @Override
        protected void onAfterExecute(Integer checkpointsOfToday, boolean success) {
            // If the count failed, nothing is saved and the activity is not finished here.
            if (success) {
                Activity activity = getActivity();
                if (isValidCondition(checkpointsOfToday)) {

                    Context context = getContext();
                    Checkpoint checkpoint = new Checkpoint();
                    checkpoint.setDate(DateUtil.now().getTime(), true);
                    checkpoint.setOrigin("Trigger");
                    checkpoint.setPendingAddPhoto(Settings.isRequestPhoto());

                    SaveCheckpointActivity.ExternalSaveCheckpointTask task =
                            new SaveCheckpointActivity.ExternalSaveCheckpointTask(activity, false, false, () -> showRegisteredNotification(context, checkpoint));

                    task.executeSafe(checkpoint);
                } else {
                    activity.finish();
                }
            }
        }

        private void showRegisteredNotification(Context context, Checkpoint checkpoint) {
            Intent intent = new Intent(context, MainActivity.class);
            NotificationUtil.create(
                    context,
                    getString(R.string.automatic),
                    getString(checkpoint.isInput() ? R.string.inputRegistered : R.string.outputRegistered,
                            checkpoint.getDate(DateUtil.CustomStyle.HHMM)),
                    intent,
                    NotificationType.AUTOMATIC,
                    NotificationUtil.getNormalActionsForEdit(context, checkpoint),
                    null);
        }
    }
}
