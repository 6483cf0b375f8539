/*
 * An integer grid coordinate with equality by column and row and a two-byte serialized form. It
 * has helpers that relate two points: squared distance, a four-way axis direction and an eight-way
 * neighbour index. set, copyFrom and reset change the point in place so one instance can be
 * reused.
 */
package unnamed;

import java.io.IOException;

public final class GridPoint
{
    public int column;
    public int row;

    public GridPoint() { }

    public GridPoint(int column, int row) { this.column = column; this.row = row; }

    /**
     * Binary search from 32768 with halving steps, rounded down at the end. Zero or negative input
     * gives 0, exact squares return their root (isqrt(16) = 4), others the root rounded down:
     * isqrt(10) = 3, isqrt(8) = 2.
     */
    public static int isqrt(int x) {
        if (x <= 0) {
            return 0;
        }
        int i = 32768;
        for (int j = 16384; j > 0; j >>= 1) {
            if (i * i > x) {
                i -= j;
            }
            else {
                if (i * i >= x) {
                    break;
                }
                i += j;
            }
        }
        return i * i > x ? i - 1 : i;
    }

    /**
     * Only the coordinates are compared; null or any other type yields false.
     */
    public final boolean equals(Object other)
    {
        if (other instanceof GridPoint)
        {
            return this.column == ((GridPoint)other).column && this.row == ((GridPoint)other).row;
        }
        else
        {
            return false;
        }
    }

    public final GridPoint set(int x, int y)
    {
        this.column = x;
        this.row = y;
        return this;
    }

    public GridPoint(GridPoint gridPoint)
    {
        this.column = gridPoint.column;
        this.row = gridPoint.row;
    }

    public final GridPoint copyFrom(GridPoint gridPoint)
    {
        this.column = gridPoint.column;
        this.row = gridPoint.row;
        return this;
    }

    public final void reset()
    {
        // Minus one fails the lower-bound checks in inBounds, so a reset point is out of bounds
        // for any grid size.
        this.column = -1;
        this.row = -1;
    }

    public final boolean inBounds(int colCount, int rowCount)
    {
        return this.column >= 0 && this.column < colCount && this.row >= 0 && this.row < rowCount;
    }

    public final int distanceSquared(GridPoint target)
    {
        final int deltaColumn = target.column - this.column;
        final int deltaRow = target.row - this.row;
        // The distance stays squared so it remains an integer; (0,0) to (3,4) gives 25, and
        // isqrt(25) gives the length 5.
        return deltaColumn * deltaColumn + deltaRow * deltaRow;
    }

    /**
     * Columns are checked before rows, so a diagonal target reports its horizontal side: (0,0) to
     * (1,1) returns 2. Equal points throw.
     */
    public final int axisDirection(final GridPoint target) throws Exception
    {
        if (target.column > this.column) return 2;
        if (target.column < this.column) return 0;
        if (target.row > this.row) return 3;
        if (target.row < this.row) return 1;
        throw new Exception();
    }

    /**
     * This is indexed by [column delta + 1][row delta + 1]; the centre -1 marks the same point.
     */
    private static final int[][] DIRECTIONS = {{7, 1, 5}, {3, -1, 2}, {4, 0, 6}};


    public final int directionIndex(final GridPoint target) throws Exception
    {
        final int col = target.column - this.column + 1;
        final int row = target.row - this.row + 1;
        // Only immediate neighbours map. A target one column right and one row down gives indices
        // [2][2], so the result is 6.
        if (col < 0 || col > 2 || row < 0 || row > 2) throw new Exception("Unknown direction");
        final int value = DIRECTIONS[col][row];
        if (value < 0) throw new Exception("Unknown direction");
        return value;
    }

    public final void writeTo(final PacketWriter out) throws IOException
    {
        // writeByte keeps only the low eight bits and readFrom reads them back signed, so only
        // coordinates in -128..127 round-trip; 200 comes back as -56.
        out.writeByte(column);
        out.writeByte(row);
    }

    public final void readFrom(final DataReader from) throws IOException
    {
        this.column = from.readByte();
        this.row = from.readByte();
    }
}
