/* Stand-in for the phone's Mobile 3D Graphics API (JSR-184): only the members the game calls. It draws nothing. */
package javax.microedition.m3g;

public class Background extends Object3D {
    private Image2D image;
    private boolean colorClear = true;

    public void setImage(Image2D image) {
        this.image = image;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }
}
