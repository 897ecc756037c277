/* Stand-in for the phone's Mobile 3D Graphics API (JSR-184): only the members the game calls. It draws nothing. */
package javax.microedition.m3g;

public class Mesh extends Node {
    private final VertexBuffer vertices;
    private final Appearance appearance;

    /**
     * Unlike M3G, null triangles are accepted.
     */
    public Mesh(VertexBuffer vertices, TriangleStripArray triangles, Appearance appearance) {
        this.vertices = vertices;
        this.appearance = appearance;
    }

    public Appearance getAppearance(int index) {
        return appearance;
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }
}
