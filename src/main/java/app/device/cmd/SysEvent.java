/*
 * Holds a system event code and prints it with the name that eventName maps it to.
 */
package app.device.cmd;

public class SysEvent extends BaseObj {

	public byte eventCode;

	public SysEvent() {
		eventCode = 0;
	}

	@Override
	public String toString() {
		if (success)
			return String.format("SystemEvent(%d=%s)", eventCode,
					eventName(eventCode));

		else
			return super.toString();
	}

	/**
	 * Codes 1 to 8 have names; any other code, including the constructor's 0, prints Unknown.
	 */
	static String eventName(byte eventCode) {
		switch (eventCode) {
		case 1:
			return "GoalCompleted";

		case 5:
			return "BatteryStatsChanged";

		case 3:
			return "ActivityAvailable";

		case 4:
			return "AnalyticAvailable";

		case 2:
			return "LowMemory";

		case 6:
			return "CalendarUpdateNeeded";

		case 7:
			return "PingCallBack";

		case 8:
			return "CalendarFiltered";

		default:
			return "Unknown";
		}
	}
}
