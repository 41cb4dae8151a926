/*
 * Charges one reward point per calendar day, storing the balance and the last charged day in
 * Settings and guarding each read-and-update with a static lock.
 */
package br.com.daldania.ponto.util;

import java.util.Calendar;

public class RewardsUtil {

    private static final Object lock;

    static {
        lock = new Object();
    }

    /**
     * With 3 points on a new day, the balance becomes 2 and the call returns true. With 1 point,
     * the balance becomes 0 and the call returns false; if markDayWhenEmpty is set the day is
     * still recorded, so later calls that day return true. With 0 points it returns false.
     */
    public static boolean consumeOnePoint(boolean markDayWhenEmpty) {
        synchronized (lock) {
            String lastDay = Settings.getRewardsLastDay();
            String today = DateUtil.format(Calendar.getInstance().getTime(), DateUtil.CustomStyle.DB_DATE);

            if (lastDay.equals(today)) {
                return true; // Dia já liberado
            }

            int rewardsPoints = Settings.getRewardsPoints();
            if (rewardsPoints > 1) {
                Settings.setRewardsPoints(rewardsPoints - 1);
                Settings.setRewardsLastDay(today);
                return true;
            }

            if (rewardsPoints == 1) {
                Settings.setRewardsPoints(0);
                if (markDayWhenEmpty) {
                    Settings.setRewardsLastDay(today);
                }
            }

            return false;
        }
    }
}
