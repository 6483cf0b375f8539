/*
 * Draws single cells of a sprite-sheet image laid out as a grid of columns by rows. The
 * constructor loads the image and divides its size into cells. drawIndexed addresses a one-row or
 * one-column sheet by a single index, while drawAligned places the chosen cell at a point using a
 * Graphics anchor and clips to that cell. The image is loaded again on demand if it is null.
 */
package unnamed;

import Main.Main_2;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileSheet {
  public int columns;
  public int rows;
  public int cellHeight = 0;
      private int imageId;
        public Image image;
  public int cellWidth = 0;

      public TileSheet(int imageId, int columns, int rows) throws IOException {
          this.columns = columns;
          this.rows = rows;
          this.imageId = imageId;
          this.image = Main_2.loadImage(this.imageId);
          // A count of 0 means that axis is not divided, so cells are as wide or as tall as the
          // whole image.
          this.cellWidth = columns != 0?this.image.getWidth() / columns:this.image.getWidth();
          this.cellHeight = rows != 0?this.image.getHeight() / rows:this.image.getHeight();
      }

      /**
       * A sheet with rows 0 treats index as a column and one with columns 0 treats it as a row; a
       * sheet with both counts nonzero draws nothing here.
       */
      public final void drawIndexed(Graphics graphics, int index, int x, int y, int anchor) {
          if(this.rows == 0) {
              this.drawAligned(graphics, index, 0, x, y, anchor);
          } else {
              if(this.columns == 0) {
                  this.drawAligned(graphics, 0, index, x, y, anchor);
              }

          }
      }

/**
 * Draws one cell by shifting the whole image and clipping to that cell.
 */
public final void drawAligned(Graphics graphics, int column, int row, int x, int y, int anchor) {
      // The image is offset so that the wanted cell lands on x, y: with cells 16 wide, column 3
      // and x 100, the image starts at 52 and pixels 100 to 115 show that cell.
      int drawX = x - this.cellWidth * column;
      int drawY = y - this.cellHeight * row;
      int clipX = 0;
      int clipY = 0;
      if((anchor & Graphics.LEFT) == Graphics.LEFT) {
          clipX = x;
      } else if((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
          clipX = x - this.cellWidth / 2;
          drawX -= this.cellWidth / 2;
      } else if((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
          clipX = x - this.cellWidth;
          drawX -= this.cellWidth;
      }

      if((anchor & Graphics.TOP) == Graphics.TOP) {
          clipY = y;
      } else if((anchor & Graphics.VCENTER) == Graphics.VCENTER) {
          clipY = y - this.cellHeight / 2;
          drawY -= this.cellHeight / 2;
      } else if((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
          clipY = y - this.cellHeight;
          drawY -= this.cellHeight;
      }

      int clipWidth = this.cellWidth;
      int clipHeight = this.cellHeight;
      // A clip that starts left of or above the screen is cut back to the edge, and its size
      // shrinks by the overhang.
      if(clipX < 0) {
          clipWidth += clipX;
          clipX = 0;
      }

      if(clipY < 0) {
          clipHeight += clipY;
          clipY = 0;
      }

      // Keep the single-cell clip rectangle inside the screen
      int left = clipX >= MapRenderer.screenWidth?MapRenderer.screenWidth - 1:clipX;
      int top = clipY >= MapRenderer.screenHeight?MapRenderer.screenHeight - 1:clipY;
      int width = left + clipWidth > MapRenderer.screenWidth?MapRenderer.screenWidth - left:clipWidth;
      int height = top + clipHeight > MapRenderer.screenHeight?MapRenderer.screenHeight - top:clipHeight;
      if(width > 0 && height > 0) {
          graphics.setClip(left, top, width, height);
          this.ensureImage();
          if(this.image != null) {
              // Alignment was already applied to drawX and drawY.
              graphics.drawImage(this.image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
          }

          // The clip is reset to the full screen afterwards, not to any clip the caller had set.
          graphics.setClip(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);
      }

  }

      private void ensureImage() {
          if(this.image == null) {
              this.image = Main_2.loadImage(this.imageId);
          }

      }

}
