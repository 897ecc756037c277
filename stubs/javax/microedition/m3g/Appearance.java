/* Stand-in for the phone's Mobile 3D Graphics API (JSR-184): only the members the game calls. It draws nothing. */
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private PolygonMode polygonMode;
    private CompositingMode compositingMode;
    private final Texture2D[] textures = new Texture2D[2];

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }
}
