/*
 * Holds a month's stored totals, balance and detail flags, and formats balance and worked time as
 * signed hour strings. Unlike Day, the balance is stored rather than derived.
 */
package br.com.daldania.ponto.model;

import android.annotation.SuppressLint;

import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.Settings;

import java.text.ParseException;
import java.util.Date;

public class Month {
    private long id;
    private Date date;
    private int total;
    private int worked;
    private int ignoredExtra;
    private int balance;
    private MonthDetails details;

    /**
     * Subtracts the ignored extra only on request. For example, balance 90 and ignoredExtra 30
     * give 60.
     */
    public int getBalance(boolean ignoreExtra) {
        return balance - (ignoreExtra ? ignoredExtra : 0);
    }

    @SuppressLint("DefaultLocale")
    public String getBalanceString(boolean ignoreExtra, boolean addSignal) {
        int balance = getBalance(ignoreExtra);
        // Zero is shown with "+ ". The magnitude is formatted by Settings.fromMinutes from the
        // absolute value.
        return String.format("%s%s", addSignal ? balance < 0 ? "- " : "+ " : "", Settings.fromMinutes(Math.abs(balance)));
    }

    public Date getDate() {
        return date;
    }

    public MonthDetails getDetails() {
        return details;
    }

    public long getId() { return id; }

    public int getIgnoredExtra() {
        return ignoredExtra;
    }

    public int getTotal() {
        return total;
    }

    public int getWorked() {
        return worked;
    }

    @SuppressLint("DefaultLocale")
    public String getWorkedString(boolean addSignal) {
        int worked = getWorked();
        return String.format("%s%s", addSignal ? worked < 0 ? "- " : "+ " : "", Settings.fromMinutes(Math.abs(worked)));
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDetails(MonthDetails details) {
        this.details = details;
    }

    public void setId(long id) { this.id = id; }

    public void setIgnoredExtra(int ignoredExtra) {
        this.ignoredExtra = ignoredExtra;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public void setWorked(int worked) {
        this.worked = worked;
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
