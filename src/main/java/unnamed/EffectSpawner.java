package unnamed;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/**
 * Short-lived puffs from the wheels that rise and grow until they fade.
 */
public final class EffectSpawner {
    /**
     * The row of RaceCar.wheelParams for each surface type 0..15: plain ground takes row 0 or the
     * same row 4, slippery ground rows 2 and 3, the boost (surface 8) row 1 and a car just hit
     * by a hazard (surface 15) row 5.
     */
    public static final int[] sparkTable = new int[] {0, 4, 2, 3, 4, 2, 3, 4, 1, 2, 3, 4, 0, 0, 0, 5};
    /**
     * Counted in update steps. Each step a puff rises 15 units, so it climbs 180 in its life.
     */
    private static final int LIFE = 12;
    private static float[][] puffs = new float[16][3];
    private static int[] ages = new int[puffs.length];
    private static int next;
    private static Transform transform = new Transform();

    /**
     * Adds a puff at position, taking the place of the oldest when all are in use.
     */
    public static void spawn(int surface, float[] position) {
        // The puff is stored in place of an old one, so spawning makes no new arrays.
        GameUtils.copyVec3(puffs[next], position);
        ages[next] = LIFE;
        // This is a ring of 16 slots, and the 17th spawn overwrites the first.
        next = (next + 1) % puffs.length;
    }

    public static void update() {
        for (int i = 0; i < puffs.length; i++) {
            if (ages[i] > 0) {
                ages[i]--;
                puffs[i][2] += 15.0F;
            }
        }
    }

    public static void render(Graphics3D graphics3D) {
        for (int i = 0; i < puffs.length; i++) {
            if (ages[i] > 0) {
                // Age 12 draws at size 1.0, and age 1 draws at 1.0 + 11 * 0.2 = 3.2.
                float size = 1.0F + (LIFE - ages[i]) * 0.2F;
                transform.setIdentity();
                transform.postTranslate(puffs[i][0], puffs[i][1], puffs[i][2]);
                transform.postScale(size, size, size);
                // Assets.loadAll must have run before this draws.
                graphics3D.render(Assets.meshes[2], transform);
            }
        }
    }

    public static void clear() {
        for (int i = 0; i < ages.length; i++) {
            ages[i] = 0;
        }
    }
}
