/*
 * Records a new checkpoint at the current time as soon as the activity starts, with each subclass
 * naming its origin. If the settings ask for confirmation, a dialog is shown and only its positive
 * button starts the save; the negative button just closes. Otherwise the save starts at once.
 * ExternalSaveCheckpointTask saves through DayFragment's static save and refreshes the
 * notification in the background. It then shows a toast, resets the four widgets, runs an optional
 * callback and closes the launching activity, first opening WelcomeActivity when a photo should be
 * added. Each close ends in a local backup check.
 */
package br.com.daldania.ponto.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.backup.BackupService;
import br.com.daldania.ponto.dialog.CheckpointDialogFragment;
import br.com.daldania.ponto.fragment.DayFragment;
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

public abstract class SaveCheckpointActivity extends BaseActivity implements NoticeDialogListener {

    private Checkpoint checkpoint;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Initialize settings
        Settings.init(this);

        this.checkpoint = new Checkpoint();
        this.checkpoint.setDate(DateUtil.now().getTime(), true);
        this.checkpoint.setOrigin(getOrigin());
        // The pending-photo flag set here is what later decides whether WelcomeActivity is opened
        // to add a photo.
        this.checkpoint.setPendingAddPhoto(Settings.isRequestPhoto());

        // Request confirmation?
        if (Settings.isRequestConfirmation()) {

            // This activity is passed as the dialog's NoticeDialogListener, which routes the
            // button clicks to the three callbacks below.
            DialogFragment newFragment = CheckpointDialogFragment.newInstance(CheckpointDialogFragment.Type.CLOCK_IN, this.checkpoint, true, this);
            newFragment.show(getSupportFragmentManager(), "CheckpointDialogFragment");

        } else {

            // This is not quiet and does not skip the welcome screen, so toasts show and the photo
            // screen may open.
            new ExternalSaveCheckpointTask(this, false, false, null).executeSafe(this.checkpoint);
        }

    }

    @Override
    protected void onDestroy() {
        // This runs on every close, including a cancelled confirmation.
        super.onDestroy();

        // Generate local backup if necessary
        new BackupService(this).generateIfNecessary();
    }

    protected abstract String getOrigin();

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        new ExternalSaveCheckpointTask(this, false, false, null).executeSafe(this.checkpoint);
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        finish();
    }

    /**
     * Save checkpoint to database (no view reference static task)
     */
    public static class ExternalSaveCheckpointTask extends CustomAsyncTask<Checkpoint, Void, TaskResult<Checkpoint>> {

        /**
         * The context is kept on its own so the second constructor can serve callers that have no
         * activity.
         */
        private final Context context;
        private final Callback callback;
        private final boolean quiet, skipWelcome;
        private boolean startDayShift;

        public ExternalSaveCheckpointTask(Activity activity, boolean quiet, boolean skipWelcome, Callback callback) {
            super(activity);

            this.context = activity;
            this.callback = callback;

            // If quiet, no messages are shown
            this.quiet = quiet;

            // If skipWelcome, the WelcomeActivity isn't started to add a photo
            this.skipWelcome = skipWelcome;
        }

        public ExternalSaveCheckpointTask(Context context, boolean quiet, boolean skipWelcome, Callback callback) {
            super(context);

            this.context = context;
            this.callback = callback;

            // If quiet, no messages are shown
            this.quiet = quiet;

            // If skipWelcome, the WelcomeActivity isn't started to add a photo
            this.skipWelcome = skipWelcome;
        }

        @Override
        protected TaskResult<Checkpoint> onBackgroundExecute(Checkpoint... args) {

            try {

                // The day-shift flag is taken before saving so the toast can tell when the save
                // changed it: if it differs afterwards, the toast adds a line with the dayShift
                // text.
                this.startDayShift = args[0].isDayShift();

                // Save checkpoint to database
                TaskResult<Checkpoint> result = new TaskResult<Checkpoint>(DayFragment.SaveCheckpointStaticTask.execute(this.context, args[0]));

                // Check whether we need to show the notification
                NotificationTask.execute(this.context, !this.quiet);

                // The notification is refreshed only after the save returns; if the save throws,
                // the notification step is skipped.
                return result;

            } catch (Exception error) {

                // An exception from either step, including the notification check after the save
                // succeeded, becomes an error result.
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
                    ToastUtil.show(this.context, result.getValue().getDate(DateUtil.CustomStyle.DDMMYYYY_HHMM) + (this.startDayShift != result.getValue().isDayShift() ? "\n(" + this.getContext().getString(R.string.dayShift) + ")" : ""), result.getValue().isInput() ? R.drawable.ic_input : R.drawable.ic_output, result.getValue().isInput() ? R.color.green : R.color.red, Toast.LENGTH_LONG);

                // Widgets and the callback run only on success; the activity finishes in both
                // cases.
                CheckpointWidget.CheckpointWidgetService.reset(this.context);
                CheckpointSmallWidget.CheckpointSmallWidgetService.reset(this.context);
                DayBalanceWidget.DayBalanceWidgetService.reset(this.context);
                TotalBalanceWidget.TotalBalanceWidgetService.reset(this.context);

                // Call callback
                if (callback != null) {
                    callback.run();
                }
            }

            // The activity is finished on error too, and only if it is not already finishing.
            Activity activity = this.getActivity();

            // Finish Activity
            if (activity != null && !activity.isFinishing()) {

                // Open WelcomeActivity to add a photo if not skipped, no errors and a photo is pending
                if (!this.skipWelcome && !result.hasError() && result.getValue().isPendingAddPhoto()) {
                    // The saved checkpoint goes to WelcomeActivity as the "addPhoto" extra with
                    // the day screen selected. CLEAR_TOP brings back an existing WelcomeActivity
                    // instance in the task instead of stacking another.
                    Intent intent = new Intent(activity, WelcomeActivity.class).putExtra("itemId", R.id.nav_day).putExtra("addPhoto", result.getValue());
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }

                activity.finish();
            }

        }

    }

}
