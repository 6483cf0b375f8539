/*
 * Runs each rule check of Rules by name through Emulator, inside one game started once in
 * startGame, so every check runs in the game's class loader and shares its static state. A test
 * fails when its check throws.
 */
package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on, checked inside one running game. */
public class RulesTest {
    /**
     * Shared by every test; started once and not stopped here.
     */
    private static ClassLoader game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = Emulator.start();
    }

    /**
     * Calls the public static Rules method with this name in the game's class loader.
     */
    private static void check(String name) throws Throwable {
        Emulator.call(game, "unnamed.Rules", name);
    }

    @Test
    public void pathFinding() throws Throwable {
        check("pathFinding");
    }

    @Test
    public void lineOfSight() throws Throwable {
        check("lineOfSight");
    }

    @Test
    public void damageAndExperience() throws Throwable {
        check("damageAndExperience");
    }

    @Test
    public void areaWeapon() throws Throwable {
        check("areaWeapon");
    }

    @Test
    public void levelUps() throws Throwable {
        check("levelUps");
    }

    @Test
    public void items() throws Throwable {
        check("items");
    }

    @Test
    public void enemyTurn() throws Throwable {
        check("enemyTurn");
    }

    @Test
    public void triggers() throws Throwable {
        check("triggers");
    }

    @Test
    public void saveSlots() throws Throwable {
        check("saveSlots");
    }

    @Test
    public void resources() throws Throwable {
        check("resources");
    }

    @Test
    public void streams() throws Throwable {
        check("streams");
    }

    @Test
    public void saveAndLoadState() throws Throwable {
        check("saveAndLoadState");
    }
}
