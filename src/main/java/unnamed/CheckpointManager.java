/*
 * Runs a single pickup item that is placed near the checkpoint after the one the player reaches.
 * init loads the four item meshes once and sets the starting checkpoint, update chooses a type and
 * places the item, and tick, called repeatedly, moves it through four phases. In phase 0 it spins
 * down into place, in phase 1 it spins in place and is the only phase where checkHit can collect
 * it, in phase 2 it spins back up, and in phase 3 it waits and is placed again. All state is
 * static, so only one item exists at a time.
 */
package unnamed;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public final class CheckpointManager {
    /**
     * Lengths of phases 0 to 3, counted in tick calls. tick acts only on odd timer values, so each
     * phase takes about half as many steps; phase 0's 30 gives 15 steps.
     */
    private static float[] position; private static final int[] phaseFrames = {30, 240, 30, 5};
    private static float[] target;
    private static int itemIndex;
    private static int phaseTimer;
    private static int phase = 0;
    private static OrientationBuilder carrier;
    private static Mesh[] meshes;
    private static Terrain world;
    private static Transform scratchTransform;
    private static Waypoint itemWaypoint;

    static {
        position = new float[4];
        carrier = new OrientationBuilder();
        target = new float[4];
        scratchTransform = new Transform();
    }

    public static void init(Terrain terrain, Waypoint start) {
        itemWaypoint = start.getCurrent();
        world = terrain;
        // Meshes are kept between init calls and are loaded again only after release has nulled
        // them.
        if (meshes == null) {
            meshes = new Mesh[4];
            GameUtils.loadMeshCache("/items.m3g");
            for (int i = 0; i < meshes.length; i++) {
                meshes[i] = GameUtils.prepareMesh(i + 1, 1);
            }
            GameUtils.gcAndSleep();
        }
    }

    public static void release() {
        for (int i = 0; i < meshes.length; i++) {
            meshes[i] = null;
        }
        meshes = null;
        world = null;
    }

    public static void update(Waypoint reached, float fuel, float health) {
        // Acts only when the caller passes the checkpoint that is current. The item then moves to
        // the next point.
        if (itemWaypoint.getCurrent() != reached) {
            return;
        }
        itemWaypoint = reached;
        if (itemWaypoint == null) {
            return;
        }
        // The item goes to the checkpoint after the one reached. If there is none, nothing is
        // placed.
        itemWaypoint = itemWaypoint.getNext();
        if (itemWaypoint == null) {
            return;
        }
        float currentX = itemWaypoint.position[0];
        float currentY = itemWaypoint.position[1];
        // Fuel under 1500 gives type 1. Health under 500 gives type 3. Otherwise the type is 0 or
        // 2 with equal chance. Each type indexes meshes.
        if (fuel < 1500.0F) {
            placeItem(currentX, currentY, 1);
        } else if (health < 500.0F) {
            placeItem(currentX, currentY, 3);
        } else {
            placeItem(currentX, currentY, GameUtils.randomInt(2) == 0 ? 0 : 2);
        }
    }

    private static void placeItem(float x, float y, int type) {
        phase = 0;
        phaseTimer = 1;
        itemIndex = type;
        // Scatters the item by a random signed offset around the checkpoint and clamps each axis
        // to ±19190.
        target[0] = Math.max(-19190.0F, Math.min(x + GameUtils.randomSignedInt(700), 19190.0F));
        target[1] = Math.max(-19190.0F, Math.min(y + GameUtils.randomSignedInt(700), 19190.0F));
        float ground = world.heightAt(target);
        // Lifts the item 100 units above the ground sample: heightAt returns how far target[2]
        // is above the terrain there.
        target[2] -= ground - 100.0F;
        // Raises the start by 30 * 100 * 0.5 = 1500. That equals phase 0's 15 steps of -100 along
        // z (odd timer values 3 to 31), so the descent ends 100 above the ground.
        target[2] += phaseFrames[0] * 100.0F * 0.5F;
        GameUtils.copyVec3(position, target);
        carrier.setPosition(target);
        phase = 0;
    }

    public static int checkHit(float[] item, float threshold) {
        if (phase == 1) {
            // target is reused as scratch for the distance. The carrier keeps the real position,
            // which is why phase 3 copies it back before placing again.
            GameUtils.subtract(target, carrier.offset, item);
            if (GameUtils.approxNorm(target) < threshold && GameUtils.approxNormYZ(target) < threshold) {
                // Moving straight to phase 2 stops further hits until the item has been placed
                // again and reaches phase 1.
                resetPhase();
                Renderer.setTransition(1, 5);
                return itemIndex;
            }
        }
        return -1;
    }

    private static void resetPhase() {
        phase = 2;
        phaseTimer = 0;
    }

    public static void tick() {
        phaseTimer++;
        // Even counts are skipped, so the phases advance only on every second call.
        if (phaseTimer % 2 == 0) {
            return;
        }
        switch (phase) {
            case 0:
                scratchTransform.set(carrier.getTransform());
                scratchTransform.postRotate(10.0F, 0.0F, 0.0F, 1.0F);
                scratchTransform.postTranslate(0.0F, 0.0F, -100.0F);
                carrier.setTransform(scratchTransform);
                if (phaseTimer > phaseFrames[0]) {
                    phase = 1;
                    phaseTimer = 0;
                    return;
                }
                return;
            case 1:
                scratchTransform.set(carrier.getTransform());
                scratchTransform.postRotate(10.0F, 0.0F, 0.0F, 1.0F);
                carrier.setTransform(scratchTransform);
                if (phaseTimer > phaseFrames[1]) {
                    phase = 2;
                    phaseTimer = 0;
                    return;
                }
                return;
            case 2:
                scratchTransform.set(carrier.getTransform());
                scratchTransform.postRotate(30.0F, 0.0F, 0.0F, 1.0F);
                scratchTransform.postTranslate(0.0F, 0.0F, 100.0F);
                carrier.setTransform(scratchTransform);
                if (phaseTimer > phaseFrames[2]) {
                    phaseTimer = 0;
                    phase = 3;
                    return;
                }
                return;
            case 3:
                // After the short wait, the item is placed near where it is now with a new random
                // offset and the same type.
                if (phaseTimer > phaseFrames[3]) {
                    GameUtils.copyVec3(target, carrier.offset);
                    placeItem(target[0], target[1], itemIndex);
                    return;
                }
                return;
            default:
                return;
        }
    }

    public static void render(Graphics3D graphics3D, float[] cameraPosition) {
        GameUtils.subtract(target, cameraPosition, carrier.offset);
        // 6000 matches the far clip distance Renderer gives the camera, so items beyond it are not
        // drawn.
        if (GameUtils.approxNorm(target) > 6000.0F) {
            return;
        }
        graphics3D.render(meshes[itemIndex], carrier.getTransform());
    }
}
