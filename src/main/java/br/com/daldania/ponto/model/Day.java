/*
 * Holds one day's totals and punches and derives its balance against the workload configured for
 * its date. setCheckpoints labels the punches alternately as input and output, which
 * getDateWithTolerance relies on. setDate loads the workload, so it must run before getBalance
 * gives a meaningful result.
 */
package br.com.daldania.ponto.model;

import android.annotation.SuppressLint;

import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class Day {
    private long id;
    private Date date;
    private int total;
    private int worked;
    private int ignoredExtra;
    private boolean resetTotalBalance;
    private int totalBalanceAux;
    private List<Checkpoint> checkpoints;
    private List<SpecialCheckpoint> specialCheckpoints;
    private String inconsistency;
    private int workload;

    public int getBalance(boolean ignoreExtra) {
        return getBalance(ignoreExtra, false);
    }

    @SuppressLint("DefaultLocale")
    public String getBalanceString(boolean ignoreExtra, boolean addSignal) {
        int balance = getBalance(ignoreExtra);
        return String.format("%s%s", addSignal ? balance < 0 ? "- " : "+ " : "", Settings.fromMinutes(Math.abs(balance)));
    }

    public List<Checkpoint> getCheckpoints() { return checkpoints; }

    public Date getDate() { return date; }

    public long getId() { return id; }

    public int getIgnoredExtra() { return ignoredExtra; }

    public String getInconsistency() {
        return inconsistency;
    }

    public List<SpecialCheckpoint> getSpecialCheckpoints() { return specialCheckpoints; }

    public int getTotal() { return total; }

    public int getTotalBalanceAux() { return totalBalanceAux; }

    public int getWorked() { return worked; }

    @SuppressLint("DefaultLocale")
    public String getWorkedString(boolean addSignal) {
        int worked = getWorked();
        return String.format("%s%s", addSignal ? worked < 0 ? "- " : "+ " : "", Settings.fromMinutes(Math.abs(worked)));
    }

    public boolean isResetTotalBalance() { return resetTotalBalance; }

    public void setCheckpoints(List<Checkpoint> checkpoints) {
        // Position 0 becomes an input, 1 an output, and so on. Through setInput this also clears
        // each punch's cached adjusted time. A null list throws NullPointerException.
        for (int i = 0; i < checkpoints.size(); i++) {
            checkpoints.get(i).setInput((i%2) == 0);
        }
        this.checkpoints = checkpoints;
    }

    public void setDate(Date date)
    {
        this.date = date;
        this.workload = Settings.getWorkload(date);
    }

    public void setId(long id) { this.id = id; }

    public void setIgnoredExtra(int ignoredExtra) { this.ignoredExtra = ignoredExtra; }

    public void setInconsistency(String inconsistency) {
        this.inconsistency = inconsistency;
    }

    public void setResetTotalBalance(boolean resetTotalBalance) { this.resetTotalBalance = resetTotalBalance; }

    public void setSpecialCheckpoints(List<SpecialCheckpoint> specialCheckpoints) { this.specialCheckpoints = specialCheckpoints; }

    public void setTotal(int total) { this.total = total; }

    public void setTotalBalanceAux(int totalBalanceAux) { this.totalBalanceAux = totalBalanceAux; }

    public void setWorked(int worked) { this.worked = worked; }

    /**
     * Balance = total − workload, less ignoredExtra when ignoreExtra is set. If the balance with
     * the extra removed lies inside the workload tolerance, only the extra part is kept. For
     * example, total 515, workload 480, ignoredExtra 30 and tolerance 10 give 5, which is within
     * tolerance, so the result is 30, or 0 when ignoring extra. A zero workload skips the
     * tolerance.
     */
    public int getBalance(boolean ignoreExtra, boolean ignoreTolerance) {
        int result = total - workload - (ignoreExtra ? ignoredExtra : 0);
        if (!ignoreTolerance) {
            int resultWithoutTolerance = total - workload - ignoredExtra;
            int toleranceForMore = Settings.getToleranceWorkloadForMoreInMinutes();
            int toleranceForLess = Settings.getToleranceWorkloadForLessInMinutes();
            if (workload > 0 && resultWithoutTolerance != 0 && (toleranceForMore > 0 || toleranceForLess > 0)) {
                if ((resultWithoutTolerance > 0 && resultWithoutTolerance <= toleranceForMore) || (resultWithoutTolerance < 0 && -resultWithoutTolerance <= toleranceForLess))
                    result = ignoreExtra ? 0 : ignoredExtra;
            }
        }
        return result;
    }

    public String getDate(DateUtil.CustomStyle style)
    {
        return DateUtil.format(getDate(), style);
    }

    public void setDate(String date, DateUtil.CustomStyle style)
    {
        try {
            setDate(DateUtil.parse(date, style));
        } catch (ParseException e) {
            setDate(null);
        }
    }
}
