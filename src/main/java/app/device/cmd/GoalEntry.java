/*
 * Holds a goal target, its period and the progress value; setGoal accepts them only as a whole.
 */
package app.device.cmd;

import android.util.Log;

public class GoalEntry extends BaseObj {

	public long target;
	public byte period;
	public long value;

	public GoalEntry() {
		setGoal(0, (byte) 0, 0);
	}

	/**
	 * Starts with the daily period and zero progress; a negative target is rejected and leaves all
	 * fields at 0.
	 */
	public GoalEntry(long target) {
		setGoal(target, (byte) 0, 0);
	}

	public void setGoal(long target, byte period, long value) {
		// Any rejection returns before assigning, so all three fields keep their previous values
		// together.
		if (target < 0 || value < 0) {
			Log.e("CMD.Obj.GoalEntry", "InvalidEntry");
			return;
		}

		// Only the daily period (0) is supported.
		if (period != 0) {
			Log.e("CMD.Obj.GoalEntry", "InvalidEntry");
			return;
		}

		this.target = target;
		this.period = period;
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && GoalEntry.class == obj.getClass()) {
			GoalEntry target = (GoalEntry) obj;
			return this.target == target.target && this.period == target.period
					&& this.value == target.value;

		} else
			return false;
	}

	@Override
	public String toString() {
		if (success) {
			String periodText = "Unknown";
			if (period == 0)
				periodText = "Daily";

			// Prints progress over target; value 3000 and target 10000 give "GoalEntry(3000/10000
			// @ 0=Daily)".
			return String.format("GoalEntry(%d/%d @ %d=%s)", value, target,
					period, periodText);

		} else
			return super.toString();

	}
}
