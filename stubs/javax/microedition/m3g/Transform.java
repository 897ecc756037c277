/* Stand-in for the phone's Mobile 3D Graphics API (JSR-184): only the members the game calls. */
package javax.microedition.m3g;

/** A 4x4 matrix, row-major as in M3G, with the real math the game moves its objects with. */
public class Transform {
    private final float[] m = new float[16];
    private final float[] tmp = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = i % 5 == 0 ? 1.0F : 0.0F;
        }
    }

    public void set(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform transform) {
        multiply(transform.m);
    }

    public void postTranslate(float tx, float ty, float tz) {
        multiply(new float[] {1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1});
    }

    public void postScale(float sx, float sy, float sz) {
        multiply(new float[] {sx, 0, 0, 0, 0, sy, 0, 0, 0, 0, sz, 0, 0, 0, 0, 1});
    }

    /** Rotates by angle degrees about the axis (ax, ay, az), counter-clockwise seen from its tip. */
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        // A zero axis with a nonzero angle is silently ignored here; M3G throws
        // IllegalArgumentException instead.
        if (angle == 0.0F || len == 0.0F) {
            return;
        }
        ax /= len;
        ay /= len;
        az /= len;
        double rad = Math.toRadians(angle);
        float c = (float) Math.cos(rad);
        float s = (float) Math.sin(rad);
        float t = 1.0F - c;
        multiply(new float[] {
            t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0,
            t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0,
            t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0,
            0, 0, 0, 1});
    }

    /** Multiplies each 4-component vector (x, y, z, w) of the array by this matrix, in place. */
    public void transform(float[] vectors) {
        // Trailing values short of a full vector stay unchanged; M3G rejects lengths not divisible
        // by four.
        for (int v = 0; v + 3 < vectors.length; v += 4) {
            for (int r = 0; r < 4; r++) {
                tmp[r] = m[r * 4] * vectors[v] + m[r * 4 + 1] * vectors[v + 1]
                        + m[r * 4 + 2] * vectors[v + 2] + m[r * 4 + 3] * vectors[v + 3];
            }
            System.arraycopy(tmp, 0, vectors, v, 4);
        }
    }

    /** this = this * b */
    private void multiply(float[] b) {
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                tmp[r * 4 + c] = m[r * 4] * b[c] + m[r * 4 + 1] * b[4 + c]
                        + m[r * 4 + 2] * b[8 + c] + m[r * 4 + 3] * b[12 + c];
            }
        }
        System.arraycopy(tmp, 0, m, 0, 16);
    }
}
