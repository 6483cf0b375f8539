/*
 * Models a map unit with stats, carried actions (MapObjects), per-slot route queues and
 * serialization. readBase ends with initTurn, which derives max stats and refills moves and
 * energy; writeFlagged and readFlagged carry the changing counters. performAction spends movesLeft
 * and applies damage through inflictDamage, which updates the target, the map tiles and GameCanvas
 * timers. pickUp, dropItem, dropAll and heal move MapObjects between actions and the map,
 * findTargets fills targets, and stepAlongRoute consumes queues.
 */
package unnamed;

import Main.Main_2;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

public final class Unit extends MapObject {
   private final static Random rand = new Random();
   public int maxMoves;
   public int maxEnergy;
   public int experience;
   public int age;
   public int planLength;
   public int team;
   public int planStep;
   public int defense;
   public int strength;
   public int targetValue;
   public int attackRange;
   public int routeSlot;
   public int queueCap;
   public int movesLeft;
   public int energy;
   public int actionIndex;
   public int facingX;
   public int facingY;
   /**
    * Set to the negative of the damage taken; pushStep restarts at 0 with it.
    */
   public int knockback;
   public int pushStep;
   /**
    * initTurn counts only the type-4 actions at the front of the list. pickUp and dropItem adjust
    * it for any type-4 action.
    */
   public int pieceCount;
   public int idleTicks;
   public boolean pushed = false;
   public GridPoint moveCursor = new GridPoint();
   public boolean finished;
   public boolean hidden;
   public Command2 state;
   public Vector actions;
   /**
    * Slots 0 to 2 hold the found targets; slot 3 is scratch space for findTargets' sort.
    */
   public Unit[] targets = new Unit[4];
   /**
    * Filled by setPlan.
    */
   public byte[][] plan = new byte[2][10];
   public int targetCount = 0;
   public Vector[] queues = new Vector[4]; // one list of positions per slot

   public Unit() {
      super(1);
      for (int i=0; i<4; i++) queues[i] = new Vector(1, 10);
   }

   // resets the per-turn state
   private void initTurn() {
      this.finished = false;
      this.actionIndex = 0;
      // recomputeStats must come first because resetStats copies the maxMoves and maxEnergy that
      // it derives.
      this.recomputeStats();
      this.resetStats();
      this.movesLeft = this.maxMoves;
      this.pieceCount = 0;
      // Stops at the first action whose type is not 4.
      for(int i = 0; i < this.actions.size() && ((MapObject)this.actions.elementAt(i)).type == 4; i++) {
         this.pieceCount++;
      }

      try {
         // Picks one of the same four facing pairs that faceToward assigns. If nextInt returns
         // Integer.MIN_VALUE, Math.abs leaves it negative, no case matches, and the facing keeps
         // its previous values.
         switch (Math.abs(rand.nextInt()) % 4) {
            case 0: this.facingX = 3; this.facingY = 2; break;
            case 1: this.facingX = 0; this.facingY = 1; break;
            case 2: this.facingX = 2; this.facingY = 0; break;
            case 3: this.facingX = 1; this.facingY = 3; break;
         }
      } catch(Exception e) {}
      // The move cursor starts on the unit's own square.
      this.moveCursor.copyFrom(this.position);
   }

   /**
    * Uses the action at actionIndex. Out of reach or too few moves returns false before any moves
    * are spent.
    */
   public final boolean performAction(final GridPoint targetPos, final TileMap map) {
      final MapObject mapObject = (MapObject)this.actions.elementAt(this.actionIndex);
      // dist is GridPoint.isqrt of the squared distance, and it is compared against the action's
      // reach.
      final int dist = GridPoint.isqrt(targetPos.distanceSquared(this.position));
   
      if(dist > mapObject.reach) {
         map.showMessages(Main_2.readStringArray(109), this.position, true);
         return false;
      }
      
      // Check if enough moves
      if(this.movesLeft < mapObject.moveCost) {
         map.showMessages(Main_2.readStringArray(110), this.position, true);
         return false;
      }

      // Moves are deducted before any effect. The single-target branch refunds them when no unit
      // stands at the target.
      this.movesLeft -= mapObject.moveCost;
      final int maxDamage = mapObject.computeMaxDamage(dist);
      if(mapObject.rank == 0) {  // area effect: hits every unit within squared distance 4
         Menu.instance.setPendingEffect(targetPos);
         int i = 0;
         
         while(i < map.units.length) {
            Unit unit = map.units[i];
            if(targetPos.distanceSquared(unit.position) <= 4 && unit.energy > 0) {
               // bonus is 1 once the map has ended; it is passed to computeMinDamage.
               int bonus = map.ended ? 1 : 0;
               // Capping the minimum at maxDamage keeps the width passed to randomInt, maxDamage -
               // minDamage, from going negative.
               int minDamage = Math.min(mapObject.computeMinDamage(this.defense, unit.defense, bonus), maxDamage);
               int total = Main_2.randomInt(minDamage, maxDamage - minDamage);
               this.inflictDamage(unit, total, map);
            }
            i++;
         }
         
         // Visible type-3 objects in the blast are hidden. flag counts the hits, and locked is
         // cleared only while flag stays below 62.
         for(Enumeration objects = map.objects.elements(); objects.hasMoreElements(); ) {
            MapObject other = (MapObject)objects.nextElement();
            if(other != null && other.type == 3 && other.visible && other.position.distanceSquared(targetPos) <= 4) {
               other.flag++;
               if(other.flag < 62) {
                  other.locked = false;
               }
   
               other.visible = false;
            }
         }
         Main_2.playSound(284, 1, false);
         Main_2.vibrate(1000);
         // The area action is used up. Afterwards actionIndex points at the new last entry, or is
         // 0 when the list is empty.
         if(this.actions.size() > this.actionIndex) {
            this.actions.removeElementAt(this.actionIndex);
         }
         
         this.actionIndex = Math.max(0, this.actions.size() - 1);
      
      // single target
      } else {
         // An empty target square refunds the moves and returns false without spending the action.
         final Unit unit = map.unitAt(targetPos);
         if(unit == null) {
            this.movesLeft += mapObject.moveCost;
            return false;
         }
         final int bonus = map.ended ? 1 : 0;
         int minDamage = Math.min(mapObject.computeMinDamage(this.defense, unit.defense, bonus), maxDamage);
         // Actions with reach above 1 play an effect on both units and hold the calling thread for
         // 100 ms before the damage.
         if(mapObject.reach > 1) {
            Main_2.playSound(280, 1, false);
            Menu.instance.applyEffect(unit, 1);
            Menu.instance.applyEffect(this, 0);
            try {
               Thread.sleep(100L);
            } catch(Exception e) {}
         }
         final int total = Main_2.randomInt(minDamage, maxDamage - minDamage);
         this.inflictDamage(unit, total, map);
      }
      return true;
   }

   /**
    * Damage at or above the target's energy is lethal: the attacker gains only the energy that was
    * left (energy 12 hit for 30 gives 12 experience). Otherwise the attacker gains the full damage
    * and the target starts a push.
    */
   private void inflictDamage(final Unit target, final int damage, final TileMap map) {
      if(damage > 0 && target.team == 0) {
         Main_2.vibrate(300);
      }
      if(target.energy <= damage) {
         this.experience += target.energy;
         map.needsRedraw = true;
         target.energy = 0;
         target.dropAll(map);
         target.hidden = false;
         
         // Unless the tile's terrain type is 3, the tile is repacked with 5 for a team 1 unit and
         // 6 for any other team.
         if(TileMap.terrainType(map.tiles[target.position.column][target.position.row]) != 3) {
            map.tiles[target.position.column][target.position.row] = TileMap.packTile(
                  map.tiles[target.position.column][target.position.row],
                  target.team == 1 ? 5 : 6
            );
         }
         Main_2.playSound(287, 1, false);
         map.refreshUnitList();
         if(target.team == 2) {
            --map.turnsLeft;
         }
         if(target.team == 0) {
            map.centerOn(target.position, false);
            GameCanvas.hintStartTime = System.currentTimeMillis();
         } else if(Main_2.optionFlags[Main_2.musicOption]) {
            GameCanvas.hintStartTime = System.currentTimeMillis() + 1500L;
         }
         GameCanvas.hintShown = true;
      } else {
         this.experience += damage;
         target.energy -= damage;
         target.pushed = true;
         target.knockback = -damage;
         target.pushStep = 0;
         // Input stays locked while the push plays.
         GameCanvas.inputLocked = true;
      }
   }

   public final void resetStats() {
      this.movesLeft = this.maxMoves;
      this.energy = this.maxEnergy;
   }

   /**
    * queueCap always equals strength. Example: team 2, variant not 1, version 1, defense 3, strength 2
    * gives maxMoves 9 and maxEnergy 180. Otherwise the same unit gets 6 and 200.
    */
   public final void recomputeStats() {
      this.queueCap = this.strength;
      if(this.team != 0 && Menu.variant != 1) {
         final int multMoves = Menu.version == 0 ? 2 : (Menu.version == 1 ? 3 : 4);
         final int multHP = Menu.version == 0 ? 70 : (Menu.version == 1 ? 90 : 120);
         this.maxMoves = this.defense * multMoves;
         this.maxEnergy = this.strength * multHP;
      } else {
         this.maxMoves = this.defense * 2;
         this.maxEnergy = this.strength * 100;
      }
   }

   /**
    * Returns 100 when energy is at least maxDamage and 0 when it is at most minDamage, rising
    * evenly between. Example: min 10, max 30, energy 25 gives 100*15/20 = 75. The divisor is
    * positive in that branch.
    */
   private int calcHitChance(final int minDamage, final int maxDamage) {
      return energy >= maxDamage ? 100 : (energy <= minDamage ? 0 : 100 * (energy - minDamage) / (maxDamage - minDamage));
   }

   /**
    * Scores an attack using this unit's own energy for the chance. Example: max 30, min 10 gives
    * avg 20; chance 33 adds 35937/1000 = 35; targetValue 2 gives 110.
    */
   public final int calcDamage(final MapObject actionType, final int distance, final Unit target, int penalty) {
      final int maxDamage = actionType.computeMaxDamage(distance);
      final int minDamage = Math.min(maxDamage, actionType.computeMinDamage(target.defense, this.defense, penalty));
      final int avgDamage = (maxDamage + minDamage) >> 1;
      
      final int chance = calcHitChance(minDamage, maxDamage);
      return this.targetValue * (avgDamage + (chance * chance * chance) / 1000);
   }

   /**
    * Writes the same order readBase reads: base fields, strength, defense, attackRange, hidden,
    * team, targetValue, actions, state. writeByte keeps only the low 8 bits.
    */
   public final void writeBase(final PacketWriter writer) throws IOException {
      super.writeBase(writer);
      writer.writeByte(this.strength);
      writer.writeByte(this.defense);
      writer.writeByte(this.attackRange);
      writer.writeBoolean(this.hidden);
      writer.writeByte(this.team);
      writer.writeByte(this.targetValue);
      MapObject.writeList(writer, this.actions);
      this.state.writeTo(writer);
   }

   /**
    * Mirrors readFlagged field for field; both sides must change together.
    */
   public final void writeFlagged(final PacketWriter writer) throws IOException {
      writer.writeShort(this.maxMoves);
      writer.writeShort(this.maxEnergy);
      writer.writeInt(this.experience);
      writer.writeByte(this.age);
      writer.writeByte(this.pieceCount);
      writer.writeShort(this.movesLeft);
      writer.writeShort(this.energy);
      writer.writeByte(this.facingX);
      writer.writeByte(this.facingY);
      writer.writeByte(this.actionIndex);
      writer.writeByte(this.queueCap);
      writer.writeByte(this.state.cursor);
   }

   /**
    * Ends with initTurn, so a freshly read unit has full moves and energy, actionIndex 0 and a
    * random facing. A later readFlagged overwrites those counters.
    */
   public final void readBase(final DataReader reader) throws IOException {
      super.readBase(reader);
      this.strength = reader.readByte();
      this.defense = reader.readByte();
      this.attackRange = reader.readByte();
      this.hidden = reader.readBoolean();
      this.team = reader.readByte();
      this.targetValue = reader.readByte();
      this.actions = MapObject.readList(reader);
      this.state = new Command2();
      this.state.readFrom(reader);
      this.initTurn();
   }

   public final void readFlagged(final DataReader reader) throws IOException {
      this.maxMoves = reader.readShort();
      this.maxEnergy = reader.readShort();
      this.experience = reader.readInt();
      this.age = reader.readByte();
      this.pieceCount = reader.readByte();
      this.movesLeft = reader.readShort();
      this.energy = reader.readShort();
      this.facingX = reader.readByte();
      this.facingY = reader.readByte();
      this.actionIndex = reader.readByte();
      this.queueCap = reader.readByte();
      this.state.cursor = reader.readByte();
   }

   /**
    * Each step costs 2 moves and heads for the last element of the slot's queue, so queues are
    * consumed from the end. Without doSkip the queue is left unchanged.
    */
   public final boolean stepAlongRoute(final int slotIdx, boolean doSkip, boolean isAI) {
      
      // An AI unit with doSkip drops the last entry before stepping, so it heads for the next one.
      // If that empties the queue, the call returns false and no moves are spent.
      if(isAI && doSkip && this.movesLeft >= 2 && this.queues[slotIdx].size() > 0) {
         this.queues[slotIdx].removeElementAt(this.queues[slotIdx].size() - 1);
      }
      
      if(this.movesLeft >= 2 && this.queues[slotIdx].size() > 0) {
         this.movesLeft -= 2;
         this.idleTicks = 0;
         GameCanvas.inputLocked = true;
         this.moveCursor.copyFrom((GridPoint)this.queues[slotIdx].lastElement());

         try {
            this.facingX = this.position.axisDirection(this.moveCursor);
            this.facingY = this.position.directionIndex(this.moveCursor);
            // directionIndex 4 or 5 uses step size 15, and every other direction uses 25.
            if(facingY == 5 || facingY == 4) {
               TileMap.stepSize = 15;
            } else {
               TileMap.stepSize = 25;
            }
         } catch(Exception e) {}

         // A player unit with doSkip removes the entry only after the cursor has copied it.
         // Example: movesLeft 3 allows one step, leaving 1, and the next call returns false.
         if(!isAI && doSkip) {
            this.queues[slotIdx].removeElementAt(this.queues[slotIdx].size() - 1);
         }
         return true;
      }
      return false;
   }

   /**
    * Searches only slot 0's queue, counting from the front, and returns -1 when the position is
    * absent.
    */
   public final int indexOfPosition(final GridPoint position) {
      int idx = 0;
      for(Enumeration enu = this.queues[0].elements(); enu.hasMoreElements(); ++idx) {
         if(position.equals(enu.nextElement())) {
            return idx;
         }
      }
      return -1;
   }

   /**
    * Example: 1150 experience gives (350+1150)/1500 = 1, 2649 still gives 1, and 2650 gives 2.
    */
   public final int getLevel() {
      return (350 + this.experience) / 1500;
   }

   /**
    * Raises strength, which also raises queueCap and maxEnergy, then refills energy to the new
    * maximum.
    */
   public final void increaseLevel() {
      ++this.strength;
      ++this.age;
      this.recomputeStats();
      this.energy = this.maxEnergy;
   }

   /**
    * Scales movesLeft by the change in maxMoves. Example with multiplier 2: defense 3 to 4 takes
    * max from 6 to 8, so movesLeft 3 becomes 3*8/6 = 4.
    */
   public final void increaseDefense() {
      ++this.defense;
      ++this.age;
      int oldMaxMoves = this.maxMoves;
      this.recomputeStats();
      this.movesLeft = this.movesLeft * this.maxMoves / oldMaxMoves;
   }

   /**
    * If placeObject fails, nothing changes. After a removal the index steps back when it falls
    * past the end. Example: index 2 of 3 becomes index 1 of 2.
    */
   public final boolean dropItem(final TileMap map) {
      final MapObject action = (MapObject)this.actions.elementAt(this.actionIndex);
      
      if(!map.placeObject(action, this.position)) {
         return false;
      } else {
         this.actions.removeElementAt(this.actionIndex);
         if(action.type == 4) {
            --this.pieceCount;
         }
         if(this.actionIndex >= this.actions.size() && this.actionIndex > 0) {
            --this.actionIndex;
         }
         return true;
      }
   }

   /**
    * placeObject results are ignored, and the action list is cleared regardless of them.
    */
   private boolean dropAll(final TileMap map) {
      Enumeration enu = this.actions.elements();
   
      while(enu.hasMoreElements()) {
         map.placeObject((MapObject)enu.nextElement(), this.position);
      }
      this.actions.removeAllElements();
      this.actionIndex = 0;
      return true;
   }

   public final boolean pickUp(final TileMap map, final MapObject action) {
      // The action count is capped by queueCap, which recomputeStats sets to strength.
      if(this.queueCap <= this.actions.size()) {
         map.showMessages(Main_2.readStringArray(220), null, false);
         return false;
      } else if(!map.removeObject(action)) {
         return false;
      } else {
         this.actions.addElement(action);
         if(action.type == 4) {
            ++this.pieceCount;
         }
         return true;
      }
   }

   /**
    * Uses the same version scale as the hp shown in MenuRenderer. Example: 40 at version 2 adds
    * 120, capped at maxEnergy. The current action is then consumed, and the index steps back
    * unless it is 0.
    */
   public final void heal(final int percent) {
      this.energy += percent * (Menu.version == 0 ? 100 : (Menu.version == 1 ? 175 : 300)) / 100;
      this.energy = this.energy > this.maxEnergy ? this.maxEnergy : this.energy;
      if(this.actions.size() > 0) {
         this.actions.removeElementAt(this.actionIndex);
         this.actionIndex -= this.actionIndex != 0 ? 1 : 0;
      }
   }

   /**
    * A candidate needs targetValue above 0, energy above 0 and a squared distance within
    * attackRange squared. Line of sight is checked only when Menu.version is 0.
    */
   public final boolean findTargets(final TileMap map) {
      this.targetCount = 0;
      
      // find units within attack range
      for(int i = 0; i < map.units.length; i++) {
         Unit unit;
         if((unit = map.units[i]).targetValue > 0 && unit.energy > 0
               && unit.position.distanceSquared(this.position) <= this.attackRange * this.attackRange
               && (Menu.version != 0 || map.hasLineOfSight(this.position.column, this.position.row, unit.position.column, unit.position.row))) {
            
            // sort by distance 
            if(this.targetCount < 3) {
               this.targets[this.targetCount++] = unit;
            } else {
               this.targets[3] = unit;
               for(int j = 0; j < 3; ++j) {
                  if(this.targets[j].position.distanceSquared(this.position) > this.targets[j + 1].position.distanceSquared(this.position)) {
                     Unit temp = this.targets[j];
                     this.targets[j] = this.targets[j + 1];
                     this.targets[j + 1] = temp;
                  }
               }
            }
         }
      }

      return this.targetCount > 0;
   }

   /**
    * Copies element by element into the existing 2 by 10 array, so source must not exceed 2 rows
    * of 10.
    */
   public final void setPlan(final byte[][] source) {
      for(int i = 0; i < source.length; i++) {
         for(int j = 0; j < source[i].length; j++) {
            this.plan[i][j] = source[i][j];
         }
      }
   }

   /**
    * The deltas are own position minus target, and ties go to the horizontal pair. Example: from
    * (5,5) toward (2,4), dx 3 beats dy 1, giving facing 0,1.
    */
   public final void faceToward(final GridPoint target) {
      int deltaX = this.position.column - target.column;
      int deltaY = this.position.row - target.row;
      if((deltaX >= 0 ? deltaX : -deltaX) >= (deltaY >= 0 ? deltaY : -deltaY)) {
         if(deltaX >= 0) {
            this.facingX = 0;
            this.facingY = 1;
         } else {
            this.facingX = 2;
            this.facingY = 0;
         }

      } else if(deltaY >= 0) {
         this.facingX = 1;
         this.facingY = 3;
      } else {
         this.facingX = 3;
         this.facingY = 2;
      }
   }

   public final boolean hasEnergy() {
      return this.energy > 0;
   }

   /**
    * Applies performAction's reach and move checks to type-4 actions only, without messages or
    * cost; any other type returns false.
    */
   public final boolean canCastAt(final GridPoint targetPos) {
      final MapObject action = (MapObject)this.actions.elementAt(this.actionIndex);
      if(action.type == 4) {
         final int dist = GridPoint.isqrt(targetPos.distanceSquared(this.position));
         if(dist > action.reach) {
            return false;
         }
         
         if(this.movesLeft < action.moveCost) {
            return false;
         }
         return true;
      }
      return false;
   }
}
