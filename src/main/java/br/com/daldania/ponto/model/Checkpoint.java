/*
 * Models one clock punch: its raw time, its tolerance-adjusted time, shift and photo data, and
 * parcel form. getDateWithTolerance snaps the raw time to the configured schedule. It reads the
 * punch's position in checkpointsOfDay and can call itself on earlier punches of the same day, so
 * the day's list and each index must be set before the first call. The result is cached until
 * setDate or setInput clears it. Photo helpers derive a per-day folder and a timestamped file name
 * from the raw date.
 */
package br.com.daldania.ponto.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.FileUtil;
import br.com.daldania.ponto.util.Settings;

import java.io.File;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Checkpoint implements Parcelable {

    /**
     * Counts nested writeToParcel calls on this thread of execution; only the outermost call
     * (depth 1) writes checkpointsOfDay. Punches written through that list find depth above 1 and
     * skip their own lists, so a list containing this punch is not written again and again.
     */
    private static int writeDepth;
    public static final Creator<Checkpoint> CREATOR = new Creator<Checkpoint>() {

        @Override
        public Checkpoint createFromParcel(Parcel in) { return new Checkpoint(in); }

        @Override
        public Checkpoint[] newArray(int size) { return new Checkpoint[size]; }

    };

    private long id;
    private Date date;
    /**
     * Cache for getDateWithTolerance. It is null until first computed, and setDate and setInput
     * reset it to null. setIndex and setCheckpointsOfDay do not reset it.
     */
    private Date dateWithTolerance;
    /**
     * True when the punch belongs to the previous calendar day's shift. getBaseDate and the
     * weekday lookup both step back one day when it is set.
     */
    private boolean dayShift;
    private boolean newly;
    private String origin;
    private int nsr;
    private String description;
    private boolean input;
    /**
     * Position of this punch in checkpointsOfDay. Even positions are inputs (entrance or interval
     * return) and odd positions are outputs.
     */
    private int index;
    private List<Checkpoint> checkpointsOfDay;

    public Checkpoint()
    { }

    /**
     * Removes the photo, then walks up its folder chain deleting each directory that is now empty.
     * The walk stops at a non-empty or unlistable directory, or right after deleting a directory
     * named "photos", so folders above the photos root are kept.
     */
    public void deletePhotoFile()
    {
        File photo = getPhotoFile();
        photo.delete();
        File dir = photo.getParentFile();
        while (dir != null && dir.listFiles() != null && dir.listFiles().length == 0)
        {
            dir.delete();
            if (dir.getName().equals("photos"))
                break;
            dir = dir.getParentFile();
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests only on hashCode, which comes from the id. Any two checkpoints with the
        // same id compare equal whatever their dates are.
        return o != null && o.hashCode() == hashCode();
    }

    /**
     * Gives midnight of the working day this punch counts toward. For example, 02:30 on the 6th
     * with dayShift set gives 00:00 on the 5th. A SpecialCheckpoint returns its date unchanged.
     */
    public Date getBaseDate()
    {
        if (this instanceof SpecialCheckpoint)
            return date;

        Calendar date = Calendar.getInstance();
        date.setTime(this.date);
        if (dayShift)
            date.add(Calendar.DAY_OF_MONTH, -1);
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MILLISECOND, 0);
        return date.getTime();
    }

    public Date getDate() { return date; }

    /**
     * Computed lazily: the weekday and expedient count pick the tolerances, then the time is
     * snapped to the nearest scheduled mark within them, then a minimum interval may be enforced.
     * Non-workdays keep the raw time.
     */
    public Date getDateWithTolerance() {
        if (this.dateWithTolerance == null && this.date != null) {
            Calendar date = Calendar.getInstance();
            date.setTime(this.date);

            int dayOfWeek = date.get(Calendar.DAY_OF_WEEK);
            // Calendar.SUNDAY is 1, so stepping a day-shift punch back from Sunday gives 0, which
            // wraps to SATURDAY.
            if (isDayShift() && --dayOfWeek == 0)
                dayOfWeek = Calendar.SATURDAY;
            if (!Settings.isWorkday(dayOfWeek)) {
                this.dateWithTolerance = date.getTime();
                return dateWithTolerance;
            }
            int numberOfExpedients = Settings.getNumberOfExpedients(dayOfWeek);

            int tolerance;
            int toleranceForMore;
            int toleranceForLess;
            if (Settings.isUniqueTolerance()) {
                tolerance = Settings.getToleranceInMinutes();
                toleranceForLess = tolerance;
                toleranceForMore = tolerance;
            } else {
                int index = this.index;
                // With two expedients, a day whose first punch falls after the scheduled interval
                // output is treated as starting at the interval return. For example, a first punch
                // at 13:30 against a 12:00 output turns index 0 into 2 and uses the return
                // tolerances.
                if (numberOfExpedients == 2 && checkpointsOfDay != null) {
                    if (checkpointsOfDay.get(0).getDate().getTime() > Settings.getIntervalOutputCalendar(date).getTimeInMillis())
                        index += 2;
                }

                switch (index) {
                    case 0:
                        toleranceForMore = Settings.getToleranceEntranceCompanyForMoreInMinutes();
                        toleranceForLess = Settings.getToleranceEntranceCompanyForLessInMinutes();
                        break;
                    case 1:
                        if (numberOfExpedients == 2) {
                            toleranceForMore = Settings.getToleranceIntervalOutputForMoreInMinutes();
                            toleranceForLess = Settings.getToleranceIntervalOutputForLessInMinutes();
                        } else {
                            toleranceForMore = Settings.getToleranceLeavingCompanyForMoreInMinutes();
                            toleranceForLess = Settings.getToleranceLeavingCompanyForLessInMinutes();
                        }
                        break;
                    case 2:
                        toleranceForMore = Settings.getToleranceIntervalReturnForMoreInMinutes();
                        toleranceForLess = Settings.getToleranceIntervalReturnForLessInMinutes();
                        break;
                    case 3:
                        toleranceForMore = Settings.getToleranceLeavingCompanyForMoreInMinutes();
                        toleranceForLess = Settings.getToleranceLeavingCompanyForLessInMinutes();
                        break;
                    default:
                        toleranceForMore = 0;
                        toleranceForLess = 0;
                        break;
                }
            }

            int toleranceIntervalForMore = Settings.getToleranceIntervalTimeForMoreInMinutes();
            int toleranceIntervalForLess = Settings.getToleranceIntervalTimeForLessInMinutes();
            // Interval-time tolerance for the return punch. Expected return = the previous punch's
            // adjusted time plus the configured interval length. For example, output 12:00 and
            // return 13:00 give 60 minutes, and a previous punch adjusted to 12:10 gives 13:10. A
            // return at 13:12 with 5 minutes allowed snaps to 13:10.
            if (checkpointsOfDay != null && this.index == 2 && (toleranceIntervalForMore > 0 || toleranceIntervalForLess > 0)) {
                int intervalDuration = (int) ((Settings.getIntervalReturnCalendar(date).getTimeInMillis() - Settings.getIntervalOutputCalendar(date).getTimeInMillis()) / 60000L);
                Calendar beforeReturnDate = Calendar.getInstance();
                beforeReturnDate.setTime(checkpointsOfDay.get(1).getDateWithTolerance());
                beforeReturnDate.add(Calendar.MINUTE, intervalDuration);
                if (isWithinTolerance(date, beforeReturnDate, toleranceIntervalForMore, toleranceIntervalForLess))
                    date.setTime(beforeReturnDate.getTime());
            }

            if (isInput()) {
                // Inputs try the entrance mark first, then the interval return. If neither is
                // within tolerance and special tolerance is on, punches at index 0 or 2 are moved
                // by the tolerance amount toward their mark instead of onto it.
                if (isWithinTolerance(date, Settings.getEntranceCompanyCalendar(date), toleranceForMore, toleranceForLess)) {
                    date = Settings.getEntranceCompanyCalendar(date);
                } else if (numberOfExpedients == 2 && isWithinTolerance(date, Settings.getIntervalReturnCalendar(date), toleranceForMore, toleranceForLess)) {
                    date = Settings.getIntervalReturnCalendar(date);
                } else if (Settings.isSpecialTolerance()) {
                    switch (this.index) {
                        case 0:
                            date = adjustToTolerance(date, Settings.getEntranceCompanyCalendar(date), toleranceForMore, toleranceForLess);
                            break;
                        case 2:
                            date = adjustToTolerance(date, Settings.getIntervalReturnCalendar(date), toleranceForMore, toleranceForLess);
                            break;
                    }
                }
            } else {
                // Outputs try the interval output before the leaving mark. Under special
                // tolerance, index 1 moves toward the interval output, and the day's last punch
                // moves toward the leaving mark.
                if (numberOfExpedients == 2 && isWithinTolerance(date, Settings.getIntervalOutputCalendar(date), toleranceForMore, toleranceForLess)) {
                    date = Settings.getIntervalOutputCalendar(date);
                } else if (isWithinTolerance(date, Settings.getLeavingCompanyCalendar(date), toleranceForMore, toleranceForLess)) {
                    date = Settings.getLeavingCompanyCalendar(date);
                } else if (Settings.isSpecialTolerance()) {
                    if (this.index == 1) {
                        date = adjustToTolerance(date, Settings.getIntervalOutputCalendar(date), toleranceForMore, toleranceForLess);
                    } else if (checkpointsOfDay != null && this.index == checkpointsOfDay.size() - 1) {
                        date = adjustToTolerance(date, Settings.getLeavingCompanyCalendar(date), toleranceForMore, toleranceForLess);
                    }
                }
            }

            // Enforces the configured minimum interval by pushing a return forward to the previous
            // punch's adjusted time plus minDur. For example, with a minimum of 60, an output at
            // 12:00 and a return at 12:45 make the return 13:00.
            if (numberOfExpedients == 2 && Settings.isRespectMinIntervalEnabled() && checkpointsOfDay != null && this.index >= 2) {
                boolean checkAfterOutput = false;
                int minDur = Settings.getMinIntervalInMinutes();
                // With more than four punches, only the first input at or after the interval
                // output gets the minimum. Punches are matched by id. If no such input exists,
                // checkAfterOutput stays false and the index-2 rule below applies.
                if ((this.index%2) == 0 && checkpointsOfDay.size() > 4) {
                    Date limitInitial = Settings.getIntervalOutputCalendar(date).getTime();
                    // First input at or after the interval output; only that one gets the minimum interval here
                    boolean isFirstReturn = false;
                    for (Checkpoint checkpoint: checkpointsOfDay) {
                        if (checkpoint.isInput() && checkpoint.getDate().compareTo(limitInitial) >= 0) {
                            checkAfterOutput = true;
                            if (checkpoint.getId() == getId())
                                isFirstReturn = true;
                            break;
                        }
                    }
                    if (isFirstReturn) {
                        long durInterval = (date.getTimeInMillis() - checkpointsOfDay.get(this.index -1).getDateWithTolerance().getTime()) / 60000L;
                        if (durInterval < minDur) {
                            date.setTime(checkpointsOfDay.get(this.index -1).getDateWithTolerance());
                            date.add(Calendar.MINUTE, minDur);
                        }
                    }
                }
                if (!checkAfterOutput && this.index == 2) {
                    long durInterval = (date.getTimeInMillis() - checkpointsOfDay.get(1).getDateWithTolerance().getTime()) / 60000L;
                    if (durInterval < minDur) {
                        date.setTime(checkpointsOfDay.get(1).getDateWithTolerance());
                        date.add(Calendar.MINUTE, minDur);
                    }
                }
            }

            this.dateWithTolerance = date.getTime();
        }
        return dateWithTolerance;
    }

    public String getDescription() { return description == null ? "" : description; }

    /**
     * Gives the half-hour window holding the raw time. For example, 09:47 drops 17 minutes to
     * 09:30 and gives "09:30 - 10:00".
     */
    public String getEventLog()
    {
        Calendar date1 = Calendar.getInstance();
        date1.setTime(getDate());
        date1.add(Calendar.MINUTE, -(date1.get(Calendar.MINUTE)%30));
        Calendar date2 = Calendar.getInstance();
        date2.setTime(date1.getTime());
        date2.add(Calendar.MINUTE, 30);
        return String.format("%s - %s", DateUtil.format(date1.getTime(), DateUtil.CustomStyle.HHMM), DateUtil.format(date2.getTime(), DateUtil.CustomStyle.HHMM));
    }

    public long getId() { return id; }

    /**
     * For an interval return, shows raw and adjusted gaps to the previous punch. When they differ
     * it shows "raw ⊃ adjusted", for example "00:45 ⊃ 01:00". Each time is cut to whole minutes
     * before subtracting. Any exception, such as a null list, gives "".
     */
    public String getIntervalDuration() {
        try {
            if (isIntervalReturn()) {
                String str1 = Settings.fromMinutes((int) (getDate().getTime() / 60000L - checkpointsOfDay.get(index - 1).getDate().getTime() / 60000L));
                String str2 = Settings.fromMinutes((int) (getDateWithTolerance().getTime() / 60000L - checkpointsOfDay.get(index - 1).getDateWithTolerance().getTime() / 60000L));
                return str1.equals(str2) ? str1 : str1 + " ⊃ " + str2;
            }
        } catch (Exception ex) {
            return "";
        }
        return "";
    }

    public int getIntervalDurationInMinutes() {
        try {
            if (isIntervalReturn())
                return (int) (getDateWithTolerance().getTime() / 60000L - checkpointsOfDay.get(index - 1).getDateWithTolerance().getTime() / 60000L);
        } catch (Exception ex) {
            return 0;
        }
        return 0;
    }

    public int getNSR() { return nsr; }

    public String getOrigin() { return origin; }

    public File getPhotoFile()
    {
        Calendar date = Calendar.getInstance();
        date.setTime(getDate());
        return FileUtil.getFileFromAnyStorage(String.format("%s/%s.jpg", getPhotoFolderPath(), DateUtil.format(date.getTime(), DateUtil.CustomStyle.FILE_DATE_TIME)));
    }

    @SuppressLint("DefaultLocale")
    public String getPhotoFolderPath()
    {
        Calendar date = Calendar.getInstance();
        date.setTime(getDate());
        // Calendar.MONTH is zero-based, hence +1. For example, 5 March 2024 gives
        // photos/2024/03/05.
        return String.format("photos/%04d/%02d/%02d", date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1, date.get(Calendar.DAY_OF_MONTH));
    }

    public String getPhotoTitle(Context context)
    {
        Calendar date = Calendar.getInstance();
        date.setTime(getDate());
        return DateUtil.format(date.getTime(), DateUtil.CustomStyle.DDMMYYYY_HHMM);
    }

    public boolean hasPhoto() { return getPhotoFile().exists(); }

    @Override
    @SuppressLint("DefaultLocale")
    public int hashCode() { return String.format("CHECKPOINT_%d", getId()).hashCode(); }

    public boolean isDayShift() { return dayShift; }

    public boolean isEditable() { return true; }

    public boolean isInput() { return input; }

    public boolean isIntervalReturn() {
        // True only for even positions above zero (2, 4, …). Those are inputs that follow an
        // output.
        return index > 0 && (index%2) == 0;
    }

    public boolean isNewly() { return newly; }

    public boolean isPendingAddPhoto() { return pendingAddPhoto; }

    public void setCheckpointsOfDay(List<Checkpoint> checkpoints) {
        checkpointsOfDay = checkpoints;
    }

    /**
     * Clears the cached adjusted time. When asked to update the shift, it marks the punch as day
     * shift only if the settings report a day shift and the hour is before noon. For example,
     * 02:00 on a night schedule is set, and 23:00 is not.
     */
    public void setDate(Date date, boolean isUpdateDayShift)
    {
        this.date = date;
        dateWithTolerance = null;
        if (isUpdateDayShift && date != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(date);
            setDayShift(Settings.isDayShift(c, true) && c.get(Calendar.HOUR_OF_DAY) < 12);
        }
    }

    public void setDayShift(boolean dayShift) { this.dayShift = dayShift; }

    public void setDescription(String description) { this.description = description; }

    public void setId(long id) { this.id = id; }

    public void setIndex(int index) { this.index = index; }

    public void setInput(boolean input) {
        this.input = input;
        this.dateWithTolerance = null;
    }

    public void setNSR(int nsr) { this.nsr = nsr; }

    public void setNewly(boolean newly) { this.newly = newly; }

    public void setOrigin(String origin) { this.origin = origin; }

    public void setPendingAddPhoto(boolean pendingAddPhoto)
    {
        this.pendingAddPhoto = pendingAddPhoto;
    }

    /**
     * Moves the punch toward dateBase by the tolerance amount without reaching it. A punch 20
     * minutes after an 08:00 base with toleranceForMore 10 becomes 08:10. An early punch gains
     * toleranceForLess minutes. An exact match is unchanged.
     */
    private Calendar adjustToTolerance(Calendar date, Calendar dateBase, int toleranceForMore, int toleranceForLess) {
        long diffInMilis = timeDifference(date, dateBase);
        Calendar newDate = Calendar.getInstance();
        newDate.setTime(date.getTime());
        if (diffInMilis < 0)
            newDate.add(Calendar.MINUTE, toleranceForLess);
        else if (diffInMilis > 0)
            newDate.add(Calendar.MINUTE, -toleranceForMore);
        return newDate;
    }

    private long timeDifference(Calendar date1, Calendar date2) {
        return date1.getTimeInMillis() - date2.getTimeInMillis();
    }

    /**
     * Bounds are inclusive and in milliseconds. A positive difference means later than the base.
     * With 5 minutes allowed, 08:05:00 passes but 08:05:30 does not.
     */
    private boolean isWithinTolerance(Calendar date1, Calendar date2, int toleranceForMore, int toleranceForLess) {
        long diffInMilis = timeDifference(date1, date2);
        return diffInMilis == 0 || (diffInMilis > 0 && diffInMilis <= toleranceForMore * 60000) || (diffInMilis < 0 && -diffInMilis <= toleranceForLess * 60000);
    }

    @Override
    public int describeContents(){
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly. Nullable dates and the list
        // are each preceded by a presence byte.
        writeDepth++;
        try {
            dest.writeLong(id);
            dest.writeByte((byte) (date != null ? 1 : 0));
            if (date != null)
                dest.writeLong(date.getTime());
            dest.writeByte((byte) (dateWithTolerance != null ? 1 : 0));
            if (dateWithTolerance != null)
                dest.writeLong(dateWithTolerance.getTime());
            dest.writeByte((byte) (dayShift ? 1 : 0));
            dest.writeByte((byte) (pendingAddPhoto ? 1 : 0));
            dest.writeInt(nsr);
            dest.writeString(description);
            dest.writeByte((byte) (input ? 1 : 0));
            dest.writeInt(index);
            dest.writeString(origin);
            dest.writeByte((byte) (ignoreAutoDayShift ? 1 : 0));
            dest.writeByte((byte) ((checkpointsOfDay != null && writeDepth == 1) ? 1 : 0));
            if (checkpointsOfDay != null && writeDepth == 1)
                dest.writeList(checkpointsOfDay);
        }
        finally {
            writeDepth--;
        }
    }

    protected Checkpoint(Parcel in) {
        id = in.readLong();
        if (in.readByte() != 0)
            date = new Date(in.readLong());
        if (in.readByte() != 0)
            dateWithTolerance = new Date(in.readLong());
        dayShift = in.readByte() != 0;
        pendingAddPhoto = in.readByte() != 0;
        nsr = in.readInt();
        description = in.readString();
        input = in.readByte() != 0;
        index = in.readInt();
        origin = in.readString();
        ignoreAutoDayShift = in.readByte() != 0;
        if (in.readByte() != 0)
            checkpointsOfDay = in.readArrayList(Checkpoint.class.getClassLoader());
    }

    public String getDate(DateUtil.CustomStyle style)
    {
        return DateUtil.format(getDate(), style);
    }

    /**
     * An unparsable string leaves the date null rather than throwing.
     */
    public void setDate(String date, DateUtil.CustomStyle style, boolean isUpdateDayShift)
    {
        try {
            setDate(DateUtil.parse(date, style), isUpdateDayShift);
        } catch (ParseException e) {
            setDate(null, isUpdateDayShift);
        }
    }

    public String getDateWithTolerance(DateUtil.CustomStyle style) { return DateUtil.format(getDateWithTolerance(), style); }

    public boolean isIgnoreAutoDayShift() {
        return ignoreAutoDayShift;
    }

    public void setIgnoreAutoDayShift(boolean ignoreAutoDayShift) {
        this.ignoreAutoDayShift = ignoreAutoDayShift;
    }

    public boolean canHavePhoto() {
        return true;
    }
    private boolean ignoreAutoDayShift;
    private boolean pendingAddPhoto;
}
