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
}
