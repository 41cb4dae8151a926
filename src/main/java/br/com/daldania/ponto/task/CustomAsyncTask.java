/*
 * Wraps AsyncTask so that subclasses implement onBackgroundExecute and the optional
 * onBeforeExecute, onAfterExecute and onCancel hooks, while the base class manages an optional
 * progress dialog around the run. When built with a usable Activity, onPreExecute posts a runnable
 * that builds the dialog 250 ms later. onPostExecute removes that runnable and dismisses any
 * dialog before calling onAfterExecute. A static flag shared by all instances means a task only
 * builds its dialog while the flag is clear; otherwise it retries every 250 ms. The progress
 * setters either update the live dialog or store values that are applied when it is built.
 */
package br.com.daldania.ponto.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.dialog.CustomProgressDialog;

import java.lang.ref.WeakReference;

/**
 * CustomAsyncTask
 */
public abstract class CustomAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
        implements DialogInterface.OnClickListener {

    // Fields
    private static boolean dialogShowing = false;
    /**
     * Weak, so the task does not keep a finished Activity reachable; getActivity may return null
     * once the Activity is collected.
     */
    private final WeakReference<Activity> activityRef;
    /**
     * The application context when an Activity is given, otherwise the context passed in.
     */
    private final Context context;
    private final Handler handler;
    /**
     * Both are null when no dialog is wanted, and each use checks handler first.
     */
    private final Runnable dialogRunnable;
    /**
     * message, indeterminate, progressValue and maxProgress are pending dialog settings, read when
     * the dialog is built. After that the setters write to the dialog and these fields keep their
     * old values.
     */
    private CharSequence message;
    private ProgressDialog progressDialog;
    private boolean indeterminate = false;
    private int progressValue = 0;
    private int maxProgress = 100;

    //region Constructors
    public CustomAsyncTask(Context context) {
        // Passes no Activity, so this task never builds a dialog.
        this(context, null, 0, false, false);
    }

    private CustomAsyncTask(final Context baseContext, Activity activity,
                            final int style, final boolean showDialogCancel, boolean noDialog) {

        this.context = activity != null ? activity.getApplicationContext() : baseContext;
        this.activityRef = new WeakReference<>(activity);
        this.message = baseContext.getString(R.string.processing);

        // The dialog is skipped for a null or finishing Activity, or when noDialog is set, as the
        // (Activity, true) constructor allows.
        boolean showDialog = (activity != null && !activity.isFinishing() && !noDialog);

        if (showDialog) {
            handler = new Handler();
            dialogRunnable = new Runnable() {
                @Override
                public void run() {
                    // If another task's dialog has set the static flag, the else branch reposts
                    // this runnable and it checks again 250 ms later.
                    if (!dialogShowing) {
                        Activity activity = getActivity();
                        // Checked again here because the Activity may have been collected or
                        // started finishing during the delay.
                        if (activity != null && !activity.isFinishing()) {
                            dialogShowing = true;
                            progressDialog = new CustomProgressDialog(activity);
                            progressDialog.setCancelable(false);
                            progressDialog.setTitle(R.string.wait);
                            progressDialog.setMessage(message);
                            progressDialog.setProgressStyle(style);
                            progressDialog.setIndeterminate(indeterminate);
                            progressDialog.setProgress(progressValue);
                            progressDialog.setMax(maxProgress);
                            // The neutral button routes through onClick to onCancel; nothing here
                            // calls cancel on the task itself.
                            if (showDialogCancel) {
                                progressDialog.setButton(
                                    DialogInterface.BUTTON_NEUTRAL, getContext().getString(R.string.cancel),
                                    CustomAsyncTask.this);
                            }
                            progressDialog.show();

                            // Tints both progress bar drawables with the accent colour. Any
                            // failure here is swallowed and leaves the default look.
                            try {
                                ColorFilter filter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                                    ContextCompat.getColor(baseContext, R.color.accent),
                                    BlendModeCompat.SRC_ATOP
                                );

                                ProgressBar progressBar = progressDialog.findViewById(android.R.id.progress);
                                Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
                                if (indeterminateDrawable != null) {
                                    indeterminateDrawable.setColorFilter(filter);
                                }
                                Drawable progressDrawable = progressBar.getProgressDrawable();
                                if (progressDrawable != null) {
                                    progressDrawable.setColorFilter(filter);
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    } else {
                        CustomAsyncTask.this.handler.postDelayed(CustomAsyncTask.this.dialogRunnable, 250);
                    }
                }
            };
        } else {
            handler = null;
            dialogRunnable = null;
        }
    }

    public CustomAsyncTask(Activity activity) {
        this(activity, activity, 0, false, false);
    }

    public CustomAsyncTask(Activity activity, boolean noDialog) {
        this(activity, activity, 0, false, noDialog);
    }

    public CustomAsyncTask(Activity activity, int style, boolean showDialogCancelButton) {
        this(activity, activity, style, showDialogCancelButton, false);
    }
    //endregion

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... params) {
        // For example, a subclass named br.com.daldania.ponto.task.NotificationTask runs on a
        // thread named task.NotificationTask.
        Thread.currentThread().setName(
                getClass().getName().replace("br.com.daldania.ponto.", ""));
        return onBackgroundExecute(params);
    }

    protected abstract Result onBackgroundExecute(Params... params);

    /**
     * Returns null without starting the task when there is no context; otherwise returns what
     * execute returns.
     */
    public AsyncTask<Params, Progress, Result> executeSafe(Params... params) {
        if (context != null) {
            return this.execute(params);
        }
        return null;
    }

    protected void onAfterExecute(
            Result result, boolean activityAvailable) {}

    protected void onBeforeExecute() {}

    public Activity getActivity() {
        return activityRef.get();
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Reached from the dialog's neutral button.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        onCancel();
    }

    protected void onCancel() {}

    /**
     * After execute
     *
     * @param result the result
     */
    @Override
    protected final void onPostExecute(Result result) {
        // Removing the pending runnable means a task that finishes within 250 ms of starting never
        // shows its dialog.
        if (handler != null) {
            handler.removeCallbacks(dialogRunnable);
        }

        try {
            if (progressDialog != null) {
                // The shared flag is cleared only when this task built a dialog, which lets a
                // waiting task show its own.
                dialogShowing = false;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception ignore) {
        }

        Activity activity = getActivity();
        // Subclasses get false here when the Activity is gone or finishing, so they can skip UI
        // work.
        boolean activityOk = (activity != null && !activity.isFinishing());

        onAfterExecute(result, activityOk);
    }

    /**
     * Before execute
     */
    @Override
    protected final void onPreExecute() {
        // The subclass hook runs before the dialog is scheduled, so progress settings made there
        // are picked up when the dialog is built.
        onBeforeExecute();
        if (handler != null) {
            handler.postDelayed(dialogRunnable, 250);
        }
    }

    /**
     * All four setters follow the same pattern: write through to the dialog once it exists,
     * otherwise keep the value for build time.
     */
    public void setProgressIndeterminate(boolean progressIndeterminate) {
        if (progressDialog != null) {
            progressDialog.setIndeterminate(progressIndeterminate);
        } else {
            this.indeterminate = progressIndeterminate;
        }
    }

    public void setProgressMax(int progressMax) {
        if (progressDialog != null) {
            progressDialog.setMax(progressMax);
        } else {
            this.maxProgress = progressMax;
        }
    }

    /**
     * Resolves the string resource with the stored context at call time.
     */
    public void setProgressMessage(int stringRes) {
        CharSequence msg = getContext().getString(stringRes);
        if (progressDialog != null) {
            progressDialog.setMessage(msg);
        } else {
            this.message = msg;
        }
    }

    public void setProgressValue(int progressValue) {
        if (progressDialog != null) {
            progressDialog.setProgress(progressValue);
        } else {
            this.progressValue = progressValue;
        }
    }
}
