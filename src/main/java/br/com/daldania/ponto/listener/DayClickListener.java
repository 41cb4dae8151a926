/*
 * Receives a clicked day's Date; MonthGridHelper.onClick calls it.
 */
package br.com.daldania.ponto.listener;

import java.util.Date;

public interface DayClickListener {
    void onDayClick(Date date);
}
