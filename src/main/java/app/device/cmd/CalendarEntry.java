/*
 * Models one calendar request or entry: an id and type, a title and location bounded in encoded
 * size, a start time in seconds, a duration, and an id list that type 0 prints. Every constructor
 * goes through setEntry, which applies the size limits. Equality and hashing use the id alone.
 */
package app.device.cmd;

import device.command.ByteUtils;

import java.util.ArrayList;
import java.util.List;

public class CalendarEntry extends BaseObj {

	public byte type;
	public long id;
	public String title;
	public String location;
	public long startTime;
	public int duration;
	public List<Long> ids = new ArrayList<Long>();

	public CalendarEntry() {
		setEntry(0, (byte) 0, "", "", 0, 0);
	}

	/**
	 * Takes the start in milliseconds and stores seconds; integer division drops the remainder, so
	 * 1,500,250 ms becomes 1,500 s.
	 */
	public CalendarEntry(long id, byte type, String title, String location,
			long startTimeMillis, int duration) {
		setEntry(id, type, title, location, startTimeMillis / 1000, duration);
	}

	public CalendarEntry(long id, byte type) {
		setEntry(id, type, "", "", 0, 0);
	}

	public void setEntry(long id, byte type, String title, String location,
			long startTimeSeconds, int duration) {
		this.id = id;
		this.type = type;

		// Title and location are trimmed to fit their byte limits.
		if (title == null || title.length() <= 0)
			this.title = "";

		else {
			// Drops trailing characters one at a time until the default-charset encoding fits in
			// 16 bytes; location does the same with 64.
			while (title.getBytes().length > 16)
				title = title.substring(0, title.length() - 1);

			this.title = title;
		}

		if (location == null || location.length() <= 0)
			this.location = "";

		else {
			while (location.getBytes().length > 64)
				location = location.substring(0, location.length() - 1);

			this.location = location;
		}

		this.startTime = startTimeSeconds;
		// Caps the duration at 0xFFFF, so 70000 becomes 65535.
		this.duration = Math.min(duration, 0xFFFF);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && CalendarEntry.class == obj.getClass()) {
			CalendarEntry target = (CalendarEntry) obj;
			return this.id == target.id;

		} else
			return false;
	}

	@Override
	public int hashCode() {
		// Uses the same mixing as Long.hashCode, which keeps it consistent with equals comparing
		// only id.
		return (int) (id ^ (id >>> 32));
	}

	@Override
	public String toString() {
		if (success) {
			String result = "CalEntry[%d=%s]";
			result = String.format(result, type, typeText(type));
			// Type 0 lists the ids, types 1 to 3 show all fields and type 4 shows only the id; any
			// other type keeps just the prefix.
			switch (type) {
			case 0:
				String ids = "";
				if (this.ids != null && this.ids.size() > 0)
					for (Long id : this.ids)
						ids += id.toString() + " ";

				result += "(%s)";
				result = String.format(result, ids);
				break;

			case 1:
			case 2:
			case 3:
				result += "(#%d, %s @ %s, %d=%s @ %d)";
				// startTime is in seconds, so it is scaled back to milliseconds for formatting.
				result = String.format(result, id, title, location, startTime,
						ByteUtils.formatTime(startTime * 1000), duration);
				break;

			case 4:
				result += "(#%d)";
				result = String.format(result, id);
				break;
			}

			// Escapes newlines so a multi-line title or location stays on one output line.
			return result.replace("\n", "\\n");

		} else
			return super.toString();
	}

	static String typeText(byte type) {
		switch (type) {
		case 0:
			return "ReadList";

		case 1:
			return "AddNew";

		case 2:
			return "Update";

		case 3:
			return "Invite";

		case 4:
			return "Delete";

		default:
			return "Unknown";
		}
	}
}
