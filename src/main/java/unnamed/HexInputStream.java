/*
 * Decodes a stream of two-character hex text into bytes: each byte read pulls two characters from
 * the wrapped source. The bulk reads, available and skip all scale by that factor of two, while
 * mark, reset and close pass straight through.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class HexInputStream extends InputStream {
  private InputStream source;
  private static String HEX_CHARS = "0123456789abcdef";

  public HexInputStream(InputStream source) {
      this.source = source;
  }

  /**
   * The first character gives the high nibble and the second the low one, each looked up by its
   * position in the lowercase digit table: "a7" gives 10 << 4 | 7 = 167. A stream that ends after
   * the first character of a pair returns -1.
   */
  public final int read() throws IOException {
      int low = 0;
      int high;
      if((high = this.source.read()) == -1) {
          return -1;
      } else {
          high = HEX_CHARS.indexOf(high) << 4;
          if((low = this.source.read()) == -1) {
              return -1;
          } else {
              return high | HEX_CHARS.indexOf(low);
          }
      }
  }

  /**
   * Fills the whole buffer or throws EOFException; it never returns a short count or -1.
   */
  public final int read(byte[] buffer) throws IOException {
      int length = buffer.length;

      for(int i = 0; i < length; ++i) {
          int value;
          if((value = this.read()) == -1) {
              throw new EOFException();
          }

          buffer[i] = (byte)(value & 255);
      }

      return length;
  }

  public final int read(byte[] buffer, int offset, int count) throws IOException {
      int total = count;

      for(count = 0; count < total; ++count) {
          int value;
          if((value = this.read()) == -1) {
              throw new EOFException();
          }

          buffer[offset + count] = (byte)(value & 255);
      }

      return total;
  }

  /**
   * Two source characters make one byte, so 9 available characters report 4.
   */
  public final int available() throws IOException {
      return this.source.available() >> 1;
  }

  public final void close() throws IOException {
      this.source.close();
      this.source = null;
  }

  public final synchronized void mark(int readLimit) {
      this.source.mark(readLimit);
  }

  public final boolean markSupported() {
      return this.source.markSupported();
  }

  public final synchronized void reset() throws IOException {
      this.source.reset();
  }

  public final long skip(long count) throws IOException {
      // The count is doubled to skip whole bytes, and the characters skipped are halved back.
      return this.source.skip(count << 1) >> 1;
  }
}
