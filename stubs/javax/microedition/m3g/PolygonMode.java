/* Stand-in for the phone's Mobile 3D Graphics API (JSR-184): only the members the game calls. It draws nothing. */
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_NONE = 162;
    public static final int WINDING_CW = 169;

    public void setCulling(int mode) {
    }

    public void setWinding(int mode) {
    }

    public void setLocalCameraLightingEnable(boolean enable) {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
    }
}
