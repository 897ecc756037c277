/* Stand-in for the phone's Mobile 3D Graphics API (JSR-184): only the members the game calls. It draws nothing. */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private PolygonMode polygonMode;

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
    }

    public void setTexture(int index, Texture2D texture) {
    }
}
