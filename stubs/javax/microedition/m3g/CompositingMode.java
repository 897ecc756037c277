/* Stand-in for the phone's Mobile 3D Graphics API (JSR-184): only the members the game calls. It draws nothing. */
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int REPLACE = 68;

    public void setBlending(int mode) {
    }

    public void setAlphaThreshold(float threshold) {
    }

    public void setAlphaWriteEnable(boolean enable) {
    }

    public void setDepthTestEnable(boolean enable) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }
}
