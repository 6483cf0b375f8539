/*
 * Writes the length-prefixed arrays that GameDataInput reads back: a short count, then raw bytes
 * or modified-UTF strings.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class GameDataOutput extends DataOutputStream {
	
	public GameDataOutput(OutputStream s) {
		super(s);
	}
	
	public final void writeByteArray(byte a[]) throws IOException {
		writeShort(a.length);
		write(a);
	}
	
	public final void writeStringArray(String array[]) throws IOException {
		writeShort(array.length);
		for(short s = 0; s < array.length; s++)
			writeUTF(array[s]);
	}
	
}
