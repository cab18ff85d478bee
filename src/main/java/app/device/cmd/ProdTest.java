/*
 * Holds a production-test request or result: a mode, a result code, and sensor and battery detail
 * objects. toString appends the contents of those detail objects only for the sensor and battery
 * modes.
 */
package app.device.cmd;

public class ProdTest extends BaseObj {
	/**
	 * Declared as an inner class rather than a static one, so each Sensor belongs to the ProdTest
	 * that created it.
	 */
	public class Sensor {
		public byte type;
		public byte channel;
		public byte result;
		public int accelStep;

		public Sensor() {
			type = channel = result = 0;
			accelStep = 0;
		}

		@Override
		public String toString() {
			return String.format("Sensor(Type=%d, Channel=%d, Result=%d, Step=%d)", type, channel,
					result, accelStep);
		}
	}

	public class Battery {
		public int analog;
		public byte level;
		public byte status;

		public Battery() {
			analog = level = status = 0;
		}

		@Override
		public String toString() {
			return String.format("Battery(Analog=%d, Level=%d, Status=%d)",
					analog, level, status);
		}
	}

	/**
	 * Both detail objects are created along with the test, so toString can append them without a
	 * null check.
	 */
	public Sensor sensor = new Sensor();
	public Battery battery = new Battery();
	public byte mode;
	public byte result;

	public ProdTest() {
		mode = 0;
		result = 0;
	}

	@Override
	public String toString() {
		if (success) {
			String mode = null;
			String result = null;

			switch (this.mode) {
			case 1:
				mode = "EnableKeyTest";
				break;

			case 4:
				mode = "SensorTest";
				break;

			case 2:
				mode = "LedSequenceTest";
				break;

			case 3:
				mode = "FlashReadWriteTest";
				break;

			case 6:
				mode = "ClearStepCount";
				break;

			case 7:
				mode = "EnterShipping";
				break;

			case 5:
				mode = "BatteryTest";
				break;

			default:
				mode = "Unknown";
				break;
			}

			// Result codes are 1 OK, 2 NG, 3 key holding and 4 key releasing; anything else prints
			// Unknown.
			switch (this.result) {
			case 4:
				result = "KeyReleasing";
				break;

			case 3:
				result = "KeyHolding";
				break;

			case 1:
				result = "OK";
				break;

			case 2:
				result = "NG";
				break;

			default:
				result = "Unknown";
				break;
			}

			String testResult = String
					.format("ProdTest(Mode=%s, Result=%s)", mode, result);
			// Only mode 4 (SensorTest) and mode 5 (BatteryTest) append details, placed directly
			// after the closing parenthesis.
			switch (this.mode) {
			case 4:
				testResult += sensor.toString();
				break;

			case 5:
				testResult += battery.toString();
				break;
			}

			return testResult;

		} else
			return super.toString();
	}

}
