/*
 * Extends DataInputStream with length-prefixed reads matching GameDataOutput: a short count, then
 * that many shorts or modified-UTF strings.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameDataInput extends DataInputStream {

	public GameDataInput(InputStream s) {
		super(s);
	}

	public final short[] readShortArray() throws IOException {
		short array[] = new short[readShort()];
		for (short i = 0; i < array.length; i++)
			array[i] = readShort();
		return array; 
	}

	public final String[] readStringArray() throws IOException {
		String array[] = new String[readShort()];
		for (short i = 0; i < array.length; i++)
			array[i] = readUTF();
		return array;
	}

	/**
	 * Reads rows and columns as shorts, then the values row by row.
	 */
	public final short[][] readShortMatrix() throws IOException {
		short rows = readShort();
		short columns = readShort();
		short[][] array = new short[rows][columns];
		for (short row = 0; row < rows; row++)
			for (short col = 0; col < columns; col++)
				array[row][col] = readShort();
		return array;
	}
}
