package unnamed;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

/**
 * Hazards that wander on the ground near waypoints ahead of the player. Touching an active one
 * hits once; the horn drives off those near it. Both leave them inactive until the player passes
 * them and they are moved ahead again.
 */
public final class HazardChecker {
    private static final float WANDER_RANGE = 700.0F;
    private static final float WANDER_SPEED = 6.0F;
    private static final float FLEE_SPEED = 40.0F;
    private static final float HORN_RANGE = 3000.0F;
    private static final float EDGE = 18000.0F;
    /**
     * Before setup and after clear the arrays are empty, so update, checkHit, setActive and render
     * loop zero times.
     */
    private static float[][] positions = new float[0][];
    private static float[][] velocities = new float[0][];
    private static boolean[] active = new boolean[0];
    private static Waypoint[] homes = new Waypoint[0];
    private static Terrain ground;
    private static Mesh mesh;
    private static Transform transform = new Transform();
    private static float[] scratch = new float[3];

    /**
     * Places count hazards of one of two kinds (flag) every second stretch after start.
     */
    public static void setup(Terrain map, int count, Waypoint start, boolean flag) {
        ground = map;
        // Mesh 0 is used when flag is true and mesh 1 when it is false. Assets.loadAll must
        // already have run.
        mesh = Assets.meshes[flag ? 0 : 1];
        // Positions carry w = 1 in slot 3, like waypoint positions.
        positions = new float[count][4];
        velocities = new float[count][3];
        active = new boolean[count];
        homes = new Waypoint[count];
        Waypoint home = start;
        // Hazards go to start+2, +4, +6 and so on. When the track runs out, the remaining slots
        // keep a null home and are never placed, moved or drawn.
        for (int i = 0; i < count && (home = ahead(home, 2)) != null; i++) {
            place(i, home);
        }
    }

    private static Waypoint ahead(Waypoint waypoint, int stretches) {
        for (int i = 0; i < stretches && waypoint != null; i++) {
            waypoint = waypoint.getNext();
        }
        return waypoint;
    }

    private static void place(int i, Waypoint home) {
        homes[i] = home;
        active[i] = true;
        GameUtils.copyVec3(positions[i], home.position);
        // Each hazard starts up to 500 units off its waypoint on x and on y. z keeps the
        // waypoint's height.
        positions[i][0] += GameUtils.randomLerp(-500.0F, 500.0F);
        positions[i][1] += GameUtils.randomLerp(-500.0F, 500.0F);
        positions[i][3] = 1.0F;
        // A placed hazard starts still and active.
        GameUtils.setZero(velocities[i]);
    }

    /**
     * The player reached waypoint: hazards standing at or before it move to stretches ahead.
     */
    public static void recordWaypoint(Waypoint waypoint) {
        int moved = 0;
        for (int i = 0; i < homes.length; i++) {
            // Hazards are compared by track index, so any hazard at or behind the reached waypoint
            // is moved.
            if (homes[i] != null && homes[i].index <= waypoint.index) {
                // Each moved hazard goes two stretches further than the one before (+2, +4, +6),
                // so they do not pile onto one waypoint. Past the end of the track, home is null
                // and the hazard stays where it is.
                Waypoint home = ahead(waypoint, 2 + 2 * moved++);
                if (home != null) {
                    place(i, home);
                }
            }
        }
    }

    /**
     * Active hazards wander near their waypoint, the others run off; all keep to the ground.
     */
    public static void update() {
        for (int i = 0; i < positions.length; i++) {
            if (homes[i] == null) {
                continue;
            }
            if (active[i]) {
                GameUtils.subtract(scratch, homes[i].position, positions[i]);
                // z is dropped, so the pull toward home stays flat.
                scratch[2] = 0.0F;
                // Beyond 700 units the hazard heads straight home at speed 6. Within that range,
                // about one step in 30 picks a new random drift of up to 6 per axis.
                if (GameUtils.approxNorm(scratch) > WANDER_RANGE) {
                    GameUtils.normalize(scratch);
                    GameUtils.scale(scratch, WANDER_SPEED);
                    GameUtils.copyVec3(velocities[i], scratch);
                } else if (GameUtils.randomInt(30) == 0) {
                    GameUtils.setVec3(velocities[i], GameUtils.randomLerp(-WANDER_SPEED, WANDER_SPEED), GameUtils.randomLerp(-WANDER_SPEED, WANDER_SPEED), 0.0F);
                }
            }
            // An inactive hazard keeps its flee velocity of 40 until place resets it.
            GameUtils.addInPlace(positions[i], velocities[i]);
            // x and y are held within ±18000.
            positions[i][0] = Math.max(-EDGE, Math.min(EDGE, positions[i][0]));
            positions[i][1] = Math.max(-EDGE, Math.min(EDGE, positions[i][1]));
            positions[i][2] -= ground.heightAt(positions[i]);
        }
    }

    /**
     * True when an active hazard lies within radius of position on the ground plane; that
     * hazard is then knocked away and cannot hit again until it is moved ahead.
     */
    public static boolean checkHit(float[] position, float radius) {
        for (int i = 0; i < positions.length; i++) {
            // Only the first hazard found counts, so one call hits at most once.
            if (active[i] && distance(i, position) < radius) {
                driveOff(i, position);
                return true;
            }
        }
        return false;
    }

    /**
     * Sets hazards within the horn's range of position active or not; those made inactive run
     * away from it.
     */
    public static void setActive(float[] position, boolean value) {
        for (int i = 0; i < positions.length; i++) {
            // Inactive hazards are matched too, so passing true can make driven-off hazards active
            // again.
            if (homes[i] != null && distance(i, position) < HORN_RANGE) {
                active[i] = value;
                if (!value) {
                    driveOff(i, position);
                }
            }
        }
    }

    private static float distance(int i, float[] position) {
        GameUtils.subtract(scratch, positions[i], position);
        return GameUtils.approxNorm(scratch);
    }

    private static void driveOff(int i, float[] from) {
        active[i] = false;
        // The flee direction points away from the given point on the ground plane, at speed 40.
        GameUtils.subtract(velocities[i], positions[i], from);
        velocities[i][2] = 0.0F;
        GameUtils.normalize(velocities[i]);
        GameUtils.scale(velocities[i], FLEE_SPEED);
    }

    public static void render(Graphics3D graphics3D, float[] cameraPosition) {
        for (int i = 0; i < positions.length; i++) {
            // Hazards within 6000 of the camera are drawn, inactive ones included.
            if (homes[i] != null && distance(i, cameraPosition) < 6000.0F) {
                transform.setIdentity();
                transform.postTranslate(positions[i][0], positions[i][1], positions[i][2]);
                graphics3D.render(mesh, transform);
            }
        }
    }

    public static void clear() {
        positions = new float[0][];
        velocities = new float[0][];
        active = new boolean[0];
        homes = new Waypoint[0];
        ground = null;
        mesh = null;
    }
}
