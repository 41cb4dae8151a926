/*
 * Asks the user to confirm erasing a checkpoint received as the "checkpoint" Intent extra and, on
 * confirmation, deletes it in the background through ExternalDeleteCheckpointTask. Subclasses
 * supply the origin label, which is written onto the checkpoint so the analytics event records
 * where the deletion came from. The task is public and reusable: after deleting it reports an
 * analytics event, reruns the notification task and refreshes the four home-screen widgets. It
 * then finishes its activity whether the delete succeeded or failed.
 */
package br.com.daldania.ponto.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dialog.CustomAlertDialogBuilder;
import br.com.daldania.ponto.listener.Callback;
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

public abstract class DeleteCheckpointActivity extends BaseActivity {

    /**
     * Set in onCreate from the Intent and read by confirmDelete; null when the extra was absent.
     */
    private Checkpoint checkpoint;

    private void confirmDelete(DialogInterface dialog, int id) {
        new ExternalDeleteCheckpointTask(this, false, null).executeSafe(checkpoint);
    }

    private void cancelDelete(DialogInterface dialog, int id) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Settings.init(this);
        checkpoint = getIntent().getParcelableExtra("checkpoint");
        // With no checkpoint extra, no dialog is built.
        if (checkpoint != null) {
            // The origin from the subclass becomes part of the analytics action name, e.g.
            // "Notification" yields "Delete_Notification", and a null origin yields plain
            // "Delete".
            checkpoint.setOrigin(getOrigin());
            CustomAlertDialogBuilder builder = new CustomAlertDialogBuilder(this);
            builder.setTitle(R.string.erase);
            builder.setMessage(getString(R.string.questionEraseRegister,
                    checkpoint.getDate(DateUtil.CustomStyle.DDMMYYYY_HHMM)));
            builder.setPositiveButton(R.string.erase, (dialog, which) -> confirmDelete(dialog, which));
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> cancelDelete(dialog, which));
            builder.show();
        }
    }

    protected abstract String getOrigin();

    /**
     * Input is a single checkpoint, of which only checkpoints[0] is used; output wraps either that
     * checkpoint or the exception raised while deleting.
     */
    public static class ExternalDeleteCheckpointTask extends CustomAsyncTask<Checkpoint, Void, TaskResult<Checkpoint>> {

        private final Context context;
        /**
         * When true, no toasts are shown and the notification task is run with false instead of
         * true.
         */
        private final boolean silent;
        /**
         * Optional; it runs only after a successful delete, once the widgets are reset.
         */
        private final Callback callback;

        public ExternalDeleteCheckpointTask(Activity activity, boolean silent, Callback callback) {
            super(activity);
            this.context = activity;
            this.callback = callback;
            this.silent = silent;
        }

        @Override
        protected void onAfterExecute(TaskResult<Checkpoint> result, boolean success) {
            if (result.hasError()) {
                if (!silent) {
                    ToastUtil.show(context, result.getExceptionMessage(), Toast.LENGTH_LONG);
                }
                MainApplication.sendException(result.getException());
            } else {
                if (!silent) {
                    ToastUtil.show(context, context.getString(R.string.registerCleared), Toast.LENGTH_LONG);
                }
                // All four widgets are reset after a successful delete; none is touched on error.
                CheckpointWidget.CheckpointWidgetService.reset(context);
                CheckpointSmallWidget.CheckpointSmallWidgetService.reset(context);
                DayBalanceWidget.DayBalanceWidgetService.reset(context);
                TotalBalanceWidget.TotalBalanceWidgetService.reset(context);
                if (callback != null) {
                    callback.run();
                }
            }
            // This runs for both outcomes, so the hosting activity closes once the task is done
            // unless it is already finishing or gone.
            Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }

        @Override
        protected TaskResult<Checkpoint> onBackgroundExecute(Checkpoint... checkpoints) {
            // Any exception from opening, deleting, logging or notifying is returned as an error
            // TaskResult rather than thrown.
            try {
                CheckpointDAO checkpointDAO = new CheckpointDAO(getContext()).open();
                checkpointDAO.delete(checkpoints[0].getId());
                TaskResult<Checkpoint> taskResult = new TaskResult<>(checkpoints[0]);
                checkpointDAO.close();
                String origin = taskResult.getValue().getOrigin();
                MainApplication.sendEvent(
                        "Checkpoint",
                        "Delete" + (origin != null ? "_" + origin : ""),
                        taskResult.getValue().getEventLog());
                NotificationTask.execute(context, !silent);
                return taskResult;
            } catch (Exception ex) {
                return new TaskResult<>(ex);
            }
        }
    }

}
