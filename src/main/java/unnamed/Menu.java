/*
 * Drives the game's menu screens and the small animation state around the map view. showMenu fills
 * items, the title and the three soft-key labels for a numeric menu id, then sizes a scrolling
 * window from the screen height. moveUp and moveDown move through that window either one entry at
 * a time with a cursor or three lines per page, depending on listMode. handleKey switches the play
 * mode and may divert into a one-time hint through loadLabels. Save-slot names and flags live in
 * static arrays built by initSaveSlots and copied into items for menus 11 and 12, while tick
 * advances the blink counter and, outside mode 0, the world's timers and effects.
 */
package unnamed;

import Main.Main_2;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class Menu {
  /**
   * Play mode. showMenu and loadLabels set it to 0, and handleKey sets up soft keys for values 1
   * to 6.
   */
  public int mode;
  public int prevMode;
  public int listIndex;
   public Unit current;
   public Vector entries;
   public int cursor;
   public MapObject mapObject;
   public TileMap world;
   public int pendingAction;
   public int timer;
  public GridPoint upperBar;
  public GridPoint lowerBar;
  public GridPoint pendingEffect;
  public int effectStep;
  public boolean moving;
  public boolean fading;
  public boolean waiting;
  public int step;
  public GridPoint startAnim;
  public GridPoint endAnim;
  /**
   * Chooses between the two main-menu layouts and the mode-6 soft key; only the value 0 is tested.
   */
  public static int variant;
  public static int version;
  public static Menu instance;
  public static final String[] titleLabels;
  public static final String[] confirmLabels;
  public static final String[] optionsLabels;
  public static final String[] actionLabels;
  public static final String[] shopLabels;
  public static final String[] helpLabels;
   public static String[] saveNames;
   public static byte[] saveFlags;
   public static byte[] saveSlots;
     /**
      * enabled and slotTypes run parallel to items for menus 11 and 12: whether each listed slot's
      * stored flag is 1, and that slot's number.
      */
     public static boolean[] enabled;
      public static byte[] slotTypes;
       /**
        * When true, menu 12 lists slot 0 as well; otherwise the list starts at slot 1.
        */
       public static boolean skipFirstSlot = false;
        public String[] items;
     public String title;
      public int menuId;
      public int top;
      public int left;
  /**
   * Stays -10 until pushMenu first runs; openMenu uses that to skip the sound effect on the very
   * first opening.
   */
  public int previousId = -10;
  public boolean hasChoice = false;
  public boolean extraOption = false;
  public int footerHeight;
  /**
   * Index into items of the highlighted entry, used only in listMode.
   */
  public int cursorPos = 0;
  /**
   * The cursor saved on leaving the main menu (id -1), used to reselect its entry on return.
   */
  public int prevCursor = 0;
  /**
   * True means a cursor picks one entry; false means the text pages three lines at a time with no
   * cursor.
   */
  public boolean listMode = true;
  public int itemCount;
  public int lineHeight;
  /**
   * Index of the first visible entry.
   */
  public int scrollIndex;
  /**
   * Index one past the last visible entry rather than a count: moveDown compares the cursor
   * against visibleCount - 1.
   */
  public int visibleCount;
  public int listHeight;
  /**
   * Number of whole lines that fit in listHeight.
   */
  public int maxRows;
  public int bottomMargin = 0;
  public static final int titleHeight;
  public boolean inputLocked = false;
  public boolean alternate = false;
  /**
   * Bounces through 0, 1, 2, 1, 0 as tick runs, with blinkDir flipping at each end.
   */
  public static int blinkPhase = 0;
  public static int blinkDir = 1;
   public int[] indices = new int[20];
   public int[] counts = new int[20];
   public short[] costs = new short[20];
   public String[] texts = new String[20];
   public String[] hints = new String[20];
   public short[] powers = new short[20];
   public short[] durations = new short[20];
   public short[] ranges = new short[20];
   public int savedPage;
   public int savedRow;
       public String heroName;
       public int heroLevel;
       public String heroTitle;
       public int heroGold;
       public int heroSteps;
       public int bestScore;
        public String itemName;
        public int itemAmount;
       public static int pendingSlot = -1;
         public static int lastSlot;
  public static int selectedSlot;
    public static String lastMessage;
  public String softKeyRight;
  public String softKeyCenter;
  public String softKeyLeft;
  /**
   * Number of save slots, slot 0 included; when initSaveSlots derives it, the value lies between 2
   * and 10.
   */
  public static int slotCount;
     public int savedMode;
      /**
       * One flag per hint id passed to loadLabels, set once that hint has been shown.
       */
      public static boolean[] consumedHints;

  /**
   * Font heights fix the row and footer sizes: a large font 16 pixels high gives a 20-pixel
   * footer. The static instance is set before the TileMap is built.
   */
  public Menu(GameCanvas canvas) {
      this.entries = new Vector(20);
      this.upperBar = new GridPoint();
      this.lowerBar = new GridPoint();
      this.pendingEffect = new GridPoint();
      this.startAnim = new GridPoint();
      this.endAnim = new GridPoint();
      this.footerHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE).getHeight() * 5 / 4;
      this.lineHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
      this.softKeyRight = "";
      this.softKeyCenter = "";
      this.softKeyLeft = "";
      instance = this;
      this.world = new TileMap(canvas);
  }

public final void tick() {
      blinkPhase += blinkDir;
      if(blinkPhase >= 2 || blinkPhase <= 0) {
          blinkDir = -blinkDir;
      }

      // The world animates only while a map mode is active, so in mode 0 only the blink moves; the
      // moving unit steps only when one is set.
      if(this.mode != 0) {
          this.world.tickUnitTimers();
          this.world.tickFadeEffect();
          this.world.tickWaitEffect();
          this.world.tickMoveEffect();
          if(this.world.movingUnit != null) {
              this.world.tickMovement();
          }

      }
  }

/**
 * Shows labels as paged text under id 9 without pushMenu, so previousId keeps the menu it came
 * from; the cursor and title are left as they were.
 */
public final void showList(int x, int y, String[] labels) {
      // Like showMenu, leaving the main menu remembers its cursor for reopening.
      if(this.menuId == -1) {
          this.prevCursor = this.cursorPos;
      }
      this.top = x;
      this.left = y;
      this.items = labels;
      this.menuId = 9;
      // The list gets the screen height left after the title, bottom margin and footer: 320 - 20 -
      // 0 - 20 = 280 pixels at 14 per line gives 20 rows.
      this.listHeight = MapRenderer.screenHeight - titleHeight - this.bottomMargin - this.footerHeight;
      this.scrollIndex = 0;
      this.listMode = false;
      this.itemCount = this.items.length;
      this.maxRows = this.listHeight / this.lineHeight;
      this.visibleCount = this.itemCount >= this.maxRows?this.maxRows:this.itemCount;
      this.setSoftKeys(Main_2.getString(44), "", Main_2.getString(45));
  }

/**
 * Builds the screen for the given id, then reselects the selection, matched without regard to
 * case, by stepping the cursor down to it. Most ids go through pushMenu, which remembers the menu
 * being left in previousId; ids 16, 22, 25, 26 and 28 to 32 set menuId directly.
 */
public final void showMenu(int id, String selection) {
      this.mode = 0;
      // Unlocked first, because the moveDown calls that reselect an entry do nothing while input
      // is locked.
      this.inputLocked = false;
      if(this.menuId == -1) {
          this.prevCursor = this.cursorPos;
      }

      // Reselection counts from the top, so the cursor restarts at 0.
      this.cursorPos = 0;
      int index = 0;
      switch(id) {
      case -1:
        this.pushMenu(id);
        String selected = selection;
        // The size must match the fills below: 4 fixed entries, plus 1 for the extra option, plus
        // 1 or 2 on variant 0. Variant 0 with a loaded world and the extra option gives 7.
        this.items = new String[4 + (this.extraOption?1:0) + (variant == 0?(this.world.loaded?2:1):0)];
        int slot = 0;
        String[] labels = this.items;
        index = slot + 1;
        labels[slot] = Main_2.getString(1);
        if(variant == 0) {
            labels = this.items;
            slot = index++;
            labels[slot] = Main_2.getString(2);
            if(this.world.loaded) {
                labels = this.items;
                slot = index++;
                labels[slot] = Main_2.getString(3);
            }
        }

        if(this.extraOption) {
            this.items[index++] = Main_2.getString(7);
        }

        labels = this.items;
        slot = index;
        index = slot + 1;
        // The last three entries always close the list, so with variant 1 and no extra option the
        // list is string 1 followed by strings 4, 5 and 0.
        labels[slot] = Main_2.getString(4);
        this.items[index++] = Main_2.getString(5);
        this.items[index] = Main_2.getString(0);
        this.title = Main_2.getString(14);
        this.listMode = true;
        this.setSoftKeys(this.hasChoice?Main_2.getString(46):"", "", Main_2.getString(45));
        // Reselects the entry at the remembered cursor by its text, while the list still holds it.
        if(this.prevCursor < this.items.length) {
            selected = this.items[this.prevCursor];
        }

        selection = selected;
        break;
      case 0:
        this.hasChoice = false;
        this.pushMenu(id);
        this.listMode = true;
        this.title = Main_2.getString(15);
        this.items = confirmLabels;
        this.setSoftKeys(Main_2.getString(47), "", Main_2.getString(45));
        break;
      case 1:
        this.pushMenu(id);
        this.items = helpLabels;
        this.title = Main_2.getString(16);
        this.listMode = false;
        this.setSoftKeys("", "", Main_2.getString(45));
        break;
      case 2:
        this.pushMenu(id);
        this.items = optionsLabels;
        this.title = Main_2.getString(17);
        this.listMode = true;
        this.setSoftKeys(Main_2.getString(47), "", Main_2.getString(45));
        break;
      case 3:
        this.pushMenu(id);
        this.items = shopLabels;
        this.title = Main_2.getString(22);
        this.listMode = false;
        this.setSoftKeys("", "", Main_2.getString(45));
        break;
      default:
        switch(id) {
        case 11:
            this.pushMenu(id);
            this.title = Main_2.getString(18);
            Main_2.getSaveSlotCount();
            // Slot 0 is left out: with slotCount 4 the list holds saveNames 1 to 3.
            this.items = new String[slotCount - 1];
            enabled = new boolean[slotCount - 1];
            slotTypes = new byte[slotCount - 1];

            for(int i = 0; i < slotCount - 1; ++i) {
                this.items[i] = saveNames[i + 1];
                enabled[i] = saveFlags[i + 1] == 1;
                slotTypes[i] = saveSlots[i + 1];
            }

            this.listMode = true;
            this.setSoftKeys(Main_2.getString(47), "", Main_2.getString(69));
            break;
        case 12:
            this.pushMenu(id);
            this.title = Main_2.getString(21);
            Main_2.getSaveSlotCount();
            // index is the first slot listed: 0 includes slot 0 and 1 skips it.
            index = skipFirstSlot?0:1;
            this.items = new String[slotCount - index];
            enabled = new boolean[slotCount - index];
            slotTypes = new byte[slotCount - index];

            for(int i = 0; i < slotCount - index; ++i) {
                this.items[i] = saveNames[i + index];
                enabled[i] = saveFlags[i + index] == 1;
                slotTypes[i] = saveSlots[i + index];
            }

            this.listMode = true;
            this.setSoftKeys(Main_2.getString(47), "", "");
            break;
        case 13:
            this.pushMenu(id);
            // The third action appears only with a loaded world.
            this.itemCount = this.world.loaded?3:2;
            this.items = new String[this.itemCount];

            for(int i = 0; i < this.itemCount; ++i) {
                this.items[i] = actionLabels[i];
            }

            this.title = Main_2.getString(19);
            this.listMode = true;
            this.setSoftKeys(Main_2.getString(47), "", Main_2.getString(45));
            break;
        case 14:
        case 15:
            Main_2.stopSound(288);
            this.pushMenu(id);
            // The text comes from the string array chosen by the world's startTurn.
            this.items = Main_2.readStringArray(this.world.startTurn);
            this.title = Main_2.getString(20);
            this.listMode = false;
            this.setSoftKeys("", "", Main_2.getString(45));
            Main_2.playSound(283, 6, true);
            break;
        case 16:
            this.title = Main_2.getString(32);
            this.menuId = 16;
            this.listMode = false;
            this.setSoftKeys("", "", Main_2.getString(45));
            break;
        case 17:
            // Id 17 keeps the items that loadLabels put in place before calling.
            this.pushMenu(id);
            this.title = Main_2.getString(117);
            this.listMode = false;
            this.setSoftKeys(Main_2.getString(118), "", Main_2.getString(45));
            break;
        case 18:
            this.pushMenu(id);
            this.title = Main_2.getString(132);
            this.items = new String[3];
            this.items[0] = Main_2.getString(133);
            this.items[1] = Main_2.getString(134);
            this.items[2] = Main_2.getString(135);
            this.listMode = true;
            this.setSoftKeys(Main_2.getString(47), "", Main_2.getString(45));
            break;
        case 19:
        case 20:
        default:
            break;
        case 21:
            this.pushMenu(id);
            this.items = titleLabels;
            this.title = Main_2.getString(23);
            this.listMode = true;
            this.setSoftKeys("", "", Main_2.getString(45));
            break;
        case 22:
            this.title = Main_2.getString(31);
            this.menuId = id;
            this.setSoftKeys("", "", Main_2.getString(53));
            this.listMode = false;
            break;
        case 23:
        case 24:
        case 27:
        case 33:
            break;
        // Ids 25 and 28, like 16, 17 and 22, keep the items already held, so the sizing below
        // counts those.
        case 25:
            this.title = Main_2.getString(26);
            this.menuId = id;
            this.setSoftKeys(Main_2.getString(51), Main_2.getString(50), Main_2.getString(49));
            this.listMode = true;
            break;
        case 26:
            this.items = new String[5];
            // Each line is a label string with its value appended.
            this.items[0] = new StringBuffer().append(Main_2.getString(54)).append(this.heroName).toString();
            this.items[1] = new StringBuffer().append(Main_2.getString(55)).append(this.heroLevel).toString();
            this.items[2] = new StringBuffer().append(Main_2.getString(56)).append(this.heroTitle).toString();
            this.items[3] = new StringBuffer().append(Main_2.getString(57)).append(this.heroGold).toString();
            this.items[4] = new StringBuffer().append(Main_2.getString(58)).append(this.heroSteps).toString();
            this.title = Main_2.getString(27);
            this.menuId = id;
            if(this.alternate) {
                this.setSoftKeys(Main_2.getString(44), "", "");
            } else {
                this.setSoftKeys(Main_2.getString(44), "", Main_2.getString(52));
            }

            this.listMode = false;
            break;
        case 28:
            this.title = Main_2.getString(28);
            this.menuId = id;
            this.setSoftKeys(Main_2.getString(44), "", Main_2.getString(48));
            this.listMode = true;
            break;
        case 29:
            this.items = new String[2];
            this.items[0] = new StringBuffer().append(Main_2.getString(63)).append(this.itemName).toString();
            this.items[1] = new StringBuffer().append(Main_2.getString(64)).append(this.itemAmount).toString();
            this.title = Main_2.getString(29);
            this.menuId = id;
            this.listMode = false;
            this.setSoftKeys(Main_2.getString(66), "", Main_2.getString(67));
            break;
        case 30:
            this.title = Main_2.getString(30);
            this.menuId = id;
            this.items = new String[]{Main_2.getString(60), Main_2.getString(61), Main_2.getString(62)};
            this.listMode = false;
            this.setSoftKeys(Main_2.getString(44), "", "");
            break;
        case 31:
            this.title = "";
            this.menuId = id;
            this.items = Main_2.readStringArray(230);
            this.setSoftKeys("", "", Main_2.getString(45));
            this.listMode = false;
            break;
        case 32:
            this.title = "";
            this.menuId = id;
            this.items = Main_2.readStringArray(231);
            this.setSoftKeys("", "", Main_2.getString(45));
            this.listMode = false;
        }
      }

      this.itemCount = (byte)this.items.length;
      this.listHeight = MapRenderer.screenHeight - titleHeight - this.bottomMargin - this.footerHeight;
      this.scrollIndex = 0;
      // Menu 26 in alternate mode gives up one row.
      this.maxRows = this.listHeight / this.lineHeight - (this.alternate && this.menuId == 26?1:0);
      this.visibleCount = this.itemCount >= this.maxRows?this.maxRows:this.itemCount;
      // Each step goes through moveDown, which plays its move sound and scrolls the window as a
      // key press would; only the first match counts.
      if(selection != null) {
          for(int i = 0; i < this.itemCount; ++i) {
              if(this.items[i].toLowerCase().equals(selection.toLowerCase())) {
                  for(int j = 0; j < i; ++j) {
                      this.moveDown();
                  }
                  break;
              }
          }
      }

      // Menu 12 shows the right soft key only when the entry under the cursor is disabled; moveUp
      // and moveDown repeat this after every move.
      if(id == 12) {
          this.setSoftKeys(Main_2.getString(47), "", !enabled[this.cursorPos]?Main_2.getString(68):"");
      }

  }

/**
 * In listMode the cursor moves within the window and drags the window up one entry when it sits on
 * the first visible row. Otherwise the page moves back three lines and snaps to the top once
 * scrollIndex is 2 or less: with maxRows 4 and 10 items, scrollIndex 6 goes to 3, then to 0 with
 * visibleCount 4.
 */
public final void moveUp() {
      if(!this.inputLocked) {
          if(this.listMode) {
              if(this.cursorPos > this.scrollIndex) {
                  --this.cursorPos;
                  Main_2.playSound(281, 1, true);
              } else if(this.cursorPos > 0) {
                  --this.cursorPos;
                  --this.visibleCount;
                  --this.scrollIndex;
                  Main_2.playSound(281, 1, true);
              }
          } else {
              // Text shorter than three lines never pages.
              if(this.itemCount < 3) {
                  return;
              }

              if(this.scrollIndex > 2) {
                  Main_2.playSound(281, 1, true);
                  this.visibleCount -= 3;
                  this.scrollIndex -= 3;
              } else {
                  this.visibleCount = this.maxRows < this.itemCount?this.maxRows:this.itemCount;
                  this.scrollIndex = 0;
              }
          }

          if(this.menuId == 12) {
              this.setSoftKeys(Main_2.getString(47), "", !enabled[this.cursorPos]?Main_2.getString(68):"");
          }

      }
  }

/**
 * Mirrors moveUp. In listMode with maxRows 5 and 8 items, a press at cursor 4 moves to 5 and
 * shifts the window to entries 1 to 5. Paging adds three lines until visibleCount reaches
 * itemCount - 2 or more, then pins the window to the last maxRows lines: 10 items with maxRows 4
 * go 4, 7, 10 with scrollIndex 0, 3, 6.
 */
public final void moveDown() {
      if(!this.inputLocked) {
          if(this.listMode) {
              if(this.cursorPos < this.visibleCount - 1) {
                  ++this.cursorPos;
                  Main_2.playSound(281, 1, true);
              } else if(this.cursorPos < this.itemCount - 1) {
                  ++this.cursorPos;
                  ++this.visibleCount;
                  ++this.scrollIndex;
                  Main_2.playSound(281, 1, true);
              }
          } else {
              if(this.itemCount < 3) {
                  return;
              }

              if(this.visibleCount < this.itemCount - 2) {
                  this.visibleCount += 3;
                  this.scrollIndex += 3;
                  Main_2.playSound(281, 1, true);
              } else {
                  this.visibleCount = this.itemCount;
                  this.scrollIndex = this.maxRows < this.itemCount?this.visibleCount - this.maxRows:0;
              }
          }

          if(this.menuId == 12) {
              this.setSoftKeys(Main_2.getString(47), "", !enabled[this.cursorPos]?Main_2.getString(68):"");
          }

      }
  }

/**
 * Remembers the play mode, records whether the main menu offers its left soft key, and opens the
 * main menu with no preset selection.
 */
public final void openMenu(boolean withChoice) {
      this.prevMode = this.mode;
      this.hasChoice = withChoice;
      if(this.previousId != -10) {
          Main_2.playEffect(288);
      }

      this.showMenu(-1, (String)null);
  }

/**
 * Only one level is remembered, so a second push overwrites it.
 */
private void pushMenu(int id) {
      this.previousId = this.menuId;
      this.menuId = id;
  }

private void setSoftKeys(String left, String center, String right) {
      this.softKeyRight = right;
      this.softKeyCenter = center;
      this.softKeyLeft = left;
  }

public final void setItemCount(int count) {
      this.listHeight = MapRenderer.screenHeight - titleHeight - this.bottomMargin - this.footerHeight;
      this.cursorPos = 0;
      this.scrollIndex = 0;
      this.itemCount = count;
      this.maxRows = this.listHeight / this.lineHeight;
      this.visibleCount = this.itemCount >= this.maxRows?this.maxRows:this.itemCount;
  }

/**
 * Kind 0 starts a move animation from the unit's position with an offset chosen by facingX: 0
 * gives (-10, 0), 1 gives (10, 0), 2 gives (10, 5), 3 gives (-10, 5) and any other value (0, 0).
 * Kind 1 starts a fade and sets the canvas-wide inputLocked flag; other kinds do nothing.
 */
public final void applyEffect(Unit unit, int kind) {
      if(kind == 0) {
          this.step = 0;
          this.startAnim.copyFrom(unit.position);
          int offsetY = 0;
          int offsetX = 0;
          if(unit.facingX == 0) {
              offsetX = -10;
          } else if(unit.facingX == 1) {
              offsetX = 10;
          } else if(unit.facingX == 2) {
              offsetX = 10;
              offsetY = 5;
          } else if(unit.facingX == 3) {
              offsetX = -10;
              offsetY = 5;
          }

          this.endAnim.set(offsetX, offsetY);
          this.moving = true;
      } else if(kind == 1) {
          this.timer = 0;
          GameCanvas.inputLocked = true;
          this.upperBar.copyFrom(unit.position);
          this.lowerBar.set(0, 5);
          this.fading = true;
      }
  }

/**
 * Keeps the caller's GridPoint object itself rather than a copy, and restarts the step count.
 */
public final void setPendingEffect(GridPoint point) {
      this.pendingEffect = point;
      this.effectStep = 0;
      this.waiting = true;
  }

/**
 * Modes 1 to 5 first show a one-time hint when the option at hintsOption is on. The early return
 * leaves the soft keys unchanged, and loadLabels sets mode back to 0.
 */
public final void handleKey(int newMode) {
      this.mode = newMode;
      this.world.needsRedraw = true;
      if(newMode == 1 || newMode == 2) {
          if(Main_2.optionFlags[Main_2.hintsOption] && !consumedHints[0]) {
              this.loadLabels((byte)0);
              return;
          }

          this.setSoftKeys(Main_2.getString(70), "", Main_2.getString(71));
      } else if(newMode == 5) {
          if(Main_2.optionFlags[Main_2.hintsOption] && !consumedHints[10]) {
              this.loadLabels((byte)10);
              return;
          }

          this.setSoftKeys(this.mapObject != null?Main_2.getString(76):"", "", Main_2.getString(74));
      } else if(newMode == 4) {
          if(Main_2.optionFlags[Main_2.hintsOption] && !consumedHints[9]) {
              this.loadLabels((byte)9);
              return;
          }

          // The action key appears only when units exist and the current unit has actions.
          this.setSoftKeys(this.world.unitList.size() > 0 && this.current.actions.size() > 0?Main_2.getString(75):"", "", Main_2.getString(74));
      } else if(newMode == 3) {
          if(Main_2.optionFlags[Main_2.hintsOption] && !consumedHints[12]) {
              this.loadLabels((byte)12);
              return;
          }

          // Hint 11 comes only after hint 12 has been seen, and only while the current unit's age
          // is below its level.
          if(Main_2.optionFlags[Main_2.hintsOption] && !consumedHints[11] && this.current.age < this.current.getLevel()) {
              this.loadLabels((byte)11);
              return;
          }

          this.setSoftKeys(this.world.unitList.size() > 0?Main_2.getString(72):"", "", Main_2.getString(73));
      } else if(newMode == 6) {
          // Mode 6 never shows a hint.
          if(variant == 0) {
              this.setSoftKeys("", "", Main_2.getString(187));
          } else {
              this.setSoftKeys("", "", "");
          }
      }

  }

/**
 * Writes four fields in the order loadState reads them back. Any exception stops the writes and is
 * swallowed, so the caller sees no error.
 */
public final void saveState(PacketWriter writer) {
      try {
          writer.writeByte(version);
          writer.writeByte(this.mode);
          writer.writeByte(this.listIndex);
          writer.writeShort(this.world.selectedUnit.value);
      } catch (Exception e) {
      }

  }

public final void loadState(DataReader reader) {
      try {
          version = reader.readByte();
          this.mode = reader.readByte();
          this.listIndex = reader.readByte();
          short unitId = reader.readShort();
          // The stored listIndex picks the current unit from the world's list, and the stored id
          // picks the selected unit.
          this.current = (Unit)this.world.unitList.elementAt(this.listIndex);
          this.world.selectUnit(this.world.unitById(unitId));
      } catch (Exception e) {
      }

  }

/**
 * With nothing stored, the count comes from free space at 7000 per slot, held between 2 and 10:
 * 50000 gives 7, 10000 gives 2 and 200000 gives 10. Slot 0 gets its own name, and every slot
 * starts with flag 1.
 */
public static void initSaveSlots() {
      skipFirstSlot = false;
      int storedCount;
      if((storedCount = Main_2.getSaveSlotCount()) < 0) {
          // No stored slots yet: derive the count from the available storage
          int count;
          if((count = Main_2.freeSpace / 7000) > 10) {
              slotCount = 10;
          } else {
              slotCount = count;
          }

          if(slotCount < 2) {
              slotCount = 2;
          }
      } else {
          slotCount = storedCount;
      }

      saveNames = new String[slotCount];
      saveFlags = new byte[slotCount];
      saveSlots = new byte[slotCount];
      saveNames[0] = Main_2.getString(77);
      saveFlags[0] = 1;
      saveSlots[0] = 0;

      for(int i = 1; i < slotCount; ++i) {
          saveNames[i] = Main_2.getString(78);
          saveFlags[i] = 1;
          saveSlots[i] = (byte)i;
      }

      // Only a fresh setup writes an initial record to each slot.
      if(storedCount < 0) {
          for(int i = 0; i < slotCount; ++i) {
              Main_2.saveGame(i, "1".getBytes());
          }
      }
   }

      /**
       * Each known hint id picks its own string array; an id without a case keeps the current
       * items.
       */
      public final void loadLabels(byte hint) {
          switch(hint) {
          case 0:
              this.items = Main_2.readStringArray(119);
              break;
          case 1:
              this.items = Main_2.readStringArray(124);
              break;
          case 2:
              this.items = Main_2.readStringArray(125);
              break;
          case 3:
              this.items = Main_2.readStringArray(131);
              break;
          case 4:
              this.items = Main_2.readStringArray(126);
              break;
          case 5:
              this.items = Main_2.readStringArray(127);
              break;
          case 6:
              this.items = Main_2.readStringArray(128);
              break;
          case 7:
              this.items = Main_2.readStringArray(129);
              break;
          case 8:
              this.items = Main_2.readStringArray(130);
              break;
          case 9:
              this.items = Main_2.readStringArray(120);
              break;
          case 10:
              this.items = Main_2.readStringArray(121);
              break;
          case 11:
              this.items = Main_2.readStringArray(123);
              break;
          case 12:
              this.items = Main_2.readStringArray(122);
          }

          // mode is saved first because showMenu resets it to 0.
          this.savedMode = this.mode;
          this.showMenu(17, (String)null);
          // Marking the hint after it is shown keeps handleKey from showing it again.
          consumedHints[hint] = true;
          this.mode = 0;
      }

static {
   version = 0;
   titleLabels = new String[]{Main_2.getString(8), Main_2.getString(9), Main_2.getString(10), Main_2.getString(11)};
   confirmLabels = new String[]{Main_2.getString(34), Main_2.getString(35)};
   optionsLabels = new String[]{Main_2.getString(36), Main_2.getString(37), Main_2.getString(39), Main_2.getString(38)};
   actionLabels = new String[]{Main_2.getString(40), Main_2.getString(41), Main_2.getString(42)};
   shopLabels = Main_2.readStringArray(43);
   helpLabels = Main_2.readStringArray(33);
   // The title uses the medium font height times 5/4, the same way the footer uses the large font.
   titleHeight = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() * 5 / 4;
   lastSlot = -1;
   selectedSlot = -1;
   lastMessage = null;
   slotCount = 2;
   // Room for hint ids 0 to 13.
   consumedHints = new boolean[14];
}
}
