/*
 * Extends DataInputStream with readers for length-prefixed data. Each value starts with a signed
 * short count (two counts for a matrix), followed by that many shorts or modified-UTF strings.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DataReader extends DataInputStream
{
    public DataReader(final InputStream in)
    {
        super(in);
    }

    public final short[] readShortArray() throws IOException
    {
        // The count is signed, so a negative prefix makes the array allocation throw
        // NegativeArraySizeException.
        final short[] array = new short[this.readShort()];
        for (short i = 0; i < array.length; i++) {
            array[i] = this.readShort();
        }
        return array;
    }

    public final String[] readStringArray() throws IOException
    {
        final String[] array = new String[this.readShort()];
        for (short i = 0; i < array.length; i++) {
            array[i] = this.readUTF();
        }
        return array;
    }

    public final short[][] readShortMatrix() throws IOException
    {
        final short rowCount = this.readShort();
        final short colCount = this.readShort();
        // The values follow in row-major order; for a 2 by 3 matrix, six shorts are read and row 0
        // fills first.
        final short[][] matrix = new short[rowCount][colCount];
        for (short rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            for (short colIndex = 0; colIndex < colCount; colIndex++) {
                matrix[rowIndex][colIndex] = this.readShort();
            }
        }
        return matrix;
    }
}
