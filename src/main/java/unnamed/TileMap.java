/*
 * Holds the state of one loaded level and runs its rules: a matrix of packed 16-bit tiles, the
 * units array, the object list and the spawner array. readLevel fills all of these from a stream
 * opened by openStream. It then rebuilds the shared passable/blocking tables and sets the
 * occupancy, fog and bit-3 marks that later queries read. computePath fills the distances grid
 * breadth-first, and planPath walks that grid back from a target into one of a unit's route
 * queues, so the two must run in that order for the same start. stepAi steps through non-team-0
 * units using both, plus a recursive plan search. writeState and readState serialize units,
 * objects, fog bits and spawner flags in matching order.
 */
package unnamed;

import Main.Main_2;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public final class TileMap
{
	/**
	 * Bound of the second tile index (GridPoint.row); the first index (GridPoint.column) is
	 * bounded by rows, and readLevel reads rows first.
	 */
	public int cols;
	
	/**
	 * Every unit of the level, dead ones included; most searches scan this array by index.
	 */
	public Unit[] units;
	/**
	 * Triggers read from the level, looked up by sourceId in triggerSpawner.
	 */
	public ActionEvent[] spawners;
	/**
	 * unitList holds only the units whose hidden flag is set (rebuilt by refreshUnitList); objects
	 * holds MapObject entries, and some loops allow null entries in it.
	 */
	public Vector unitList, objects;
	
	/**
	 * The first four entries are the orthogonal steps, the next four the diagonals, and the last
	 * is no move; loops use either the first 4 or the first 8.
	 */
	public static final int[][] DIRECTIONS = new int[][] { { 0, 1 }, { 0, -1 }, { 1, 0 }, { -1, 0 }, { -1, -1 }, { -1, 1 }, { 1, -1 }, { 1, 1 }, { 0, 0 } };
	/**
	 * Added to a unit's idleTicks each tick, and a step commits at 100, so a value of 25 makes one
	 * step last four ticks.
	 */
	public static int stepSize = 25;
		
	/**
	 * Both tables are static, so they are shared by all instances, and each readLevel rebuilds
	 * them.
	 */
	public final static boolean[] blocking = new boolean[1024];
	public final static boolean[] passable = new boolean[1024];
	
	// tile bit layout: 0-1 type, 2-3 level, 4 flag, 5-8 owner, 9-11 phase, 12-14 state flags
	public final static int terrainType( int tile ) { return tile&3; }
	public final static int terrainLevel( int tile ) { return tile>>2&3; }
	public final static int hasFlagOne( int tile ) { return tile>>4&1; }
	public final static int ownerId( int tile ) { return tile>>5&0xf; }
	public final static int phase( int tile ) { return tile>>9&0x7; }
	public final static boolean isFogged( int tile ) { return ((tile & 0x1000) > 0 ); }
	public final static boolean isOccupied( int tile ) { return ((tile & 0x2000) > 0 ); }
	public final static boolean isOnPath( int tile ) { return ((tile & 0x4000) > 0 ); }
	public final static boolean isFlagged4( int tile ) { return ((tile&0x4)>0 ); }
	public final static boolean isFlagged8( int tile ) { return ((tile&0x8)>0 ); }
	/**
	 * Looks up by bits 0-7 only, so type, level, bit 4 and the low three owner bits select the
	 * entry.
	 */
	private static boolean isPassable(int tile ) { return passable[ tile&0xFF]; }
	private static boolean isBlocking(int tile ) { return blocking[ tile&0x3FF ]; }
	/**
	 * The 0xf1ff mask clears bits 9-11 so phase replaces that field; phase is not masked, so it
	 * must be 0-7 to stay in the field.
	 */
	public final static short packTile( int tile, int phase ) { return (short)((tile&0xf1ff) | phase<<9); }
	/**
	 * The 0xfe1f mask clears bits 5-8, so owner replaces the owner field.
	 */
	private static short withOwner( short tile, byte owner ) { return (short)(tile&0xfe1f | owner<<5);}
	/**
	 * Bit 12 is set with an OR and cleared with its complement mask, in place in tiles; the three
	 * setters below follow the same pattern for bits 13, 14 and 3.
	 */
	private void setFogged( GridPoint tile, boolean v ) {  
		if ( v ) tiles[ tile.column ][ tile.row ] |= 0x1000;
		else tiles[ tile.column ][ tile.row ] &= 0xefff;
	}
	private void setOccupied( GridPoint tile, boolean v )   {  
		if ( v ) tiles[ tile.column ][ tile.row ] |= 0x2000;
		else tiles[ tile.column ][ tile.row ] &= 0xdfff;
	}
	private void setOnPath( GridPoint tile, boolean v ) {  
		if ( v ) tiles[ tile.column ][ tile.row ] |= 0x4000;
		else tiles[ tile.column ][ tile.row ] &= 0xbfff;
	}
	/**
	 * Bit 3 is also the upper bit of the terrainLevel field, so setting it changes what
	 * terrainLevel returns for that tile.
	 */
	private void setFlagged8( GridPoint tile, boolean v )  {  
		if ( v ) tiles[ tile.column ][ tile.row ] |= 0x8;
		else tiles[ tile.column ][ tile.row ] &= 0xfff7;
	}
	/**
	 * Only unitList and the canvas are set here; tiles, units, objects and spawners stay null
	 * until readLevel runs.
	 */
	public TileMap( GameCanvas c ) 
	{ 
		unitList = new Vector();
		canvas = c;
	}	
	/**
	 * Indexed [column][row], each value packed as described by the bit layout above.
	 */
	public short[][] tiles;

	public int rows, startTurn;
	public int turnCount;
	
	/**
	 * Frontier lists of (column,row) byte pairs used by computePath; byte storage limits
	 * coordinates to at most 127.
	 */
	public byte[][] pathBuffer, pathBufferNext;
	/**
	 * Breadth-first depth per tile: -1 is open and unvisited, -2 is blocked or occupied, and 0 or
	 * more is steps from the start.
	 */
	public byte[][] distances;
	/**
	 * View scroll in doubled tile coordinates (tile index times 2), as used by centerOn and
	 * commitMove.
	 */
	public int offsetX, offsetY, savedOffsetX, savedOffsetY;
	public int turnsLeft = 10; // lowered when a team 2 unit dies; the game is lost at 0
	public int tickCounter;
	public int tickLimit;
	/**
	 * Also in doubled tile coordinates; centerOn sets them to tile*2.
	 */
	public int focusX, focusY;
	public GridPoint cursor;
	public Unit selectedUnit = null, movingUnit = null;
	/**
	 * When pendingMove is set, tickMovement stops the moving unit at its next committed step and
	 * re-plans the selected unit.
	 */
	public boolean pendingMove = false, loaded = false, ended = false;	
	/**
	 * triggerLimit stays -1 until a subtype-7 spawner is checked; elapsed is compared against that
	 * spawner's amount, and subtype 9 adds to score.
	 */
	public int elapsed, levelIndex, triggerLimit, score;
	public boolean needsRedraw = true;
		
	/**
	 * Records levelIndex so writeState can save which level to reopen.
	 */
	public final DataReader openStream( int level )
	{
		levelIndex = level;
		return new DataReader( getClass().getResourceAsStream( Main_2.getString( Main_2.levelIds[ level ] ) ) );
	}
	
	/**
	 * Reads in a fixed order: rows byte, cols byte, tile matrix, start turn, spawners, then units
	 * and objects. Any exception during reading is caught and ignored, and setup continues with
	 * what was read.
	 */
	public final void readLevel( DataReader packet, boolean fromSave, DataReader saveStream )
	{
		clearGrid();
		ended = false;
		triggerLimit = -1;
		elapsed = 0;
		try
		{
			rows = packet.readByte();
			cols = packet.readByte();

			// The matrix's dimensions must match rows and cols, because every later loop uses
			// those bounds.
			tiles = packet.readShortMatrix();
				// randomly vary the owner id of some level-3 tiles
				Random random = new Random();
				for ( int x = 0; x < rows; ++x )
					for ( int y = 0; y < cols; ++y )
						if ( terrainLevel( tiles[x][y] ) == 3 ) if ( random.nextInt() % 2 > 0 ) 
						{
							int owner = ownerId( tiles[x][y] );
							// Owners 1-12 become 4-15. A higher owner would not fit the 4-bit
							// field, because withOwner does not mask its argument.
							if ( owner > 0 ) { owner += 3; tiles[x][y] = withOwner( tiles[x][y],  (byte)owner ); }
						}
				
	 		// Both counters start from the stored value.
	 		turnCount = startTurn = packet.readInt();
			readSpawners(packet);
			// fromSave also makes readUnits read each unit's extra saved fields and mark dead
			// units' tiles.
			readUnits( fromSave ? saveStream : packet, fromSave );
		} catch (Exception e) {}

		// Fixed defaults; readState overwrites focus and offsets after this returns.
		focusX = 10; focusY = 10;
		offsetX = 0; offsetY = 0;
		
		// Twice the larger dimension plus one, doubled again; for example 20 rows and 15 cols
		// gives (21*2)*2 = 84 entries. expandFrontier grows both buffers if a frontier fills them.
		int max = (rows >= cols ? (rows+1)*2 : (cols+1)*2) * 2;
		pathBuffer = new byte[max][2]; 
		pathBufferNext = new byte[max][2];
		distances = new byte[rows][cols];
		
		int a;
		// Rebuilds both tables for all 1024 low-10-bit patterns. The default is passable and not
		// blocking.
		for ( a = 0; a < 1024; ++a )
		{
			boolean passes = true, blocks = false;
			// Type 3 with bit 2 set is impassable, and it blocks only when its owner is 6 or less.
			if ( terrainType( a ) == 3 )
			{
				if ( isFlagged4( a ) )
				{	
					if ( ownerId( a ) > 6 ) { passes = false; blocks = false; }
					else { passes = false; blocks = true; }
				}
			}
			else
			{
				// Other types branch on level: at levels 1 and 3 an owner makes the tile
				// impassable and blocking, and at level 0 an owner makes it passable but blocking.
				// For example, 0x21 (type 1, level 0, owner 1) gives passable true and blocking
				// true.
				int i;
				if ( (i = terrainLevel( a ) ) == 1 )
				{
					if ( ownerId( a ) != 0 ) { passes = false; blocks = true; }
				}
				else if ( i == 0 ) 
				{ 
					if ( ownerId( a ) != 0 ) { passes = true; blocks = true; }
				}
				else if ( i == 3 )
				{
					if ( ownerId( a ) != 0 ) { passes = false; blocks = true; }
				}
			}
			passable[a] = passes;
			blocking[a] = blocks;
		}
			
		MapObject obj;
		// Sets bit 13 on each in-bounds object tile, skipping null entries.
		for ( Enumeration obs = objects.elements(); obs.hasMoreElements(); )
		{
			obj = ( MapObject )obs.nextElement();
			if ( obj != null )
				if ( obj.position.inBounds( rows, cols ) )
					setOccupied( obj.position, true );
		}

		// Units are marked with no energy check, so dead units also set bit 13.
		for ( a = 0; a < units.length; ++a )
		{
			if ( units[ a ].position.inBounds( rows, cols ) )
				setOccupied( units[ a ].position, true );
		}

		// Sets 0x1000 on every tile. liftFog then clears it within attack range of team-0
		// units.
		GridPoint tile = new GridPoint( 0, 0 );
		for ( ; tile.column < rows; ++tile.column )
			for ( tile.row = 0; tile.row < cols; ++tile.row )
					setFogged( tile, true );
		if ( !fromSave ) liftFog( true );
		// Runs after fog so the bit-3 flood starts from the team-0 positions read above.
		markBlockedTiles();
		
		// After unitList is rebuilt, the first hidden unit in array order is selected, which also
		// re-plans its route.
		refreshUnitList();
		for ( byte index = 0; index < units.length; ++index ) if ( units[ index ].hidden ) { selectUnit( units[ index ] ); break; }
		// For spawners of subtype 2, 5 and 6, every listed unit not on team 0 is marked finished.
		for ( a = 0; a < spawners.length; ++a )
		{
			if ( spawners[ a ].subType == 2 || spawners[ a ].subType == 6 || spawners[ a ].subType == 5 )
			{	
				for ( int j = 0; j < spawners[ a ].values.length; ++j )
				{
					Unit unit;
					if ( (( unit = unitById( spawners[ a ].values[ j ] ) ) != null) )
						if ( unit.team != 0 ) unit.finished = true;
				}
			}
		}
		loaded = true;
	}
	
	public Unit activeUnit;
	public boolean activeDone;
	public GameCanvas canvas;

	/**
	 * Drops the grid references before a new level is read; units and unitList are replaced or
	 * rebuilt later, not here.
	 */
	private void clearGrid()
	{
		spawners = null;
		tiles = null; objects = null;
		pathBuffer = null; pathBufferNext = null; distances = null; 
		System.gc();
	}
	/**
	 * Reads a short count, then one ActionEvent per entry. A spawner with a position gets phase 7
	 * written into its tile, and -1 in either coordinate means no tile.
	 */
	private void readSpawners( DataReader packet )
	{
		try
		{
			short l = packet.readShort();
			spawners = new ActionEvent[ l ];
			for ( int i = 0; i < l; ++i )
			{
				spawners[ i ] = new ActionEvent();
				spawners[ i ].readFrom( packet );
				if ( spawners[ i ].pos.column != -1 && spawners[ i ].pos.row != -1 )
					tiles[ spawners[ i ].pos.column ][ spawners[ i ].pos.row ] = packTile( tiles[ spawners[ i ].pos.column ][ spawners[ i ].pos.row ], 7 );
			}
		} catch (Exception e ) {}
	}
	/**
	 * The unit count is a short; the object list follows the unit records in the same stream.
	 */
	private void readUnits( DataReader packet, boolean fromSave )
	{
		try
		{
			short length = packet.readShort();
			units = new Unit[ length ];
			for ( int i = 0; i < length; ++i )
			{
				units[i] = new Unit();
				units[i].readBase( packet );
				if ( fromSave )
				{
					units[i].readFlagged( packet );
					// A saved unit with no energy left gets phase 5 on the tile it stands on.
					if ( units[i].energy <= 0 ) 
						tiles[ units[i].position.column ][ units[i].position.row ] = packTile( tiles[ units[i].position.column ][ units[i].position.row ], 5 );
				}
			}
			objects = MapObject.readList( packet );
		} catch (Exception e ) {}
	}
	/**
	 * unit must not be null, because advanceSelected reads its queues.
	 */
	public final void selectUnit( Unit unit )
	{
		selectedUnit = unit;
		advanceSelected();
	}
	/**
	 * Recomputes bit 13 for one tile from scratch, checking objects first and then units (dead
	 * ones included), and returns whether anything still stands there; used after something leaves
	 * the tile.
	 */
	private boolean refreshOccupied( GridPoint pos )
	{
		MapObject obj;
		for ( Enumeration a = objects.elements(); a.hasMoreElements(); )
		{
			obj = (MapObject)a.nextElement();
			if ( obj != null )
				if ( obj.position.equals(pos) )
				{
					setOccupied( pos, true );
					return true;
				}
		}
		for ( int a = 0; a < units.length; ++a )
			if ( units[ a ].position.equals( pos ) )
			{
				setOccupied( pos, true );
				return true;
			}

		setOccupied( pos, false );
		return false;
	}
	/**
	 * Clears fog in a disc of radius attackRange, keeping offsets with x*x + y*y <= range*range.
	 * With range 2, offsets (2,0) and (1,1) clear but (2,1) stays fogged because 5 > 4. With
	 * onlyUnits or no selection, every team-0 unit clears fog; otherwise only selectedUnit does,
	 * whatever its team. This method only clears bits, never sets them.
	 */
	public final void liftFog( boolean onlyUnits )
	{
		GridPoint temp = new GridPoint();
		if ( onlyUnits || selectedUnit == null )
		{
			for ( int i = 0; i < units.length; ++i )
			{
				Unit u;
				if ( (u = units[ i ]).team == 0 )
				{
					int range = u.attackRange, start = -range;
					for ( int x = start; x <= range; ++x )
						for ( int y = start; y <= range; ++y )
						{
							temp.set( x + u.position.column, y + u.position.row );
							if ( temp.inBounds( rows, cols ) )
								if ( x*x + y*y <= range*range ) 
									setFogged( temp, false );
						}
				}
			}		
		}
		else
		{
			int range = selectedUnit.attackRange, start = -range;
			for ( int x = start; x <= range; ++x )
				for ( int y = start; y <= range; ++y )
				{
					temp.set( x + selectedUnit.position.column, y + selectedUnit.position.row );
					if ( temp.inBounds( rows, cols ) )
						if ( x*x + y*y <= range*range ) 
							setFogged( temp, false );
				}
		}
		needsRedraw = true;
	}
	/**
	 * Sets bit 3 on every type-3 tile, then flood-clears it from each team-0 unit standing on a
	 * still-marked type-3 tile. Bit 3 then remains only on type-3 areas that no team-0 unit
	 * touches.
	 */
	private void markBlockedTiles()
	{
		GridPoint tile = new GridPoint( 0, 0 );
		for ( ; tile.column < rows; ++tile.column )
			for ( tile.row = 0; tile.row < cols; ++tile.row )
				if ( terrainType( tiles[ tile.column ][ tile.row ] ) == 3 ) setFlagged8( tile, true );
		for ( int a = 0; a < units.length; ++a )
			if ( units[ a ].team == 0 )
				if ( terrainType(tiles[ units[a].position.column ][ units[a].position.row ]) == 3 )
					if ( isFlagged8( tiles[ units[a].position.column ][ units[a].position.row ] ) )
						markBlockedRegion( units[ a ].position );
	}
	/**
	 * Four-way recursive flood fill. Clearing the bit before recursing stops tiles from being
	 * revisited, and recursion depth can grow to the size of the region.
	 */
	private void markBlockedRegion( GridPoint pos )
	{
		GridPoint temp = new GridPoint();
		setFlagged8( pos, false );
		short neighbor;
		for ( int i = 0; i < 4; ++i )
		{
			temp.column = pos.column + DIRECTIONS[ i ][ 0 ]; temp.row = pos.row + DIRECTIONS[ i ][ 1 ];
			if ( temp.inBounds( rows, cols ) )
				if ( ( terrainType( neighbor = tiles[ temp.column ] [ temp.row ] ) ) == 3 )
					if ( isFlagged8( neighbor ) )
						markBlockedRegion( temp );
		}
	}
	/**
	 * Clears bit 14 everywhere, then sets it on each point in the selected unit's queue 0 except
	 * the tile the unit stands on.
	 */
	public final void markPath()
	{
		GridPoint temp;
		for ( temp = new GridPoint( 0, 0 ); temp.column < rows; ++temp.column )
			for ( temp.row = 0; temp.row < cols; ++temp.row )
				setOnPath( temp, false );
		if ( selectedUnit != null )
		{
			GridPoint p;
			for ( Enumeration e = selectedUnit.queues[ 0 ].elements(); e.hasMoreElements(); )
				if ( !selectedUnit.position.equals( p = ( GridPoint )e.nextElement() ) )
					setOnPath( p, true );
		}
		needsRedraw = true;
	}
	/**
	 * Returns the first unit in array order on pos with positive energy, so dead units are never
	 * returned.
	 */
	public final Unit unitAt( GridPoint pos )
	{
		Unit e;
		for ( int i = 0; i < units.length; ++i )
			if ( ( e = units[i] ).position.equals( pos ) && e.energy > 0 ) 
				return e;
		return null;
	}
	/**
	 * Matches on the value field and returns the first match, dead units included, or null.
	 */
	public final Unit unitById( int id )
	{
		Unit e;
		for ( int i = 0; i < units.length; ++i )
			if ( ( e = units[i] ).value == id )
				return e;
		return null;
	}
	/**
	 * Returns the first object whose value equals id, or null.
	 */
	public final MapObject objectById( int id )
	{
		MapObject obj;
		for ( Enumeration e = objects.elements(); e.hasMoreElements(); )
			if ( ( obj = (MapObject)e.nextElement() ).value == id )
				return obj;
		return null;
	}
	/**
	 * pos must be in bounds. An impassable tile fails and an unoccupied one passes. Otherwise the
	 * tile fails if an object on it has solid false or a living unit stands on it.
	 */
	private boolean isWalkable( GridPoint pos )
	{
		short tile;
		if ( !isPassable( tile = tiles[ pos.column ][ pos.row ] ) ) 
			return false;
		
		if ( !isOccupied( tile ) ) 
			return true;
		
		MapObject obj;
		for ( Enumeration e = objects.elements(); e.hasMoreElements(); )
		{
			obj = ( MapObject )e.nextElement();
			if ( ( obj != null ) )
				if ( obj.position.equals( pos ) )
					if ( !obj.solid ) 
						return false;
		}
		Unit e;
		for ( int a = 0; a < units.length; ++a )
			if ( ( e = ( units[ a ] ) ).energy > 0 ) 
				if ( ( e ).position.equals( pos ) ) 
					return false;
		return true;
	}
	/**
	 * pos must be in bounds. A tile is locked if its pattern blocks, if a locked object is on it,
	 * or if a unit with hasEnergy stands on it.
	 */
	private boolean isLockedAt( GridPoint pos )
	{
		short tile;
		if ( isBlocking( tile = tiles[ pos.column ][ pos.row ] ) ) return true;
		if ( !isOccupied( tile )  ) return false;
		
		MapObject obj;
		
		for ( Enumeration e = objects.elements(); e.hasMoreElements(); )
		{
			obj = ( MapObject )e.nextElement();
			if ( obj != null )
				if ( obj.position.equals( pos ) )
					if ( obj.locked )
						return true;
		}
		
		Unit e;
		for ( int a = 0; a < units.length; ++a )
			if ( ( e = units[ a ] ).hasEnergy() )
				if ( ( e ).position.equals( pos ) )
					return true;
		return false;
	}
	public final int collectAt( Vector list, GridPoint pos, boolean fill, boolean itemsOnly )
	{
		MapObject obj;
		// When fill is false the vector is neither cleared nor filled, and its existing size is
		// returned. itemsOnly leaves out objects of type 3.
		if ( fill ) list.removeAllElements();
		// Out-of-bounds and unoccupied tiles return 0 before the list size is read, even when fill
		// is false.
		if ( !pos.inBounds( rows, cols ) ) return 0;
		if ( !isOccupied( tiles[ pos.column ][ pos.row ] ) ) return 0;
		for ( Enumeration b = objects.elements(); b.hasMoreElements(); )
		{
			obj = ( ( MapObject )b.nextElement() );
			if ( obj != null )
				if ( obj.position.equals( pos ) )
					if ( !itemsOnly || obj.type != 3 )
						if ( fill ) list.addElement( obj );
		}
		return list.size();
	}
	/**
	 * Always returns true; the object's own GridPoint receives a copy of pos, and pos is not
	 * bounds-checked.
	 */
	public final boolean placeObject( MapObject o, GridPoint pos )
	{
		objects.addElement( o );
		o.position.copyFrom( pos );
		setOccupied( pos, true );
		needsRedraw = true;
		return true;
	}
	public final boolean removeObject( MapObject o )
	{
		if ( !objects.removeElement( o ) ) return false;
		// Runs after the object has left the list but before its position is reset, so the recount
		// sees the old tile without this object.
		refreshOccupied( o.position );
		o.position.reset();
		needsRedraw = true;
		return true;
	}
	// walks a Bresenham line and checks that every tile after the start is walkable
	public final boolean hasLineOfSight(int startColumn, int startRow, int endColumn, int endRow)
	    {
		// Endpoints are swapped so the walk always goes toward larger columns; only the walk's
		// start tile is skipped explicitly. The tile where the walk ends is never checked because
		// the loop stops on reaching it.
		if ( startColumn > endColumn || ( startColumn == endColumn && startRow > endRow ) )
		{
			int temp = startColumn;
			startColumn = endColumn;
			endColumn = temp;
			temp = startRow;
			startRow = endRow;
			endRow = temp;
		}
		
		// dr is the column step and dc the row step.
		int dr = 1, dc = 1, deltaColumn, deltaRow, stepCount = 0, threshold;
				
		GridPoint pos = new GridPoint( 0, 0 );
			
		int currentColumn = startColumn, currentRow = startRow;
		
		deltaColumn = endColumn - currentColumn;
		deltaRow = endRow - currentRow;		
		if ( deltaColumn < 0 ) { dr = -1; deltaColumn = -deltaColumn; }
		if ( deltaRow < 0 ) { dc = -1; deltaRow = -deltaRow; }

		// When columns are the major axis, stepCount gathers the row delta and the row advances
		// once it reaches half the column delta. For (0,0) to (4,2), the checked tiles are (1,1),
		// (2,1) and (3,2).
		if ( deltaColumn >= deltaRow )
		{
			threshold = deltaColumn >> 1;
			while ( currentColumn != endColumn )
			{
				pos.column = currentColumn;
				pos.row = currentRow;
			    if ( pos.column != startColumn || pos.row != startRow )
				if ( !isWalkable( pos ) )
			            return false;
		
			   if ( ( stepCount += deltaRow ) >= threshold ) 
			   {
				currentRow += dc;
				stepCount -= deltaColumn;
				currentColumn += dr;				
			   }
			   else currentColumn += dr;
			}
		}
		else
		{
			threshold = deltaRow >> 1;
			while ( currentRow != endRow )
			{
				pos.column = currentColumn;
				pos.row = currentRow;
			    if ( pos.column != startColumn || pos.row != startRow )
				if ( !isWalkable( pos ) )
				    return false;
			    if ((stepCount += deltaColumn) >= threshold ) 
			   {
				currentColumn += dr;
				stepCount -= deltaRow;
				currentRow += dc;
			   }
			   else currentRow += dc;
			}
		}
		return true;	
	}
	
	// breadth-first fill of the distance grid from the start tile
	public final void computePath(int startColumn, int startRow, int maxSteps, int endColumn, int endRow)
	{
		// The start tile is marked -2 here if its unit has energy, but it is overwritten with 0
		// right after.
		resetDistances();
		
		int level = 1, previousLength = 0;
		boolean isAlreadyDone = false;
		
		distances[ startColumn ][ startRow ] = 0;
		pathBuffer[ 0 ][ 0 ] = ( byte )startColumn; pathBuffer[ 0 ][ 1 ] = ( byte )startRow;
		previousLength = 1;
			
		// Each pass copies the frontier to pathBufferNext and then writes the next ring into
		// pathBuffer from index 0, so reading and writing never share an array.
		while ( previousLength != 0 && !isAlreadyDone )
		{
			int cache = previousLength;
			previousLength = 0;
			for ( int i = 0; i < cache; ++i )
			{
				pathBufferNext[ i ][ 0 ] = pathBuffer[ i ][ 0];
				pathBufferNext[ i ][ 1 ] = pathBuffer[ i ][ 1];
			}
			for ( int i = 0; i < cache; ++i )
			{
				// maxSteps -1 means seeking the end tile: the current ring still finishes, and
				// then the search stops.
				if (maxSteps == -1 && endColumn == pathBufferNext[ i ][ 0 ] && endRow == pathBufferNext[ i ][ 1 ] ) isAlreadyDone = true;
				previousLength = expandFrontier( pathBuffer, level, pathBufferNext[ i ], previousLength );
			}
			++level;
			// A positive maxSteps caps the depth, for example 100 keeps depths at 100 or less. The
			// 125 cap keeps every stored depth below the byte maximum of 127.
			if ( ( ( maxSteps > 0 && level > maxSteps ) || level >= 125 ) ) break;
		}
	}
	
	private void resetDistances()
	{
		GridPoint currentPoint;
		for ( ( currentPoint = new GridPoint() ).column = 0; currentPoint.column < rows; ++currentPoint.column )
			for ( currentPoint.row = 0; currentPoint.row < cols; ++currentPoint.row )
				if ( !isBlocking( tiles[ currentPoint.column ][ currentPoint.row ] ) ) distances[ currentPoint.column ][ currentPoint.row ] = -1;
				else distances[ currentPoint.column ][ currentPoint.row ] = -2;
		
		for ( Enumeration e = objects.elements(); e.hasMoreElements(); )
		{
			MapObject a = ( ( MapObject )e.nextElement() );
			GridPoint p;
			if ( a.locked && ( p = ( a.position ) ).inBounds( rows, cols ) )
				distances[ p.column ][ p.row ] = -2;
		}		
		for ( int i = 0; i < units.length; ++i )
		{
			GridPoint p = ( units[ i ].position );
			if ( units[ i ].hasEnergy() && p.inBounds( rows, cols ) )
				distances[ p.column ][ p.row ] = -2;
		}
	}
	/**
	 * Claims each neighbour still at -1 with depth currentDepth and appends it at workingCount,
	 * returning the new count. Off-grid cells read as -2 through distanceAt, so no separate bounds
	 * check is needed.
	 */
	private int expandFrontier( byte[][] f, int currentDepth, byte[] current, int workingCount)
	{
		int topX = current[ 0 ], topY = current[ 1 ], d;

		int[] newPoint = new int[2];
		// Eight directions when Menu.variant is 0, otherwise the four orthogonal ones.
		for ( int i = 0; i < (Menu.variant == 0 ? 8 : 4); ++i )
		{
			newPoint[ 0 ] = topX+DIRECTIONS[ i ][ 0 ]; newPoint[ 1 ] = topY+DIRECTIONS[ i ][ 1 ];
			
			if ( ( d = distanceAt( newPoint[ 0 ], newPoint[ 1 ] ) ) != -1 ) continue;
			
			distances[ newPoint[ 0 ] ][ newPoint[ 1 ] ] = ( byte )currentDepth;
			// When the next slot is the last one, both buffers grow by one entry with their
			// contents copied, and f is repointed to the new pathBuffer so the write below lands
			// in the live array.
			if ( f.length - 1 == workingCount )
			{
				int v;
				byte[][] newArrayRef = new byte[ ( v = f.length ) + 1 ][2];
				for ( int z = 0; z < v; ++z )
				{
					newArrayRef[z][0] = pathBuffer[z][0];
					newArrayRef[z][1] = pathBuffer[z][1];
				}
				pathBuffer = newArrayRef;
	
				newArrayRef = new byte[ v + 1 ][2];
				for ( int z = 0; z < v; ++z )
				{
					newArrayRef[z][0] = pathBufferNext[z][0];
					newArrayRef[z][1] = pathBufferNext[z][1];
				}
				pathBufferNext = newArrayRef;
				f = pathBuffer;
			}
			
			f[ workingCount ][ 0 ] = ( byte )newPoint[ 0 ]; f[ workingCount ][ 1 ] = ( byte )newPoint[ 1 ];
			++workingCount;
		}		
		return workingCount;
	}
	/**
	 * Returns -2 off the grid, so callers treat out of range like blocked.
	 */
	private int distanceAt( int column, int row )
	{
		if ( column < 0 || column >= rows || row < 0 || row >= cols )   return -2;       
		return distances[ column ][ row ];
	}
	/**
	 * Needs a distances grid computed from the unit's position. The queue holds the destination
	 * first and then steps back toward the start, excluding the start itself. Returns false and
	 * empties the queue when no route exists.
	 */
	public final boolean planPath( Unit unit, GridPoint target, int mode )
	    {
			int currentRow = target.row, currentColumn = target.column, bestScore, score;
			// A tile with a living unit is -2, so a route toward a unit goes to the branch below
			// and ends beside it.
			if ( (( score = distanceAt(currentColumn, currentRow )) != -2 && score != -1) )
			{
				unit.queues[mode].removeAllElements();
				unit.queues[mode].addElement( target );
			}
	
			else
			{
				// Unreached target: the orthogonal neighbour with the lowest depth becomes the
				// destination, and the search fails if none was reached or if that neighbour is
				// the unit's own tile.
				score  = bestScore = 5000;
				int bestColumn = currentColumn, bestRow = currentRow;

				for ( int i = 0; i < 4; ++i )
				{
					int newColumn = currentColumn + DIRECTIONS[i][0], newRow = currentRow + DIRECTIONS[i][1];
					if (((score = distanceAt(newColumn, newRow)) != -2 && score != -1))
					if ( score < bestScore )
					{
						bestScore = score;
						bestColumn = newColumn;
						bestRow = newRow;
					}
				}
				if ( bestScore == 5000 ) { unit.queues[mode].removeAllElements(); return false; }

				score  = distanceAt(bestColumn, bestRow);
				currentColumn = bestColumn;
				currentRow = bestRow;
				unit.queues[mode].removeAllElements();
				if ( unit.position.column == currentColumn && unit.position.row == currentRow )
				{
					unit.queues[mode].removeAllElements();
					return false;
				}
				unit.queues[mode].addElement( new GridPoint( currentColumn, currentRow ) );
			}
			// Walks downhill one depth per step, stopping before depth 0. For a target at depth 3
			// the queue becomes [target, depth-2 tile, depth-1 tile].
			for ( int a = 0; a < score; ++a )
			{
				for ( int i = 0; i < ( Menu.variant == 0 ? 8 : 4 ); ++i )
				{
					int newColumn = currentColumn + DIRECTIONS[i][0], newRow = currentRow + DIRECTIONS[i][1];

					if (( bestScore = distanceAt( newColumn , newRow ) ) != -2 && bestScore != -1) 
						if (bestScore == score - a - 1)
							if ( bestScore != 0 ) 
							{ 
								unit.queues[ mode ].addElement( new GridPoint( newColumn, newRow ) ); 
								currentColumn = newColumn; 
								currentRow = newRow;
								break;
							}
				}
			}
			return true;
	    }
	/**
	 * pushStep rises 15 per tick, so from 0 a push ends on the seventh tick (105), which clears
	 * the flag and unlocks global input.
	 */
	public final void tickUnitTimers()
	{
		for ( int i = 0; i < units.length; ++i )
			if ( units[ i ].pushed )
			{
				units[ i ].pushStep += 15;
				if ( units[ i ].pushStep >= 100 ) 
				{ 
					units[ i ].pushed = false; 
					GameCanvas.inputLocked = false; 
				}
			}
	}
	/**
	 * movingUnit must be set. When idleTicks reaches 100 the step is committed, and path marks and
	 * fog are refreshed for the selected unit.
	 */
	public final void tickMovement()
	{
		movingUnit.idleTicks += stepSize;
		if ( movingUnit.idleTicks >= 100 )
		{
			commitMove( movingUnit, true );
			markPath();
			liftFog( false );
			// The move ends when pendingMove is set or stepAlongRoute reports no further step. Any
			// IOException from the variant-1 session send is ignored.
			if ( pendingMove || !movingUnit.stepAlongRoute(0, true, true) )
			{
				markPath();
				markBlockedTiles();
				movingUnit.idleTicks = 0;
				if ( Menu.variant == 1 ) 
				try
				{ canvas.session.sendSlotAction( 2, movingUnit, movingUnit.position, movingUnit.pieceCount ); }
				catch (IOException iOException) { }
				if ( pendingMove ) advanceSelected();
				movingUnit = null;
				pendingMove = false;
				GameCanvas.inputLocked = false;
			}
		}
	}
	
	/**
	 * Returns false for null or for a unit already at its moveCursor. Otherwise it adds stepSize,
	 * commits the move without recentering once 100 is reached, and returns false on that call.
	 */
	public final boolean isStillMoving( Unit unit )
	{
		if ( unit != null )      if (!unit.position.equals( unit.moveCursor ) )
        {
            unit.idleTicks += stepSize;
            if ( unit.idleTicks >= 100 )
            { 
                commitMove( unit, false );
                return false; 
            }
            return true;
        }
        return false;
	}
	
	/**
	 * Copying the old position first lets refreshOccupied recount that tile after the unit has
	 * left it, so another object or unit there keeps the bit.
	 */
	public final void commitMove( Unit unit, boolean recenter )
	{
		GridPoint oldPos;
		(oldPos = new GridPoint()).copyFrom( unit.position );
		unit.position.copyFrom( unit.moveCursor );
		refreshOccupied( oldPos );
		setOccupied( unit.position, true );
		
		if ( recenter )
		{
			// Converts to screen space with the doubled coordinates and current offsets, and
			// recenters when the tile falls within 16 of the left edge, 8 of the right, 4 of the
			// bottom, or at or above the top.
			GridPoint p = new GridPoint( unit.position.column * 2 - offsetX, unit.position.row * 2 - offsetY );
			GridPoint screen = new GridPoint();
			MapRenderer.tileToScreen( p, screen );
			if ( screen.column < 16 || screen.column >= MapRenderer.screenWidth - 8 
				|| screen.row >= MapRenderer.screenHeight - 4 || screen.row <= 0 ) 
				centerOn( unit.position, true );
		}
	}
	
	/**
	 * Each effect counter advances by 25 per call, so an effect started at 0 ends on the fourth
	 * call. The method returns true on every call while the effect runs, including the one that
	 * ends it.
	 */
	public final boolean tickWaitEffect()
	{
		if ( canvas.gameState.waiting )
		{
			canvas.gameState.effectStep += 25;
			if ( canvas.gameState.effectStep >= 100 ) canvas.gameState.waiting = false;
			return true;
		}
		return false;
	}
	public final boolean tickMoveEffect()
	{
		if ( canvas.gameState.moving )
		{
			canvas.gameState.step += 25;
			if ( canvas.gameState.step >= 100 ) canvas.gameState.moving = false;
			return true;
		}
		return false;
	}
	/**
	 * Unlike the other two effects, the fade also unlocks global input when it ends.
	 */
	public final boolean tickFadeEffect()
	{
		if ( canvas.gameState.fading )
		{
			canvas.gameState.timer += 25;
			if ( canvas.gameState.timer >= 100 ) { canvas.gameState.fading = false; GameCanvas.inputLocked = false; }
			return true;
		}
		return false;
	}

	/**
	 * Static message panel state read by the renderer; messageStartTime records when the current
	 * messages were shown.
	 */
	public static String[] messages = new String[2];
	public static boolean messageActive = false;
	public static long messageStartTime;
	/**
	 * Does nothing in variant 1 while the game state mode is 6.
	 */
	public final void showMessages(String[] msg, GridPoint pos, boolean follow)
	{
		if ( Menu.variant == 1 && canvas.gameState.mode == 6 ) return;
		messages = msg;
		MapRenderer.panelX = MapRenderer.screenWidth/2 - MapRenderer.panelWidth/2;
		messageActive = true;
		messageStartTime = System.currentTimeMillis();
		// Height scales with the line count; for 2 messages and lineHeight 10 it is
		// 10*(110+180+120)/100 = 41.
		MapRenderer.panelHeight = MapRenderer.lineHeight * (110 + messages.length * 90 + 120) / 100;
		
		// With follow set, a point more than 32 below the screen middle puts the panel at the top
		// and returns at once; otherwise the panel sits 2 above the bottom.
		if (follow)
		{
			GridPoint p = new GridPoint( pos.column * 2 - offsetX, pos.row * 2 - offsetY );
			GridPoint screen = new GridPoint();
			MapRenderer.tileToScreen( p, screen );
			if ( screen.row > MapRenderer.screenHeight/2 + 32 ) { MapRenderer.panelY = 2; return;}
		}	
		MapRenderer.panelY = MapRenderer.screenHeight - MapRenderer.panelHeight - 2;
		needsRedraw = true;
	}
	/**
	 * bestPath row 0 holds the option index per depth and row 1 the target index; scores holds
	 * each depth's score. Both are sized for ten steps.
	 */
	public byte[][] bestPath = new byte[2][10]; public int[] scores = new int[10];
	public int bestScore;
	/**
	 * Integer distance from currentPoint to each target, so at most three targets fit.
	 */
	private int[] unitDistances = new int[3];
	private GridPoint currentPoint = new GridPoint();
	private Unit currentUnit;
	private Vector currentPath;
	private int pathDepth;
	/**
	 * targetIndex is the target whose route queue (targetIndex + 1) the search is walking.
	 */
	public int unitCount, targetIndex;

	// recursive search over action sequences, keeping the highest scoring one
	private void searchBestPath( int consumable, int index )
	{
		// At each depth the options are each action below pieceCount, or the extra option
		// pieceCount, which moves one step along currentPath. A branch that applies no option is a
		// leaf.
		boolean leaf = true;
		
		if ( pathDepth < activeUnit.plan[0].length )
			for ( int i = 0; i < currentUnit.pieceCount + 1; ++i )
			{
				// Moving costs 2 moves and scores -20, and it is only tried while steps remain on
				// the route.
				if ( i == currentUnit.pieceCount )
				{
					if ( consumable < 2 ) continue;
					
					if ( index >= currentPath.size() ) 
					{
						continue;
					}
					scores[ pathDepth ] = -20;
					bestPath[ 0 ][ pathDepth ] = ( byte )i;
					// The route is stored destination first, so the step taken after index earlier
					// steps is the element index places from the end.
					currentPoint = ( (GridPoint)currentPath.elementAt( currentPath.size() - 1 - index ) );
					
					for ( int a = 0; a < unitCount; ++a )
						unitDistances[ a ] = GridPoint.isqrt( currentPoint.distanceSquared( currentUnit.targets[ a ].position ) );
					leaf = false;
					++pathDepth;
					searchBestPath( consumable - 2, index + 1 );
					--pathDepth;
					
					// Restores the previous point and distances after the branch, so sibling
					// options start from the same place.
					if ( index > 0 ) currentPoint = ( (GridPoint)currentPath.elementAt( currentPath.size() - 1 - ( index - 1 ) ) );
					else currentPoint = ( currentUnit.position );
					
					for ( int a = 0; a < unitCount; ++a )
						unitDistances[ a ] = GridPoint.isqrt( currentPoint.distanceSquared( currentUnit.targets[ a ].position ) );
				}
				else
				{
					MapObject action;
					// An action needs enough moves, a reach at least the target's distance, and a
					// clear line to the target. It scores -10 per move spent plus the target's
					// damage.
					if ( consumable >= ( action = ( ( MapObject )currentUnit.actions.elementAt( i ) ) ).moveCost )
						for ( int enemy = 0; enemy < unitCount; ++enemy )
						{
							Unit e = currentUnit.targets[enemy];
							if ( action.reach >= unitDistances[enemy] )
								if ( hasLineOfSight( currentPoint.column, currentPoint.row, e.position.column, e.position.row ) ) 
								{	
									scores[ pathDepth ] = action.moveCost * -10;
									scores[ pathDepth ] += e.calcDamage( action, unitDistances[enemy], currentUnit, 0 );
									// Rank 0 also adds damage to every living unit within squared
									// distance 4 of the target, the target itself included at
									// distance 0.
									if ( action.rank == 0 )
									{		
										GridPoint c = e.position;
										for ( int j = 0; j < units.length; ++j )
										{
											Unit other = units[j];
											if ( c.distanceSquared( other.position ) <= 4 )
												if ( other.energy > 0 )
													scores[ pathDepth ] += other.calcDamage( action, unitDistances[enemy], currentUnit, 0 );
										}
									}
									bestPath[0][pathDepth] = (byte)i;
									bestPath[1][pathDepth] = (byte)enemy;
									leaf = false;
									++pathDepth;
									searchBestPath( consumable - action.moveCost, index );
									--pathDepth;
								}
						}
				}
			}

		// The leaf total is the sum of per-depth scores. For example, one action costing 2 moves
		// that deals 30 gives -20+30 = 10, so adding a move step first would lower it to -10.
		if (leaf)
		{
			int v = 0;
			for (int i = 0; i < pathDepth; ++i) v += scores[i];
			if (v > bestScore)
			{
				bestScore = v;
				currentUnit.planLength = pathDepth;
				currentUnit.setPlan(bestPath);
				currentUnit.routeSlot = targetIndex + 1;
			}
		}
	}
	/**
	 * Depends on a prior computePath from the unit's position, because planPath reads distances.
	 * With at least one target the result is never below 0, since the empty plan scores 0; with
	 * none it stays Integer.MIN_VALUE.
	 */
	private int findBestPlan(Unit unit)    {
		currentUnit = unit;
		unitCount = unit.targetCount;
		bestScore = Integer.MIN_VALUE;
		// Each target gets its own route in queue targetIndex + 1 and a fresh search from the
		// unit's position.
		for ( targetIndex = 0; targetIndex < unitCount; ++targetIndex )
		{	
			planPath( unit, unit.targets[ targetIndex ].position, targetIndex + 1 );
			currentPath = currentUnit.queues[targetIndex + 1];
			currentPoint = ( currentUnit.position );
			for ( int i = 0; i < unitCount; ++i )
				unitDistances[i] = GridPoint.isqrt(currentPoint.distanceSquared( currentUnit.targets[i].position ));
			pathDepth = 0;
			searchBestPath(unit.movesLeft, 0);
		}
		return bestScore;
	}

	/**
	 * Each call works through units until one has a step ready to execute, then returns false; it
	 * returns true once scanIndex passes the last unit. Each continue re-evaluates the same or the
	 * next unit within one call.
	 */
	public final boolean stepAi()
	{
		boolean teamDone = false;
		do
		{
			// Picks the next unit not on team 0 with nonzero energy and fills distances from it to
			// depth 100.
			if ( activeUnit == null )
			{
				if ( scanIndex < units.length )
				{
					if ( units[scanIndex].team != 0 && units[scanIndex].energy != 0 )
					{
						activeUnit = units[scanIndex];
 						activeDone = false;
						computePath( activeUnit.position.column, activeUnit.position.row, 100, -1, -1 );
					}
					else { ++scanIndex; continue; }
				}
				else { teamDone = true; break; }
			}
			// A unit with no moves left releases control and the scan moves on.
			if ( activeUnit.movesLeft <= 0 ){  activeUnit = null; ++scanIndex; continue; }
			// Only team 1 units evaluate attack plans, and only before a plan is accepted.
			if ( !activeDone && activeUnit.team == 1 )
				if ( activeUnit.findTargets( this ) )
				{
					computePath( activeUnit.position.column, activeUnit.position.row, 100, -1, -1 );
					activeUnit.planStep = 0;
					// The plan is only used if its score beats the unit state's duration;
					// otherwise planLength 0 means no planned actions.
					if ( findBestPlan( activeUnit ) > activeUnit.state.duration )
					{ activeDone = true; Main_2.playSound( 286, 1, false ); }
					else activeUnit.planLength = 0;
				}

			if ( activeDone )
			{  
				// A unit running a plan keeps control until planStep reaches planLength, then its moves
				// are zeroed.
				if (activeUnit.planStep >= activeUnit.planLength) { activeUnit.movesLeft = 0; continue; }
			}
			else
			{
				if ( activeUnit.queues[ 0 ].size() > 0 )
				{
					// Following a route costs 2 per step, the same cost the plan search gives a
					// move.
					if ( activeUnit.movesLeft < 2 ) { activeUnit.movesLeft = 0; continue; }
					// A locked tile anywhere on the route discards it, and the next pass chooses a
					// new target.
					if ( !isPathClear( activeUnit.queues[ 0 ] ) ) { activeUnit.queues[ 0 ].removeAllElements(); continue; }
					// A one-entry plan whose option index equals pieceCount means move one step,
					// and routeSlot 0 selects queue 0 as its route.
					activeUnit.plan[ 0 ][0] = (byte)activeUnit.pieceCount;
					activeUnit.planStep = 0;
					activeUnit.planLength = 1;
					activeUnit.routeSlot = 0;
					break;
				}
				
				GridPoint target = null;
				int bestScore = Integer.MAX_VALUE, bestIndex = -1;
				// Kind 3 picks the nearest living unit of team argument by squared distance. Kind
				// 1 asks the state for its next point and drops it when it equals the unit's own
				// position.
				switch ( activeUnit.state.kind )
				{
					case 0x03:
						for ( int a = 0; a < units.length; ++a ) 
							if ( units[a].team == activeUnit.state.argument ) 
								if ( units[a].energy > 0 ) 
								{
									int dist;
									if ( ( dist = activeUnit.position.distanceSquared(units[a].position) ) < bestScore ) 
									{bestScore = dist; bestIndex = a;}
								}
						target = bestIndex < 0 ? null : units[bestIndex].position;
						break;
					case 0x01:
						target = activeUnit.state.nextTarget(activeUnit.position);
						if ( target.equals(activeUnit.position) ) target = null;
						break;
					// Kind 5 targets the first living unit whose value equals amount.
					case 0x05: for ( int i = 0; i < units.length; ++i ) if ( units[i].value == activeUnit.state.amount && units[i].energy > 0 ) { target = units[i].position; break; }; break;
					// Kind 4 picks the living unit of team argument with the least energy; any
					// other kind leaves target null.
					case 0x04: for ( int a = 0; a < units.length; ++a ) if ( units[a].team == activeUnit.state.argument ) if ( units[a].energy > 0) if ( units[a].energy < bestScore ) {bestScore = units[a].energy; bestIndex = a;} target = bestIndex < 0 ? null : units[bestIndex].position; break;
				}
				// Without a target the unit's turn ends; otherwise the route is planned into queue
				// 0 and the next pass follows it.
				if ( target == null ){ activeUnit.movesLeft = 0; continue; }
				
				computePath( activeUnit.position.column, activeUnit.position.row, 100, target.column, target.row );
				if ( !planPath( activeUnit, target, 0 ) ) activeUnit.movesLeft = 0;
				continue;
			}
			
			break;
		} while (true);
		return teamDone;
	}

	/**
	 * Fails if any node on the route is locked.
	 */
	private boolean isPathClear( Vector nodes )
	{
		for ( Enumeration i = nodes.elements(); i.hasMoreElements(); )
			if ( isLockedAt( ( GridPoint )i.nextElement() ) ) 
				return false;
		return true;
	}
	/**
	 * selectedUnit must not be null. The queue's first element is the route's destination, so the
	 * path is recomputed to it in target-seeking mode and dropped if unreachable.
	 */
	public final void advanceSelected()
	{
		if ( selectedUnit.queues[ 0 ].size() > 0 ) 
		{
			GridPoint target;
			computePath( selectedUnit.position.column, selectedUnit.position.row, -1, ( target = ( GridPoint )selectedUnit.queues[ 0 ].firstElement() ).column, target.row );
			if ( !planPath( selectedUnit, target, 0 ) ) selectedUnit.queues[ 0 ].removeAllElements();
		}
		markPath();
	}
	/**
	 * Index in units of the next unit stepAi examines.
	 */
	public int scanIndex;
	/**
	 * Restores every unit's moves and restarts the AI scan from the first unit.
	 */
	public final void resetUnitPaths() { for ( int i = 0; i < units.length; ++i ) units[ i ].movesLeft = units[ i ].maxMoves; scanIndex = 0; activeUnit = null;  }
	public final void centerOn( GridPoint tile, boolean moveFocus )
	{
		GridPoint point = new GridPoint( tile.column * 2 - offsetX, tile.row * 2 - offsetY );
		GridPoint targetScreen;
		(targetScreen = new GridPoint()).set( MapRenderer.screenWidth / 2, MapRenderer.screenHeight / 2 );
		// Offsets are chosen so the given tile lands at the screen centre. moveFocus also moves the
		// focus there.
		MapRenderer.screenToTile( targetScreen, point );
		
		if (moveFocus)
		{
			// Focus is stored in doubled coordinates, like the offsets.
			focusX = tile.column << 1;
			focusY = tile.row << 1;
		}
		offsetX = (tile.column << 1) - point.column * 2;
		offsetY = (tile.row << 1) - point.row * 2;
		
		needsRedraw = true;
	}
	/**
	 * Restores moves only, leaving scanIndex and activeUnit as they are.
	 */
	public final void resetUnitRoutes() {for ( int a = 0; a < units.length; ++a ) units[a].movesLeft = units[a].maxMoves; }
	/**
	 * If the selected unit is no longer hidden and the hidden count changed, selection moves to
	 * the first unit in the rebuilt list.
	 */
	public final void refreshUnitList() { int n = unitList.size(); unitList.removeAllElements(); for ( int a = 0; a < units.length; ++a ) if ( units[a].hidden ) unitList.addElement(units[a]); if (selectedUnit != null) if (!selectedUnit.hidden) if (unitList.size() > 0) if (n != unitList.size()) selectUnit( (Unit)unitList.elementAt(0) ); }
	/**
	 * Write order: level index, unit count, each unit's base and flagged data, objects, fog bits,
	 * spawner done flags, focus, offsets, ended, elapsed, score. readState reads the same order,
	 * and any exception is ignored.
	 */
	public final void writeState( PacketWriter packet )
	{
		try
		{	
			packet.writeInt( levelIndex );
			int length = units.length;
			packet.writeShort( length );
			for ( int k1 = 0; k1 < length; ++k1 )
			{
				units[k1].writeBase( packet );
				units[k1].writeFlagged( packet );
			}
			MapObject.writeList( packet, objects );

			// one bit per tile, packed 8 tiles per byte, with a remainder byte per row
			int b = rows / 8;
			for ( int j = 0; j < cols; ++j )
			{
				for ( int k1 = 0; k1 < b; ++k1 )
				{
					int val = 0;
					for ( int i2 = 0; i2 < 8; ++i2 ) val |= ( (isFogged( tiles[ k1*8 + i2 ][j] ) )?1:0 ) << i2;
					packet.writeByte( val );
				}
				int val = 0;
				// With 20 rows, two full bytes cover first indices 0-15 and the remainder byte
				// holds 16-19 in bits 0-3. When rows is a multiple of 8 the remainder byte is
				// still written, as 0.
				int start = b * 8;
				for ( int k1 = 0; k1 < rows - start; ++k1 ) val |= ( isFogged(  tiles[ start + k1 ][j] ) ? 1 : 0 ) << k1;
				packet.writeByte( val );
			}
			// One flag per spawner in array order, so the level must still define the same
			// spawners when read back.
			for ( int k1 = 0; k1 < spawners.length;  ++k1 ) packet.writeBoolean( spawners[k1].done );
			packet.writeShort( focusX ); packet.writeShort( focusY );
			packet.writeShort( offsetX ); packet.writeShort( offsetY );
			packet.writeBoolean( ended );
			packet.writeInt( elapsed );
			packet.writeInt( score );
			packet.flush();
		} catch ( Exception e ) {}
		
	}
	
	/**
	 * Mirrors writeState: the level is reloaded from its resource first, then the save's fog,
	 * flags, view and counters are applied. Any exception is ignored.
	 */
	public final void readState( DataReader packet )
	{
		Main_2.playSound( 282, 1, false );
		try
		{	
			// The saved level index reopens the level resource, and readLevel reads the unit and
			// object records from this packet.
			DataReader levelStream = openStream( packet.readInt() );
			// With fromSave true, units and objects are read from this save stream instead of the
			// level resource, and the initial liftFog is skipped because the 0x1000 bits are
			// restored from the save.
			readLevel( levelStream, true, packet );
			levelStream.close();

			// Unpacks fog with the layout writeState used: bit i2 of full byte j is first index
			// j*8+i2, followed by one remainder byte.
			int b = rows / 8;
			GridPoint tile = new GridPoint();
			for ( int i = 0; i < cols; ++i )
			{
				for ( int j = 0; j < b; ++j )
				{
					byte val = packet.readByte();
					for ( int i2 = 0; i2 < 8; ++i2 ) { tile.set( j * 8 + i2, i ); setFogged( tile, ( val & 1 << i2 ) > 0 ); }
				}
				byte val = packet.readByte();
				int start = b * 8;
				for ( int k1 = 0; k1 < rows - start; ++k1 )
				{	tile.set( start + k1, i );
					setFogged( tile, ( val & 1 << k1 ) > 0 ); 
				}
			}
			for ( int k1 = 0; k1 < spawners.length;  ++k1 ) spawners[k1].done = packet.readBoolean();
			focusX = packet.readShort();
			focusY = packet.readShort();
			offsetX = packet.readShort();
			offsetY = packet.readShort();
			ended = packet.readBoolean();
			elapsed = packet.readInt();
			score = packet.readInt();
			loaded = true;
			packet.close();
		} catch ( Exception e ) {}
	}
	
	/**
	 * -1 means no linked spawner.
	 */
	private boolean triggerById( int n )
	{
		if ( n != -1 )
			return triggerSpawner( n, true );
		return false;
	}
	/**
	 * Returns whether the spawner with this sourceId is currently satisfied, firing its follow-up
	 * where its subtype does. chained is true for prerequisite and follow-up calls, and subtypes 9
	 * and 11 act only then.
	 */
	public final boolean triggerSpawner( int id, boolean chained )
	{
		int index = -1;  
		// The loop does not stop at a match, so duplicate ids resolve to the last matching
		// spawner.
		for (int i = 0; i < spawners.length; ++i) if (spawners[i].sourceId == id) index = i;
		
		if (index == -1) return false;
		// prerequisiteId names another spawner that must succeed first. followUpId names one fired
		// after success, and -1 means none.
		if ( spawners[ index ].prerequisiteId != -1 )
			if ( !triggerById( spawners[ index ].prerequisiteId ) ) return false;
			
		switch ( spawners[ index ].subType )
		{
			// True only when the number of hidden living units in the 3x3 around pos equals the
			// size of unitList, that is when every hidden unit stands there.
			case 0x1: 
			{
				Unit u;
				GridPoint temp = new GridPoint();
				int a = 0;
				for ( int i = -1; i < 2; ++i ) for ( int j = -1; j < 2; ++j ) 
				{
					temp.column = spawners[index].pos.column + i;
					temp.row = spawners[index].pos.row + j;
					if ( temp.inBounds(rows, cols) ) 
						if ( ( u = unitAt( temp ) ) != null )
							if ( u.hidden )
								++a;
				}
				if ( a == unitList.size() )
				{ triggerById( spawners[index].followUpId ); return true; }
				return false;
			}

			// True once the number of team-2 units with no energy reaches amount; no follow-up
			// fires.
			case 0x8:
				int a = 0;
				for ( int i = 0; i < units.length; ++i )
				{
					if ( units[ i ].team != 2 ) continue;
					if ( units[ i ].energy <= 0 ) ++a;
				}
				if (a >= spawners[index].amount) return true;
				return false;

			// Flagged: any listed unit with positive energy fails, otherwise the follow-up fires
			// and the result is true. Unflagged: the first listed unit with energy exactly 0 fires
			// the follow-up; with none the result is false.
			case 0x6:
			case 0x2: Unit target;
				for ( int i = 0; i < spawners[index].values.length; ++i )
					if ( ( target = unitById( spawners[index].values[i] )) != null )
						if ( spawners[index].flagged  )
						{ if ( target.energy > 0 ) return false; }
						else { if ( target.energy == 0 ) { triggerById( spawners[index].followUpId ); return true; } } 
				if ( spawners[index].flagged ) triggerById( spawners[index].followUpId );
				return spawners[index].flagged;

			// True when an object whose value is listed stands on the spawner's position.
			case 0x3:
				for ( int i = 0; i < objects.size(); ++i )
				{
					MapObject obj;
					if ( ( obj = ( ( MapObject )objects.elementAt(i) ) ) != null )
						for ( int j = 0; j < spawners[index].values.length; ++j )
							if ( obj.value == spawners[index].values[j] )
								if ( obj.position.equals( spawners[index].pos ) )
								{ triggerById( spawners[index].followUpId ); return true; }
				}
				return false;
				
			// True when any team-0 unit holds an action whose value equals count.
			case 0x4:
				Unit e;
				for ( int j, i = 0; i < units.length; ++i )
					if ( units[i].team == 0 )
						if ( ( e = units[i] ).actions.size() > 0 )
							for ( j = 0; j < e.actions.size(); ++j )
								if ( ( ( MapObject )e.actions.elementAt( j ) ).value == spawners[index].count ) 
								{ triggerById( spawners[index].followUpId ); return true; } 
				return false;
				
			// One-shot: a living listed unit on pos marks it done and fires the follow-up.
			case 0x5:
				if ( spawners[index].done ) return false;
				Unit u;
				if ( ( u = unitAt( spawners[index].pos ) ) != null )
					for ( int j = 0; j < spawners[index].values.length; ++j )
						if ( u.value == spawners[index].values[j] ) 
						{ 
							spawners[index].done = true;
							triggerById( spawners[index].followUpId ); 
							return true; 
						}						
				return false;
								
			case 0x9:
				// One-shot reward, applied only when chained. Level 1 adds amount to score, and
				// level 2 adds amount as experience to each listed unit.
				if ( chained && !spawners[index].done )
				{
					if ( spawners[index].level == 1 ) score += spawners[index].amount;
					else if ( spawners[index].level == 2 )
							for ( int i = 0; i < spawners[index].values.length; ++i )
								if ( ( u = unitById( spawners[index].values[i] ) ) != null )
									u.experience += spawners[index].amount;
					spawners[index].done = true;
					return true;
				}
				return false;
				
			// The first check of this subtype requests a redraw. It records amount as triggerLimit
			// and becomes true once elapsed exceeds it.
			case 0x7:
				if ( triggerLimit == -1 ) needsRedraw = true;
				triggerLimit = spawners[index].amount;
				if ( elapsed > spawners[index].amount ) return true;
				return false;
				
			// One-shot when chained: for each listed value, only the first matching object is
			// removed.
			case 11:
				if ( chained && !spawners[index].done )
				{
					for ( int i = 0; i < spawners[index].values.length; ++i ) 
						for ( int v = 0; v < objects.size(); ++v ) 
						{
							MapObject obj = (MapObject)objects.elementAt(v);
							if ( spawners[index].values[i] == obj.value ) 
							{ removeObject(obj); break; }
						}

					spawners[index].done =true;
					return true;
				}
				return false;}
		return false;
	}
}
