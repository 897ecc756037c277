/*
 * Checks the race's pickups, hazards and wheel puffs by starting a time trial, steering the
 * player's car with Phone.drive and reading static game state by reflection. CheckpointManager
 * holds the dropped item's kind in itemIndex, plus its drop position and a phase that reaches 1
 * once the item rests. RaceCar's static heldItem and itemTimer hold what the car carries and how
 * long its effect runs. Tests force fuel, health or itemIndex with Phone.set to choose which item
 * appears, then drive through it using the ITEM target. The After hook stops the MIDlet after each
 * test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PickupTest {
    /**
     * Item kinds as compared with itemIndex and heldItem; heldItem returns to NONE when a boost
     * ends.
     */
    private static final int NITRO = 0, FUEL = 1, HORN = 2, REPAIR = 3, NONE = 4;

    /**
     * Stops the MIDlet after every test so the next starts from a fresh launch.
     */
    @After
    public void stop() throws Exception {
        Phone.stop();
    }

    /**
     * Reads a float field of the player's car, unboxing the Float held there.
     */
    private static float carFloat(String field) throws Exception {
        return ((Float) Phone.get("RaceCar", Phone.car(), field)).floatValue();
    }

    /**
     * Looks up a checkpoint by index through the static Waypoint.get.
     */
    private static Object waypoint(int i) throws Exception {
        return Phone.call("Waypoint", null, "get", i);
    }

    private static void driveToTheFirstCheckpoint() throws Exception {
        // Drives toward the next checkpoint until the car's current waypoint is the same object as
        // waypoint 1, compared by reference; the test fails if 30 seconds pass first.
        assertTrue(Phone.drive(Phone.NEXT_CHECKPOINT, new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.get("RaceCar", Phone.car(), "currentWaypoint") == waypoint(1);
            }
        }, 30000));
    }

    private static final Phone.Target ITEM = new Phone.Target() {
        public float[] position() throws Exception {
            // Targets the offset array of CheckpointManager's carrier object, so the drive follows
            // the item wherever it moves.
            return (float[]) Phone.get("OrientationBuilder", Phone.get("CheckpointManager", null, "carrier"), "offset");
        }
    };

    /** Waits for the item to rest, then drives through it until the car holds or used kind. */
    private static void collect(final int kind) throws Exception {
        // Driving starts only once phase reads 1; the wait is bounded at 15 seconds.
        Phone.waitFor("the item to rest", 15000, new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.getInt("CheckpointManager", null, "phase") == 1;
            }
        });
        // On a miss, the failure message carries where(), giving the car and item coordinates, the
        // phase and heldItem.
        assertTrue("collected " + kind + " " + where(), Phone.drive(ITEM, new Phone.Check() {
            public boolean holds() throws Exception {
                // Collection counts as done once the static heldItem equals the kind asked for.
                return Phone.getInt("RaceCar", null, "heldItem") == kind;
            }
        }, 30000));
    }

    private static String where() throws Exception {
        float[] p = (float[]) Phone.get("RaceCar", Phone.car(), "position");
        float[] q = ITEM.position();
        // Builds a one-line report of the screen type, the car and item xyz coordinates, the item
        // phase and the held item.
        return Phone.screenType() + " car " + p[0] + "," + p[1] + "," + p[2] + " item " + q[0] + "," + q[1] + "," + q[2] + " phase " + Phone.get("CheckpointManager", null, "phase") + " state " + Phone.get("RaceCar", null, "heldItem");
    }

    @Test
    public void anItemDropsAStretchAheadAtEachCheckpointByWhatTheCarLacks() throws Exception {
        Phone.toMainMenu();
        Phone.startRace(Phone.TIME_TRIAL);
        // Fuel 1000 is below 1500, so the first checkpoint should drop fuel.
        Phone.set("RaceCar", Phone.car(), "fuel", Float.valueOf(1000.0F));
        driveToTheFirstCheckpoint();
        assertEquals("fuel under 1500", FUEL, Phone.getInt("CheckpointManager", null, "itemIndex"));
        float[] item = (float[]) Phone.get("CheckpointManager", null, "position");
        float[] ahead = (float[]) Phone.get("Waypoint", waypoint(2), "position");
        // The item lands within 700 units, on both x and y, of waypoint 2, the checkpoint after
        // the one just reached.
        assertEquals(ahead[0], item[0], 700.0F);
        assertEquals(ahead[1], item[1], 700.0F);

        // Calls update directly with waypoint 3, fuel 3000 and health 400; health under 500
        // chooses repair.
        Phone.call("CheckpointManager", null, "update", waypoint(3), Float.valueOf(3000.0F), Float.valueOf(400.0F));
        assertEquals("health under 500", REPAIR, Phone.getInt("CheckpointManager", null, "itemIndex"));
        // A second update for waypoint 3, with fuel 1000 that would otherwise pick fuel, leaves
        // itemIndex unchanged.
        Phone.call("CheckpointManager", null, "update", waypoint(3), Float.valueOf(1000.0F), Float.valueOf(1000.0F));
        assertEquals("only the checkpoint ahead drops one", REPAIR, Phone.getInt("CheckpointManager", null, "itemIndex"));
        // At waypoint 5, fuel 3000 and health 1000 trigger neither need, so either nitro or horn
        // is accepted.
        Phone.call("CheckpointManager", null, "update", waypoint(5), Float.valueOf(3000.0F), Float.valueOf(1000.0F));
        int kind = Phone.getInt("CheckpointManager", null, "itemIndex");
        assertTrue("else nitro or horn", kind == NITRO || kind == HORN);
    }

    @Test
    public void eachItemIsCollectedAndNitroAndHornAreUsedWithFire() throws Exception {
        Phone.toMainMenu();
        Phone.startRace(Phone.TIME_TRIAL);
        Phone.set("RaceCar", Phone.car(), "fuel", Float.valueOf(1000.0F));
        driveToTheFirstCheckpoint();
        collect(FUEL);
        // Collecting fuel with 1000 in the tank leaves about 3000, within 5.
        assertEquals(3000.0F, carFloat("fuel"), 5.0F);

        // Overwriting itemIndex changes the kind of item collected next.
        Phone.set("CheckpointManager", null, "itemIndex", Integer.valueOf(REPAIR));
        Phone.set("RaceCar", Phone.car(), "health", Float.valueOf(300.0F));
        collect(REPAIR);
        // Health 300 is expected to rise to about 1000, within 50, after the repair.
        assertEquals(1000.0F, carFloat("health"), 50.0F);

        Phone.set("CheckpointManager", null, "itemIndex", Integer.valueOf(NITRO));
        collect(NITRO);
        Thread.sleep(500);
        // Half a second after pickup, nitro is still held and itemTimer is negative, so its effect
        // waits for FIRE.
        assertEquals("held until used", NITRO, Phone.getInt("RaceCar", null, "heldItem"));
        assertTrue(Phone.getInt("RaceCar", null, "itemTimer") < 0);
        Phone.keys(Phone.FIRE);
        int timer = Phone.getInt("RaceCar", null, "itemTimer");
        // Right after FIRE, the timer lies between 101 and 150.
        assertTrue("boosting", timer > 100 && timer <= 150);
        Phone.waitFor("the boost to run down", 10000, new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.getInt("RaceCar", null, "itemTimer") < 100;
            }
        });
        Phone.keys(Phone.FIRE);
        // FIRE while the boost runs leaves the timer below 100 instead of restarting it.
        assertTrue("a second fire does not renew the boost", Phone.getInt("RaceCar", null, "itemTimer") < 100);
        // The boost is over once heldItem returns to NONE.
        Phone.waitFor("the boost to end", 15000, new Phone.Check() {
            public boolean holds() throws Exception {
                return Phone.getInt("RaceCar", null, "heldItem") == NONE;
            }
        });

        Phone.set("CheckpointManager", null, "itemIndex", Integer.valueOf(HORN));
        collect(HORN);
        Phone.keys(Phone.FIRE);
        // The horn also starts itemTimer above 100.
        assertTrue(Phone.getInt("RaceCar", null, "itemTimer") > 100);
        float[] car = (float[]) Phone.get("RaceCar", Phone.car(), "position");
        float[][] hazards = (float[][]) Phone.get("HazardChecker", null, "positions");
        boolean[] active = (boolean[]) Phone.get("HazardChecker", null, "active");
        for (int i = 0; i < hazards.length; i++) {
            float dx = hazards[i][0] - car[0];
            float dy = hazards[i][1] - car[1];
            // Every hazard within 2500 units of the car in the xy plane must be inactive; squared
            // distances avoid a square root, so a hazard at dx 2000, dy 1000 gives 5,000,000
            // against 6,250,000 and is checked.
            if (dx * dx + dy * dy < 2500.0F * 2500.0F) {
                assertFalse("the horn drives off hazard " + i, active[i]);
            }
        }
    }

    @Test
    public void aHazardHitsOnceWithTheFlash() throws Exception {
        Phone.toMainMenu();
        Phone.startRace(Phone.TIME_TRIAL);
        // The Check below reads these same array objects on each tick, so it sees changes the game
        // makes to them in place.
        final boolean[] active = (boolean[]) Phone.get("HazardChecker", null, "active");
        final float[][] hazards = (float[][]) Phone.get("HazardChecker", null, "positions");
        final float health = carFloat("health");
        assertTrue(active[0]);
        // Drives at hazard 0 until it turns inactive, which marks the hit.
        assertTrue(Phone.drive(new Phone.Target() {
            public float[] position() {
                return hazards[0];
            }
        }, new Phone.Check() {
            public boolean holds() throws Exception {
                return !active[0];
            }
        }, 30000));
        // The hit sets flashTimer above 150 and costs at least 50 health.
        assertTrue(Phone.getInt("RaceCar", Phone.car(), "flashTimer") > 150);
        assertTrue(carFloat("health") <= health - 50.0F);
        // A check that never holds makes drive use its full three seconds on the same spot; its
        // result is ignored.
        Phone.drive(new Phone.Target() {
            public float[] position() {
                return hazards[0];
            }
        }, new Phone.Check() {
            public boolean holds() {
                return false;
            }
        }, 3000);
        // A flashTimer below 150 afterward shows no second hit restarted it.
        assertTrue("no second hit", Phone.getInt("RaceCar", Phone.car(), "flashTimer") < 150);
    }

    @Test
    public void wheelPuffsComeWhenDrivingHardAndFade() throws Exception {
        Phone.toMainMenu();
        Phone.startRace(Phone.TIME_TRIAL);
        // One age per puff slot; a positive age marks a live puff.
        final int[] ages = (int[]) Phone.get("EffectSpawner", null, "ages");
        // Drives toward the next checkpoint until any slot is live, within 10 seconds.
        assertTrue(Phone.drive(Phone.NEXT_CHECKPOINT, new Phone.Check() {
            public boolean holds() {
                for (int i = 0; i < ages.length; i++) {
                    if (ages[i] > 0) {
                        return true;
                    }
                }
                return false;
            }
        }, 10000));
        // Drive releases steering and presses DOWN on return; every age must then drop to 0 or
        // below within 10 seconds.
        Phone.waitFor("the puffs to fade", 10000, new Phone.Check() {
            public boolean holds() {
                for (int i = 0; i < ages.length; i++) {
                    if (ages[i] > 0) {
                        return false;
                    }
                }
                return true;
            }
        });
    }
}
