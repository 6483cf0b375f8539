/*
 * Splits one image into a grid of equal frames and draws a single frame by clipping to that
 * frame's screen rectangle and shifting the whole image so the wanted cell falls inside the clip.
 * The constructor loads the image only to measure the frame size, then drops it. drawAt reloads it
 * lazily on the first visible draw, and unload can release it again. MapRenderer's screen size
 * bounds every clip.
 */
package unnamed;

import Main.Main_2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {

    public int cols, rows, frameW = 0, frameH = 0;
    public Image image;
    private int imageId;

    public SpriteSheet( int imageId, int cols, int rows ) {
        this.cols = cols;
        this.rows = rows;
        this.imageId = imageId;
        image = Main_2.loadImage( this.imageId );
        // A count of zero makes the frame span the whole image dimension; a 64-pixel-wide image
        // with cols 4 gives frameW 16.
        frameW = ( ( cols != 0 ) ? ( image.getWidth() / cols ) : ( image.getWidth() ) );
        frameH = ( ( rows != 0 ) ? ( image.getHeight() / rows ) : ( image.getHeight() ) );
        // The frame sizes stay valid after the image is dropped, so drawing only needs the reload
        // in drawAt.
        unload();
    }

    // Only single-row or single-column sheets are drawn
    public final void drawFrame( Graphics g, int index, int x, int y, int anchor ) {
        if ( rows == 0 ) {
            // With rows 0 the sheet is one row, so index picks the column.
            drawAt( g, index, 0, x, y, anchor );
            return;
        }
        if ( cols == 0 ) {
            drawAt( g, 0, index, x, y, anchor );
        }
    }

    public final void drawAt( Graphics g, int col, int row, int x, int y, int anchor ) {
        // xT and yT are where the whole image's top-left must go for cell (col,row) to land at
        // x,y; with frameW 16, col 2 and x 100, xT is 68.
        int xT = x - frameW * col, yT = y - frameH * row;
        int x1, y1, w, h;
        x1 = y1 = 0;

        if ( ( anchor & Graphics.LEFT ) == Graphics.LEFT ) {
            x1 = x;
        } else
        if ( ( anchor & Graphics.HCENTER ) == Graphics.HCENTER ) {
            // Each anchor shifts the clip origin and the image origin by the same amount, so the
            // chosen cell stays aligned with the clip.
            x1 = x - frameW / 2;
            xT = xT - frameW / 2;
        } else
        if ( ( anchor & Graphics.RIGHT ) == Graphics.RIGHT ) {
            x1 = x - frameW;
            xT -= frameW;
        }

        if ( ( anchor & Graphics.TOP ) == Graphics.TOP ) {
            y1 = y;
        } else
        if ( ( anchor & Graphics.VCENTER ) == Graphics.VCENTER ) {
            y1 = y - frameH / 2;
            yT -= frameH / 2;
        } else
        if ( ( anchor & Graphics.BOTTOM ) == Graphics.BOTTOM ) {
            y1 = y - frameH;
            yT -= frameH;
        }
        w = frameW;
        h = frameH;
        // A negative origin shrinks the clip by the overhang: x1 = -5 with frameW 16 leaves an
        // 11-pixel-wide clip at 0.
        if ( x1 < 0 ) {
            w += x1;
            x1 = 0;
        }
        if ( y1 < 0 ) {
            h += y1;
            y1 = 0;
        }

        x1 = ( ( x1 >= MapRenderer.screenWidth ) ? ( MapRenderer.screenWidth - 1 ) : ( x1 ) );
        y1 = ( ( y1 >= MapRenderer.screenHeight ) ? ( MapRenderer.screenHeight - 1 ) : ( y1 ) );
        w = ( ( x1 + w > MapRenderer.screenWidth ) ? ( MapRenderer.screenWidth - x1 ) : ( w ) );
        h = ( ( y1 + h > MapRenderer.screenHeight ) ? ( MapRenderer.screenHeight - y1 ) : ( h ) );

        // Frames wholly off screen skip both the drawing and the lazy reload.
        if ( w > 0 && h > 0 ) {
            g.setClip( x1, y1, w, h );
            if ( image == null ) {
                image = Main_2.loadImage( imageId );
            }
            if ( image != null ) {
                g.drawImage( image, xT, yT, Graphics.TOP | Graphics.LEFT );
            }
            
            // Restores the full-screen clip so later drawing on the same Graphics is not confined
            // to this frame.
            g.setClip( 0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight );
        }
    }

    public final void unload() {
        image = null;
    }
}
