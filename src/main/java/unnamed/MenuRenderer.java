/*
 * Builds and paints a scrollable info panel of label/value rows for the owner's current mode.
 * reset must run before paint. It clears the panel, centres it on coinImage when there is one,
 * fills labels through the show method that owner.state.mode selects, and then sizes the row
 * window. scrollUp and scrollDown move scrollOffset and call clampWindow to recompute visibleEnd.
 * paint draws the rows from scrollOffset up to visibleEnd. labels is static, so every instance
 * shares the array that the last show method installed.
 */
package unnamed;

import Main.Main_2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuRenderer {
   /**
    * Row i draws labels[i][0] on the left in yellow and labels[i][1] right-aligned. Only the first
    * entryCount rows are drawn, whatever the array length.
    */
   public static String[][] labels = new String[10][2];
   /**
    * Index of the first row drawn.
    */
   public int scrollOffset;
   /**
    * Exclusive end of the drawn rows, kept by clampWindow.
    */
   public int visibleEnd;
   public int visibleLines;
   public int viewHeight;
   public int lineHeight;
   public int iconFrame;
   /**
    * Top-left of coinImage when it is centred on screen, otherwise 0. Every drawing coordinate is
    * shifted by these offsets.
    */
   private int offsetX;
   private int offsetY;
   public int entryCount;
   private boolean hasNext;
   private boolean hasPrevious;
   public String title;
   public String subtitle;
   public TileSheet icon;
   /**
    * Set only by showUnitInfo; enables the markers drawn beside the first two rows.
    */
   private boolean showTag;
   private MapRenderer owner;
   private Font boldFont;
   private Font boldSmallFont;
   private Font smallFont;

   public MenuRenderer(final MapRenderer renderer) {
      this.boldFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      this.boldSmallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
      this.smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      this.owner = renderer;
   }

   public final void reset() {
      this.scrollOffset = 0;
      this.icon = null;
      this.hasPrevious = false;
      this.hasNext = false;
      this.offsetX = 0;
      this.offsetY = 0;
      this.entryCount = 0;
      // Rows are spaced two pixels tighter than the small font's height.
      this.lineHeight = this.smallFont.getHeight() - 2;
      this.showTag = false;
      this.title = null;
      this.subtitle = null;
      if(this.owner.coinImage != null) {
         // In Java, >> binds more loosely than -, so this is (screenWidth - imageWidth) / 2.
         // Example: screen 240 and image 200 give 20.
         this.offsetX = MapRenderer.screenWidth - this.owner.coinImage.getWidth() >> 1;
         this.offsetY = MapRenderer.screenHeight - this.owner.coinImage.getHeight() >> 1;
      }
               
      // Modes other than 3, 4 and 5 add no rows, so entryCount stays 0 and paint draws no rows.
      switch(this.owner.state.mode) {
         case 3:
            if(this.owner.state.world.unitList.size() > 0) {
               this.showUnitInfo(this.owner.state.current);
            } else {
               this.showUnitInfo((Unit)null);
            }
            break;
         case 4:
            if(this.owner.state.world.unitList.size() > 0) {
               this.showCardInfo(this.owner.state.current);
            } else {
               this.showCardInfo(null);
            }
            break;
         case 5:
            this.showPlayerInfo(this.owner.state);
            break;
      }

      // paint starts rows 68 pixels below the panel top and keeps a 25-pixel bottom margin.
      // Example: an image 300 high gives viewHeight 207; with lineHeight 13 that makes
      // visibleLines 15.
      this.viewHeight = this.owner.coinImage != null ? this.owner.coinImage.getHeight() - 25 - 68 : MapRenderer.screenHeight - 25 - 68;
      this.visibleEnd = this.entryCount;
      this.visibleLines = this.viewHeight / this.lineHeight;
      this.clampWindow();
   }

   /**
    * Stops one short of the array length, so each show method sizes labels one larger than the
    * number of rows it adds. Any extra lines are dropped without notice.
    */
   private void addLine(final String line1, final String line2) {
      if(this.entryCount < this.labels.length - 1) {
         this.labels[this.entryCount][0] = line1;
         this.labels[this.entryCount][1] = line2;
         ++this.entryCount;
      }
   }

   /**
    * Pixel height of the rows from scrollOffset to the end. scrollDown uses it to stop once the
    * remaining rows fit.
    */
   private int totalHeight() {
      return this.lineHeight * (this.entryCount - this.scrollOffset);
   }

   /**
    * The sound plays only when the offset actually moves. clampWindow always runs so that
    * visibleEnd follows the offset.
    */
   public final void scrollUp() {
      if(this.scrollOffset > 0) {
         --this.scrollOffset;
         Main_2.playSound(281, 1, false);
      }
      this.clampWindow();
   }

   /**
    * Advances only while the remaining rows overflow viewHeight. Example: 6 rows of 13 px with
    * viewHeight 50 scroll at offset 0 (78 > 50) and at offset 2 (52 > 50), and stop at offset 3
    * (39).
    */
   public final void scrollDown() {
      if(this.scrollOffset < this.labels.length - 1
            && this.totalHeight() > this.viewHeight) {
         ++this.scrollOffset;
         Main_2.playSound(281, 1, false);
      }
      this.clampWindow();
   }

   /**
    * Sets visibleEnd to the smaller of entryCount and scrollOffset + visibleLines.
    */
   private void clampWindow() {
      if(this.scrollOffset + this.visibleLines > this.entryCount) {
         this.visibleEnd = this.entryCount;
      } else {
         this.visibleEnd = this.scrollOffset + this.visibleLines;
      }
   }

   /**
    * Paints in layers: black background, panel image, header icon, title, rows, tag markers,
    * scroll arrows, previous/next arrows, footer, and finally the message legend on top.
    */
   public final void paint(final Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);
      graphics.drawImage(this.owner.coinImage, this.offsetX, this.offsetY, Graphics.TOP | Graphics.LEFT);
      // In mode 3 with units present, the header frame comes from selectedUnit.value, and any
      // value above 3 uses frame 1.
      if(this.owner.state.world.unitList.size() > 0 && this.owner.state.mode == 3) {
         this.owner.exitSprite.drawIndexed(
               graphics, this.owner.state.world.selectedUnit.value > 3 ? 1 : this.owner.state.world.selectedUnit.value, MapRenderer.screenWidth / 2, 25 + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
         graphics.drawImage(this.owner.keyImage, MapRenderer.screenWidth / 2, 25 + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
      } else if(this.icon != null) {
         this.icon.drawIndexed(graphics, this.iconFrame, MapRenderer.screenWidth >> 1, this.offsetY + 25, Graphics.HCENTER | Graphics.VCENTER);
         graphics.drawImage(this.owner.keyImage, MapRenderer.screenWidth >> 1, this.offsetY + 25, Graphics.HCENTER | Graphics.VCENTER);
      }
      int count = 0;
      if(this.title != null) {
         graphics.setColor(13421772);
         if(this.title.length() < 15) {
            graphics.setFont(this.boldFont);
         } else {
            graphics.setFont(this.boldSmallFont);
         }

         graphics.drawString(this.title, MapRenderer.screenWidth >> 1, this.offsetY + 55, Graphics.HCENTER | Graphics.TOP);
      }

      graphics.setFont(this.smallFont);
      // Centres the visible rows inside viewHeight below the 68-pixel top margin. Example:
      // viewHeight 207 with 6 rows of 13 px gives (207 - 78) / 2 = 64, so the first row sits at
      // offsetY + 132.
      int y = 68 + (this.offsetY + (this.viewHeight - (this.visibleEnd - this.scrollOffset) * this.lineHeight) / 2);

      // y advances in the loop header while row advances at the end of the body, so the two stay
      // in step.
      for(int row = this.scrollOffset; row < this.visibleEnd; y += this.lineHeight) {
         if(labels[row][0] != null) {
            graphics.setColor(0xFFFF00 /* yellow */);
            graphics.drawString(labels[row][0], this.offsetX + 20, y, Graphics.TOP | Graphics.LEFT);
         }

         if(labels[row][1] != null) {
            graphics.setColor(-1);
            graphics.drawString(labels[row][1], MapRenderer.screenWidth - 20 - this.offsetX, y, Graphics.TOP | Graphics.RIGHT);
         }
         ++row;
      }

      // The markers follow rows 0 and 1, the first two rows showUnitInfo adds. At offset 0 both
      // rows get a marker with "1" and "3", at offset 1 only the top row gets "3", and beyond that
      // neither row is on screen.
      if(this.showTag) {
         graphics.setColor(16724736);
         int offset = (this.viewHeight - (this.visibleEnd - this.scrollOffset) * this.lineHeight) / 2;
         if(this.scrollOffset == 0) {
            this.owner.arrowSprites.drawIndexed(graphics, 4, MapRenderer.screenWidth - 17 - this.offsetX, this.offsetY + 68 + 5 + offset, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawString("1", MapRenderer.screenWidth - 13 - this.offsetX, this.offsetY + 68 + offset, Graphics.TOP | Graphics.LEFT);
            this.owner.arrowSprites.drawIndexed(graphics, 4, MapRenderer.screenWidth - 17 - this.offsetX, this.offsetY + 68 + 5 + this.lineHeight + offset, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawString("3", MapRenderer.screenWidth - 13 - this.offsetX, this.offsetY + 68 + this.lineHeight + offset, Graphics.TOP | Graphics.LEFT);
         } else if(this.scrollOffset == 1) {
            this.owner.arrowSprites.drawIndexed(graphics, 4, MapRenderer.screenWidth - 20 - this.offsetX, this.offsetY + 68 + 5 + offset, Graphics.HCENTER | Graphics.VCENTER);
            graphics.drawString("3", MapRenderer.screenWidth - 13 - this.offsetX, this.offsetY + 68 + offset, Graphics.TOP | Graphics.LEFT);
         }
      }

      // Up arrow when rows are hidden above.
      if(this.scrollOffset > 0) {
         this.owner.arrowSprites.drawIndexed(graphics, 4, this.offsetX + 13, 73 + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
      }

      // Down arrow when rows are hidden below visibleEnd.
      if(this.visibleEnd < this.entryCount) {
         this.owner.arrowSprites.drawIndexed(graphics, 5, this.offsetX + 13, MapRenderer.screenHeight - 25 - 5 - this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
      }

      // Frames 0 and 1 mean a previous or next entry exists; frames 2 and 3 are drawn when it does
      // not.
      this.owner.arrowSprites.drawIndexed(graphics, this.hasPrevious ? 0 : 2, this.offsetX + 17, 25 + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
      this.owner.arrowSprites.drawIndexed(graphics, this.hasNext ? 1 : 3, MapRenderer.screenWidth - 18 - this.offsetX, 25 + this.offsetY, Graphics.HCENTER | Graphics.VCENTER);
      this.owner.drawFooter(graphics, false, 15 + this.offsetX, 8 + this.offsetY, 12 + this.offsetX);
      
      // The legend shows for 5000 ms after messageStartTime. The first paint after that clears the
      // flag.
      if(TileMap.messageActive) {
         if(TileMap.messageStartTime + 5000L > System.currentTimeMillis()) {
            MapRenderer.drawLegend(graphics);
         } else {
            TileMap.messageActive = false;
         }
      }
   }

   /**
    * A null unit yields a single placeholder row. Otherwise the title is the unit's string and six
    * stat rows go into a 7-row array. The arrows follow listIndex within unitList.
    */
   private void showUnitInfo(final Unit unit) {
      this.title = Main_2.getString(93);
      if(unit == null) {
         this.labels = new String[2][2];
         this.addLine(Main_2.getString(94), "");
      } else {
         this.title = Main_2.getString(unit.serial);
         // age goes up by one in each Unit.increaseLevel and increaseDefense call, so the tag
         // shows while getLevel is ahead of the upgrades taken.
         this.showTag = unit.age < unit.getLevel();
         
         this.labels = new String[7][2];
         this.addLine(Main_2.getString(95), "" + unit.strength);
         this.addLine(Main_2.getString(96), "" + unit.defense);
         this.addLine(Main_2.getString(97), "" + unit.energy + "/" + unit.maxEnergy);
         this.addLine(Main_2.getString(98), "" + unit.movesLeft + "/" + unit.maxMoves);
         this.addLine(Main_2.getString(99), "" + unit.experience);
         this.addLine(Main_2.getString(100), "" + unit.attackRange);
         this.hasPrevious = this.owner.state.listIndex > 0;
         this.hasNext = this.owner.state.listIndex < this.owner.state.world.unitList.size() - 1;
      }
   }

   /**
    * The counter is 1-based. Example: actionIndex 2 of 5 actions gives " (3/5)". The previous/next
    * flags read world.selectedUnit's actionIndex.
    */
   private void showCardInfo(final Unit unit) {
      this.title = Main_2.getString(101);
      if(unit != null && unit.actions.size() > 0) {
         this.subtitle = " (" + (unit.actionIndex + 1) + "/" + unit.actions.size() + ")";
      }

      if(unit != null && unit.actions.size() != 0) {
         this.showPieceInfo((MapObject)unit.actions.elementAt(unit.actionIndex));
         this.hasPrevious = this.owner.state.world.selectedUnit.actionIndex > 0;
         this.hasNext = this.owner.state.world.selectedUnit.actionIndex < this.owner.state.world.selectedUnit.actions.size() - 1;
      } else {
         this.labels = new String[2][2];
         this.addLine(Main_2.getString(94), "");
      }
   }

   /**
    * Shows menu.mapObject and uses menu.cursor within entries for the counter and arrows. Without
    * an object only the placeholder row appears.
    */
   private void showPlayerInfo(final Menu menu) {
      this.title = Main_2.getString(102);
      if(menu.mapObject == null) {
         this.labels = new String[2][2];
         this.addLine(Main_2.getString(94), "");
      } else {
         if(menu.entries.size() > 0) {
            this.subtitle = " (" + (menu.cursor + 1) + "/" + menu.entries.size() + ")";
         }

         this.showPieceInfo(menu.mapObject);
         this.hasPrevious = menu.cursor > 0;
         this.hasNext = menu.cursor < menu.entries.size() - 1;
      }
   }

   /**
    * Types other than 2 and 4 set only the title and add no rows.
    */
   private void showPieceInfo(final MapObject item) {
      this.title = Main_2.getString(item.serial);
      String[] others;
      
      
      switch(item.type) {
         case 2:
            this.icon = this.owner.markerSprites[0];
            this.iconFrame = item.flag;
            // Type 2 rows come from the string array keyed by item.timer, one row per string, in
            // an array one larger.
            others = Main_2.readStringArray(item.timer);
            this.labels = new String[others.length + 1][2];
            
            for(int i = 0; i < others.length; i++) {
               this.addLine(others[i], "");
            }
            
            // Rank 1 adds an hp figure to the title and the last row, scaled by Menu.version as
            // 100, 175 or 300 percent of level. Example: level 40 at version 1 gives 40*175/100 =
            // 70, so " 70hp".
            if(item.rank == 1) {
               final String suffix = " " + (item.level * (Menu.version == 0 ? 100 : (Menu.version == 1 ? 175 : 300)) / 100) + "hp"; 
               this.title += suffix;
               this.labels[others.length - 1][0] += suffix;
            }
            break;
         
         case 4:
            this.icon = this.owner.markerSprites[2];
            this.iconFrame = item.flag - 1;
            this.title = "" + Main_2.getString(item.timer);
            // Four stat rows go into a 5-row array.
            this.labels = new String[5][2];
            this.addLine(Main_2.getString(105), "" + item.power + "%");
            this.addLine(Main_2.getString(106), "" + item.reach);
            this.addLine(Main_2.getString(107), "" + item.moveCost);
            this.addLine(Main_2.getString(108), "" + item.level);
            break;
      }

      // The counter subtitle goes after the type-specific title, and so also after any hp suffix.
      if(this.subtitle != null) {
         this.title += this.subtitle;
      }
   }
}
