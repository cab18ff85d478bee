/*
 * Holds one system setting: a field code, its encoded length, a one-byte value and, for
 * do-not-disturb, start and end times in minutes. setField checks the field and sets the matching
 * length, and the constructors then zero the times. toString chooses how to print the value
 * according to the field.
 */
package app.device.cmd;

import android.util.Log;

public class SysConfig extends BaseObj {
	public byte field;
	public byte length;
	public byte fieldValue;
	public int startTime;
	public int endTime;

	public SysConfig() {
		setField((byte) 0, (byte) 0);
		startTime = 0;
		endTime = 0;
	}

	public SysConfig(byte field, byte fieldValue) {
		setField(field, fieldValue);
		startTime = 0;
		endTime = 0;
	}

	/**
	 * Fields 0 and 2 to 9 take length 1. An unknown field is logged and leaves field, length and
	 * fieldValue as they were.
	 */
	public void setField(byte field, byte fieldValue) {
		switch (field) {
		case 0:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			this.field = field;
			this.length = 1;
			this.fieldValue = fieldValue;
			break;

		// Do-not-disturb also carries its start and end times.
		case 1:
			this.field = field;
			this.length = 5;
			this.fieldValue = fieldValue;
			break;

		default:
			Log.e("CMD.Obj.Sys.Config", "InvalidField = " + field);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && SysConfig.class == obj.getClass()) {
			SysConfig target = (SysConfig) obj;
			// Also compares length and both times, so two do-not-disturb settings differ if their
			// windows differ.
			return this.field == target.field && this.length == target.length
					&& this.fieldValue == target.fieldValue
					&& this.startTime == target.startTime
					&& this.endTime == target.endTime;

		} else
			return false;
	}

	@Override
	public String toString() {
		if (success) {
			String result = "SysCfg(%d=%s, %d)";
			result = String.format(result, field, fieldText(field), length);
			// Field 9 passes setField but has no case here, so it prints only the prefix, with the
			// name Unspecified.
			switch (field) {
			case 1:
				result += "(%d=%s, %d=%s, %d=%s)";
				result = String.format(result, fieldValue,
						stateName(fieldValue), startTime, formatTime(startTime),
						endTime, formatTime(endTime));
				break;

			case 8:
				result += "(%d=%s)";
				// Only 0 means 12-hour; any other value prints as 24-hour.
				result = String.format(result, fieldValue,
						fieldValue == 0 ? "Clock12H" : "Clock24H");
				break;

			case 3:
			case 0:
				result += "(%d)";
				result = String.format(result, fieldValue);
				break;

			case 2:
			case 4:
			case 5:
			case 6:
			case 7:
				result += "(%d=%s)";
				result = String.format(result, fieldValue, stateName(fieldValue));
				break;
			}

			return result;

		} else
			return super.toString();
	}

	static String fieldText(byte field) {
		switch (field) {
		case 1:
			return "DoNotDisturb";

		case 2:
			return "AirplaneMode";

		case 3:
			return "Brightness";

		case 4:
			return "DeviceEnable";

		case 5:
			return "GoalNotification";

		case 6:
			return "CalendarNotification";

		case 7:
			return "AnalyticsRecording";

		case 8:
			return "ClockFormat";

		default:
			return "Unspecified";
		}
	}

	public static String stateName(byte state) {
		switch (state) {
		case 0:
			return "Disable";

		case 1:
			return "Enable";

		case 2:
			return "DndAuto";

		default:
			return "Unknown";
		}
	}

	/**
	 * Splits minutes into hours and minutes: 1350 gives 22 and 30, printed as 22:30, and 5 prints
	 * as 00:05.
	 */
	public static String formatTime(int minutes) {
		int hour = minutes / 60;
		minutes %= 60;

		return String.format("%02d:%02d", hour, minutes);
	}
}
