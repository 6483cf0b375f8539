/*
 * Extends DataOutputStream with writeStringArray, which writes the array length as a 16-bit short
 * and then each element with writeUTF, in index order.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

// a plain DataOutputStream with one added method
public final class PacketWriter extends DataOutputStream {
   
   public PacketWriter(final OutputStream out) {
      super(out);
   }

   public final void writeStringArray(final String[] stringArray) throws IOException {
      this.writeShort(stringArray.length);
      for(short index = 0; index < stringArray.length; ++index) {
         this.writeUTF(stringArray[index]);
      }
   }
}
