/*
 * Drives the game's menus with simulated key presses through Phone and checks which menu is shown,
 * where the focus sits and what game state changes, all read by reflection. Each test starts from
 * Phone.toMainMenu, which wipes the save and answers the sound prompt. The After hook stops the
 * MIDlet, so the next test starts afresh. Menus are recognised by the comma-separated action codes
 * that Phone.menu builds; the codes of menus reached from the main menu are kept in the constants
 * below. Progress and scores are set and read through static GameUtils methods. Some tests
 * relaunch without wiping the save to check what persists.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class MenuTest {
    /**
     * Menu opened by the main menu's second entry; no entry carries a code, so only its count of
     * five entries tells it apart.
     */
    private static final String SETTINGS = "-1,-1,-1,-1,-1";
    /**
     * Car carousel reached by FIRE, FIRE from the main menu; the first six entries carry codes and
     * the last has none.
     */
    private static final String CAROUSEL = "17,13,14,15,16,18,-1";
    /**
     * Menu shown after a car is chosen from the carousel.
     */
    private static final String AFTER_CAR = "21,22,-1,-1";
    /**
     * Level list of seven entries, reached by FIRE on the first entry of AFTER_CAR.
     */
    private static final String LEVELS = "-1,-1,-1,-1,-1,-1,-1";

    /**
     * Stops the MIDlet after every test, failed ones included, so one test's game is not carried
     * into the next.
     */
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    @Test
    public void upAndDownMoveTheFocusAndBackReturns() throws Exception {
        Phone.toMainMenu();
        Phone.keys(Phone.UP);
        // UP on the first entry keeps the focus at 0 instead of moving it to the last entry.
        assertEquals("the main menu does not wrap", 0, Phone.focus());
        Phone.keys(Phone.DOWN);
        assertEquals(1, Phone.focus());
        Phone.keys(Phone.FIRE);
        Phone.waitForMenu(SETTINGS);
        // SOFT_RIGHT acts as Back from a submenu; on the main menu, menu() still reports the root
        // marker afterward.
        Phone.keys(Phone.SOFT_RIGHT);
        Phone.waitForMenu(Phone.MAIN_MENU);
        Phone.keys(Phone.SOFT_RIGHT);
        assertEquals("Back does not leave the main menu", Phone.MAIN_MENU, Phone.menu());
        // Reopens settings and moves four entries down; SOFT_LEFT from there must also bring back
        // the main menu.
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        Phone.keys(Phone.SOFT_LEFT);
        Phone.waitForMenu(Phone.MAIN_MENU);
    }

    @Test
    public void settingsAreKeptAcrossARestartAndProgressCanBeReset() throws Exception {
        Phone.toMainMenu();
        // Seeds progress and a level-0 high score so the reset and the relaunch below have values
        // to clear or keep.
        Phone.call("GameUtils", null, "setUnlockedLevel", 3);
        Phone.call("GameUtils", null, "setHighScore", 0, 1000);
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu(SETTINGS);
        // Each of these three rows moves to a settings entry, presses FIRE twice with a DOWN
        // between and backs out; after the relaunch, sound, vibration and isMusicOn are expected
        // off.
        Phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
        Phone.keys(Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.DOWN, Phone.FIRE, Phone.SOFT_RIGHT);
        // The fourth settings entry opens a two-entry confirmation whose first entry carries code
        // 4.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu("4,-1");
        Phone.keys(Phone.FIRE);
        // The reset may finish after the key is handled, so getUnlockedLevel is polled for up to
        // five seconds until it returns 0, rather than read once.
        Phone.waitFor("progress reset", 5000, new Phone.Check() {
            public boolean holds() throws Exception {
                return ((Integer) Phone.call("GameUtils", null, "getUnlockedLevel")).intValue() == 0;
            }
        });
        // The level-0 high score is expected at 345010 after the reset, not at the 1000 set above.
        assertEquals(345010, Phone.call("GameUtils", null, "getHighScore", 0));
        // Written after the reset so the relaunch can show that a later write is saved as well.
        Phone.call("GameUtils", null, "setBestScore", 300);

        // start(false) relaunches without deleting the save folder, so every value read below
        // comes from the previous run's record store.
        Phone.start(false);
        // The getters are read only once the relaunched game shows its sound prompt.
        Phone.waitForMenu(Phone.SOUND_PROMPT);
        assertEquals("sound", 0, Phone.call("GameUtils", null, "getSfxOn"));
        assertEquals("vibration", 0, Phone.call("GameUtils", null, "getVibrationOn"));
        assertEquals("terrain detail", Boolean.FALSE, Phone.call("GameUtils", null, "isMusicOn"));
        assertEquals(0, Phone.call("GameUtils", null, "getUnlockedLevel"));
        assertEquals(345010, Phone.call("GameUtils", null, "getHighScore", 0));
        assertEquals("best score", 300, Phone.call("GameUtils", null, "getBestScore"));
    }

    @Test
    public void aHelpPanelScrollsAndStopsAtItsEnds() throws Exception {
        Phone.toMainMenu();
        // The third main-menu entry opens a four-entry menu; FIRE on its first entry opens a
        // screen with a single entry.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu("-1,-1,-1,-1");
        Phone.keys(Phone.FIRE);
        Phone.waitForMenu("-1");
        // That single entry is the ScrollPanel whose fields the scroll helper reads.
        final Object panel = ((Object[]) Phone.get("HudBar", Phone.screen(), "entries"))[0];
        // Scrolling up from the start leaves the target at 0.
        assertEquals("the top stops the panel", 0, scroll(panel, Phone.UP));
        // Scrolling down ends at a negative target, so moving toward the end lowers the target.
        int bottom = scroll(panel, Phone.DOWN);
        assertTrue(bottom < 0);
        // At the bottom, getScrollFraction must be exactly 1.0, with no tolerance.
        assertEquals(1.0F, ((Float) Phone.call("ScrollPanel", panel, "getScrollFraction")).floatValue(), 0.0F);
        assertEquals("the bottom stops the panel", bottom, scroll(panel, Phone.DOWN));
        assertEquals(0, scroll(panel, Phone.UP));
        Phone.keys(Phone.SOFT_RIGHT);
        Phone.waitForMenu("-1,-1,-1,-1");
        // Text made of a digit and a trailing newline, wrapped to width 200, must count two lines,
        // so the empty line after the break is kept.
        Object text = Phone.type("ImageText").getConstructor(String.class).newInstance("0\n");
        Phone.call("ImageText", null, "wrapText", text, 200);
        assertEquals("a text ending in a line break wraps", 2, Phone.getInt("ImageText", text, "lineCount"));
    }

    /** Presses the key until the panel scrolls no further; returns where it stopped. */
    private static int scroll(final Object panel, int key) throws Exception {
        int last;
        // Starting from the current target lets a panel already at its end return after a single
        // press.
        int now = Phone.getInt("ScrollPanel", panel, "scrollTarget");
        do {
            last = now;
            Phone.keys(key);
            // A press moves scrollTarget, which scrollOffset then catches up to; waiting until
            // they match keeps the next press from landing mid-scroll.
            Phone.waitFor("the text to scroll", 10000, new Phone.Check() {
                public boolean holds() throws Exception {
                    return Phone.getInt("ScrollPanel", panel, "scrollOffset") == Phone.getInt("ScrollPanel", panel, "scrollTarget");
                }
            });
            now = Phone.getInt("ScrollPanel", panel, "scrollTarget");
        } while (now != last);
        return now;
    }

    @Test
    public void exitAsksAndYesClosesTheGame() throws Exception {
        Phone.toMainMenu();
        // The fourth main-menu entry opens the exit prompt, a two-entry menu whose first entry
        // carries code 11.
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu("11,-1");
        // The second entry returns to the main menu without closing.
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu(Phone.MAIN_MENU);
        Phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu("11,-1");
        // FIRE on the first entry ends the MIDlet's loop; alive() then reads false, and stop()
        // skips calling close.
        Phone.keys(Phone.FIRE);
        Phone.waitFor("the game to close", 5000, new Phone.Check() {
            public boolean holds() throws Exception {
                return !Phone.alive();
            }
        });
    }

    @Test
    public void aLockedCarCannotBeChosenAndTheChosenCarAndColourAreTheRaces() throws Exception {
        Phone.toMainMenu();
        Phone.keys(Phone.FIRE, Phone.FIRE);
        Phone.waitForMenu(CAROUSEL);
        Object[] cars = (Object[]) Phone.get("HudBar", Phone.screen(), "entries");
        // Only the focused carousel entry holds a model; moving the focus drops the previous one.
        assertNotNull("the focused car is shown", Phone.get("SpinningModel", cars[0], "model"));
        Phone.keys(Phone.DOWN);
        assertNull("only the focused car is held", Phone.get("SpinningModel", cars[0], "model"));
        assertNotNull(Phone.get("SpinningModel", cars[1], "model"));
        // On a fresh save the second car is locked, so FIRE leaves the carousel shown.
        Phone.keys(Phone.FIRE);
        assertEquals("car 2 is locked", CAROUSEL, Phone.menu());
        Phone.keys(Phone.UP);
        // The static seed read with the first car focused must be unchanged once the race starts.
        int colour = Phone.getInt("RaceScene", null, "seed");
        Phone.keys(Phone.FIRE);
        Phone.waitForMenu(AFTER_CAR);
        // Choosing the first carousel entry stores 1; RaceTest shows the second entry storing 2.
        assertEquals(1, Phone.getInt("RaceScene", null, "startIndex"));
        Phone.keys(Phone.UP);
        // UP from the first entry wraps to focus 3, unlike the main menu.
        assertEquals("this menu wraps", 3, Phone.focus());
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu(LEVELS);
        Phone.keys(Phone.FIRE);
        Phone.waitForScreen("RaceScene");
        Phone.waitForGo();
        // Once the race reaches go, the player's car carries the chosen carIndex 1.
        assertEquals(1, Phone.getInt("RaceCar", Phone.car(), "carIndex"));
        assertEquals(colour, Phone.getInt("RaceScene", null, "seed"));
        assertEquals("colour 0 keeps the car's colours", 1.0F, ((Float) Phone.call("GameUtils", null, "cosDeg", 0)).floatValue(), 0.001F);
    }

    @Test
    public void aLockedLevelCannotBeChosen() throws Exception {
        Phone.toMainMenu();
        Phone.keys(Phone.FIRE, Phone.FIRE);
        Phone.waitForMenu(CAROUSEL);
        Phone.keys(Phone.FIRE);
        Phone.waitForMenu(AFTER_CAR);
        Phone.keys(Phone.FIRE);
        Phone.waitForMenu(LEVELS);
        // Level entry 1 is locked on a fresh save, so FIRE leaves the level list shown.
        Phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals("level 1 is locked", LEVELS, Phone.menu());
        // Unlocking level 1 directly, with the focus still on entry 1, lets the next FIRE start a
        // race on level 1.
        Phone.call("GameUtils", null, "setUnlockedLevel", 1);
        Phone.keys(Phone.FIRE);
        Phone.waitForScreen("RaceScene");
        assertEquals(1, Phone.getInt("RaceScene", null, "level"));
    }
}
