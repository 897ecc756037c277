/*
 * Plays whole races through Phone and checks their outcome: the time or place shown on screen, the
 * result code and results title, and saved progress and scores. It also checks what a crash, an
 * empty tank, the in-race menu and a phone pause do to a running race. Each test starts from a
 * wiped save via toMainMenu, picks a mode with startRace, and mostly lets Phone.drive steer toward
 * the next checkpoint. Results texts are compared by glyph codes, through Phone.sameText, with
 * texts built from fixed offsets of the text file. The After hook stops the MIDlet between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class RaceTest {
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    /**
     * The results title is the label of the screen's defaultEntry.
     */
    private static Object resultsTitle() throws Exception {
        return Phone.get("MenuEntry", Phone.get("Layer", Phone.screen(), "defaultEntry"), "label");
    }

    /**
     * Label of the first entry on the results menu.
     */
    private static Object firstResultsEntry() throws Exception {
        return Phone.get("MenuEntry", ((Object[]) Phone.get("HudBar", Phone.screen(), "entries"))[0], "label");
    }

    @Test
    public void aTimeTrialShowsTheTimeAndKeepsTheBestTime() throws Exception {
        Phone.toMainMenu();
        Phone.startRace(Phone.TIME_TRIAL);
        // A time trial has only the player's car.
        assertEquals(1, ((Object[]) Phone.get("RaceScene", Phone.screen(), "cars")).length);
        // The drive result goes unchecked; waiting for the results menu fails the test if the race
        // never ends.
        Phone.drive(Phone.NEXT_CHECKPOINT, Phone.FINISHED, 90000);
        Object label = Phone.get("RaceScene", null, "textLabel");
        byte[] glyphs = (byte[]) Phone.get("ImageText", label, "glyphCodes");
        int x = Phone.getInt("RaceScene", null, "textX");
        // Digit glyphs from textX: positions 0-1 are minutes, 4-5 seconds and 7-8 hundredths,
        // combined as (mm*60+ss)*100+hh; digits 01, 23, 45 give (1*60+23)*100+45 = 8345.
        int shown = ((glyphs[x] * 10 + glyphs[x + 1]) * 60 + glyphs[x + 4] * 10 + glyphs[x + 5]) * 100 + glyphs[x + 7] * 10 + glyphs[x + 8];
        Phone.waitForMenu(Phone.RESULTS);
        int time = Phone.getInt("RaceScene", null, "raceTime");
        // Dividing raceTime by 10 gives hundredths, so raceTime counts thousandths; a difference
        // of up to 20 hundredths is allowed.
        assertEquals("the time on the screen, in hundredths", time / 10, shown, 20);
        // Result 4 marks a new best time, the first on a wiped save.
        assertEquals("a new best time", 4, Phone.getInt("RaceScene", null, "result"));
        assertTrue(Phone.sameText(resultsTitle(), 2008));
        assertEquals(time, Phone.call("GameUtils", null, "getHighScore", 0));

        Phone.start(false);
        Phone.waitForMenu(Phone.SOUND_PROMPT);
        // The time is still the level-0 high score after start(false), which relaunches without
        // wiping the save.
        assertEquals("kept for the next start", time, Phone.call("GameUtils", null, "getHighScore", 0));
    }

    @Test
    public void aChampionshipWinUnlocksTheNextLevelAndCarAndRacesOnIt() throws Exception {
        Phone.toMainMenu();
        Phone.startRace(Phone.CHAMPIONSHIP);
        // A championship race runs three cars.
        assertEquals(3, ((Object[]) Phone.get("RaceScene", Phone.screen(), "cars")).length);
        Phone.driveToFinish();
        assertEquals("won", 0, Phone.getInt("RaceScene", null, "result"));
        assertTrue(Phone.sameText(resultsTitle(), 1978));
        // A win unlocks level 1 and offers a race on it as the first results entry.
        assertTrue("race on at the next level", Phone.sameText(firstResultsEntry(), 2038));
        assertEquals(1, Phone.call("GameUtils", null, "getUnlockedLevel"));
        Phone.keys(Phone.FIRE);
        Phone.waitForScreen("RaceScene");
        // FIRE on that entry starts the race on level 1.
        assertEquals(1, Phone.getInt("RaceScene", null, "level"));

        Phone.start(false);
        Phone.waitForMenu(Phone.SOUND_PROMPT);
        Phone.keys(Phone.FIRE);
        Phone.waitForMenu(Phone.MAIN_MENU);
        Phone.keys(Phone.FIRE, Phone.FIRE);
        Phone.waitForMenu("17,13,14,15,16,18,-1");
        Phone.keys(Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu("21,22,-1,-1");
        // After the relaunch, the second carousel car can be chosen and stores 2, so the win also
        // unlocked it.
        assertEquals("car 2 is unlocked", 2, Phone.getInt("RaceScene", null, "startIndex"));
    }

    @Test
    public void aQuickRaceShowsThePositionAndEndsOnTheResults() throws Exception {
        Phone.toMainMenu();
        Phone.startRace(Phone.QUICK_RACE);
        assertEquals(3, ((Object[]) Phone.get("RaceScene", Phone.screen(), "cars")).length);
        Phone.drive(Phone.NEXT_CHECKPOINT, Phone.FINISHED, 90000);
        Object label = Phone.get("RaceScene", null, "textLabel");
        byte[] glyphs = (byte[]) Phone.get("ImageText", label, "glyphCodes");
        int position = Phone.getInt("RaceCar", Phone.car(), "place");
        // The first glyph at textX holds the player's place as a number, matched against
        // RaceCar.place.
        assertEquals(position, glyphs[Phone.getInt("RaceScene", null, "textX")]);
        Phone.waitForMenu(Phone.RESULTS);
        // The expected title depends on whether the car came first.
        assertTrue(Phone.sameText(resultsTitle(), position == 1 ? 1978 : 1966));
    }

    @Test
    public void aRaceWithoutTheHintTurnsItBackOnAtTheEnd() throws Exception {
        Phone.toMainMenu();
        Phone.startRace(Phone.NO_HINT_RACE);
        // NO_HINT_RACE starts with Renderer.showHint off; finishing turns it back on.
        assertFalse(hintShown());
        Phone.driveToFinish();
        assertTrue(hintShown());
    }

    private static boolean hintShown() throws Exception {
        return ((Boolean) Phone.get("Renderer", null, "showHint")).booleanValue();
    }

    @Test
    public void aCrashPutsTheCarBackAtItsLastCheckpoint() throws Exception {
        Phone.toMainMenu();
        Phone.startRace(Phone.TIME_TRIAL);
        // Drives until the car has left the start waypoint; the result is not checked.
        Phone.drive(Phone.NEXT_CHECKPOINT, new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.get("RaceCar", Phone.car(), "currentWaypoint") != waypoint(0);
            }
        }, 30000);
        // Health is read here so the crash's loss is measured from this checkpoint.
        final float health = ((Float) Phone.get("RaceCar", Phone.car(), "health")).floatValue();
        // Steers at the origin until health falls by 100 from that reading, counted as the crash.
        Phone.drive(new Phone.Target() {
            public float[] position() {
                return new float[] {0.0F, 0.0F, 0.0F};
            }
        }, new Phone.Check() {
            public boolean holds() throws Exception {
                return ((Float) Phone.get("RaceCar", Phone.car(), "health")).floatValue() <= health - 100.0F;
            }
        }, 30000);
        // Gives the game a moment to reposition the car before its position is read.
        Thread.sleep(100);
        float[] position = (float[]) Phone.get("RaceCar", Phone.car(), "position");
        float[] checkpoint = (float[]) Phone.get("Waypoint", Phone.get("RaceCar", Phone.car(), "currentWaypoint"), "position");
        // The car must be back within 1200 units, on x and y, of its current waypoint, index 1.
        assertEquals(1, Phone.getInt("Waypoint", Phone.get("RaceCar", Phone.car(), "currentWaypoint"), "index"));
        assertEquals(checkpoint[0], position[0], 1200.0F);
        assertEquals(checkpoint[1], position[1], 1200.0F);
    }

    private static Object waypoint(int i) throws Exception {
        return Phone.call("Waypoint", null, "get", i);
    }

    @Test
    public void anEmptyTankLosesTheRace() throws Exception {
        Phone.toMainMenu();
        Phone.startRace(Phone.QUICK_RACE);
        // With 30 fuel the race ends before the finish within the 10-second drive.
        Phone.set("RaceCar", Phone.car(), "fuel", Float.valueOf(30.0F));
        Phone.drive(Phone.NEXT_CHECKPOINT, Phone.FINISHED, 10000);
        Phone.waitForMenu(Phone.RESULTS);
        // Result 2 marks running out of fuel.
        assertEquals("out of fuel", 2, Phone.getInt("RaceScene", null, "result"));
        assertTrue(Phone.sameText(resultsTitle(), 2049));
    }

    @Test
    public void theRaceMenuSwitchesSoundContinuesAndQuits() throws Exception {
        Phone.toMainMenu();
        Phone.startRace(Phone.QUICK_RACE);
        Phone.keys(Phone.SOFT_RIGHT);
        // SOFT_RIGHT opens the static in-race menu.
        assertNotNull(Phone.get("RaceScene", null, "menu"));
        int countdown = Phone.getInt("RaceScene", Phone.screen(), "countdown");
        Thread.sleep(500);
        // The countdown staying the same over half a second shows the race holds while the menu is
        // open.
        assertEquals("the race waits", countdown, Phone.getInt("RaceScene", Phone.screen(), "countdown"));
        Phone.keys(Phone.FIRE);
        // FIRE on the first entry switches sound off and closes the menu.
        assertEquals("sound off", 0, Phone.call("GameUtils", null, "getSfxOn"));
        assertNull(Phone.get("RaceScene", null, "menu"));
        // The second entry continues the race, closing the menu.
        Phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.FIRE);
        assertNull("continue", Phone.get("RaceScene", null, "menu"));
        // The third entry quits to the results menu.
        Phone.keys(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        Phone.waitForMenu(Phone.RESULTS);
    }

    @Test
    public void aPausedRaceWaitsForAKey() throws Exception {
        Phone.toMainMenu();
        Phone.startRace(Phone.QUICK_RACE);
        // pauseApp comes from the phone side, as for a call; the 200 ms sleep lets it take effect
        // before countdown is sampled.
        Phone.pauseApp();
        Thread.sleep(200);
        int countdown = Phone.getInt("RaceScene", Phone.screen(), "countdown");
        Thread.sleep(500);
        assertEquals("paused", countdown, Phone.getInt("RaceScene", Phone.screen(), "countdown"));
        Phone.keys(Phone.FIRE);
        Thread.sleep(300);
        // One key press resumes the race, and the countdown must fall within 300 ms.
        assertTrue("running again", Phone.getInt("RaceScene", Phone.screen(), "countdown") < countdown);
    }
}
