/*
 * Each test starts a new MIDlet with in-memory record stores and runs the Driver job of the same
 * name inside it, so no state carries over between tests. The two restart tests instead run two
 * jobs in turn, each in a fresh MIDlet sharing file record stores cleared beforehand, so the
 * second job sees what the first one saved. An assertion failing inside the MIDlet is rethrown
 * here as the test's failure.
 */
package unnamed;

import org.junit.Test;

/** One test per single-player job, each in a freshly started game. */
public class JobsTest {
    @Test
    public void menus() throws Throwable {
        Emulator.run("menus");
    }

    @Test
    public void newSinglePlayerGame() throws Throwable {
        Emulator.run("newSinglePlayerGame");
    }

    @Test
    public void mapAndCamera() throws Throwable {
        Emulator.run("mapAndCamera");
    }

    @Test
    public void units() throws Throwable {
        Emulator.run("units");
    }

    @Test
    public void move() throws Throwable {
        Emulator.run("move");
    }

    @Test
    public void attack() throws Throwable {
        Emulator.run("attack");
    }

    @Test
    public void items() throws Throwable {
        Emulator.run("items");
    }

    @Test
    public void endTurnAndDayNight() throws Throwable {
        Emulator.run("endTurnAndDayNight");
    }

    @Test
    public void triggers() throws Throwable {
        Emulator.run("triggers");
    }

    @Test
    public void saveQuitAndLoad() throws Throwable {
        // saveAndQuit leaves a manual save and an autosave, and loadAfterRestart reads both after
        // the restart.
        Emulator.restarts("saveAndQuit", "loadAfterRestart");
    }

    @Test
    public void optionsSurviveRestart() throws Throwable {
        Emulator.restarts("toggleOptionsAndQuit", "optionsAfterRestart");
    }

    @Test
    public void help() throws Throwable {
        Emulator.run("help");
    }

    @Test
    public void hints() throws Throwable {
        Emulator.run("hints");
    }

    @Test
    public void inGameMenu() throws Throwable {
        Emulator.run("inGameMenu");
    }

    @Test
    public void exit() throws Throwable {
        Emulator.run("exit");
    }

    @Test
    public void cheats() throws Throwable {
        Emulator.run("cheats");
    }
}
