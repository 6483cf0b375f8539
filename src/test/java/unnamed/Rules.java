/*
 * Checks game rules from inside the game's own class loader. Each public method loads a fresh
 * TileMap through level, arranges units with place, trigger and direct field writes, then calls
 * the game's methods and asserts on the results. Menu.variant and Menu.version are reset before
 * each load, since path lengths differ with the variant. saveAndLoadState and streams check that
 * what PacketWriter writes reads back through DataReader in the same order.
 */
package unnamed;

import static org.junit.Assert.*;

import Main.Main_2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Runs inside the MIDlet's class loader (see Emulator) and checks the rules the jobs rest on, on
 * level 0 loaded into a map of its own while the game waits at its main menu.
 */
public final class Rules {

    static TileMap level() {
        return level(0);
    }

    /**
     * Each call builds a new map from the given level index, so one check's changes to units or
     * tiles never reach the next.
     */
    static TileMap level(int index) {
        Driver.waitMenu(-1);
        Menu.variant = 0;
        Menu.version = 0;
        TileMap map = new TileMap(Driver.canvas());
        map.readLevel(map.openStream(index), false, null);
        return map;
    }

    /**
     * Computes routes from the unit's tile, then plans one into the unit's first queue, which
     * holds the steps goal first; a failed plan fails the test here.
     */
    static Vector path(TileMap map, Unit unit, int column, int row) {
        map.computePath(unit.position.column, unit.position.row, -1, column, row);
        assertTrue("a path", map.planPath(unit, new GridPoint(column, row), 0));
        return unit.queues[0];
    }

    /**
     * Moves the unit by setting its cursor and committing; the assert fails the test if the unit
     * stayed where it was.
     */
    static void place(TileMap map, Unit unit, int column, int row) {
        GridPoint old = new GridPoint(unit.position);
        unit.moveCursor.set(column, row);
        map.commitMove(unit, false);
        assertFalse(old.equals(unit.position));
    }

    public static void pathFinding() {
        TileMap map = level();
        Unit scout = map.unitById(1);
        Vector steps = path(map, scout, 3, 3);
        // Two steps reach 3,3, so with variant 0 a diagonal counts as one step.
        assertEquals("diagonal steps", 2, steps.size());
        assertEquals("the goal comes first", new GridPoint(3, 3), steps.firstElement());
        steps = path(map, scout, 2, 5);
        assertFalse("round the wall", steps.contains(new GridPoint(2, 4)));
        assertEquals(4, steps.size());
        // No tile near 9,9 can be reached; the failed plan must also empty the queue so an earlier
        // route is not followed.
        assertFalse("no tile near an unreached goal", map.planPath(scout, new GridPoint(9, 9), 0));
        assertTrue("and no route left from before", scout.queues[0].isEmpty());
        steps = path(map, scout, 1, 3);
        assertFalse("round the other unit", steps.contains(new GridPoint(1, 2)));
        steps = path(map, scout, 7, 7);
        assertFalse("never onto a living unit", steps.contains(new GridPoint(7, 7)));
        // A route onto a living unit ends beside it: a squared distance of at most 2 admits the
        // eight surrounding tiles.
        assertTrue("a neighbour of it instead",
                ((GridPoint) steps.firstElement()).distanceSquared(new GridPoint(7, 7)) <= 2);
        // With variant 1 the same goal takes 4 steps, each diagonal becoming two straight ones;
        // the variant is then put back.
        Menu.variant = 1;
        assertEquals("four directions online", 4, path(map, scout, 3, 3).size());
        Menu.variant = 0;
    }

    public static void lineOfSight() {
        TileMap map = level();
        assertFalse("walls block", map.hasLineOfSight(1, 4, 4, 4));
        assertFalse("both ways", map.hasLineOfSight(4, 4, 1, 4));
        assertTrue("open floor", map.hasLineOfSight(0, 3, 4, 6));
        assertFalse("a living unit blocks", map.hasLineOfSight(0, 0, 2, 2));
        map.unitById(1).energy = 0;
        // Setting unit 1's energy to 0 clears the same line, so only units with energy above 0
        // block.
        assertTrue("a fallen one does not", map.hasLineOfSight(0, 0, 2, 2));
        assertTrue("units at the ends do not", map.hasLineOfSight(1, 2, 8, 5));
    }

    public static void damageAndExperience() {
        TileMap map = level();
        Unit ranger = map.unitById(2), raider = map.unitById(10);
        MapObject carbine = (MapObject) ranger.actions.elementAt(0);
        place(map, raider, 4, 2);
        // Acting on an empty tile fails and spends nothing: movesLeft stays at 8.
        assertFalse("no unit on the tile", ranger.performAction(new GridPoint(2, 2), map));
        assertEquals("nothing spent", 8, ranger.movesLeft);
        // Damage uses the rounded-down root of the squared distance, e.g. a squared distance of 5
        // gives 2.
        int distance = GridPoint.isqrt(raider.position.distanceSquared(ranger.position));
        int most = carbine.computeMaxDamage(distance);
        // The minimum can exceed the maximum, so it is clamped to it before the range check.
        int least = Math.min(carbine.computeMinDamage(ranger.defense, raider.defense, 0), most);
        assertTrue(ranger.performAction(raider.position, map));
        assertEquals("a shot costs its move cost", 6, ranger.movesLeft);
        // The raider starts at 70 energy, so its loss is the damage, and the ranger's experience
        // must equal it.
        int damage = 70 - raider.energy;
        assertTrue("damage " + damage + " within " + least + ".." + most, damage >= least && damage <= most);
        assertEquals(damage, ranger.experience);

        // At 3 energy any hit fells the raider, and experience grows by those 3 only, not by the
        // full damage.
        raider.energy = 3;
        assertTrue(ranger.performAction(raider.position, map));
        assertEquals("fallen", 0, raider.energy);
        assertEquals("experience capped at the energy left", damage + 3, ranger.experience);
        assertEquals("the tile shows a fallen enemy", 5, TileMap.phase(map.tiles[4][2]));
        assertNull("no living unit there", map.unitAt(raider.position));
        // Felling an enemy leaves turnsLeft at 10.
        assertEquals(10, map.turnsLeft);

        Unit scout = map.unitById(1), enemy = map.unitById(11);
        MapObject gun = (MapObject) enemy.actions.elementAt(0);
        most = gun.computeMaxDamage(2);
        least = Math.min(gun.computeMinDamage(enemy.defense, scout.defense, 0), most);
        assertTrue(least + 1 < most);
        // One energy above the least damage: the enemy's score must lie between the average damage
        // and that plus 1000, e.g. least 20 and most 40 give 30 to 1030.
        scout.energy = least + 1;
        int score = scout.calcDamage(gun, 2, enemy, 0), average = (most + least) / 2;
        assertTrue("the enemy's score " + score + " for a target nearly down", score >= average && score <= average + 1000);

        TileMap farm = level(2);
        Unit civilian = farm.unitById(22);
        civilian.energy = 1;
        // Felling civilian 22 costs a turn, leaving 9, and its tile shows phase 6.
        assertTrue(farm.unitById(2).performAction(civilian.position, farm));
        assertEquals("a civilian lost", 9, farm.turnsLeft);
        assertEquals(6, TileMap.phase(farm.tiles[3][4]));
    }

    public static void areaWeapon() {
        TileMap map = level();
        Unit ranger = map.unitById(2), raider = map.unitById(10), other = map.unitById(11);
        MapObject medkit = (MapObject) map.objects.elementAt(0);
        assertEquals("the ranger's grenade", 0, ((MapObject) ranger.actions.elementAt(1)).rank);
        // Dropping the carbine leaves the grenade as the only action, so the shot at 4,4 throws
        // it.
        assertTrue("the carbine dropped", ranger.dropItem(map));
        place(map, raider, 4, 3);
        place(map, other, 4, 5);
        // Both targets stand at squared distance 1 from 4,4, while unit 1 keeps its full 200.
        assertTrue(ranger.performAction(new GridPoint(4, 4), map));
        assertTrue("hit within squared distance 4", raider.energy < 70 && other.energy < 70);
        assertEquals("others untouched", 200, map.unitById(1).energy);
        // The grenade is used up; the medkit taken next becomes the selected action.
        assertEquals("used up", 0, ranger.actions.size());
        assertTrue(ranger.pickUp(map, medkit));
        assertSame("the item taken next is the chosen one", medkit, ranger.actions.elementAt(ranger.actionIndex));
    }

    public static void levelUps() {
        TileMap map = level();
        Unit scout = map.unitById(1);
        assertEquals(0, scout.getLevel());
        scout.experience = 1150;
        assertEquals(1, scout.getLevel());
        scout.movesLeft = 4;
        // At 1150 experience the scout is level 1; increaseDefense then scales 4 moves left to 5
        // and adds one to age.
        scout.increaseDefense();
        assertEquals("moves scaled", 5, scout.movesLeft);
        assertEquals(1, scout.age);
        scout.energy = 10;
        // increaseLevel raises strength to 3 and refills energy from 10 to 300.
        scout.increaseLevel();
        assertEquals(3, scout.strength);
        assertEquals("energy refilled", 300, scout.energy);
    }

    public static void items() {
        TileMap map = level();
        Unit scout = map.unitById(1), ranger = map.unitById(2);
        MapObject medkit = (MapObject) map.objects.elementAt(0), grenade = (MapObject) ranger.actions.elementAt(1);
        // The scout's action list is full, so the medkit stays on the ground.
        assertFalse("full", scout.pickUp(map, medkit));
        ranger.actionIndex = 1;
        // Dropping action 1 puts the grenade on the ranger's tile and moves the index back to 0.
        assertTrue(ranger.dropItem(map));
        assertEquals("dropped where the unit stands", ranger.position, grenade.position);
        assertEquals(0, ranger.actionIndex);
        assertTrue(ranger.pickUp(map, medkit));
        assertEquals("taken off the ground", 1, map.objects.size());
        // A carried object has column -1 and is no longer in map.objects.
        assertEquals(-1, medkit.position.column);
        scout.energy = 180;
        scout.actionIndex = 1;
        // Healing 40 from 180 stops at the full 200.
        scout.heal(40);
        assertEquals("healing stops at full", 200, scout.energy);
        assertEquals(1, scout.actions.size());
    }

    public static void enemyTurn() {
        TileMap map = level();
        Unit raider = map.unitById(10);
        // Paths are reset before the first stepAi; false means the enemy team has not finished.
        map.resetUnitPaths();
        assertFalse(map.stepAi());
        assertSame("the first enemy acts", raider, map.activeUnit);
        GridPoint goal = (GridPoint) raider.queues[0].firstElement();
        // With no target in sight, the raider's goal lies next to the ranger, at squared distance
        // 1.
        assertEquals("no target in sight: it heads for the nearest player unit", 1,
                goal.distanceSquared(map.unitById(2).position));

        map = level();
        raider = map.unitById(10);
        place(map, raider, 3, 2);
        map.resetUnitPaths();
        assertFalse(map.stepAi());
        assertSame(raider, map.activeUnit);
        assertTrue("in reach: it plans", map.activeDone);
        boolean attacks = false;
        for (int i = 0; i < raider.planLength; i++) {
            // Entries in the plan's first row below pieceCount are counted as attacks.
            attacks |= raider.plan[0][i] < raider.pieceCount;
        }
        assertTrue("an attack", attacks);

        // Spending each active enemy's moves lets stepAi go on; 20 rounds bound the loop before
        // stepAi must report the team done.
        for (int i = 0; i < 20 && !map.stepAi(); i++) {
            map.activeUnit.movesLeft = 0;
        }
        assertTrue("the team is done when every enemy has used its moves", map.stepAi());

        map = level();
        raider = map.unitById(10);
        // Giving the raider the ranger's grenade as its first action checks planning with an area
        // weapon.
        raider.actions.setElementAt(map.unitById(2).actions.elementAt(1), 0);
        place(map, raider, 3, 2);
        map.resetUnitPaths();
        assertFalse(map.stepAi());
        assertTrue("an area weapon in reach: it plans", map.activeDone);

        map = level();
        map.unitById(1).energy = 0;
        map.unitById(2).energy = 0;
        map.resetUnitPaths();
        assertTrue("no player unit left to approach: the enemies stay", map.stepAi());
    }

    /**
     * Builds a spawner from id, subtype and values cut to shorts, with its position -1,-1 until a
     * check sets it.
     */
    static ActionEvent trigger(int id, int subType, int... values) {
        ActionEvent event = new ActionEvent();
        event.sourceId = (short) id;
        event.subType = (byte) subType;
        event.pos = new GridPoint(-1, -1);
        event.values = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            event.values[i] = (short) values[i];
        }
        return event;
    }

    public static void triggers() {
        TileMap map = level();
        ActionEvent area = trigger(1, 1), anyDown = trigger(2, 2, 10, 11), allDown = trigger(3, 2, 10, 11),
                objectAt = trigger(4, 3, 201), carried = trigger(5, 4), reached = trigger(6, 5, 1),
                time = trigger(7, 7), protectedDown = trigger(8, 8), reward = trigger(9, 9, 1),
                removal = trigger(10, 11, 201), chained = trigger(11, 2, 10);
        area.pos.set(2, 2);
        allDown.flagged = true;
        objectAt.pos.set(2, 1);
        carried.count = 102;
        reached.pos.set(3, 1);
        time.amount = 2;
        protectedDown.amount = 1;
        reward.level = 2;
        reward.amount = 100;
        chained.prerequisiteId = 3;
        map.spawners = new ActionEvent[] { area, anyDown, allDown, objectAt, carried, reached, time,
                protectedDown, reward, removal, chained };

        // triggerSpawner looks the spawner up by sourceId; false means its condition does not hold
        // or it has fired.
        assertTrue("both player units within the area", map.triggerSpawner(1, false));
        assertFalse(map.triggerSpawner(2, false));
        map.unitById(10).energy = 0;
        assertTrue("one listed unit down", map.triggerSpawner(2, false));
        // allDown is flagged, so its units 10 and 11 must both be down, not just one.
        assertFalse("not all", map.triggerSpawner(3, false));
        // Spawner 11's unit 10 is down, yet it fails until its prerequisite, spawner 3, has fired.
        assertFalse("its prerequisite fails", map.triggerSpawner(11, false));
        map.unitById(11).energy = 0;
        assertTrue("all down", map.triggerSpawner(3, false));
        assertTrue("prerequisite met", map.triggerSpawner(11, false));
        assertTrue("object on its tile", map.triggerSpawner(4, false));
        assertTrue("item carried", map.triggerSpawner(5, false));
        place(map, map.unitById(1), 3, 1);
        assertTrue("unit reached the tile", map.triggerSpawner(6, false));
        assertFalse("once only", map.triggerSpawner(6, false));
        map.elapsed = 2;
        assertFalse(map.triggerSpawner(7, false));
        // At elapsed 2 the time spawner waits and shows its limit; at 3 it fires, above its amount
        // of 2.
        assertEquals("the limit shows", 2, map.triggerLimit);
        map.elapsed = 3;
        assertTrue("time is up", map.triggerSpawner(7, false));
        // Level 0 has no civilian; on the farm map spawner 8 fires once civilian 20 falls.
        assertFalse("no civilian here", map.triggerSpawner(8, false));
        TileMap farm = level(2);
        farm.spawners = new ActionEvent[] { protectedDown };
        assertFalse("no civilian down", farm.triggerSpawner(8, false));
        farm.unitById(20).energy = 0;
        assertTrue(farm.triggerSpawner(8, false));
        // With apply false a reward does not fire; with true it grants unit 1 its 100 experience,
        // once.
        assertFalse("rewards only when applied", map.triggerSpawner(9, false));
        assertTrue(map.triggerSpawner(9, true));
        assertEquals(100, map.unitById(1).experience);
        assertFalse("once only", map.triggerSpawner(9, true));
        assertTrue(map.triggerSpawner(10, true));
        assertEquals("the object is removed", 0, map.objects.size());
        assertFalse("unknown id", map.triggerSpawner(99, true));
    }

    public static void saveAndLoadState() throws IOException {
        // Starts a new game on level 0 and presses the left soft key so the menu holds a world.
        Driver.newGame(0, false);
        Driver.key(Driver.LEFT_SOFT);
        Menu menu = Driver.menu();
        TileMap map = menu.world;
        Unit scout = map.unitById(1);
        scout.experience = 321;
        scout.actionIndex = 1;
        scout.dropItem(map);
        map.unitById(10).energy = 33;
        map.spawners[0].done = true;
        map.elapsed = 7;
        map.ended = true;
        map.offsetX = 4;
        map.liftFog(true);
        menu.listIndex = 1;
        map.selectUnit(map.unitById(2));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PacketWriter out = new PacketWriter(bytes);
        map.writeState(out);
        // The map and the menu share one stream, so they are read back in this order.
        menu.saveState(out);

        // Loading level 3 and resetting listIndex overwrite what was saved, so each assert below
        // shows restored state.
        map.readLevel(map.openStream(3), false, null);
        menu.listIndex = 0;
        DataReader in = new DataReader(new ByteArrayInputStream(bytes.toByteArray()));
        map.readState(in);
        menu.loadState(in);
        assertEquals(0, map.levelIndex);
        assertEquals(321, map.unitById(1).experience);
        // The scout's dropped item stays on the ground, making 2 objects there.
        assertEquals("the dropped item stays on the ground", 1, map.unitById(1).actions.size());
        assertEquals(2, map.objects.size());
        assertEquals(33, map.unitById(10).energy);
        assertTrue(map.spawners[0].done);
        assertEquals(7, map.elapsed);
        assertTrue(map.ended);
        assertEquals(4, map.offsetX);
        assertFalse("fog lifted near the player", TileMap.isFogged(map.tiles[1][1]));
        assertTrue("and kept far away", TileMap.isFogged(map.tiles[9][9]));
        assertEquals(2, map.selectedUnit.value);
        assertEquals(1, menu.listIndex);
        // The menu's current entry must be the unit list's entry 1 itself.
        assertSame(map.unitList.elementAt(1), menu.current);
    }

    public static void saveSlots() {
        Driver.waitMenu(-1);
        // Free space divided by 7000, clamped to 2..10: 35000 gives 5, 7000 gives 2, 100000 gives
        // 10.
        assertEquals("one slot per 7000 bytes, at most 10", Math.max(2, Math.min(10, Main_2.freeSpace / 7000)),
                Menu.slotCount);
        assertEquals(Menu.slotCount, Main_2.getSaveSlotCount());
        // Slots count from 0, so slotCount itself is past the last.
        assertNull("no slot past the last", Main_2.loadSaveData(Menu.slotCount));
    }

    public static void resources() {
        for (int id = 141; id <= 154; id++) {
            assertNotNull("the briefings read as string arrays", Main_2.readStringArray(id));
        }
        // Id 400 lies past the resource table, so both lookups give null.
        assertNull("no resource past the table", Main_2.openResource(400));
        assertNull(Main_2.getString(400));
    }

    public static void streams() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PacketWriter out = new PacketWriter(bytes);
        out.writeStringArray(new String[] { "a", "bc" });
        Command2 patrol = new Command2();
        patrol.kind = 1;
        patrol.targets = new GridPoint[] { new GridPoint(1, 2), new GridPoint(-1, 5) };
        patrol.duration = 9;
        patrol.writeTo(out);
        Command2 route = new Command2();
        route.kind = 1;
        // 200 targets, more than 127, check that the count survives beyond a signed byte.
        route.targets = new GridPoint[200];
        for (int i = 0; i < 200; i++) {
            route.targets[i] = new GridPoint(i % 10, i / 10);
        }
        route.writeTo(out);
        Vector list = new Vector();
        // A null entry marks an empty slot and must come back as null.
        list.addElement(null);
        MapObject weapon = new MapObject(4);
        weapon.value = 7;
        weapon.reach = 3;
        list.addElement(weapon);
        MapObject.writeList(out, list);
        // A trailing short and byte that readList must reject with an IOException as an unknown
        // object kind.
        out.writeShort(1);
        out.writeByte(9);

        DataReader in = new DataReader(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals(new String[] { "a", "bc" }, in.readStringArray());
        Command2 read = new Command2();
        read.readFrom(in);
        assertEquals(1, read.kind);
        assertEquals(new GridPoint(-1, 5), read.targets[1]);
        assertEquals(9, read.duration);
        // A patrol standing at one target moves on to the other, back and forth.
        assertEquals("patrol moves on at each target", new GridPoint(-1, 5), read.nextTarget(new GridPoint(1, 2)));
        assertEquals(new GridPoint(1, 2), read.nextTarget(new GridPoint(-1, 5)));
        read.readFrom(in);
        assertEquals("more than 127 targets", 200, read.targets.length);
        Vector back = MapObject.readList(in);
        assertNull("empty slots kept", back.elementAt(0));
        assertEquals(3, ((MapObject) back.elementAt(1)).reach);
        try {
            MapObject.readList(in);
            fail("an unknown object kind");
        } catch (IOException expected) {
        }
        // isqrt rounds down: 10 gives 3 and 17 gives 4.
        assertEquals(4, GridPoint.isqrt(16));
        assertEquals(3, GridPoint.isqrt(10));
        assertEquals("rounded down", 4, GridPoint.isqrt(17));
    }
}
