/*
 * Recomputes and reschedules the time-clock notification alarms for the current base day. The
 * static execute reads the day's record, total balance, checkpoints and special checkpoints from
 * the database, closes it, derives preview checkpoints, then calls each schedule method. Each
 * schedule method cancels its receivers' alarms before creating new ones. These methods read the
 * static today, dayBalance, totalBalance and checkpoints that execute sets, so they must run only
 * after it. Because execute is synchronized, concurrent runs do not mix those values. Run as a
 * task, it calls execute with the task's context and before set to true.
 */
package br.com.daldania.ponto.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import br.com.daldania.ponto.app.MainApplication;
import br.com.daldania.ponto.dao.CheckpointDAO;
import br.com.daldania.ponto.dao.DayDAO;
import br.com.daldania.ponto.dao.SpecialCheckpointDAO;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.Day;
import br.com.daldania.ponto.model.PreviewCheckpoint;
import br.com.daldania.ponto.model.SpecialCheckpoint;
import br.com.daldania.ponto.receiver.BackupReceiver;
import br.com.daldania.ponto.receiver.MaximumWorkShiftExceededReceiver;
import br.com.daldania.ponto.receiver.MaximumWorkShiftExceededWithToleranceReceiver;
import br.com.daldania.ponto.receiver.MaximumWorkloadExceededReceiver;
import br.com.daldania.ponto.receiver.MaximumWorkloadExceededWithToleranceReceiver;
import br.com.daldania.ponto.receiver.NewDayRealReceiver;
import br.com.daldania.ponto.receiver.NewDayVirtualReceiver;
import br.com.daldania.ponto.receiver.NewRewardsVideoAvailableReceiver;
import br.com.daldania.ponto.receiver.PositiveBalanceReceiver;
import br.com.daldania.ponto.receiver.PositiveBalanceWithToleranceReceiver;
import br.com.daldania.ponto.receiver.TimeToGoHomeReceiver;
import br.com.daldania.ponto.receiver.TimeToGoHomeWithToleranceReceiver;
import br.com.daldania.ponto.receiver.TimeToIntervalReceiver;
import br.com.daldania.ponto.receiver.TimeToIntervalWithToleranceReceiver;
import br.com.daldania.ponto.receiver.TimeToReturnReceiver;
import br.com.daldania.ponto.receiver.TimeToReturnWithToleranceReceiver;
import br.com.daldania.ponto.receiver.TimeToStartReceiver;
import br.com.daldania.ponto.receiver.TimeToStartWithToleranceReceiver;
import br.com.daldania.ponto.util.AlarmUtil;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.NotificationUtil;
import br.com.daldania.ponto.util.Settings;

import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

/**
 * Notification Task
 */
public class NotificationTask extends CustomAsyncTask<Void, Void, Void> {

    /**
     * Shared with the schedule methods below and written only by execute.
     */
    private static Calendar today;
    private static int dayBalance, totalBalance;
    private static List<Checkpoint> checkpoints;

    public NotificationTask(Activity activity) {
        super(activity, false);
    }

    /**
     * before decides whether NotificationUtil.cancel runs before rescheduling. Any exception stops
     * the remaining steps and goes to MainApplication.sendException; alarms already rescheduled
     * stay, and later ones are left untouched.
     */
    public synchronized static void execute(Context context, boolean before) {
        try {
            // Hoje
            today = DateUtil.now();
            // Moves the current time onto the day it counts for via Settings.toBaseDay. Every
            // query below uses this date.
            today.setTime(Settings.toBaseDay(today.getTime()));

            DayDAO dayDAO = new DayDAO(context).open();
            Day day = dayDAO.selectByDay(today.getTime());
            int workload = Settings.getWorkload(today);

            // With no stored day the balance is minus the whole workload; for example, a workload
            // of 480 gives -480.
            dayBalance = (day != null ? day.getBalance(true, true) : -workload);
            totalBalance = dayDAO.getTotalBalance(today.getTime());
            checkpoints = new CheckpointDAO(dayDAO).selectByDay(today.getTime());
            List<SpecialCheckpoint> specialCheckpoints =
                (new SpecialCheckpointDAO(dayDAO)).selectByDay(today.getTime(), null);

            // Closed before scheduling. The checkpoint DAOs were built on this DAO, so their
            // queries have to run before this line.
            dayDAO.close();

            // Previews come from the workload, the day balance and both checkpoint lists;
            // schedulePreviewAlarms turns them into start, break and go-home alarms.
            List<PreviewCheckpoint> previewCheckpoints = PreviewCheckpoint.getPreviews(workload, dayBalance, checkpoints, specialCheckpoints);

            // Primeiro, cancela todos os alarmes
            if (before) {
                NotificationUtil.cancel(context);
            }

            // Virada de dia
            scheduleNewDayRealAlarm(context);
            scheduleNewDayVirtualAlarm(context);

            // Premiação
            scheduleRewardsVideoAlarm(context);

            // Backup
            scheduleBackupAlarm(context);

            // Horas extras e previsões de ponto
            schedulePreviewAlarms(context, previewCheckpoints);
            // These three use only the static checkpoints and balances, not the previews.
            schedulePositiveBalanceAlarms(context);
            scheduleMaximumWorkShiftAlarms(context);
            scheduleMaximumWorkloadAlarms(context);
        } catch (Exception e) {
            MainApplication.sendException(e);
        }
    }

    /**
     * Always cancels the backup alarm and recreates it only while automatic backup is enabled.
     */
    private static void scheduleBackupAlarm(Context context) {
        Intent receiverIntent = new Intent(context, BackupReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, receiverIntent);

        if (Settings.isAutomaticBackupEnabled()) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            // Midnight today plus the configured time in minutes; for example, 1350 minutes gives
            // 22:30.
            calendar.add(Calendar.MINUTE, Settings.toMinutes(Settings.getAutomaticBackupTime()));

            // Se o valor for menor, somar um dia
            if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
                calendar.add(Calendar.DATE, 1);
            }

            AlarmUtil.create(context, calendar.getTimeInMillis(), receiverIntent, true);
        }
    }

    /**
     * Alarms for reaching the maximum workload while a period is open. An odd checkpoint count
     * means the last checkpoint opens an unfinished period; even counts, zero included, only
     * cancel.
     */
    private static void scheduleMaximumWorkloadAlarms(Context context) {
        Calendar calendar;
        Checkpoint endCheckpoint;
        int size = checkpoints.size();

        Intent warningIntent = new Intent(context, MaximumWorkloadExceededWithToleranceReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, warningIntent);

        // Inicia
        Intent receiverIntent = new Intent(context, MaximumWorkloadExceededReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, receiverIntent);

        // Se a jornada já tiver iniciado, configura o alarme para a jornada tiver terminado
        if (size % 2 != 0) {
            endCheckpoint = checkpoints.get(checkpoints.size() - 1);
            calendar = Calendar.getInstance();
            calendar.setTime(endCheckpoint.getDateWithTolerance());
            // Remaining minutes are the maximum minus (workload plus day balance). For example, a
            // maximum of 600, a workload of 480 and a dayBalance of -180 give 600 - 300 = 300
            // minutes after the last checkpoint's tolerance date.
            calendar.add(Calendar.MINUTE,
                Settings.getMaximumWorkloadInMinutes() - (Settings.getWorkload(today) + dayBalance));

            Calendar syncCalendar = Calendar.getInstance();
            // Clock sync is in seconds; a value of 30 moves the alarm 30000 ms earlier.
            syncCalendar.setTimeInMillis(
                calendar.getTimeInMillis() -
                    (Settings.getClockSync() * 1000L));

            // Aviso
            long maximumWorkloadExceededDiffInMillis = Settings.getMaximumWorkloadExceededDiffInMinutes() * 60L * 1000L;
            // The warning fires the configured minutes before the main alarm, but only when that
            // setting is positive and the warning time is still ahead. A setting of 10 gives
            // 600000 ms earlier.
            if (maximumWorkloadExceededDiffInMillis > 0 &&
                syncCalendar.getTimeInMillis() - maximumWorkloadExceededDiffInMillis > System.currentTimeMillis()) {
                AlarmUtil.create(context, syncCalendar.getTimeInMillis() - maximumWorkloadExceededDiffInMillis, warningIntent, true);
            }

            // Inicia
            if (syncCalendar.getTimeInMillis() > System.currentTimeMillis()) {
                // When the main time has already passed, no alarm is created, and the earlier
                // cancel stands.
                AlarmUtil.create(context, syncCalendar.getTimeInMillis(), receiverIntent, true);
            }
        }
    }

    /**
     * Same scheme as the workload alarms, but the alarm lies a fixed maximum shift length after
     * the last checkpoint and does not depend on any balance.
     */
    private static void scheduleMaximumWorkShiftAlarms(Context context) {
        Calendar calendar;
        Checkpoint endCheckpoint;
        int size = checkpoints.size();

        Intent warningIntent = new Intent(context, MaximumWorkShiftExceededWithToleranceReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, warningIntent);

        // Inicia
        Intent receiverIntent = new Intent(context, MaximumWorkShiftExceededReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, receiverIntent);

        // Se a jornada já tiver iniciado, configura o alarme para a jornada tiver terminado
        if (size % 2 != 0) {
            endCheckpoint = checkpoints.get(checkpoints.size() - 1);
            calendar = Calendar.getInstance();
            calendar.setTime(endCheckpoint.getDateWithTolerance());
            // For example, a 360-minute maximum and a last checkpoint at 13:00 give 19:00 before
            // the clock-sync shift.
            calendar.add(Calendar.MINUTE, Settings.getMaximumWorkShiftInMinutes());

            Calendar syncCalendar = Calendar.getInstance();
            syncCalendar.setTimeInMillis(
                calendar.getTimeInMillis() -
                    (Settings.getClockSync() * 1000L));

            // Aviso
            long maximumWorkShiftExceededDiffInMillis = Settings.getMaximumWorkShiftExceededDiffInMinutes() * 60L * 1000L;
            if (maximumWorkShiftExceededDiffInMillis > 0 &&
                syncCalendar.getTimeInMillis() - maximumWorkShiftExceededDiffInMillis > System.currentTimeMillis()) {
                AlarmUtil.create(context, syncCalendar.getTimeInMillis() - maximumWorkShiftExceededDiffInMillis, warningIntent, true);
            }

            // Inicia
            if (syncCalendar.getTimeInMillis() > System.currentTimeMillis()) {
                AlarmUtil.create(context, syncCalendar.getTimeInMillis(), receiverIntent, true);
            }
        }
    }

    /**
     * Fires at the next calendar midnight, with no clock-sync adjustment, unlike the virtual
     * rollover.
     */
    private static void scheduleNewDayRealAlarm(Context context) {
        Intent newDayRealReceiverIntent = new Intent(context, NewDayRealReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, newDayRealReceiverIntent);

        // Inicia no próximo dia às 00:00
        Calendar calendar = Calendar.getInstance();
        // Adding a day before zeroing the time fields gives the coming midnight; at 15:00 this
        // yields 00:00 of the following day.
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        AlarmUtil.create(context, calendar.getTimeInMillis(), newDayRealReceiverIntent, true);
    }

    /**
     * Schedules the next day's virtual rollover at noon or midnight, depending on
     * Settings.isDayShift for that day, then shifts it earlier by clock sync.
     */
    private static void scheduleNewDayVirtualAlarm(Context context) {
        Intent newDayVirtualReceiverIntent = new Intent(context, NewDayVirtualReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, newDayVirtualReceiverIntent);

        // Próximo dia
        Calendar calendar = DateUtil.now();
        calendar.add(Calendar.DATE, 1);
        calendar.set(Calendar.HOUR_OF_DAY, Settings.isDayShift(calendar, false) ? 12 : 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Ajuste da sincronização do relógio
        calendar.setTimeInMillis(
            calendar.getTimeInMillis() -
                (Settings.getClockSync() * 1000L));

        AlarmUtil.create(context, calendar.getTimeInMillis(), newDayVirtualReceiverIntent, true);
    }

    private static void scheduleRewardsVideoAlarm(Context context) {
        Intent receiverIntent = new Intent(context, NewRewardsVideoAvailableReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, receiverIntent);

        // Inicia
        if (Settings.getRewardsNextTime() > System.currentTimeMillis()) {
            // Creates an alarm only while the stored next time is still ahead; otherwise only the
            // cancel takes effect.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(Settings.getRewardsNextTime());
            AlarmUtil.create(context, calendar.getTimeInMillis(), receiverIntent, true);
        }
    }

    /**
     * Positive-balance alarms, created only while a period is open and the total balance is
     * negative.
     */
    private static void schedulePositiveBalanceAlarms(Context context) {
        Calendar calendar;
        Checkpoint endCheckpoint;
        int size = checkpoints.size();

        Intent warningIntent = new Intent(context, PositiveBalanceWithToleranceReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, warningIntent);

        // Inicia
        Intent receiverIntent = new Intent(context, PositiveBalanceReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, receiverIntent);

        // Se a jornada já tiver iniciado, configura o alarme para quando atingir o saldo positivo
        if (size % 2 != 0 && totalBalance < 0) {
            endCheckpoint = checkpoints.get(checkpoints.size() - 1);
            calendar = Calendar.getInstance();
            calendar.setTime(endCheckpoint.getDateWithTolerance());
            // The deficit is counted forward from the last checkpoint's tolerance date; a
            // totalBalance of -45 gives an alarm 45 minutes later.
            calendar.add(Calendar.MINUTE, -totalBalance);

            Calendar syncCalendar = Calendar.getInstance();
            syncCalendar.setTimeInMillis(
                calendar.getTimeInMillis() -
                    (Settings.getClockSync() * 1000L));

            // Aviso
            long positiveBalanceDiffInMillis = Settings.getPositiveBalanceDiffInMinutes() * 60L * 1000L;
            if (positiveBalanceDiffInMillis > 0 &&
                syncCalendar.getTimeInMillis() - positiveBalanceDiffInMillis > System.currentTimeMillis()) {
                AlarmUtil.create(context, syncCalendar.getTimeInMillis() - positiveBalanceDiffInMillis, warningIntent, true);
            }

            // Inicia
            if (syncCalendar.getTimeInMillis() > System.currentTimeMillis()) {
                AlarmUtil.create(context, syncCalendar.getTimeInMillis(), receiverIntent, true);
            }
        }
    }

    /**
     * Scans the previews in list order, with flags recording which kinds received an alarm, so an
     * earlier pending action suppresses the later ones. Kinds left without an alarm are cancelled
     * afterwards or fall back to static times. The parameter hides the static checkpoints field.
     */
    private static void schedulePreviewAlarms(Context context, List<PreviewCheckpoint> checkpoints) {
        boolean firstPreviewAlarmEnabled = false, breakTimeOutputPreviewAlarmEnabled = false,
            breakTimeReturnPreviewAlarmEnabled = false, lastPreviewAlarmEnabled = false;

        PreviewCheckpoint breakTimeOutputPreviewCheckpoint = null, breakTimeReturnPreviewCheckpoint = null;

        // Configura os alarmes para data da próxima ação (saída, retorno ou fim)
        for (PreviewCheckpoint checkpoint : checkpoints) {
            switch (checkpoint.getType()) {
                // Entrada
                case FIRST_CLOCK_IN:
                    // A pending first clock-in blocks every other preview alarm in this loop.
                    scheduleTimeToStartAlarms(context, checkpoint);
                    firstPreviewAlarmEnabled = true;
                    break;
                // Saída
                case BREAK_TIME_OUTPUT:
                    // The break output and return checkpoints are remembered even when they are
                    // not scheduled, because the go-home adjustment below uses them.
                    breakTimeOutputPreviewCheckpoint = checkpoint;
                    if (!firstPreviewAlarmEnabled) {
                        scheduleTimeToIntervalAlarms(context, checkpoint);
                        breakTimeOutputPreviewAlarmEnabled = true;
                    }
                    break;
                // Retorno
                case BREAK_TIME_RETURN:
                    breakTimeReturnPreviewCheckpoint = checkpoint;
                    // A return alarm is set only when neither a first clock-in nor a break-output
                    // alarm was set earlier in the list.
                    if (!firstPreviewAlarmEnabled && !breakTimeOutputPreviewAlarmEnabled) {
                        scheduleTimeToReturnAlarms(context, checkpoint);
                        breakTimeReturnPreviewAlarmEnabled = true;
                    }
                    break;
                // Saída (Fim do Expediente)
                case LAST_CLOCK_OUT:
                    // Skipped when a first clock-in or return alarm is set; without a break-output
                    // alarm, go-home uses the preview date as it is.
                    if (!firstPreviewAlarmEnabled && !breakTimeReturnPreviewAlarmEnabled) {
                        // Ida embora sem saída para almoço
                        if (!breakTimeOutputPreviewAlarmEnabled) {
                            scheduleTimeToGoHomeAlarms(context, checkpoint);
                            lastPreviewAlarmEnabled = true;
                        } else {
                            // Se tiver retorno, fazer um alarme para a saída (fim do expediente)
                            if (breakTimeReturnPreviewCheckpoint != null) {
                                // With a break-output alarm set, go-home is moved earlier by the
                                // break length. Output at 12:00 and return at 13:00 give 60
                                // minutes, so a last clock-out preview at 18:00 alarms at 17:00.
                                // This needs the return preview to come before the last clock-out
                                // in the list.
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(checkpoint.getDate());
                                calendar.add(Calendar.MINUTE,
                                    -(int) (breakTimeReturnPreviewCheckpoint.getDate().getTime() -
                                        breakTimeOutputPreviewCheckpoint.getDate().getTime()) / 1000 / 60);
                                scheduleTimeToGoHomeAlarms(context,
                                    new PreviewCheckpoint(PreviewCheckpoint.Type.LAST_CLOCK_OUT,
                                        calendar.getTime()));
                                lastPreviewAlarmEnabled = true;
                            }
                        }
                    }
                    break;
            }
        }

        // Cancela o alarme de primeira entrada
        if (!firstPreviewAlarmEnabled) {
            // A null checkpoint only cancels the start alarms.
            scheduleTimeToStartAlarms(context, null);
        }

        // Cancela o alarme de intervalo
        if (!breakTimeOutputPreviewAlarmEnabled) {
            try {
                String staticBreakTime = Settings.getTimeToIntervalStatic();
                // The static break time is used only when no first clock-in or return alarm was
                // set. A blank setting, or one that fails to parse as DB_DATE_TIME, cancels
                // instead.
                if (!firstPreviewAlarmEnabled && !breakTimeReturnPreviewAlarmEnabled
                    && staticBreakTime != null && staticBreakTime.length() > 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(DateUtil.parse(
                        staticBreakTime, DateUtil.CustomStyle.DB_DATE_TIME));
                    scheduleTimeToIntervalAlarms(context,
                        new PreviewCheckpoint(PreviewCheckpoint.Type.BREAK_TIME_OUTPUT, calendar.getTime()));
                } else {
                    scheduleTimeToIntervalAlarms(context, null);
                }
            } catch (ParseException e) {
                scheduleTimeToIntervalAlarms(context, null);
            }
        }

        // Cancela o alarme de retorno
        if (!breakTimeReturnPreviewAlarmEnabled) {
            try {
                // Same fallback for the return alarm, used when no first clock-in or break-output
                // alarm was set.
                String staticReturnTime = Settings.getTimeToReturnStatic();
                if (!firstPreviewAlarmEnabled && !breakTimeOutputPreviewAlarmEnabled
                    && staticReturnTime != null && staticReturnTime.length() > 0) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(DateUtil.parse(
                        staticReturnTime, DateUtil.CustomStyle.DB_DATE_TIME));
                    scheduleTimeToReturnAlarms(context,
                        new PreviewCheckpoint(PreviewCheckpoint.Type.BREAK_TIME_RETURN, calendar.getTime()));
                } else {
                    scheduleTimeToReturnAlarms(context, null);
                }
            } catch (ParseException e) {
                scheduleTimeToReturnAlarms(context, null);
            }
        }

        //Cancela o alarme de saída (fim do expediente)
        if (!lastPreviewAlarmEnabled) {
            // Cancels go-home when no branch above scheduled it, including when the return preview
            // was missing.
            scheduleTimeToGoHomeAlarms(context, null);
        }
    }

    /**
     * Cancels both go-home receivers. For a non-null checkpoint it then schedules the warning and
     * main alarms from its date shifted by clock sync; null only cancels.
     */
    private static void scheduleTimeToGoHomeAlarms(Context context, PreviewCheckpoint checkpoint) {
        Intent warningIntent = new Intent(context, TimeToGoHomeWithToleranceReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, warningIntent);

        // Inicia
        Intent receiverIntent = new Intent(context, TimeToGoHomeReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, receiverIntent);

        if (checkpoint != null) {
            long millis = checkpoint.getDate().getTime() -
                (Settings.getClockSync() * 1000L);

            // Aviso
            long timeToGoHomeDiffInMillis = Settings.getTimeToGoHomeDiffInMinutes() * 60L * 1000L;
            if (timeToGoHomeDiffInMillis > 0 &&
                millis - timeToGoHomeDiffInMillis > System.currentTimeMillis()) {
                AlarmUtil.create(context, millis - timeToGoHomeDiffInMillis, warningIntent, false);
            }

            // Inicia
            if (millis > System.currentTimeMillis()) {
                AlarmUtil.create(context, millis, receiverIntent, false);
            }
        }
    }

    /**
     * Same pattern as go-home. It also stores the unshifted preview time as HHMM in Settings, or
     * an empty value when cancelling.
     */
    private static void scheduleTimeToIntervalAlarms(Context context, PreviewCheckpoint checkpoint) {
        Intent warningIntent = new Intent(context, TimeToIntervalWithToleranceReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, warningIntent);

        // Inicia
        Intent receiverIntent = new Intent(context, TimeToIntervalReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, receiverIntent);

        if (checkpoint != null) {
            long millis = checkpoint.getDate().getTime() -
                (Settings.getClockSync() * 1000L);

            // Aviso
            long timeToIntervalDiffInMillis = Settings.getTimeToIntervalDiffInMinutes() * 60L * 1000L;
            if (timeToIntervalDiffInMillis > 0 &&
                millis - timeToIntervalDiffInMillis > System.currentTimeMillis()) {
                AlarmUtil.create(context, millis - timeToIntervalDiffInMillis, warningIntent, false);
            }

            // Inicia
            if (millis > System.currentTimeMillis()) {
                AlarmUtil.create(context, millis, receiverIntent, false);
            }

            Settings.setTimeToIntervalPreview(
                DateUtil.format(
                    checkpoint.getDate(), DateUtil.CustomStyle.HHMM));
        } else {
            Settings.setTimeToIntervalPreview("");
        }
    }

    /**
     * Mirrors the interval method for the break return, storing its own preview value.
     */
    private static void scheduleTimeToReturnAlarms(Context context, PreviewCheckpoint checkpoint) {
        Intent warningIntent = new Intent(context, TimeToReturnWithToleranceReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, warningIntent);

        // Retorno
        Intent receiverIntent = new Intent(context, TimeToReturnReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, receiverIntent);

        if (checkpoint != null) {
            long millis = checkpoint.getDate().getTime() -
                (Settings.getClockSync() * 1000L);

            // Aviso
            long timeToReturnDiffInMillis = Settings.getTimeToReturnDiffInMinutes() * 60L * 1000L;
            if (timeToReturnDiffInMillis > 0 &&
                millis - timeToReturnDiffInMillis > System.currentTimeMillis()) {
                AlarmUtil.create(context, millis - timeToReturnDiffInMillis, warningIntent, false);
            }

            // Inicia
            if (millis > System.currentTimeMillis()) {
                AlarmUtil.create(context, millis, receiverIntent, false);
            }

            Settings.setTimeToReturnPreview(
                DateUtil.format(
                    checkpoint.getDate(), DateUtil.CustomStyle.HHMM));
        } else {
            Settings.setTimeToReturnPreview("");
        }
    }

    /**
     * Same cancel-then-schedule pattern for the first clock-in, without storing a preview.
     */
    private static void scheduleTimeToStartAlarms(Context context, PreviewCheckpoint checkpoint) {
        Intent warningIntent = new Intent(context, TimeToStartWithToleranceReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, warningIntent);

        // Inicia
        Intent startWorkIntent = new Intent(context, TimeToStartReceiver.class);

        // Cancela
        AlarmUtil.cancel(context, startWorkIntent);

        if (checkpoint != null) {
            long millis = checkpoint.getDate().getTime() -
                (Settings.getClockSync() * 1000L);

            // Aviso
            long timeToStartDiffInMillis = Settings.getTimeToStartDiffInMinutes() * 60L * 1000L;
            if (timeToStartDiffInMillis > 0 &&
                millis - timeToStartDiffInMillis > System.currentTimeMillis()) {
                AlarmUtil.create(context, millis - timeToStartDiffInMillis, warningIntent, false);
            }

            // Inicia
            if (millis > System.currentTimeMillis()) {
                AlarmUtil.create(context, millis, startWorkIntent, false);
            }
        }
    }

    @Override
    protected Void onBackgroundExecute(Void... voids) {
        // Runs the whole reschedule on the background thread with before set, so
        // NotificationUtil.cancel runs first.
        execute(this.getContext(), true);
        return null;
    }

}
