/*
 * Edits an existing checkpoint passed in the "checkpoint" extra. It tags the checkpoint with the
 * subclass's origin and shows the add/edit dialog. The positive button saves through
 * ExternalUpdateCheckpointTask, and the negative button closes. The task updates the database,
 * refreshes the checkpoint's input flag, logs an event named by origin and refreshes the
 * notification in the background. It then shows a toast, resets the widgets, runs an optional
 * callback and finishes. A backup check runs when the activity is destroyed.
 */
package br.com.daldania.ponto.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.backup.BackupService;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dialog.CheckpointDialogFragment;
import br.com.daldania.ponto.listener.Callback;
import br.com.daldania.ponto.listener.NoticeDialogListener;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.TaskResult;
import br.com.daldania.ponto.task.CustomAsyncTask;
import br.com.daldania.ponto.task.NotificationTask;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.ToastUtil;
import br.com.daldania.ponto.widget.CheckpointSmallWidget;
import br.com.daldania.ponto.widget.CheckpointWidget;
import br.com.daldania.ponto.widget.DayBalanceWidget;
import br.com.daldania.ponto.widget.TotalBalanceWidget;

public abstract class UpdateCheckpointActivity extends BaseActivity implements NoticeDialogListener {

    private Checkpoint checkpoint;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Initialize settings
        Settings.init(this);

        // Get Checkpoint from intent bundle
        this.checkpoint = getIntent().getParcelableExtra("checkpoint");

        // Without the extra no dialog is shown and nothing here calls finish.
        if (this.checkpoint != null) {

            // Define Checkpoint origin
            this.checkpoint.setOrigin(getOrigin());

            DialogFragment newFragment = CheckpointDialogFragment.newInstance(CheckpointDialogFragment.Type.ADD_EDIT, this.checkpoint, this);
            newFragment.show(getSupportFragmentManager(), "CheckpointDialogFragment");

        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Generate local backup if necessary
        new BackupService(this).generateIfNecessary();
    }

    /**
     * The returned label is stored on the checkpoint and becomes the suffix of the logged event
     * name.
     */
    protected abstract String getOrigin();

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // This is not quiet, so a toast shows, and no callback is run.
        new ExternalUpdateCheckpointTask(this, false, null).executeSafe(this.checkpoint);
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        finish();
    }

    /**
     * Update checkpoint to database (no view reference static task)
     */
    public static class ExternalUpdateCheckpointTask extends CustomAsyncTask<Checkpoint, Void, TaskResult<Checkpoint>> {

        private final Context context;
        private final Callback callback;
        private final boolean quiet;

        public ExternalUpdateCheckpointTask(Activity activity, boolean quiet, Callback callback) {
            super(activity);

            this.context = activity;
            this.callback = callback;

            // If quiet, no messages are shown
            this.quiet = quiet;
        }

        @Override
        protected TaskResult<Checkpoint> onBackgroundExecute(Checkpoint... args) {

            try {

                // The inner finally closes the DAO whether or not update throws; the outer catch
                // turns any throw into an error result.
                CheckpointDAO checkpointDAO = new CheckpointDAO(this.getContext()).open();
                TaskResult<Checkpoint> result;

                try {
                    // Update checkpoint to database
                    result = new TaskResult<Checkpoint>(checkpointDAO.update(args[0]));

                    // The input flag is asked for after the update and before the DAO closes, so
                    // the toast can pick its icon and colour from it.
                    args[0].setInput(checkpointDAO.isInput(args[0]));
                } finally {
                    checkpointDAO.close();
                }

                // Send log
                String origin = result.getValue().getOrigin();
                // Example: origin "Notification" gives the event "Update_Notification", and a null
                // origin gives "Update".
                MainApplication.sendEvent("Checkpoint", "Update" + (origin != null ? "_" + origin : ""), result.getValue().getEventLog());

                // Check whether we need to show the notification
                NotificationTask.execute(this.context, !this.quiet);

                return result;

            } catch (Exception error) {

                return new TaskResult<>(error);

            }

        }

        @Override
        protected void onAfterExecute(TaskResult<Checkpoint> result, boolean success) {

            if (result.hasError()) {

                // Show the error toast
                if (!this.quiet)
                    ToastUtil.show(this.context, result.getExceptionMessage(), Toast.LENGTH_LONG);

                MainApplication.sendException(result.getException());

            } else {

                // Show the result toast
                if (!this.quiet)
                    ToastUtil.show(this.context, result.getValue().getDate(DateUtil.CustomStyle.DDMMYYYY_HHMM), result.getValue().isInput() ? R.drawable.ic_input : R.drawable.ic_output, result.getValue().isInput() ? R.color.green : R.color.red, Toast.LENGTH_LONG);

                // Widgets and the callback are refreshed only after a successful update.
                CheckpointWidget.CheckpointWidgetService.reset(this.context);
                CheckpointSmallWidget.CheckpointSmallWidgetService.reset(this.context);
                DayBalanceWidget.DayBalanceWidgetService.reset(this.context);
                TotalBalanceWidget.TotalBalanceWidgetService.reset(this.context);

                // Call callback
                if (callback != null) {
                    callback.run();
                }
            }

            // The activity is finished after success or error, unless it is already finishing.
            Activity activity = this.getActivity();

            // Finish Activity
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }

        }

    }

}
