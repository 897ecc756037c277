package unnamed;

import javax.microedition.m3g.Transform;

/**
 * A transform built from points, with offset always holding its translation.
 */
public final class OrientationBuilder {
    public float[] offset = new float[4];
    private Transform transform = new Transform();
    private float[] matrix = new float[16];

    /**
     * Placed at a, facing away from b, with c giving the up side.
     */
    public final void setAxes(float[] a, float[] b, float[] c) {
        GameUtils.setLookAtAlt(matrix, a, b, c);
        apply();
    }

    /**
     * Placed at a, facing away from b, with up as the up direction.
     */
    public final void alignTo(float[] a, float[] b, float[] up) {
        GameUtils.setLookAt(matrix, a, b, up);
        apply();
    }

    /**
     * build and getTransform return the same object, and every later setter changes it.
     */
    public final Transform build() {
        return transform;
    }

    /**
     * Moves the transform to p and keeps its rotation.
     */
    public final void setPosition(float[] p) {
        // The current matrix is read first so its rotation survives. Transform.get gives 16 floats
        // row by row, with the translation at 3, 7 and 11.
        transform.get(matrix);
        matrix[3] = p[0];
        matrix[7] = p[1];
        matrix[11] = p[2];
        apply();
    }

    public final void setTransform(Transform t) {
        t.get(matrix);
        apply();
    }

    public final Transform getTransform() {
        return transform;
    }

    private void apply() {
        transform.set(matrix);
        // offset follows the translation after every change, with w kept at 1.
        GameUtils.setVec3(offset, matrix[3], matrix[7], matrix[11]);
        offset[3] = 1.0F;
    }
}
