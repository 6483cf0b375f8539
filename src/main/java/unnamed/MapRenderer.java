/*
 * Draws every screen of the canvas: an isometric tile map with units, items, path markers and fog,
 * a scrolling menu list, an end screen, a HUD and soft-key labels. The constructor reads the
 * static screen size and links to the canvas state. loadGameAssets then creates the off-screen
 * images and sheets before the first paint. paint picks a screen from state.mode, composes it into
 * frameBuffer and copies that to the given Graphics. On the map, the floor is redrawn into
 * mapBuffer only when the world asks, and the floor, entity and fog passes all share one cache of
 * visible cells, shifted by the world's scroll offset.
 */
package unnamed;

import Main.Main_2;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields hold the sheets, buffers and cell cache; the static fields hold the screen size
 * and display switches, which the static helpers also read.
 */
public final class MapRenderer {
   
    /**
     * Position and size of the message panel drawn by drawLegend; lineHeight is the spacing
     * between its text lines.
     */
    public static int panelX = 20;
    public static int panelY = 100;
    public static int panelWidth = 50;
    public static int panelHeight = 50;
    public static int lineHeight = 10;
    /**
     * Screen size in pixels. It must be set before the constructor runs, because tilesAcross,
     * tilesDown, the off-screen images and every projection read it, and Image.createImage rejects
     * sizes that are not positive.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * When true, fogged cells get the tileImage overlay in drawEffects, and drawEntities skips
     * fogged cells on row or column 0.
     */
    public static boolean showEffects = true;
    public static boolean paused = false;
    public static boolean showTiles = true;
    /**
     * Chooses whether drawFloor renders into mapBuffer, which is kept between frames, or straight
     * into frameBuffer; it also makes loadSprites create the buffers.
     */
    public static boolean useBackBuffer = true;
    public static boolean showDebug = false;
    /**
     * Selects the heroSprite cursor instead of the line-drawn diamond in drawCursor.
     */
    public static boolean useSprites = true;
    /**
     * When set, loadGameAssets loads titleImage and moves the menu title below it through
     * state.bottomMargin.
     */
    public static boolean showTitleBar = false;
    /**
     * Makes the end screen show full images instead of text lines.
     */
    public static boolean hasImages = false;

    
    /**
     * Sheets per terrain type, indexed by draw layer. Slot 0 is the ground, slots 1 to 5 are
     * picked by 1 + terrain level for raised parts, and slot 5 also holds the phase overlay.
     * loadSprites makes slots 1 to 5 of wallSprites and objectSprites share floorSprites' sheets.
     */
    public TileSheet[] floorSprites;
    public TileSheet[] wallSprites;
    public TileSheet[] objectSprites;
    /**
     * Sheets for terrain type 3: slot 0 is the ground, 1 the stacked raised parts, 2 a single
     * raised part (shared with floorSprites[5]), and 3 the phase overlay that layer 5 also uses.
     */
    public TileSheet[] effectSprites;
    /**
     * Slot 0 draws type-2 objects and the pile marker, slot 1 type-3 objects with flags below 10,
     * and slot 2 type-4 objects.
     */
    public TileSheet[] markerSprites;
    public TileSheet iconSprites;
    public TileSheet barSprites;
    public TileSheet selectSprites;
    public TileSheet cursorSprites;
    public TileSheet hitSprites;
    public TileSheet lightSprites;
    public TileSheet deadSprites;
    /**
     * tileImage is the fog overlay; fillImage is the pattern that fillTiled repeats behind labels.
     */
    public Image tileImage;
    public Image fillImage;
    public static Image overlayImage;
    public static Image frameImage;
    public TileSheet arrowSprites;
    public TileSheet alertSprites;
    public TileSheet itemSprites;
    public Image coinImage;
    public Image keyImage;
    public TileSheet exitSprite;
    public Image titleImage = null;
    /**
     * selectorSprite marks the target in the HUD; heroSprite is the sprite form of the map cursor.
     */
    public TileSheet selectorSprite;
    public TileSheet heroSprite;

    
    /**
     * Screen size in cells plus one, using 32 by 16 diamonds, so screenWidth*2/32 equals
     * screenWidth/16. The cache builder scans a grid four times these in each direction.
     */
    public static int tilesAcross;
    public static int tilesDown;

    
    /**
     * The world map, taken from state.world at construction. paint passes it to the draw passes,
     * while drawEntities reads tiles through state.world again.
     */
    private TileMap level;
    public Menu state;
    public GameCanvas canvas;
    public MenuRenderer subScreen = null;

    
    /**
     * Reused list that collectAt fills with the objects on one cell, so drawEntities allocates no
     * list per cell.
     */
    private Vector visibleEntities = new Vector(20);

    
    /**
     * mapBuffer holds the last floor pass and is reused while the world reports no change.
     * frameBuffer is where each frame is composed before a single copy to the screen.
     */
    public Image mapBuffer;
    public Image frameBuffer;
    public Graphics mapGraphics;
    public Graphics frameGraphics;

    
    /**
     * Scratch points shared by drawCursor and the cache builder, so no point is allocated per
     * call; a caller must not keep one across another call.
     */
    private GridPoint screenPoint = new GridPoint(0, 0);
    private GridPoint tilePoint = new GridPoint(0, 0);
    private GridPoint isoPoint = new GridPoint(0, 0);
    public static int frameCounter = 0;

    // grid offsets of the visible cells and their cached screen positions
    private GridPoint[] tileCoords = new GridPoint[400];
    private GridPoint[] tileScreenCoords = new GridPoint[400];
    /**
     * The cell cache is built once, by whichever of drawFloor or drawEffects runs first, and then
     * kept; tileCount is the number of filled slots.
     */
    private boolean needsTileCache = true;
    private int tileCount = 0;

    /**
     * Creates the sheets shared by the map passes, skipping any slot already filled so repeat
     * calls reuse them. The exception is objectSprites and wallSprites, which are replaced each
     * call by fresh arrays with a new slot-0 sheet. It relies on the constructor having allocated
     * floorSprites and effectSprites. An exception stops the remaining loads and is swallowed,
     * leaving later slots null. The collector runs before and after to make room for the images.
     */
    public final void loadSprites() {
        Runtime.getRuntime().gc();
        try {
            if (useBackBuffer) {
                this.createBuffers();
            }


            if ( floorSprites[0] == null) {
                 floorSprites[0] = new TileSheet(236, 0, 2);
            }
            if ( floorSprites[1] == null) {
                 floorSprites[1] = new TileSheet(239, 0, 10);
            }
            if ( floorSprites[2] == null) {
                 floorSprites[2] = new TileSheet(235, 0, 10);
            }
            if ( floorSprites[3] == null) {
                 floorSprites[3] = new TileSheet(240, 0, 10);
            }
            if ( floorSprites[4] == null) {
                 floorSprites[4] = new TileSheet(238, 6, 0);
            }
            if ( floorSprites[5] == null) {
                 floorSprites[5] = new TileSheet(234, 0, 7);
            }


            // Slots 1 to 5 alias floorSprites, so raised parts and overlays look the same on every
            // terrain and only the ground sheet differs.
            this.objectSprites = new TileSheet[6];


              objectSprites[0] = new TileSheet(233, 0, 2);

             objectSprites[1] =  floorSprites[1];
             objectSprites[2] =  floorSprites[2];
             objectSprites[3] =  floorSprites[3];
             objectSprites[4] =  floorSprites[4];
             objectSprites[5] =  floorSprites[5];


            this.wallSprites = new TileSheet[6];


             wallSprites[0] = new TileSheet(243, 0, 2);

             wallSprites[1] =  floorSprites[1];
             wallSprites[2] =  floorSprites[2];
             wallSprites[3] =  floorSprites[3];
             wallSprites[4] =  floorSprites[4];
             wallSprites[5] =  floorSprites[5];



            if ( effectSprites[0] == null) {
             effectSprites[0] = new TileSheet(242, 1, 0);
            }
            if ( effectSprites[1] == null) {
             effectSprites[1] = new TileSheet(256, 6, 0);
            }
             // Assigned every call, so this slot always follows floorSprites[5].
             effectSprites[2] =  floorSprites[5];
            if ( effectSprites[3] == null) {
             effectSprites[3] = new TileSheet(252, 0, 2);
            }
            if ( iconSprites == null) {
             iconSprites = new TileSheet(255, 4, 5);
            }
            if ( barSprites == null) {
             barSprites = new TileSheet(254, 4, 8);
            }
            if ( selectSprites == null) {
             selectSprites = new TileSheet(253, 4, 0);
            }
            if ( cursorSprites == null) {
             cursorSprites = new TileSheet(258, 3, 0);
            }


        } catch (Exception e) {
        }
        Runtime.getRuntime().gc();
    }

  
    /**
     * Derives the cell counts from the static screen size, so screenWidth and screenHeight must
     * already be set. For a 240 by 320 screen, tilesAcross is 240*2/32+1 = 16 and tilesDown is
     * 320/16+1 = 21. It only allocates the sheet arrays; the sheets themselves come from
     * loadGameAssets or loadSprites.
     */
    public MapRenderer(GameCanvas canvas) {
    	this.canvas = canvas;
        tilesAcross = screenWidth * 2 / 32 + 1;
        tilesDown = screenHeight / 16 + 1;
        // Keeps the canvas's state and its world; paint reads the mode and overlay flags from this
        // state every frame.
        this.state = canvas.gameState;
        this.level = state.world;

        markerSprites = new TileSheet[3];
        objectSprites = new TileSheet[6];
        floorSprites = new TileSheet[6];
        effectSprites = new TileSheet[4];
        wallSprites = new TileSheet[6];
  
    }

	/**
	 * Prepares everything paint needs: both off-screen images, the shared sheets through
	 * loadSprites, the remaining sheets and images, and a new subScreen. Each slot is loaded only
	 * when null, so a repeated call refills what an earlier failure left empty. An IOException
	 * stops at the failing item, so later items, subScreen included, keep their old values.
	 */
	public final void loadGameAssets(){
    	// Runs whatever useBackBuffer says, because every screen draws through frameGraphics.
    	// loadSprites calls it again only when useBackBuffer is set, and the null checks make that
    	// second call do nothing.
    	createBuffers();
        try {
            loadSprites();
            if (markerSprites[0] == null) {
                markerSprites[0] = new TileSheet(248, 3, 0);
            }

            if (markerSprites[2] == null) {
                markerSprites[2] = new TileSheet(241, 6, 0);
            }
            
            if (showTitleBar&&titleImage == null) {
                titleImage = Main_2.loadImage(265);
                // Places the menu title five pixels below the title image.
                state.bottomMargin = titleImage.getHeight() + 5;
                
            }
            if (hitSprites == null) {
                hitSprites = new TileSheet(264, 4, 0);
            }
            if(lightSprites == null){
            	lightSprites = new TileSheet(266,2,0);
            }
            
            if (deadSprites == null) {
                deadSprites = new TileSheet(244, 0, 6);
            }
            
            if (selectorSprite==null) {
                selectorSprite = new TileSheet(251, 2, 0);
            }
            if (heroSprite==null) {
            	heroSprite = new TileSheet(232, 0, 3);
            }
            
            if (tileImage==null) {
            	tileImage = Main_2.loadImage(246);
            }

            if (fillImage==null) {
            	fillImage = Main_2.loadImage(237);
            }
            
            if(alertSprites == null){
            	 alertSprites = new TileSheet(249, 0, 5);
            }
            
            if(itemSprites == null){
            	itemSprites = new TileSheet(257,2,0);
            }
            
            if(arrowSprites == null){
            	arrowSprites = new TileSheet(245,6,0);
            }
            
            if(coinImage == null){
            	coinImage = Main_2.loadImage(259);
            }
            

            if(keyImage == null){
            	keyImage = Main_2.loadImage(260);
            }
            
            if(exitSprite == null){
            	exitSprite = new TileSheet(261,3,0);
            }
            
            subScreen = new MenuRenderer(this);
          
        }catch (IOException e) {
        }
         Runtime.getRuntime().gc();
    }


    /**
     * Creates both full-screen images and their Graphics, each only if still null, so repeated
     * calls are cheap and keep the same objects.
     */
    public final void createBuffers() {
        if ( this.mapBuffer == null) {
             this.mapBuffer = Image.createImage(screenWidth, screenHeight);
        }
        if ( this.mapGraphics == null) {
             this.mapGraphics = this.mapBuffer.getGraphics();
        }
        if ( this.frameBuffer == null) {
             this.frameBuffer = Image.createImage(screenWidth, screenHeight);
        }
        if ( this.frameGraphics == null) {
             this.frameGraphics = this.frameBuffer.getGraphics();
        }
    }

    /**
     * Draws the map cursor at focus minus offset, projected with tileToScreen directly. In line
     * mode it draws two nested diamonds, the first with half-width 16 plus Menu.blinkPhase and
     * half-height 8 plus the phase, the second one pixel larger, so the outline grows and shrinks
     * with the phase. With phase 2 the diamonds span 36 by 20 and 38 by 22 pixels.
     */
    private void drawCursor(Graphics g) {
        tilePoint.set(level.focusX-level.offsetX, level.focusY-level.offsetY);
        tileToScreen(tilePoint, screenPoint);

        if (useSprites) {
          heroSprite.drawIndexed(g, Menu.blinkPhase, screenPoint.column, screenPoint.row, Graphics.HCENTER | Graphics.VCENTER);
      } else {
    	  g.setColor(0xff0000);
    	  int blinkX =16+Menu.blinkPhase, blinkY =8+Menu.blinkPhase;
          g.drawLine(screenPoint.column - blinkX , screenPoint.row, screenPoint.column, screenPoint.row - blinkY);
          g.drawLine(screenPoint.column, screenPoint.row - blinkY, screenPoint.column + blinkX, screenPoint.row);
          g.drawLine(screenPoint.column - blinkX, screenPoint.row, screenPoint.column, screenPoint.row + blinkY);
          g.drawLine(screenPoint.column, screenPoint.row + blinkY, screenPoint.column + blinkX, screenPoint.row);
      	blinkX++;blinkY++;
          g.drawLine(screenPoint.column - blinkX , screenPoint.row, screenPoint.column, screenPoint.row - blinkY);
          g.drawLine(screenPoint.column, screenPoint.row - blinkY, screenPoint.column + blinkX, screenPoint.row);
          g.drawLine(screenPoint.column - blinkX, screenPoint.row, screenPoint.column, screenPoint.row + blinkY);
          g.drawLine(screenPoint.column, screenPoint.row + blinkY, screenPoint.column + blinkX, screenPoint.row);
      }

    }

    /**
     * Drawn straight on the screen Graphics after the frame copy, so it lies above everything in
     * frameBuffer; level.cursor is used here directly as pixel coordinates.
     */
    private void drawHud(Graphics g) {
    	
    	drawCursor(g);
        
        if(canvas.hasTarget==1){
        	selectorSprite.drawIndexed(g, canvas.hasTarget, level.cursor.column, level.cursor.row, Graphics.HCENTER | Graphics.VCENTER);
        	// Shown only when both damage values are positive. A 24-pixel black box sits right of
        	// the selector's top, with the minimum one pixel below its top edge and the maximum 12
        	// pixels below, both centred 12 pixels in.
        	if(canvas.minDamage > 0 && canvas.maxDamage > 0){     
        		g.setFont(Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_SMALL));
        		g.setColor(0);
        		g.fillRect(level.cursor.column+selectorSprite.cellWidth/2+4,level.cursor.row-selectorSprite.cellHeight/2-10, 24, 24);

        		g.setColor(0xff2020);
        		g.drawString(""+canvas.minDamage, level.cursor.column+selectorSprite.cellWidth/2+16, level.cursor.row-selectorSprite.cellHeight/2-10+1, Graphics.TOP|Graphics.HCENTER);
        		g.drawString(""+canvas.maxDamage, level.cursor.column+selectorSprite.cellWidth/2+16, level.cursor.row-selectorSprite.cellHeight/2+9+3-10, Graphics.TOP|Graphics.HCENTER);
      		  	}
        } 
    }

    // isometric projection of a grid point onto the screen
    public static void tileToScreen(GridPoint tile, GridPoint screen) {
        // Each grid unit moves 8 pixels across and 4 down, so the cell cache's step of 2 gives the
        // 16 by 8 half-size of a 32 by 16 diamond. On a 240 by 320 screen, (0,0) lands at (120,
        // -80) and (10,10) at (120, 0).
        screen.column = (tile.column - tile.row) * 32 / 4 + screenWidth / 2;
        screen.row = (tile.row + tile.column) * 16 / 4 - screenHeight / 4;
    }

    // inverse of tileToScreen in 8-bit fixed point, rounded
    public static void screenToTile(GridPoint screen, GridPoint tile) {
        // Each result is numerator/2048 in 8-bit fixed point, with half a unit added before the
        // shift so it rounds to the nearest integer. The results are cache-grid coordinates, whose
        // doubled values tileToScreen maps back. On a 240 by 320 screen, pixel (120, 0) gives
        // 10240/2048 = 5 for both, and tileToScreen maps (10,10) back to (120, 0).
        tile.row = ((-64 * screen.column + 32 * screenHeight + 128 * screen.row + 32 * screenWidth << 8) / 2048 + 128) >> 8;
        tile.column = ((64 * screen.column + 32 * screenHeight + 128 * screen.row - 32 * screenWidth << 8) / 2048 + 128) >> 8;
    }

    // layers 1 to 3 are picked by terrain type; 5 and 6 are drawn on their own
    private void drawCell(Graphics g, int x, int y, int tile, int layer) {
        try {
             // phase drives the overlay: 0 means no overlay, otherwise frame phase - 1 is drawn.
             int phase =  TileMap.phase(tile);

            if (layer == 5) {
                if (phase != 0) {
                    // Layer 5 raises the overlay 15 pixels above the cell centre.
                    this.effectSprites[3].drawIndexed(g, phase - 1, x, y - 16 + 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            }

            if (layer == 6) {
                if (showEffects) {
                    g.drawImage(tileImage, x, y, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;
            }

             // Unpacked from the tile: frame picks the ground frame, level picks the raised-part
             // sheet, and owner picks its frame, with 0 drawing none.
             int terrain =  TileMap.terrainType(tile);
             int frame =  TileMap.hasFlagOne(tile);
             int level =  TileMap.terrainLevel(tile);
             int owner =  TileMap.ownerId(tile);

            // Terrain types other than 0 to 3 leave this null; the index below then throws, and
            // the catch ends the call without drawing.
            TileSheet[] sprites = null;
            switch (terrain) {
                case 0:
                    sprites =  floorSprites;
                    break;
                case 1:
                    sprites =  wallSprites;
                    break;
                case 2:
                    sprites =  objectSprites;
                    break;
                case 3:
                    
                    switch (layer) {
                        case 1:
                             effectSprites[0].drawIndexed(g, frame, x, y, Graphics.HCENTER | Graphics.VCENTER);
                            break;
                        case 2:
                            if (owner != 0) {
                                if ( TileMap.isFlagged4(tile)) {
                                    // Stacked parts fold owners above 6 down by five, so owner 8
                                    // draws frame 2; the two halves are drawn 16 pixels apart.
                                    if(owner > 6)
                                        owner-=5;
                                    this.effectSprites[1].drawIndexed(g, owner - 1, x, y +8, Graphics.BOTTOM | Graphics.HCENTER);
                                    this.effectSprites[1].drawIndexed(g, owner - 1, x, y -8, Graphics.BOTTOM | Graphics.HCENTER);
                                } else {
                                    this.effectSprites[2].drawIndexed(g, owner - 1, x, y, Graphics.HCENTER | Graphics.VCENTER);
                                }
                            }
                            break;
                        case 3:
                            if (phase != 0) {
                                this.effectSprites[3].drawIndexed(g, phase - 1, x, y, Graphics.HCENTER | Graphics.VCENTER);
                            }
                            break;
                    }
                    return;
            }
            switch (layer) {
                case 1:
                    sprites[0].drawIndexed(g,  frame, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    break;
                case 2:
                    if (owner != 0) {
                        // 1 + level must stay within 1 to 5. drawFloor sends levels 0 and 2 here
                        // and drawEntities the others, so flat parts live in the cached floor
                        // while raised ones are drawn in order with units.
                        sprites[1 + level].drawIndexed(g, owner - 1, x, y + 8, Graphics.BOTTOM | Graphics.HCENTER);
                    }
                    break;
                case 3:
                    if (phase != 0) {
                        sprites[5].drawIndexed(g,  phase - 1, x, y, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    break;
            }
        } catch (Exception ex) {
        }
    }

 
    /**
     * Walks the cached cells in cache order, shifted by the world offset, and for each cell inside
     * the map draws what must mix with units: raised terrain, items, units, path markers and three
     * timed animations. selective is passed on to drawMonster as drawSelected. Tiles are read from
     * state.world rather than the level argument, so both must be the same map.
     */
    private void drawEntities(Graphics g, TileMap level, boolean selective) {
        int count = 0;
        MapObject obj = null;
        Unit unit = null;
        int layer;
        GridPoint cursor = new GridPoint();
        GridPoint position = new GridPoint();

        for (int i = 0; i < this.tileCount; i++) {      
            // The world offset is halved onto the cache grid, whose cells are two projection units
            // apart; with offsetX 6, every cell shifts by 3 columns.
            cursor.set(this.tileCoords[i].column + (level.offsetX >> 1), this.tileCoords[i].row + (level.offsetY >> 1));            
            if (!cursor.inBounds(level.rows, level.cols)) {
                continue;
            }

             short tile = this.state.world.tiles[cursor.column][cursor.row];
            position.copyFrom(this.tileScreenCoords[i]);

            // Fogged cells on row or column 0 are left entirely to drawEffects, which covers them
            // and the strip beyond.
            if(showEffects && TileMap.isFogged(tile) && (cursor.column == 0 || cursor.row == 0)){
            	continue;
            }

            // Flagged type-3 cells with a phase draw only the raised overlay and skip items and
            // units.
            if ( TileMap.terrainType(tile) == 3 &&  TileMap.isFlagged8(tile) &&  TileMap.phase(tile) != 0) {
                drawCell(g, position.column, position.row, tile, 5);
            } else {

             layer =  TileMap.terrainLevel(tile);
            if (layer != 0 && layer != 2) { 
                drawCell(g, position.column, position.row, tile, 2);
            }

            if ( TileMap.isOccupied(tile)) {         
                if ((count = this.state.world.collectAt(this.visibleEntities, cursor, true, false)) > 0) {
                    // With more than one object, only type-3 objects are drawn, topped by the pile
                    // marker (markerSprites[0] frame 2); a single object is drawn whatever its
                    // type.
                    if (this.visibleEntities.size() > 1) {
                        for (int k = 0; k < count; k++) {
                            obj = (MapObject)  this.visibleEntities.elementAt(k);
                            if (obj.type == 3) {
                                this.drawItem(g, position.column, position.row, obj);
                            }
                        }
                        this.markerSprites[0].drawIndexed(g, 2, position.column, position.row, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        this.drawItem(g, position.column, position.row, (MapObject)  this.visibleEntities.firstElement());
                    }
                }
                // Units are drawn after items so they cover them.
                if ((unit = this.state.world.unitAt(cursor)) != null) {
                    this.drawMonster(g, position.column, position.row, unit, selective, true);
                }
            }
            }

            if( (Menu.variant == 0 || this.state.mode != 6) &&  TileMap.isOnPath(tile)) { 
            	// Counts the steps left from this cell to the path end, one fewer while the unit
            	// is between cells, and each step costs two moves. Example: a path of 5, this cell
            	// at index 1 and the unit at rest give 4 steps. With 8 or more moves left the cell
            	// shows frame 2; below 8 it shows frame 3.
            	int size  =  this.state.world.selectedUnit.queues[0].size() -  this.state.world.selectedUnit.indexOfPosition(cursor) - (this.state.world.selectedUnit.position.equals(this.state.world.selectedUnit.moveCursor)?0:1);

            	if(size *2 <= this.state.world.selectedUnit.movesLeft){
            		this.alertSprites.drawIndexed(g, 2, position.column, position.row, Graphics.HCENTER | Graphics.VCENTER);
            	}else{
            		this.alertSprites.drawIndexed(g, 3, position.column, position.row, Graphics.HCENTER | Graphics.VCENTER);
            	}
            }

            if (this.state.fading && this.state.upperBar.equals(cursor)) {
                // Alternates frames 2 and 3 every 50 timer units, shifted by lowerBar and lifted
                // 20 pixels.
                int fade = this.state.timer / 50 % 2;
                this.selectSprites.drawAligned(g, 2+fade, 0, position.column+this.state.lowerBar.column, position.row-20+this.state.lowerBar.row, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (this.state.moving && this.state.startAnim.equals(cursor)) {
                // Alternates frames 0 and 1 every 50 step units at startAnim, shifted by endAnim
                // and lifted 20 pixels.
                int move = this.state.step / 50 % 2;
                this.selectSprites.drawAligned(g, move, 0, position.column+this.state.endAnim.column, position.row-20+this.state.endAnim.row, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (this.state.waiting && this.state.pendingEffect.equals(cursor)) {
                // Cycles frames 0, 1 and 2 every 33 effectStep units.
                int effect = this.state.effectStep / 33 % 3;            
                this.cursorSprites.drawAligned(g, effect, 0,  position.column, position.row, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    

 
    /**
     * Builds the cell cache on first use, then clears the target to black. For each in-map cell it
     * draws the ground, the flat raised parts (levels 0 and 2) and the overlay; type-3 cells get
     * only their ground here. In back-buffer mode the result goes to mapBuffer and is reused until
     * the world asks for a redraw.
     */
    private void drawFloor(Graphics g, TileMap level) {
        GridPoint position = new GridPoint();
        GridPoint cursor = new GridPoint();

        if (this.needsTileCache) {
            GridPoint tile;
            // Scans a grid four times the screen in cells each way and keeps cells whose projected
            // diamond touches the screen; on a 240 by 320 screen that is 64 by 84 candidates. The
            // order of kept cells, outer loop first, is the draw order of every pass, so it
            // decides which cells overlap.
            for (int ty = -tilesAcross * 2; ty < tilesAcross * 2; ty++) {
                for (int tx = -tilesDown * 2; tx < tilesDown * 2; tx++) {
                     tile = new GridPoint(ty, tx);
                    isoPoint.set(ty * 2, tx * 2);
                    tileToScreen(isoPoint, position);

                    if (!isOffScreen(position)) {
                     this.tileCoords[ this.tileCount] = tile;
                     // A copy is stored because position is reused for the next candidate.
                     this.tileScreenCoords[ this.tileCount] = new GridPoint(position);
                     this.tileCount++;
                    }
                }
            }
             this.needsTileCache = false;
        }

        // Holds g's monitor for the pass, excluding other code that synchronizes on the same
        // Graphics.
        synchronized (g) {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight); 
            g.setColor(0);
            for (int i = 0; i < this.tileCount; i++) {
                cursor.set(this.tileCoords[i].column + (level.offsetX >> 1), this.tileCoords[i].row + (level.offsetY >> 1));
                if (!cursor.inBounds(level.rows, level.cols)) {
                    continue;
                }
                 short tile = level.tiles[cursor.column][cursor.row];
                position.copyFrom(this.tileScreenCoords[i]);

                drawCell(g, position.column, position.row, tile, 1);
                if ( TileMap.terrainType(tile) == 3) {
                    continue;
                }

                int layer =  TileMap.terrainLevel(tile);
                if (layer == 0 || layer == 2) { 
                    drawCell(g, position.column, position.row, tile, 2);
                }
                drawCell(g, position.column, position.row, tile, 3);
            }
        }
    }

 
    /**
     * Lays the fog image over fogged cells when showEffects is set. It shares the cache-building
     * step with drawFloor, so either may run first.
     */
    private void drawEffects(Graphics g, TileMap level) {
        GridPoint position = new GridPoint();
        GridPoint cursor = new GridPoint();

        if (this.needsTileCache) {
            GridPoint tile;
            for (int ty = -tilesAcross * 2; ty < tilesAcross * 2; ty++) {
                for (int tx = -tilesDown * 2; tx < tilesDown * 2; tx++) {
                     tile = new GridPoint(ty, tx);
                    isoPoint.set(ty * 2, tx * 2);
                    tileToScreen(isoPoint, position);

                    if (!isOffScreen(position)) {
                     this.tileCoords[ this.tileCount] = tile;
                     this.tileScreenCoords[ this.tileCount] = new GridPoint(position);
                     this.tileCount++;
                    }
                }
            }
             this.needsTileCache = false;
        }

        synchronized (g) {
            for (int i = 0; i < this.tileCount; i++) {
                cursor.set(this.tileCoords[i].column + (level.offsetX >> 1), this.tileCoords[i].row + (level.offsetY >> 1));
                if (!cursor.inBounds(level.rows, level.cols)) {
                    continue;
                }
                 short tile = level.tiles[cursor.column][cursor.row];
                position.copyFrom(this.tileScreenCoords[i]);

                if (TileMap.isFogged(tile) && showEffects) {
                    drawCell(g, position.column, position.row, tile, 6);
                    // A fogged edge cell also covers the cell just outside the map. One column
                    // back is 16 pixels left and 8 up, and one row back is 16 right and 8 up,
                    // matching a two-unit step in tileToScreen.
                    if(cursor.column == 0 ){                    
                    	drawCell(g, position.column - 16, position.row-8, tile, 6);
                    }else if(cursor.row == 0){
                    	drawCell(g, position.column + 16, position.row-8, tile, 6);
                    }
                }
             }
        }
    }

 
    /**
     * Draws a unit at a cell's pixel position. drawBoard adds the board extras: the move slide,
     * the status ring, facing-based frames, and the energy and move bars. Without it, only the
     * icon and bar sheet are drawn, with a fixed column and row. drawSelected false hides the
     * selected unit.
     */
    private void drawMonster(Graphics g, int x, int y, Unit monster, boolean drawSelected, boolean drawBoard) {
        if (!drawSelected && monster == this.state.world.selectedUnit) {
            return;
        }

        int effect = 0;
        if(drawBoard){
        if (!monster.position.equals(monster.moveCursor)) {
        	// While moving, the unit slides from position toward moveCursor by idleTicks percent
        	// of one cell step. A delta of (1,0) is 16 by 8 pixels, so at idleTicks 50 the unit
        	// sits 8 right and 4 down. The walk frame advances every stepSize ticks and wraps at
        	// four.
        	int startCol = monster.moveCursor.column - monster.position.column;
        	int startRow = monster.moveCursor.row - monster.position.row;
        	int tileX = ((startCol - startRow) * 32 / 2) ;
        	int tileY = ((startCol + startRow) * 16 / 2) ;
        	x += tileX * monster.idleTicks / 100 ;
        	y += tileY * monster.idleTicks / 100 ;
        	effect = (monster.idleTicks / TileMap.stepSize) % 4;
        } 
        else {
          	// At rest, the ring shows frame 0 for the selected unit, 4 once the unit has finished,
          	// and 1 otherwise.
          	this.alertSprites.drawIndexed(g, (monster == this.state.world.selectedUnit)?0:((monster.finished)?4:1), x, y+2, Graphics.HCENTER | Graphics.VCENTER);
        }
        }
        if (monster.energy > 0) {
        	int offset = -3;
        	// Facings 1 and 2 shift the icon 3 pixels right; other facings shift it 3 left. Icon
        	// and bar share one anchor line, with the icon above it and the bar below.
        	if((drawBoard ) && (monster.facingX == 1 || monster.facingX == 2)){
        		offset =3;
        	}
            // Team 0 uses its flag row in variant 0 and row 0 otherwise; other teams use
            // row 2 + team. Off the board the icon uses column 3.
            this.iconSprites.drawAligned(g, drawBoard ? monster.facingX : 3, (monster.team == 0) ? ((Menu.variant == 0) ? monster.flag : 0) : 2 + monster.team, x + offset, y - this.barSprites.cellHeight + 4, Graphics.BOTTOM | Graphics.HCENTER);
            this.barSprites.drawAligned(g, effect, drawBoard ?  monster.facingY:0, x, y - this.barSprites.cellHeight + 4, Graphics.TOP | Graphics.HCENTER);
        }
        if(!drawBoard){
        	return;
        }
        g.setColor(0x00FF0000);
        // The energy bar is 20 pixels at full. Integer division can reach 0, so a living unit
        // keeps at least 1 pixel: energy 3 of 100 gives 0, shown as 1. maxEnergy, and maxMoves for
        // team 0, must be non-zero.
        int w = monster.energy*20/monster.maxEnergy;
        if(w==0 && monster.energy>0) w =1;
        g.fillRect ( x - 10, y - iconSprites.cellHeight / 2 - 15, w,2);
        if(monster.team == 0){
            g.setColor( 0xFF);
            w = monster.movesLeft*20/monster.maxMoves;
            g.fillRect (  x - 10, y - iconSprites.cellHeight / 2 - 17,w,2);
        }
        if (monster.pushed) {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_MEDIUM));
            g.setColor(0xff0000);
            // The knockback number rises 3 pixels for every 10 pushStep.
            g.drawString(""+monster.knockback, x,  y -10-3*monster.pushStep/10, Graphics.BOTTOM|Graphics.HCENTER);
        }
    }

    /**
     * Picks a sheet and frame from the object's type and flag. For type 3 the checks run from the
     * highest band down, so 41 is tested before the band from 30 up. Flags of 60 and up draw dead
     * frames; 50 to 59 draw hit frames 16 right and 16 up; 41 draws one fixed floor frame; below
     * 10 draws marker frames. 31 to 40 and 42 to 49 draw item frame flag - 31. Flags 10 to 29 draw
     * nothing.
     */
    private void drawItem(Graphics g, int x, int y, MapObject obj) {
        if ( obj.type == 2) {
            this.markerSprites[0].drawIndexed(g,  obj.flag, x, y, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }

        if (obj.type == 3) {
            if ( obj.flag >= 60) {
                this.deadSprites.drawIndexed(g,  obj.flag - 60, x, y, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }

            if ( obj.flag >= 50) {
                this.hitSprites.drawIndexed(g, obj.flag - 50, x + 16, y - 16, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }
            
          
            if( obj.flag == 41){
            	this.floorSprites[4].drawIndexed(g, 1, x, y + 8, Graphics.BOTTOM | Graphics.HCENTER);
            	return;
            }

            if ( obj.flag < 10) {
                this.markerSprites[1].drawIndexed(g,  obj.flag, x, y, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }


            if (obj.flag >= 30) {
                this.itemSprites.drawIndexed(g,  obj.flag - 31, x, y - 8, Graphics.HCENTER | Graphics.VCENTER);
                return;
            }    	
        }
        
        else if (obj.type == 4) {
            this.markerSprites[2].drawIndexed(g,  obj.flag - 1, x, y, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
    }

  
    /**
     * Composes one frame into frameBuffer according to state.mode, then copies it to g. Map modes
     * 1, 2 and 6 draw the map frame. Modes 3 to 5 delegate to subScreen, mode 0 draws the menu
     * list and mode 8 the end screen. Any other mode leaves frameBuffer as it was, so the previous
     * frame is shown again.
     */
    public final void paint(Graphics g) {
        switch ( state.mode) {
            case 0:
                drawMenuList( this.frameGraphics);
                break;

            case 1:
            case 2:
            case 6:
                // needsRedraw is cleared after the redraw, so an unchanged world reuses
                // mapBuffer.
                if (  this.state.world.needsRedraw) {
                    if (useBackBuffer) {
                         this.drawFloor( this.mapGraphics,  this.level);
                    } else {
                         this.drawFloor( this.frameGraphics,  this.level);
                    }
                     this.state.world.needsRedraw = false;
                }

                // Copies the cached floor under everything drawn afterwards, every frame.
                if ( this.mapBuffer != null) {
                     this.frameGraphics.drawImage( this.mapBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                 
                // Entities go over the floor and fog goes last, so fogged cells hide what stands
                // on them.
                this.drawEntities( this.frameGraphics,  this.level, true);
                this.drawEffects( this.frameGraphics, this.level);
                // The light indicator at the bottom centre shows frame 1 once the level has ended,
                // else frame 0.
                this.lightSprites.drawIndexed(frameGraphics, (level.ended)?1:0,screenWidth/2, screenHeight, Graphics.HCENTER|Graphics.BOTTOM);
                
                if(this.state.world.selectedUnit != null){
	                this.drawHealthBar( this.frameGraphics,  this.state.world.selectedUnit, screenWidth, 0);
	                // Shows the selected unit's current action, picked by actionIndex, only when
	                // the unit has any actions.
	                if(this.state.world.selectedUnit.actions.size()>0) this.drawItemLabel(frameGraphics, (MapObject)this.state.world.selectedUnit.actions.elementAt(this.state.world.selectedUnit.actionIndex), 0, 0);
                }
                // Each soft-key background is 4 pixels wider and taller than its label and sits on
                // the bottom edge; an empty label gets no background.
                int xoffset = 0; int softW = Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_MEDIUM).stringWidth( this.state.softKeyLeft)+4;
                int yoffset = screenHeight-Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_MEDIUM).getHeight()-4;
                if(!"".equals(this.state.softKeyLeft)){
                	fillTiled( this.frameGraphics, xoffset, yoffset,softW, Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_MEDIUM).getHeight()+4);
                }
              softW = Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_MEDIUM).stringWidth( this.state.softKeyRight)+4;
                xoffset = screenWidth-softW;
                if(!"".equals(this.state.softKeyRight)){
                	fillTiled( this.frameGraphics, xoffset, yoffset,softW,  Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_MEDIUM).getHeight()+4);
                }
               
                if(state.world.triggerLimit > 0){
                	// The counter reads elapsed/limit, for example 3/10, on a background centred
                	// at the top.
                	String counter = ""+(state.world.elapsed)+"/"+state.world.triggerLimit;
                	softW = Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_SMALL).stringWidth( counter)+4;
                	yoffset = Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_SMALL).getHeight()+4;
                	fillTiled( this.frameGraphics, (screenWidth-softW)>>1, 0,softW, yoffset);
                	this.frameGraphics.drawString(counter, (screenWidth)/2, 0, Graphics.TOP|Graphics.HCENTER);
                }
                
                // Soft keys on the map always use the grey style.
                this.drawFooter( this.frameGraphics, true, 2, 0, 2);
                if(state.mode == 6){
	                this.frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_SMALL));
	                this.frameGraphics.setColor(0xcccccc);
	                this.frameGraphics.drawString(Main_2.getString(83), screenWidth>>1, 10, Graphics.TOP|Graphics.HCENTER);
                }
                // the legend stays up for five seconds
                if (  TileMap.messageActive) {
                    if (  TileMap.messageStartTime + 5000L > System.currentTimeMillis()) {
                         drawLegend( this.frameGraphics);
                    } else {
                         TileMap.messageActive = false;
                    }
                }
                break;
   
            case 3:
            case 4:
            case 5:
                if (  this.subScreen == null) {
                     // The first paint in these modes only creates and resets the sub-screen;
                     // drawing starts on the next frame, and until then frameBuffer keeps its
                     // previous contents.
                     this.subScreen = new MenuRenderer(this);
                     this.subScreen.reset();
                } else {
                     this.subScreen.paint( this.frameGraphics);
                }
                break;
    
            case 8:
            	this.drawEndScreen( this.frameGraphics);

                break;
        }
 
        // Debug figures: free, total and used heap on the right, Main_2.freeSpace on the left.
        if (showDebug) {
            frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL));
            frameGraphics.setColor(0xFF, 0, 0);
            frameGraphics.drawString("" + Runtime.getRuntime().freeMemory(), screenWidth - 10, 10, Graphics.TOP | Graphics.RIGHT);
            frameGraphics.setColor(0, 0, 0xFF);
            frameGraphics.drawString("" + Runtime.getRuntime().totalMemory(), screenWidth - 10, 20, Graphics.TOP | Graphics.RIGHT);
            frameGraphics.setColor(0, 0, 0xFF);
            frameGraphics.drawString("" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()), screenWidth - 10, 30, Graphics.TOP | Graphics.RIGHT);
            frameGraphics.setFont(Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL));
            frameGraphics.setColor(0xFF, 0, 0);
            frameGraphics.drawString("" + Main_2.freeSpace, 10, 10, Graphics.TOP | Graphics.LEFT);
            frameGraphics.setColor(0, 0, 0xFF);
        }
        g.drawImage(this.frameBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        // The HUD goes on g after the copy, outside frameBuffer, and only in modes 1 and 2.
        if(state.mode == 2 || state.mode == 1){
        	drawHud(g);
        }
   }
    
    /**
     * pendingAction 1 selects one outcome and any other value the other. Each outcome shows
     * centred text when hasImages is false, or a centred image otherwise. The image is loaded on
     * every call, and a null image leaves only the black fill.
     */
    private void drawEndScreen(Graphics g){
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xff0000);
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_LARGE));
        if(state.pendingAction == 1){
        	if(!hasImages){
                g.drawString(""+Main_2.getString(86), screenWidth>>1, screenHeight/2-g.getFont().getHeight()/2+g.getFont().getHeight(), Graphics.TOP|Graphics.HCENTER);
        		return;
        	}
        	Image image = Main_2.loadImage(263);
        	if(image != null){
        		// Subtraction binds tighter than the shift, so (screenWidth - width) >> 1 centres
        		// the image.
        		g.drawImage(image, screenWidth-image.getWidth()>>1, screenHeight-image.getHeight()>>1, Graphics.LEFT|Graphics.TOP);
        	}else{
        		return;
        	}	
        	
        }else{
        	if(!hasImages){
        		g.drawString(Main_2.getString(85), screenWidth>>1, screenHeight/2-g.getFont().getHeight()/2, Graphics.TOP|Graphics.HCENTER);
        		g.drawString(""+Main_2.getString(87), screenWidth>>1, screenHeight/2-g.getFont().getHeight()/2+g.getFont().getHeight(), Graphics.TOP|Graphics.HCENTER);
        		return;
        	}
        	Image image = Main_2.loadImage(262);
        	if(image != null){
        		g.drawImage(image, screenWidth-image.getWidth()>>1, screenHeight-image.getHeight()>>1, Graphics.LEFT|Graphics.TOP);
        	}
        	else{
        		return;
        	}
        }
    }

    /**
     * Draws the current menu: the title image and title, an optional warning line, the visible
     * rows from scrollIndex up to visibleCount, scroll arrows and soft keys in their enabled
     * colours. A locked input state shows only the paused message.
     */
    private void drawMenuList(Graphics g) {
        // The width of 16 small characters; menu 1 left-aligns its items in a column this wide,
        // centred on the screen.
        int iwidth = Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL).stringWidth("1234567890123456");
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (state.inputLocked) {
            drawPausedMessage(g);
            return;
        }

        if (titleImage != null) {
            g.drawImage(titleImage, screenWidth - titleImage.getWidth() >> 1, 0, Graphics.LEFT | Graphics.TOP);
        }

        g.setFont(Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_MEDIUM));
        g.setColor(0xcccccc);
        g.drawString(state.title, screenWidth >> 1, state.bottomMargin, Graphics.TOP | Graphics.HCENTER);

        int y = state.bottomMargin + state.titleHeight;

        if(state.alternate && state.menuId == 26){
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_MEDIUM));
            g.setColor(0xFF, 0, 0);
            g.drawString(Main_2.getString(88), screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            y+=state.lineHeight;
        }
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        // centre the visible rows inside the list area
        y += (state.listHeight - (state.visibleCount - state.scrollIndex) * state.lineHeight>>1);
        // An up arrow appears 5 pixels above the first row whenever rows are scrolled off the top.
        // The centring step above halves the whole difference, because the shift binds loosest:
        // listHeight 100 with four 15-pixel rows adds 20.
        if (state.scrollIndex > 0) {
        	this.arrowSprites.drawIndexed(g, 4, screenWidth>>1, y - 5, Graphics.HCENTER|Graphics.VCENTER);
        }
        for (int i = state.scrollIndex; i < state.visibleCount; ++i) {
            // The cursor row, or every row of menu 9, is drawn larger and brighter.
            if ((state.listMode && i == state.cursorPos) || state.menuId == 9) {
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_MEDIUM));
                g.setColor(0xFFFF33);
            } else {
                g.setFont(Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_SMALL));
                g.setColor(0xCCCC33);
            }
            // Centres text of any font height on the fixed line pitch.
            int yoffset = y - (g.getFont().getHeight() - state.lineHeight >> 1);

            // Layouts by menu: 22 puts text left and cost/range right; 28 puts hint left and power
            // x duration right; 25 uses three columns at 1, at 70 and at the right edge; 2 puts
            // the item left and an on/off string from optionFlags right.
            if(state.menuId == 22){
            	   g.drawString(state.texts[ i], 3, yoffset, Graphics.LEFT|Graphics.TOP);
            	   g.drawString(""+ state.costs[ i]+"/"+ state.ranges[ i],  screenWidth - 3, yoffset, Graphics.RIGHT|Graphics.TOP);
            }else if(state.menuId == 28){
         	   g.drawString( state.hints[ i], 3, yoffset, Graphics.LEFT|Graphics.TOP);
         	   g.drawString(""+ state.powers[ i]+"x"+ state.durations[ i],  screenWidth - 3, yoffset, Graphics.RIGHT|Graphics.TOP);
            }else if(state.menuId == 25){
          	   g.drawString( state.texts[ i],1, yoffset, Graphics.LEFT|Graphics.TOP);
          	   g.drawString(""+ state.costs[ i],70, yoffset, Graphics.LEFT|Graphics.TOP);
          	   g.drawString( state.hints[ i],screenWidth, yoffset, Graphics.RIGHT|Graphics.TOP);
          }else if(state.menuId == 2){
                  	  g.drawString( state.items[ i], 20, yoffset, Graphics.LEFT|Graphics.TOP);
	          g.drawString(Main_2.optionFlags[i]? Main_2.getString(89):
	        			  Main_2.getString(90), screenWidth-20, yoffset, Graphics.RIGHT|Graphics.TOP);
         }else if(state.menuId == 1){
                	  g.drawString( state.items[ i], screenWidth-iwidth>>1, yoffset, Graphics.LEFT|Graphics.TOP);
          }else if(state.menuId != 12 && state.menuId != 11){
          	  g.drawString( state.items[ i], screenWidth>>1,  yoffset, Graphics.TOP|Graphics.HCENTER);
          }else{
                    g.drawString( state.items[ i], screenWidth >> 1, yoffset, Graphics.TOP | Graphics.HCENTER);
         }
           
            y += state.lineHeight;
        }
        // A down arrow appears when the list holds more items than the last visible index.
        if(state.visibleCount<state.itemCount){
        	arrowSprites.drawIndexed(g, 5 , screenWidth>>1, y + 5, Graphics.HCENTER|Graphics.VCENTER);
        }

        drawFooter(g, false, 2, 0, 2);
    }

    /**
     * Draws the three soft-key labels along the bottom, lifted by yoffset, with the left one inset
     * by xoffset and the right one by loffset; disabled turns all three grey.
     */
    public final void drawFooter(Graphics g, boolean disabled, int xoffset, int yoffset, int loffset) {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_MEDIUM));
        g.setColor(disabled ? 0xDDDDDD : 0xFF6600);
        g.drawString(state.softKeyLeft, xoffset, screenHeight - yoffset, Graphics.LEFT | Graphics.BOTTOM);
        g.setColor(disabled ? 0xDDDDDD : 0xFFCC33);
        g.drawString(state.softKeyCenter, screenWidth >> 1, screenHeight - yoffset, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(disabled ? 0xDDDDDD : 0xCCFF33);
        g.drawString(state.softKeyRight, screenWidth - loffset, screenHeight - yoffset, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Draws the static panel with a one-pixel bevel just outside it, light on top and left and
     * dark on bottom and right. Every TileMap message is then centred, one per lineHeight. The
     * first line starts 90 percent of lineHeight below the top, which is 9 pixels at the default
     * 10. Lines are not clipped to panelHeight.
     */
    public static void drawLegend(Graphics g) {

        g.setColor(0);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);

        int leftX = panelX - 1;
        int topY = panelY - 1;
        int rightX = panelX + panelWidth;
        int bottomY = panelY + panelHeight;

        g.setColor(0xFFFF33);
        g.drawLine(leftX, topY, rightX, topY);
        g.drawLine(leftX, topY, leftX, bottomY);

        g.setColor(0x666600);
        g.drawLine(leftX, bottomY, rightX, bottomY);
        g.drawLine(rightX, topY, rightX, bottomY);

        int textY = panelY + lineHeight * 90 / 100;

        g.setFont(Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_SMALL));
        g.setColor(0xFFFF33);
        for (int i = 0; i < TileMap.messages.length; i++) {

            g.drawString(TileMap.messages[i], panelX + (panelWidth >> 1), textY, Graphics.TOP | Graphics.HCENTER);
            textY += lineHeight;
        }
    }

    /**
     * A cell counts as visible when its 32 by 16 bounding box overlaps the screen. The bottom
     * limit is 16 pixels lower, so cells just below the edge, whose tall parts reach upward, stay
     * in the cache.
     */
    private static boolean isOffScreen(GridPoint point) {
        return (point.column + 16 <= 0 || point.row + 8 <= 0 || point.column - 16 >= screenWidth || point.row - 8 >= screenHeight + 16);
    }

    /**
     * Draws two lines, the first ending at the vertical centre and the second starting there.
     */
    public static void drawPausedMessage(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE, 0, Font.SIZE_LARGE));
        g.setColor(0xFF, 0, 0);
        g.drawString(Main_2.getString(92), screenWidth >> 1, (screenHeight >> 1) - g.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
        g.drawString(Main_2.getString(91), screenWidth >> 1, screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Draws a 34 by 18 tiled background starting two pixels up and left of the point, then the
     * icon for type 2 or 4; other types show the background alone.
     */
    private void drawItemLabel(Graphics g, MapObject item,int x, int y) {
        fillTiled(g, x-2, y-2,34,18);

        if ( item.type == 2) {
             this.markerSprites[0].drawAligned(g,  item.flag, 0, x, y, Graphics.LEFT | Graphics.TOP);
            return;
        }
        
        if ( item.type == 4) {
            this.markerSprites[2].drawAligned(g,  item.flag - 1, 0, x, y, Graphics.LEFT | Graphics.TOP);
            return;
        }       
        
    }

    /**
     * Draws a badge whose right edge is x: the team icon in column 3, plus the amount by which
     * getLevel exceeds age, when it does. Example: a difference of 3 with a 6-pixel digit gives a
     * 24-pixel box starting at screenWidth - 24; with no difference the box is 18 wide.
     */
    private void drawHealthBar(Graphics g, Unit unit,int x, int y) {    	
        int aged =  unit.getLevel() - unit.age;

        g.setFont(Font.getFont(Font.FACE_MONOSPACE, 1, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
 
        x = x - 16 - ( ( aged > 0) ? g.getFont().stringWidth("" + aged) : 0) -2;
        fillTiled(g, x, y, 16 + ( ( aged > 0) ? g.getFont().stringWidth("" + aged) : 0) + 2, 16);
      
        this.iconSprites.drawAligned(g, 3, (unit.team == 0) ? ((Menu.variant == 0) ? unit.flag : 0) : 2 + unit.team, x + 8 + 1, y, Graphics.TOP | Graphics.HCENTER);
        if (aged > 0) {
            g.drawString("" + aged, x  + 16 + 2, y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Repeats fillImage from the rectangle's corner inside a clip, so partial tiles at the right
     * and bottom are cut off; a 30-pixel width with a 16-pixel image takes two columns. The clip
     * is then reset to the full screen, not to any earlier clip.
     */
    private void fillTiled(Graphics g, int xoffset, int yoffset, int width, int height) {
    	int imgWidth = fillImage.getWidth();
    	int imgHeight = fillImage.getHeight();
    	
    	g.setClip(xoffset, yoffset, width, height);
		for(int x=0;x<width;x+=imgWidth){
			for(int y=0; y<height;y+= imgHeight){
				g.drawImage(fillImage,xoffset + x, yoffset + y, Graphics.LEFT | Graphics.TOP);
			}
			
		}

		g.setClip(0, 0, screenWidth, screenHeight);

	}
    
    

}
