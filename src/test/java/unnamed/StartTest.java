/*
 * Plays the Emulator script that shows the splash, then the main menu.
 */
package unnamed;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsSplashThenMainMenu() throws Throwable {
        Emulator.run("startShowsSplashThenMainMenu");
    }
}
