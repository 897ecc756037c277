/* Stand-in for the phone's Mobile 3D Graphics API (JSR-184): only the members the game calls. It draws nothing. */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private final VertexArray[] texCoords = new VertexArray[2];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
    }

    /**
     * Unlike M3G, scaleBias is never filled.
     */
    public VertexArray getTexCoords(int index, float[] scaleBias) {
        return texCoords[index];
    }
}
