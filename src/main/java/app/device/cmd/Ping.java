/*
 * Holds a ping frequency, printed as a count per ten minutes.
 */
package app.device.cmd;

public class Ping extends BaseObj {

	public byte frequency;

	public Ping() {
		frequency = 0;
	}

	@Override
	public String toString() {
		if (success)
			return String.format("Ping(%d per 10 min)", frequency);

		else
			return super.toString();
	}
}
