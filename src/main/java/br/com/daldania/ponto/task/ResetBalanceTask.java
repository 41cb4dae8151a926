/*
 * Inserts a reset-total-balance special checkpoint for each day, counted back from today to just
 * after the last recorded run, that matches the configured first day of the week or of the month.
 * A day is skipped if it already records a reset. The static execute does the work and can be
 * called with any Context; as a task it runs in the background through onBackgroundExecute, and
 * afterwards finish posts a silent notice and sends an event if anything was inserted. The stored
 * last-run time is read at the start and overwritten with today's midnight once the loop ends,
 * including when an exception was caught and reported.
 */
package br.com.daldania.ponto.task;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.MainActivity;
import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.dao.DayDAO;
import br.com.daldania.ponto.dao.SpecialCheckpointDAO;
import br.com.daldania.ponto.enums.NotificationType;
import br.com.daldania.ponto.exception.DuplicatedException;
import br.com.daldania.ponto.model.Day;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.NotificationUtil;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.widget.CheckpointSmallWidget;
import br.com.daldania.ponto.widget.CheckpointWidget;
import br.com.daldania.ponto.widget.DayBalanceWidget;
import br.com.daldania.ponto.widget.TotalBalanceWidget;

import java.util.Calendar;

public class ResetBalanceTask extends CustomAsyncTask<Void, Void, Boolean> {

    public ResetBalanceTask(Activity activity) {
        super(activity, false);
    }

    @SuppressLint("DefaultLocale")
    public static Boolean execute(Context context) {
        boolean cleared = false;

        // Truncating to midnight lets the loop compare whole days with lastExecution, which is
        // truncated the same way.
        Calendar today = DateUtil.now();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        // Taken before the loop because the loop moves today backwards.
        long todayTime = today.getTimeInMillis();

        try {
            if (Settings.isResetBalanceEveryBeginningOfWeek() || Settings.isResetBalanceEveryBeginningOfMonth()) {
                Calendar lastExecution = DateUtil.now();
                // With no recorded run, the start is yesterday, so only today is checked. For
                // example, a first run on a Monday sets lastExecution to Sunday at midnight and
                // the loop runs once, for Monday.
                if (Settings.getResetBalanceLastRun() > 0) {
                    lastExecution.setTimeInMillis(Settings.getResetBalanceLastRun());
                } else {
                    lastExecution.add(Calendar.DAY_OF_MONTH, -1);
                }

                lastExecution.set(Calendar.HOUR_OF_DAY, 0);
                lastExecution.set(Calendar.MINUTE, 0);
                lastExecution.set(Calendar.SECOND, 0);
                lastExecution.set(Calendar.MILLISECOND, 0);

                // A stored run later than today is clamped to yesterday so that today is still
                // checked.
                if (lastExecution.after(today)) {
                    lastExecution.setTimeInMillis(today.getTimeInMillis());
                    lastExecution.add(Calendar.DAY_OF_MONTH, -1);
                }

                // Walks backwards one day at a time while the date is strictly after the last run,
                // so the last-run day is not checked again. With the last run on a Wednesday and
                // today a Saturday, it checks Saturday, Friday and Thursday.
                while (today.after(lastExecution)) {
                    if ((Settings.isResetBalanceEveryBeginningOfWeek() && Settings.getFirstDayOfWeek() == today.get(Calendar.DAY_OF_WEEK))
                            || (Settings.isResetBalanceEveryBeginningOfMonth() && Settings.getFirstDayOfMonth() == today.get(Calendar.DAY_OF_MONTH))) {
                        DayDAO dayDao = new DayDAO(context).open();
                        Day day = dayDao.selectByDay(today.getTime());
                        dayDao.close();

                        // A day already marked as reset gets no second checkpoint.
                        if (day == null || !day.isResetTotalBalance()) {
                            SpecialCheckpoint checkpoint = new SpecialCheckpoint();
                            checkpoint.setType(SpecialCheckpoint.Type.RESET_TOTAL_BALANCE);
                            checkpoint.setDate(today.getTime());

                            try {
                                SpecialCheckpointDAO checkpointDao = new SpecialCheckpointDAO(context).open();
                                try {
                                    checkpointDao.insert(checkpoint);
                                } finally {
                                    checkpointDao.close();
                                }
                                // Set only after the insert returns; a DuplicatedException jumps
                                // past this flag and the widget resets.
                                cleared = true;

                                // Each balance and checkpoint widget is reset so it shows the
                                // cleared balance.
                                CheckpointWidget.CheckpointWidgetService.reset(context);
                                CheckpointSmallWidget.CheckpointSmallWidgetService.reset(context);
                                DayBalanceWidget.DayBalanceWidgetService.reset(context);
                                TotalBalanceWidget.TotalBalanceWidgetService.reset(context);
                            } catch (DuplicatedException e) {
                                //NOOP
                            }
                        }
                    }

                    // Steps back one day; the loop ends once this reaches lastExecution.
                    today.add(Calendar.DAY_OF_MONTH, -1);
                }
            }
        } catch (Exception e) {
            // Any other failure is reported and ends the scan early; the last-run time is still
            // saved below.
            MainApplication.sendException(e);
        }

        Settings.setResetBalanceLastRun(todayTime);

        return cleared;
    }

    /**
     * Posts a silent notice that opens MainActivity and sends an event, but only when execute
     * inserted at least one checkpoint.
     */
    public static void finish(Context context, boolean cleared) {
        if (cleared) {
            Intent intent = new Intent(context, MainActivity.class);
            NotificationUtil.create(context, context.getString(R.string.balanceCleared), "", intent, NotificationType.SILENT_NOTICE);
            MainApplication.sendEvent("SpecialCheckpoint", "ResetBalance", "...");
        }
    }

    @Override
    protected void onAfterExecute(Boolean result, boolean success) {
        if (success) {
            finish(getContext(), result);
        }
    }

    @Override
    protected Boolean onBackgroundExecute(Void... params) {
        return execute(getContext());
    }

}
