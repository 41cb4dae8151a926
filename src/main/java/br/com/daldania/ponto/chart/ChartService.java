/*
 * Builds the line chart implementation for a chart type, creating a new instance on each call; a
 * value without a case falls back to the total balance chart, as ChartType.fromInteger does.
 */
package br.com.daldania.ponto.chart;

public class ChartService {
    public static ILineChart getLineChart(ChartType chartType) {
        switch (chartType) {
            case DAY_BALANCE:
                return new DayBalanceLineChart();
            case DAY_WORKED:
                return new DayWorkedLineChart();
            case FIRST_CLOCK_IN:
                return new FirstClockInLineChart();
            case LAST_CLOCK_OUT:
                return new LastClockOutLineChart();
            case TOTAL_BALANCE:
                return new TotalBalanceLineChart();
        }

        return new TotalBalanceLineChart();
    }
}
