/*
 * Holds a status bit field and prints the names of the bits that are set.
 */
package app.device.cmd;

public class SysStatus extends BaseObj {

	public int statusBits;

	public SysStatus() {
		statusBits = 0;
	}

	/**
	 * Lines up by index with statusNames: bit i (value 1 << i) is named statusNames[i], for bits 0
	 * to 8.
	 */
	public static final int[] bitMasks = { 1, 2, 4, 8, 16, 32, 64, 128, 256, };

	public static final String[] statusNames = { "LowMemory", "FirmwareError",
			"EmptyCalendar", "InvalidTime", "GoalCompleted",
			"ActivityAvailable", "AnalyticsAvailable",
			"NotificationSubscribed", "SystemReset", };

	public static boolean hasFlag(int flags, int targetFlag) {
		return ((flags & targetFlag) == targetFlag);
	}

	@Override
	public String toString() {
		if (success) {
			String flags = "";
			for (int i = 0; i < bitMasks.length; i++)
				if (hasFlag(statusBits, bitMasks[i]))
					flags += statusNames[i] + " ";

			// For example, statusBits 17 prints "SysStatus(10001={LowMemory GoalCompleted })", and
			// a value with no set bits prints Nothing.
			return String.format("SysStatus(%s=%s)",
					Integer.toBinaryString(statusBits),
					flags.equals("") ? "Nothing" : ("{" + flags + "}"));

		} else
			return super.toString();
	}
}
