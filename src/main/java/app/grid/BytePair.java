/*
 * Keeps two byte arrays together, holding the references given to the constructor.
 */
package app.grid;

public final class BytePair {
	public final byte[] first;
	public final byte[] second;
	public BytePair(byte[] first, byte[] second) {
		this.first = first;
		this.second = second;
	}
}
