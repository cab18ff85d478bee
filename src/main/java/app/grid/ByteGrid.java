/*
 * Stores a rows-by-columns byte grid, indexed (x, y) as cells[y][x]. toString draws 0 and 1 as
 * digits and any other value as blank, one text line per row.
 */
package app.grid;

public final class ByteGrid {
	public final byte[][] cells;
	public final int columns; // columns
	public final int rows; // rows
	public ByteGrid(int columns, int rows) {
		cells = new byte[rows][columns];
		this.columns = columns;
		this.rows = rows;
	}
	public byte get(int x, int y) {
		return cells[y][x];
	}
	@Override
	public String toString() {
		// Reserves two chars per cell plus 2; a 3-column, 2-row grid reserves 14 and writes 12
		// cell chars plus 2 newlines.
		StringBuilder result = new StringBuilder(rows * 2 * columns + 2);
		for (int y = 0; y < rows; y++) {
			byte[] rowCells = cells[y];
			for (int x = 0; x < columns; x++) {
				byte b = rowCells[x];
				switch (b) {
					case 0:
						result.append(" 0");
						break;

					case 1:
						result.append(" 1");
						break;

					default:
						result.append("  ");
						break;
				}
			}
			result.append('\n');
		}
		return result.toString();
	}
	public void set(int x, int y, int val) {
		cells[y][x] = (byte) val;
	}
	public void set(int x, int y, boolean bool) {
		cells[y][x] = (byte) (bool ? 1 : 0);
	}
}
