/*
 * Flags recording which kinds of entries a month contains: holidays, vacation, time off, justified
 * and unjustified absences, extra time, inputs and outputs. Each flag has a has/setHas accessor
 * pair.
 */
package br.com.daldania.ponto.model;

public class MonthDetails {
    private boolean holiday;
    private boolean vacation;
    private boolean offWork;
    private boolean justifiedAbsence;
    private boolean unjustifiedAbsence;
    private boolean extra;
    private boolean input;
    private boolean output;

    public boolean hasExtra() { return extra; }

    public boolean hasHoliday() {
        return holiday;
    }

    public boolean hasInput() { return input; }

    public boolean hasJustifiedAbsence() {
        return justifiedAbsence;
    }

    public boolean hasOffWork() {
        return offWork;
    }

    public boolean hasOutput() { return output; }

    public boolean hasUnjustifiedAbsence() {
        return unjustifiedAbsence;
    }

    public boolean hasVacation() {
        return vacation;
    }

    /**
     * The setter names carry a "Has" prefix that the fields lack. For example, setHasExtra writes
     * extra, which hasExtra reads.
     */
    public void setHasExtra(boolean hasExtra) { this.extra = hasExtra; }

    public void setHasHoliday(boolean hasHoliday) {
        this.holiday = hasHoliday;
    }

    public void setHasInput(boolean hasInput) { this.input = hasInput; }

    public void setHasJustifiedAbsence(boolean hasJustifiedAbsence) {
        this.justifiedAbsence = hasJustifiedAbsence;
    }

    public void setHasOffWork(boolean hasOffWork) {
        this.offWork = hasOffWork;
    }

    public void setHasOutput(boolean hasOutput) { this.output = hasOutput; }

    public void setHasUnjustifiedAbsence(boolean hasUnjustifiedAbsence) {
        this.unjustifiedAbsence = hasUnjustifiedAbsence;
    }

    public void setHasVacation(boolean hasVacation) {
        this.vacation = hasVacation;
    }
}
