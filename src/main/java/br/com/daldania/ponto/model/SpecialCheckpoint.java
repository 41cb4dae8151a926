/*
 * Represents a special entry as a Checkpoint that carries an integer type code, a signed minute
 * amount and an all-day flag. The type code drives the entry's display: its title, icon, subtitle
 * and log name come from switches that fall back when a code is not recognized. The code also
 * decides photo eligibility and editability. Photo file names combine the entry's date with a
 * short digest of its type, all-day flag, minutes and description, so changing any of these points
 * to a different file. Parcel support writes the three fields after the superclass state and reads
 * them back in the same order.
 */
package br.com.daldania.ponto.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.util.DateUtil;
import br.com.daldania.ponto.util.FileUtil;
import br.com.daldania.ponto.util.Settings;
import br.com.daldania.ponto.util.Utility;

import java.io.File;
import java.util.Calendar;
import java.util.Date;

public class SpecialCheckpoint extends Checkpoint implements Parcelable {

	/**
	 * These are plain int codes rather than an enum, so they are stored by value and written with
	 * writeInt. Codes outside 1–7 reach the fallback branch of each switch below.
	 */
	public static class Type {
		public static final int JUSTIFIED_ABSENCE = 1;
		public static final int UNJUSTIFIED_ABSENCE = 2;
		public static final int HOLIDAY = 3;
		public static final int VACATION = 4;
		public static final int EXTRA = 5;
		public static final int OFF_WORK = 6;
		public static final int RESET_TOTAL_BALANCE = 7;
	}

	private int     type;
	private int     minutes;
	private boolean allDay;

	@SuppressLint("DefaultLocale")
	private String formatSignedMinutes() {
		int minutes = getMinutes();
		String sign = minutes >= 0 ? "+" : "-";
		return sign + Settings.fromMinutes(Math.abs(minutes));
	}

	/**
	 * This is the name returned by getEventLog. Unrecognized codes yield "UNKNOWN".
	 */
	private String getTypeName() {
		switch (type) {
		case Type.JUSTIFIED_ABSENCE:
			return "JUSTIFIED_ABSENCE";
		case Type.UNJUSTIFIED_ABSENCE:
			return "UNJUSTIFIED_ABSENCE";
		case Type.HOLIDAY:
			return "HOLIDAY";
		case Type.VACATION:
			return "VACATION";
		case Type.EXTRA:
			return "EXTRA";
		case Type.OFF_WORK:
			return "OFF_WORK";
		case Type.RESET_TOTAL_BALANCE:
			return "RESET_TOTAL_BALANCE";
		}

		return "UNKNOWN";
	}

	@Override
	public boolean canHavePhoto() {
		// Only these three codes allow a photo.
		return (type == Type.JUSTIFIED_ABSENCE) || (type == Type.UNJUSTIFIED_ABSENCE) || (type == Type.EXTRA);
	}

	@Override
	public Date getDateWithTolerance() {
		return getDate();
	}

	@Override
	public String getEventLog() {
		return getTypeName();
	}

	public int getMinutes() {
		return minutes;
	}

	@Override
	@SuppressLint("DefaultLocale")
	public File getPhotoFile() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getDate());

		// Identificador gerado a partir do tipo, dia inteiro, minutos e descrição
		String md5Identifier = Utility.md5(String.format("%d:%d:%d:%s", getType(), (isAllDay() ? 1 : 0), getMinutes(), getDescription()));
		// Only the first six characters of the digest are kept, which keeps file names short.
		String id = (md5Identifier != null) ? md5Identifier.substring(0, 6) : md5Identifier;

		// The file name is the date in FILE_DATE style, an underscore and the id. It is placed
		// under getPhotoFolderPath with a .jpg extension.
		String fileName = DateUtil.format(calendar.getTime(), DateUtil.CustomStyle.FILE_DATE) + "_" + id;
		String fullFilePath = String.format("%s/%s.jpg", getPhotoFolderPath(), fileName);

		return FileUtil.getFileFromAnyStorage(fullFilePath);
	}

	@Override
	public String getPhotoTitle(Context context) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(getDate());
		return DateUtil.format(calendar.getTime(), DateUtil.CustomStyle.DDMMYYYY) + "\n" + context.getString(getTypeTitle());
	}

	public String getSubTitle(Context context) {
		if ((getType() == Type.VACATION) || (getType() == Type.OFF_WORK) || (getType() == Type.RESET_TOTAL_BALANCE)) {
			// Não existe subtítulo para a descrição.
			return "";
		} else {
			// The subtitle follows a fixed precedence. A non-extra all-day entry shows "all day".
			// Otherwise an unjustified absence shows "partial". Everything else, including every
			// extra entry, shows its signed minutes.
			String subTitle = (getType() != Type.EXTRA) && isAllDay() ? context.getString(R.string.allDay).toLowerCase() : (getType() == Type.UNJUSTIFIED_ABSENCE ? context.getString(R.string.partial).toLowerCase() : formatSignedMinutes());
			String partialBalance = isOnlyTotal() ? " (" + context.getString(R.string.onlyTotal).toLowerCase() + ")" : "";
			return subTitle + partialBalance;
		}
	}

	public int getType() {
		return type;
	}

	public int getTypeIcon() {
		switch (type) {
		case Type.JUSTIFIED_ABSENCE:
			return R.drawable.ic_menu_absence_justified;
		case Type.UNJUSTIFIED_ABSENCE:
			return R.drawable.ic_menu_absence_unjustified;
		case Type.HOLIDAY:
			return R.drawable.ic_menu_holiday;
		case Type.VACATION:
			return R.drawable.ic_menu_vacation;
		case Type.EXTRA:
			return R.drawable.ic_menu_extra;
		case Type.OFF_WORK:
			return R.drawable.ic_menu_off_work;
		case Type.RESET_TOTAL_BALANCE:
			return R.drawable.ic_menu_reset_total_balance;
		}

		return R.drawable.ic_none;
	}

	public int getTypeTitle() {
		switch (type) {
		case Type.JUSTIFIED_ABSENCE:
			return R.string.justifiedAbsence;
		case Type.UNJUSTIFIED_ABSENCE:
			return R.string.unjustifiedAbsence;
		case Type.HOLIDAY:
			return R.string.holiday;
		case Type.VACATION:
			return R.string.vacation;
		case Type.EXTRA:
			return R.string.extra;
		case Type.OFF_WORK:
			return R.string.offWork;
		case Type.RESET_TOTAL_BALANCE:
			return R.string.balanceCleared;
		}

		return android.R.string.unknownName;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public int hashCode() {
		// The hash depends only on getId, so entries with the same id hash alike whatever their
		// type or minutes.
		return String.format("SPECIALCHECKPOINT_%d", getId()).hashCode();
	}

	public boolean isAllDay() {
		// Vacation and off-work codes count as all-day even when the stored flag is false.
		return allDay || ((type == Type.VACATION) || (type == Type.OFF_WORK));
	}

	@Override
	public boolean isEditable() {
		// Balance-reset entries are the only type reported as not editable.
		return type != Type.RESET_TOTAL_BALANCE;
	}

	public boolean isOnlyTotal() {
		// This reads the raw flag, so for extra entries the all-day flag doubles as the only-total
		// marker.
		return allDay && (type == Type.EXTRA);
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	public void setDate(Date date) {
		setDate(date, false);
	}

	@Override
	public void setDate(Date date, boolean isUpdateDayShift) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);

		super.setDate(date, false);
	}

	public void setMinutes(int minutes) {
		this.minutes = minutes;
	}

	public void setType(int type) {
		this.type = type;
	}

	public SpecialCheckpoint() {
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);

		// These writes must stay in the same order as the reads in the Parcel constructor, after
		// the superclass fields. The boolean travels as one byte, 1 for true.
		out.writeInt(type);
		out.writeInt(minutes);
		out.writeByte((byte) (allDay ? 1 : 0));
	}

	private SpecialCheckpoint(Parcel in) {
		super(in);

		// These reads mirror writeToParcel exactly. Any nonzero byte reads as true.
		type = in.readInt();
		minutes = in.readInt();
		allDay = (in.readByte() != 0);
	}

	public static final Parcelable.Creator<SpecialCheckpoint> CREATOR = new Parcelable.Creator<SpecialCheckpoint>() {

		@Override
		public SpecialCheckpoint createFromParcel(Parcel source) {
			return new SpecialCheckpoint(source);
		}

		@Override
		public SpecialCheckpoint[] newArray(int size) {
			return new SpecialCheckpoint[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

}
