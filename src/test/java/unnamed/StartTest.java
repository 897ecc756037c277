/*
 * Starts the game through the Phone helper, checks the first screen type, then walks from the
 * sound prompt to the main menu and checks the sound setting before and after.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void stop() throws Exception {
        // JUnit runs this after each test, even a failing one.
        Phone.stop();
    }

    @Test
    public void startScreensLeadToTheSoundPromptWhoseAnswerOpensTheMainMenu() throws Exception {
        Phone.start(true);
        assertEquals("PaddedLayer", Phone.screenType());
        Phone.waitForMenu(Phone.SOUND_PROMPT);
        // Sound effects read 0 until the prompt is answered; after FIRE they read 1.
        assertEquals(0, Phone.call("GameUtils", null, "getSfxOn"));
        Phone.keys(Phone.FIRE);
        Phone.waitForMenu(Phone.MAIN_MENU);
        assertEquals(1, Phone.call("GameUtils", null, "getSfxOn"));
    }
}
