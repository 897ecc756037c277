/* Stand-in for the phone's Mobile 3D Graphics API (JSR-184): only the members the game calls. It draws nothing. */
package javax.microedition.m3g;

public class Background extends Object3D {
    public void setImage(Image2D image) {
    }

    public void setColorClearEnable(boolean enable) {
    }
}
