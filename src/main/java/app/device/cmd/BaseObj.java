/*
 * Base for the device command objects: it decodes a response frame's command and status from the
 * frame's second byte, keeps the raw bytes, and turns command and error codes into names.
 * Subclasses add their own fields and fall back to this toString whenever success is false.
 * Decoding happens in toHex, which both constructors call. setErrorCode and copyFrom later change
 * the same command, errorCode, success and data fields.
 */
package app.device.cmd;

public class BaseObj {
	public byte command;
	public byte errorCode;
	public boolean success;

	public byte[] data;

	public BaseObj() {
		toHex(null);
	}

	public BaseObj(byte[] data) {
		toHex(data);
	}

	/**
	 * Stores the frame, then decodes it. For example, {0x00, 0x85, 0x02} gives byte 1 = -123 with
	 * the high bit set, so success is false, command is 5 (ReadAppConfig) and errorCode is 2
	 * (InvalidArguments). {0x00, 0x0E} gives success true, command 14 and errorCode 0.
	 */
	public void toHex(byte[] data) {
		this.data = data;

		// A null or one-byte frame leaves success true, with command and errorCode both set to -1.
		if (data == null || data.length < 2) {
			success = true;
			this.command = this.errorCode = -1;
			return;
		}

		// The high bit of the command byte flags an error response.
		success = ((data[1] & 0xFF80) == 0);
		// Only the low seven bits carry the command code, so it always falls in 0..127.
		this.command = (byte) (data[1] & 0x7F);
		// Successful responses always get error code 0. Only error responses read byte 2; an error
		// frame without it gets -1 (unspecified).
		this.errorCode = success ? 0 : (data.length > 2 ? data[2] : -1);
	}

	/**
	 * Keeps success in step with the code: only 0 counts as success.
	 */
	public void setErrorCode(byte code) {
		errorCode = code;
		success = (code == 0);
	}

	/**
	 * Codes not listed return a text that includes the number, so a name is always produced.
	 */
	public static String commandName(byte command) {
		switch (command) {
		case 1:
			return "ReadSystemStatus";

		case 2:
			return "OnSystemEvent";

		case 3:
			return "SetTimeConfig";

		case 4:
			return "SetAppConfig";

		case 5:
			return "ReadAppConfig";

		case 6:
			return "SetWorldClock";

		case 7:
			return "ReadWorldClock";

		case 8:
			return "SetCalendarEntry";

		case 9:
			return "ReadCalendarEntry";

		case 10:
			return "SetNotificationFilter";

		case 11:
			return "UpdateNotificationFilter";

		case 12:
			return "AppendKnownApplication";

		case 13:
			return "NotifyNewApplication";

		case 14:
			return "ReadBatteryInfo";

		case 15:
			return "SetSystemConfig";

		case 16:
			return "ReadSystemConfig";

		case 17:
			return "ReadAnalyticEntry";

		case 18:
			return "SetGoalEntry";

		case 19:
			return "ReadGoalEntry";

		case 20:
			return "ReadActivityEntry";

		case 21:
			return "ReadSystemAttribute";

		case 22:
			return "WriteSystemAttribute";
			
		case 23:
			return "ReadNotificationFilter";
			
		case 24:
			return "SetContactsFilter";
			
		case 25:
			return "ReadContactsFilter";	

		case 26:
			return "UpdateContactsFilter";
			
		case 27:
			return "UpdateContactsApplication";

		case 28:
			return "SetCategoryPriority";

		case 29:
			return "ReadCategoryPriority";

		case 30:
			return "SetAppPriority";

		case 31:
			return "ReadAppPriority";

		case 32:
			return "UpdateAppPriority";
			
		case 33:
			return "TriggerBehavior";
			
		case 34:
			return "SetPingCallback";
			
		case 35:
			return "ClearConnection";

		case 126:
			return "ProductionTest";

		case 127:
			return "FlashOperation";

		case 112:
			return "SwitchToDfuMode";

		case 113:
			return "SoftReset";

		case 114:
			return "BatteryDebug";

		default:
			return "UnknownCommand = " + command;
		}
	}

	private static String errorName(byte errorCode) {
		switch (errorCode) {
		case -1:
			return "UnspecifiedError";

		case 0:
			return "Acknowledgement";

		case 1:
			return "BadSequenceFraming";

		case 2:
			return "InvalidArguments";

		case 3:
			return "RequestNotFound";

		case 4:
			return "InsufficientResourcesToOperate";

		case 5:
			return "NoMoreDataInFIFO";

		case 6:
			return "InvalidCommandLength";

		case 7:
			return "InvalidInternalState";

		case 8:
			return "InvalidCommand";

		case 9:
			return "OperationTimeout";

		default:
			return "Unknown error code: " + errorCode;
		}
	}

	@Override
	public String toString() {
		return String.format("BaseObj(%d=%s, %d=%s)", command,
				commandName(command), errorCode, errorName(errorCode));
	}

	/**
	 * Copies field by field; data ends up as the same array reference, not a copy of its bytes.
	 */
	public void copyFrom(BaseObj src) {
		this.data = src.data;
		this.success = src.success;
		this.command = src.command;
		this.errorCode = src.errorCode;
	}
}
