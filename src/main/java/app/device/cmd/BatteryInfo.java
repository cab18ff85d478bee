/*
 * Holds a battery reading (status, charge level, and the algorithm and raw value behind it). Its
 * setters range-check status and level, and its toString names each code.
 */
package app.device.cmd;

import android.util.Log;

public class BatteryInfo extends BaseObj {
	public byte status;
	public byte level;

	public byte algorithm;
	public int rawValue;

	// 0 = InUse, 1 = Charging, 2 = Damaged, 3 = Calculating
	public void setStatus(int status) {
		// An out-of-range status is only logged, and the previous value stays.
		if (status == 0 || status == 1 || status == 2
				|| status == 3) {
			this.status = (byte) status;

		} else
			Log.e("CMD.Obj.BatteryInfo", "InvalidStatus = " + status);
	}

	/**
	 * Accepts 0 to 100; any other value is logged and leaves level unchanged.
	 */
	public void setLevel(int level) {
		if (level < 0 || level > 100)
			Log.e("CMD.Obj.BatteryInfo", "InvalidLevel = " + level);

		else
			this.level = (byte) level;
	}

	public BatteryInfo() {
		setStatus(0);
		setLevel(0);
	}

	@Override
	public boolean equals(Object obj) {
		// Compares only the battery fields; command, errorCode and data from BaseObj are ignored.
		if (obj != null && BatteryInfo.class == obj.getClass()) {
			BatteryInfo target = (BatteryInfo) obj;
			return this.status == target.status && this.level == target.level
					&& this.algorithm == target.algorithm
					&& this.rawValue == target.rawValue;

		} else
			return false;
	}

	@Override
	public String toString() {
		if (success) {
			String result = "BatteryInfo(status %d=%s, level %d)";
			String algoText = "Unknown";
			if (algorithm == 0)
				algoText = "DirectReading";
			else if (algorithm == 1)
				algoText = "TimeInterpolation";

			// The debug part follows with no separator, e.g. "...level 80)Debug(Algorithm
			// 0=DirectReading, raw value 512)".
			result += "Debug(Algorithm %d=%s, raw value %d)";
			return String.format(result, status, statusText(status), level,
					algorithm, algoText, rawValue);

		} else
			return super.toString();
	}

	public static String statusText(byte status) {
		switch (status) {
		case 0:
			return "InUse";

		case 1:
			return "Charging";

		case 2:
			return "Damaged";

		case 3:
			return "Calculating";

		default:
			return "Unknown";
		}
	}
}
