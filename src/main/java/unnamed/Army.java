/*
 * Models one army on the map: its strength, its move points, its upgrade levels and its list of
 * carried units, where the unit at selected is used for attacks. recalculate derives maxMoves and
 * maxStrength from the levels, the difficulty and the game mode, and restoreStats or the upgrade
 * methods apply them. attack spends moves, rolls damage and passes it to applyDamage, which
 * updates the target and the GameScreen map. writeFields and readFields serialize the same fields
 * in the same order after the MapObject part, and readFields also resets the per-turn state.
 */
package unnamed;

import Main.Main_2;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class Army extends MapObject {
	
	public int strength;
	public int maxStrength;
	
	public int facing;
	
	public int moves;
	public int maxMoves;
	
	public int attackLevel;
	public int defenseLevel;
	
	public Army[] neighbors;
	
	public int slot;
	public byte owner;
	public int power;
	public int power2;
	public int unitLimit;
	public int kills;
	public int experience;
	public boolean dirty;
	public int actionCount;
	
	public int kind;
	/**
	 * Four queues of Point steps; dispatchFromQueue moves toward the last element, and indexOf
	 * searches only queue 0.
	 */
	public Vector queues[];
	
	public boolean damaged;
	/**
	 * Set by applyDamage to the negated damage, with pendingDelay reset to 0.
	 */
	public int pendingLoss;
	public int pendingDelay;
	
	public int level;
	public int idleTime;
	
	public int phase;
	public Point position2;
	public boolean active2;
	
	public int range;
	
	public Vector units;
	public int selected;
	
	/**
	 * Number of carried units of type 4, kept in step by addUnit, removeSelected and readFields.
	 */
	public int siegeCount;
	
	/**
	 * Total strength this army has taken from targets; a killing blow adds only what the target
	 * had left.
	 */
	public int casualties;
	
	public byte formation;
	public Point waypoints[];
	public byte tileData[][]; 
	
	
	public Army() {
		super(1);
		slot=0;
		queues = new Vector[4];
		tileData=new byte[2][10];
		neighbors = new Army[4];
		damaged=false;
		owner=(byte)0;
		position2 = new Point();
		for(int i=0;i<4;i++)
			queues[i] = new Vector(1, 10);//1,10
		phase=0;
	}

	/**
	 * Checks range and moves before spending anything. The selected unit's divisor is its maximum
	 * distance, measured with isqrt rounding down, and its group is the move cost. Damage is
	 * randomInRange(minimum, price - minimum), so it falls from minimum to price - 1, or is
	 * exactly price when minimum equals price.
	 */
	public final boolean attack(Point position, GameScreen screen) {
		MapObject unit = (MapObject) units.elementAt(selected);
		int distance;
		if ((distance = Point.isqrt(position.distSquared(this.position))) > unit.divisor) {
			screen.showMessage(Main_2.readResourceStrings(109), this.position, true);
			return false;
		}
		if (moves < unit.group) {
			screen.showMessage(Main_2.readResourceStrings(110), this.position,true);
			return false;
		}
		moves -= unit.group;		
		int price = unit.getPrice(distance);
		// Subtype 0 hits every living army within squared distance 4 of the point, such as offsets
		// (2,0) or (1,1), and the unit is removed from the list after use.
		if(unit.subType==0){
			screen.attackTarget = position;
			screen.attackStep = 0;
			screen.attackPending = true;
			Army target = null;
			int minimum = 0;
			for (int i = 0; i < screen.units.length; i++) {
						target=screen.units[i];
						if (position.distSquared(target.position) <= 4&&target.strength>0) {
							minimum = Math.min(unit.calcBonus(defenseLevel,target.defenseLevel,screen.quickCombat?1:0), price);
							applyDamage(target,Main_2.randomInRange(minimum, price - minimum), screen);
						}
			}
			Main_2.playSound(250, 1);
			Main_2.vibrate(1000);
			if(units.size()>selected)
				units.removeElementAt(selected);
			selected = Math.max(0, units.size() - 1);
		}else{
		Army target = screen.findUnit(position);
		if(target==null)
			return false;
		int minimum = Math.min(unit.calcBonus(defenseLevel,target.defenseLevel,screen.quickCombat?1:0), price);
		// With a divisor above 1, both armies are highlighted and the thread pauses 100 ms, so the
		// shot shows before the damage lands.
		if (unit.divisor > 1) {
			Main_2.playSound(246, 1);
			screen.highlightUnit(target, 1);
			screen.highlightUnit(this, 0);
			try {
				Thread.sleep(100L);
			} catch (Exception exception) {
			}
		}
		applyDamage(target,Main_2.randomInRange(minimum, price - minimum), screen);
		}
		return true;
	}
	
	/**
	 * A hit at or above the target's strength destroys it. Its units go back through returnUnit,
	 * and unless the cell type is 3 the cell becomes type 5 for kind 1 or type 6 otherwise. For
	 * example, strength 30 hit for 50 adds 30 to casualties. A smaller hit only subtracts, and it
	 * sets screen.busy.
	 */
	private void applyDamage(Army target, int damage, GameScreen screen) {
		if(damage>0&&target.kind==0){
			Main_2.vibrate(300);
		}if (target.strength <= damage) {
			casualties += target.strength;
			target.strength=0;
			Enumeration enumeration = target.units.elements();
			while (enumeration.hasMoreElements()) {
				screen.returnUnit((MapObject) enumeration.nextElement(),target.position);
			}
			target.units.removeAllElements();
			target.selected=0;
			target.active2=false;
			if (screen.cellType(screen.mapCells[target.position.x][target.position.y]) != 3) {
				screen.mapCells[target.position.x][target.position.y] = screen.withCellType(screen.mapCells[target.position.x][target.position.y],target.kind == 1 ? 5 : 6);
			}
			Main_2.playSound(253, 1);
			screen.refreshTiles();
			if(target.kind==2)
				screen.turnLimit--;
			if(target.kind==0){
				screen.centerOn(target.position, false);
				screen.dirty= true;
				screen.lastRepaintTime= System.currentTimeMillis();				
			}
		}else{
			casualties += damage;
			target.strength -= damage;
			target.damaged = true;
			target.pendingLoss = damage * -1;
			target.pendingDelay = 0;
			screen.busy = true;
		}
	}
	

	public final void restoreStats() {
			moves = maxMoves;
			strength = maxStrength;
	}
	
	/**
	 * Computer armies outside mode 1 scale with difficulty, while the human case uses fixed
	 * factors. On easy, defense 3 and attack 2 give 6 moves and 140 strength; a human army with
	 * the same levels gets 6 and 200. unitLimit always equals attackLevel.
	 */
	public final void recalculate() {
		unitLimit=attackLevel;
		if (kind != 0 && GameScreen.mode!=1)// computer
			switch (GameScreen.difficulty) {
			case 0:// easy
				maxMoves = defenseLevel*2;
				maxStrength = attackLevel * 70;
				break;
			case 1:// med
				maxMoves = defenseLevel*3;
				maxStrength = attackLevel * 90;
				break;
			case 2:// hard
				maxMoves = defenseLevel*4;
				maxStrength = attackLevel * 120;
				break;
			}
		else{// human
			maxMoves = defenseLevel*2;
			maxStrength = attackLevel * 100;
		}
	}

	/**
	 * Scores an attack for comparison. avg is the midpoint of baseDamage and minimum, because the
	 * shift applies after the addition. window is 100 when this army's strength covers baseDamage
	 * and rises evenly to it from minimum. With baseDamage 10, minimum 4 and strength 8, avg is 7
	 * and window is 4*100/6 = 66, so the result is power2 * (7 + 287496/1000) = 294 * power2.
	 */
	public final int estimateCombat(MapObject unit, int distance,Army target, int character) {
		int baseDamage = unit.getPrice(distance);
		int minimum = Math.min(baseDamage, unit.calcBonus(target.defenseLevel,defenseLevel, character));
		int avg = baseDamage + minimum >> 1;
		int window;
		if (strength >= baseDamage)
			window = 100;
		else
			window = strength <= minimum ? 0 : (strength - minimum)* 100 / (baseDamage - minimum);
		return power2 * (avg + (window * window * window) / 1000);
	}

	/**
	 * The field order here must match readFields exactly, and waypoints follow only when formation
	 * is 1. Values are cast to byte, so they must stay within byte range to survive the round
	 * trip.
	 */
	public final void writeFields(GameDataOutput dos) throws IOException {
		super.writeFields(dos);
		dos.writeByte((byte) attackLevel);
		dos.writeByte((byte) defenseLevel);
		dos.writeByte((byte) range);
		dos.writeBoolean(active2);
		dos.writeByte((byte) kind);
		dos.writeByte((byte) power2);
		MapObject.writeAll(dos, units);

		dos.writeByte(formation);
		switch (formation) {
		case 1:
			dos.writeByte((byte)(waypoints.length));
			for (int i = 0; i < waypoints.length; i++)
				waypoints[i].write(dos);
			break;
		default:
			break;
		}
		dos.writeInt(experience);
	}
	
	public final void readFields(GameDataInput dis) throws IOException {
		super.readFields(dis);
		attackLevel = dis.readByte();
		defenseLevel = dis.readByte();
		range = dis.readByte();
		active2=dis.readBoolean();
		kind = dis.readByte();
		power2 = dis.readByte();
		units = MapObject.readAll(dis);
		formation = dis.readByte();
		switch (formation) {
		case 1:
			waypoints = new Point[dis.readUnsignedByte()];
			for (int i = 0; i < waypoints.length; i++) {
				waypoints[i] = new Point();
				waypoints[i].read(dis);
			}
			break;
		default:
			break;
		}
		experience = dis.readInt();	
		// After loading, stats are rebuilt from the levels, and the army starts with full moves
		// and strength. siegeCount counts every unit of type 4.
		dirty=false;
		selected=0;
		this.recalculate();
		this.restoreStats();
		moves=maxMoves;
		siegeCount=0;
		for(int i=0;i<units.size();i++){
			if(((MapObject)units.elementAt(i)).type==4)
				siegeCount++;
		}
		position2.copyFrom(position);
	}
	
	/**
	 * Costs 2 moves and heads for the last point of queue slot. With toBack the last point is
	 * popped. If sendBack is also set, the pop happens before the target is chosen, so the army
	 * heads to the point before it; otherwise the pop happens after. Facing follows the step: 2
	 * for larger x, 0 for smaller x, 3 for larger y, 1 for smaller y.
	 */
	public final boolean dispatchFromQueue(int slot,boolean toBack, boolean sendBack) {
		if(sendBack&&toBack&&moves>=2&&queues[slot].size()>0)
			queues[slot].removeElementAt(queues[slot].size()-1);
		if (moves >= 2&& queues[slot].size() > 0) {
			moves -= 2;
			idleTime=0;
			GameScreen.busy = true;
			position2.copyFrom((Point)queues[slot].lastElement());
			if(position2.x>position.x)
				facing=2;
			else if(position2.x<position.x)
				facing=0;
			else if(position2.y>position.y)
				facing=3;
			else if(position2.y<position.y)
				facing=1;
			if (!sendBack&&toBack)
				queues[slot].removeElementAt(queues[slot].size() - 1);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the index of the first point in queue 0 equal to the argument, or -1.
	 */
	public final int indexOf(Point programCounter) {
		int i = 0;
		Enumeration enumeration = queues[0].elements();
		while (enumeration.hasMoreElements()) {
			if (programCounter.equals(enumeration.nextElement()))
				return i;
			i++;
		}
		return -1;
	}

	public final void upgradeAttack() {
		attackLevel++;
		actionCount++;
		recalculate();
		strength = maxStrength;
	}
	
	public final void upgradeDefense() {
		defenseLevel++;
		actionCount++;
		int oldMaxMoves=maxMoves;
		recalculate();
		// Moves keep their share of the new maximum: 3 of 6, with the maximum rising to 8, gives
		// 3*8/6 = 4.
		moves=moves*maxMoves/oldMaxMoves;
	}

	/**
	 * The unit leaves only if the screen takes it back; selected then steps down when it points
	 * past the end.
	 */
	public final boolean removeSelected(GameScreen screen) {
		MapObject unit = (MapObject) units.elementAt(selected);
		if(!screen.returnUnit(unit,position))
			return false;
		units.removeElementAt(selected);
		if(unit.type==4)
			siegeCount--;
		if (selected >= units.size() && selected > 0)
			selected--;
		return true;
	}

	public final boolean addUnit(GameScreen screen, MapObject unit) {
		// Capacity is unitLimit, which recalculate sets to attackLevel; screen.canBuy is asked
		// only after this check passes.
		if (unitLimit <= units.size()) {
			screen.showMessage(Main_2.readResourceStrings(130), null, false);
			return false;
		}
		if (!screen.canBuy(unit))
			return false;
		units.addElement(unit);
		if(unit.type==4)
			siegeCount++;
		return true;
	}

	public final void reinforce(int amount) {
		//add some strength and kill a unit
		strength += amount *(GameScreen.difficulty == 0 ? 100 :GameScreen.difficulty == 1 ? 175 : 300) / 100;
		strength = strength > maxStrength ? maxStrength : strength;  
		if (units.size() > 0) {
				if(((MapObject)units.elementAt(selected)).type==4)
					siegeCount--;
				units.removeElementAt(selected);// kill unit
				selected -= (selected == 0 ? 0 : 1);// select another unit
		}
	}

	/**
	 * Faces along the larger axis toward the point, with ties going to x. The result is 0 when the
	 * point has smaller or equal x, 2 for larger x, 1 for smaller or equal y and 3 for larger y.
	 */
	public final void setFacing(Point programCounter) {
		int spot1 = position.x - programCounter.x;
		int spot2 = position.y - programCounter.y;
		if ((spot1 >= 0 ? spot1 : spot1 * -1) >= (spot2 >= 0 ? spot2 : spot2 * -1)) {
			if(spot1>=0)
				facing=0;
			else
				facing=2;
		} else {
			if(spot2>=0)
				facing=1;
			else
				facing=3;
		}
	}

}
