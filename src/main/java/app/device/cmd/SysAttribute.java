/*
 * Pairs a system attribute code with its raw byte value and prints the value as hex or as UTF-8
 * text depending on the attribute. Both constructors start from a shared ten-byte default filled
 * with -1 and go through setAttribute, whose checks decide whether the pair is stored. equals and
 * hashCode both use the attribute and the value's contents.
 */
package app.device.cmd;

import android.util.Log;

import device.command.ByteUtils;

import java.util.Arrays;

public class SysAttribute extends BaseObj {
	public byte attribute = 0;
	public byte[] value;
	public static byte[] defaultValue;

	public static final byte[] knownAttributes = { 1, 2, 3, 4, 5, 6, 7 };

	static {
		// Every instance built by a constructor refers to this same array, so changing its bytes
		// changes their value too.
		defaultValue = new byte[10];
		for (int i = 0; i < defaultValue.length; i++)
			defaultValue[i] = -1;
	}

	public SysAttribute() {
		this.value = defaultValue;
		setAttribute(attribute, this.value);
	}

	public SysAttribute(byte attribute) {
		this.value = defaultValue;
		setAttribute(attribute, this.value);
	}

	public void setAttribute(byte attribute, byte[] value) {
		// Unspecified (0) counts as a known attribute too.
		boolean valid = attribute == 0;

		// Check attribute value.
		for (byte a : knownAttributes)
			if (a == attribute) {
				valid = true;
				break;
			}

		// A non-empty value is accepted whatever the attribute is.
		if (value != null && value.length > 0)
			valid = true;

		// A pair is rejected only when the attribute is unknown and the value is null or empty.
		// Because defaultValue is non-empty, both constructors always store their attribute.
		if (valid) {
			this.attribute = attribute;
			this.value = value;

		} else
			Log.e("CMD.Sys.Attribute", "InvalidAttribute: "
					+ String.format("SysAtt(%d=%s, %s)", attribute,
							attributeName(attribute), ByteUtils.toHex(value)));
	}

	@Override
	public boolean equals(Object obj) {
		if (obj != null && SysAttribute.class == obj.getClass()) {
			SysAttribute target = (SysAttribute) obj;
			return this.attribute == target.attribute
					&& Arrays.equals(this.value, target.value);

		} else
			return false;
	}

	@Override
	public int hashCode() {
		// Uses the array contents just as equals does, so equal attributes hash alike.
		return this.attribute * 31
				+ (this.value != null ? Arrays.hashCode(this.value) : 0);
	}

	@Override
	public String toString() {
		if (success)
			return String.format("SysAtt(%d=%s, %s)", attribute,
					attributeName(attribute), valueText());

		else
			return super.toString();
	}

	/**
	 * Codes 0, 2, 5 and 6 print as hex, and 1, 3, 4 and 7 as UTF-8 text; any other code prints an
	 * empty string.
	 */
	public String valueText() {
		switch (attribute) {
		case 0:
		case 2:
		case 5:
		case 6:
			return ByteUtils.toHex(value);

		case 1:
		case 3:
		case 4:
		case 7:
			return ByteUtils.decodeUtf8(value);
		}

		return "";
	}

	public static String attributeName(byte attribute) {
		switch (attribute) {
		case 0:
			return "Unspecified";

		case 1:
			return "SerialNumber";

		case 2:
			return "DeviceIdentifier";

		case 3:
			return "DfuMcuVersion";

		case 4:
			return "DfuBleVersion";

		case 5:
			return "ServiceData";

		case 6:
			return "UpdateIdentifier";

		case 7:
			return "HardwareRevision";
		}

		return "Unknown";
	}
}
