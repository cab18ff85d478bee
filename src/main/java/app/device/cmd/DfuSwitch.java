/*
 * Carries the target of a switch into firmware-update mode, together with a fixed preamble
 * constant and a mode setter limited to 0 to 2.
 */
package app.device.cmd;

import android.util.Log;

public class DfuSwitch extends BaseObj {
	public static final byte[] preamble = { (byte) 0xD4, 0x17, (byte) 0xA6,
			(byte) 0x84 };
	public byte mode;

	public DfuSwitch() {
		setMode((byte) 0);
	}

	/**
	 * An invalid mode is logged, and mode keeps its default of 0.
	 */
	public DfuSwitch(byte mode) {
		setMode(mode);
	}

	// 0 = remain in normal mode, 1 = radio stack, 2 = MCU
	public void setMode(byte mode) {
		if (mode == 0 || mode == 1
				|| mode == 2)
			this.mode = mode;

		else
			Log.e("CMD.Obj.DfuSwitch", "InvalidMode = " + mode);
	}

	@Override
	public String toString() {
		if (success) {
			String modeText = "RemainInNormalMode";
			if (mode == 1)
				modeText = "BluetoothRadioStack";

			else if (mode == 2)
				modeText = "MicroControllerUnit";

			return String.format("DfuSwitch(%d=%s)", mode, modeText);

		} else
			return super.toString();
	}
}
