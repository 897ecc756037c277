package unnamed;

import java.io.DataInputStream;

import javax.microedition.m3g.Transform;

/**
 * The track: a chain of waypoints read from the map, some of them checkpoints. Waypoint 0 is the
 * start and is not a checkpoint; the last one is a checkpoint, the finish.
 */
public final class Waypoint {
    /** How near a point must come, on the ground plane, to reach a waypoint. */
    private static final float RADIUS = 1000.0F;
    /**
     * The track is empty until read succeeds, so get throws and getNext and getBranch return null.
     */
    private static Waypoint[] track = new Waypoint[0];
    private static float[] scratch = new float[3];
    public int index;
    public float[] position;
    public boolean checkpoint;

    /**
     * Stream order: a short count, then per waypoint short x, y and z and a boolean checkpoint
     * flag. Returns false when the stream ends early.
     */
    public static boolean read(DataInputStream dataInputStream) {
        try {
            // The count is a signed short. A negative count throws, and the catch turns that into
            // false.
            Waypoint[] waypoints = new Waypoint[dataInputStream.readShort()];
            for (int i = 0; i < waypoints.length; i++) {
                waypoints[i] = new Waypoint();
                waypoints[i].index = i;
                // Coordinates come from shorts, so they lie in -32768..32767. w is 1.
                waypoints[i].position = new float[] {dataInputStream.readShort(), dataInputStream.readShort(), dataInputStream.readShort(), 1.0F};
                waypoints[i].checkpoint = dataInputStream.readBoolean();
            }
            // The track is swapped in only once every waypoint is read, so a failed read keeps the
            // old track.
            track = waypoints;
            return true;
        } catch (Exception exception) {
            ErrorLog.log(exception, "read waypoints");
            return false;
        }
    }

    public static Waypoint get(int i) {
        return track[i];
    }

    /**
     * The next waypoint, or null after the last.
     */
    public final Waypoint getNext() {
        // This relies on index matching the waypoint's position in track, which read sets.
        return this.index + 1 < track.length ? track[this.index + 1] : null;
    }

    /**
     * The next checkpoint after this waypoint, or null after the last.
     */
    public final Waypoint getBranch() {
        for (int i = this.index + 1; i < track.length; i++) {
            if (track[i].checkpoint) {
                return track[i];
            }
        }
        return null;
    }

    /**
     * The checkpoint this waypoint counts as: itself when it is one, else the next one.
     */
    public final Waypoint getCurrent() {
        return this.checkpoint ? this : getBranch();
    }

    public final boolean contains(float[] point) {
        GameUtils.subtract(scratch, point, this.position);
        // The test is strict, so a point exactly RADIUS away has not reached the waypoint.
        return GameUtils.approxNorm(scratch) < RADIUS;
    }

    /**
     * Placed at this waypoint, local x facing the next one (the last faces on from the one
     * before it).
     */
    public final Transform getTransform() {
        // The last waypoint takes its heading from the one before it, so the track needs at least
        // two waypoints.
        Waypoint from = getNext() != null ? this : track[this.index - 1];
        Waypoint to = getNext() != null ? getNext() : this;
        GameUtils.subtract(scratch, to.position, from.position);
        // z is dropped so the heading stays level and the transform never tilts.
        scratch[2] = 0.0F;
        GameUtils.normalize(scratch);
        Transform transform = new Transform();
        // The values are given row by row. Column 0 is the heading, column 1 is the heading turned
        // 90 degrees left and z stays up. A heading of (1, 0) gives no rotation.
        transform.set(new float[] {
            scratch[0], -scratch[1], 0.0F, this.position[0],
            scratch[1], scratch[0], 0.0F, this.position[1],
            0.0F, 0.0F, 1.0F, this.position[2],
            0.0F, 0.0F, 0.0F, 1.0F});
        return transform;
    }
}
