/*
 * Mutable integer 2D coordinate that is reused in place: set and copyFrom overwrite both fields
 * and return the same object for chaining, and equals compares both components. write and read
 * move the point through the game's data streams, one byte per coordinate. isqrt and distSquared
 * give integer square roots and squared distances without floating point.
 */
package unnamed;

import java.io.IOException;

public final class Point {

    public int x;
    public int y;

    public Point() {
    }

    public Point( int x, int y ) {
        this.x = x;
        this.y = y;
    }

    public final boolean equals( Object obj ) {
        if (obj instanceof Point) {
            if (x == ((Point)obj).x && y == ((Point)obj).y) {
                return true;
            }
            return false;
        } else
        return false;
    }

    public final Point set( int x, int y ) {
        this.x = x;
        this.y = y;
        return this;
    }

    public final Point copyFrom( Point src ) {
        this.x = src.x;
        this.y = src.y;
        return this;
    }

    public final boolean inBounds( int w, int h ) {
        // Half-open test: 0 <= x < w and 0 <= y < h, so with w = 10 a point at x = 10 is out.
        return x >= 0 && x < w && y >= 0 && y < h;
    }

    // Integer square root by binary search
    public static int isqrt(int n) {
        if (n <= 0) {
            return 0;
        }
        // Starts the guess at 32768 and halves the step on each of 15 passes, moving down when a*a
        // exceeds n and up when below, stopping early on an exact square; the return drops a by
        // one if it still overshoots.
        int bit = 0x00008000;
        int a = bit;
        for (int i = 0; i < 15; i++) {
            bit >>= 1;
            if (a*a > n) {
                a -= bit;
            } else
                if (a*a < n) {
                    a += bit;
                } else {
                break;
            }
        }
        return a * a > n ? a - 1 : a;
    }

    public final int distSquared( Point point ) {
       // Avoids a root, so compare it with a squared radius; (0,0) to (3,4) gives 25.
       int dx = point.x - x;
       int dy = point.y - y;
       return dx * dx + dy * dy;
    }

    public final void write( GameDataOutput out ) throws IOException {
        // x is written before y, and read consumes them in the same order.
        out.writeByte(x);
        out.writeByte(y);
    }

    public final void read( GameDataInput in ) throws IOException {
        this.x = in.readByte();
        this.y = in.readByte();
    }

}
