package unnamed;

import javax.microedition.m3g.Mesh;

/**
 * The meshes that hazards and wheel effects draw, loaded around a race.
 */
public final class Assets {
    /** Index 0 and 1 are the two kinds of hazard, 2 is the wheel puff; mesh i has id i+1. */
    public static Mesh[] meshes;

    public static void loadAll() {
        // Does nothing while the meshes are loaded. releaseAll sets null, so the next call loads
        // them again.
        if (meshes == null) {
            meshes = new Mesh[3];
            GameUtils.loadMeshCache("/assets.m3g");
            for (int i = 0; i < meshes.length; i++) {
                meshes[i] = GameUtils.prepareMesh(i + 1, 1);
            }
            // Runs once, after all three meshes are prepared.
            GameUtils.gcAndSleep();
        }
    }

    public static void releaseAll() {
        meshes = null;
    }

    public static Waypoint getTrackData(int i) {
        return Waypoint.get(i);
    }
}
