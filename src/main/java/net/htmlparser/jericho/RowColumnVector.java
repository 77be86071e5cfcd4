package net.htmlparser.jericho;

/**
 * The 1-based row and column of a position in a {@link Source}, printed as <tt>(row,column:pos)</tt>.
 */
public final class RowColumnVector {

	private final int row;
	private final int column;
	private final int pos;

	RowColumnVector(int row, int column, int pos) {
		this.row = row;
		this.column = column;
		this.pos = pos;
	}

	@Override public String toString() {
		return "("+row+","+column+":"+pos+")";
	}
}
