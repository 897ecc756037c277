package unnamed;

import java.io.DataInputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * A height-field grid of PositionTracker corners with 600-unit tiles, centred on the origin. It is
 * rendered as chunkSize × chunkSize meshes, each covering chunksX × chunksY tiles. Grid size and
 * world extents are static, so they are shared by all instances.
 */
public final class Terrain {
    private static int rows;
    private static int cols;
    private static int chunkSize;
    private static float cullBias;
    private float[] scratch;
    public boolean flag;
    public int surfaceType;
    private static int worldWidth;
    private static int worldHeight;
    private static int halfWidth;
    private static int halfHeight;
    private static int chunksX;
    private static int chunksY;
    private PositionTracker[][] tiles;
    private int tileSize;
    private float invScale;
    private TileTexture textures;
    private Mesh[][] chunkMeshes;
    private MeshLoader meshLibrary;
    private static Transform tmpTransform;
    private static Transform[] rotations;

    public Terrain(final int cols, final int rows) {
        this.scratch = new float[4];
        this.surfaceType = 0;
        // This uses the static rows and cols from before init; resetTiles reallocates with the new
        // size.
        this.tiles = new PositionTracker[Terrain.rows][Terrain.cols];
        this.tileSize = 600;
        // 1/600, the reciprocal of tileSize. It must change if tileSize does.
        this.invScale = 0.0016666667f;
        this.textures = new TileTexture();
        this.chunkMeshes = null;
        this.init(cols, rows);
    }

    private void init(final int cols, final int rows) {
        this.textures = new TileTexture();
        this.meshLibrary = new MeshLoader();
        Terrain.rows = rows;
        Terrain.cols = cols;
        this.resetTiles();
    }

    private int getRowCount() {
        return this.tiles.length;
    }

    private int getColCount() {
        return this.tiles[0].length;
    }

    /**
     * Requires at least 2×2 corners, tile counts per axis divisible by chunkSize, and a loaded
     * tile texture. Otherwise it returns false and leaves chunkMeshes unchanged.
     */
    private boolean buildChunks(TerrainTexture terrainTexture) {
        try {
            if (this.tiles == null || this.tiles.length < 2 || this.tiles[0].length < 2) {
                return false;
            }
            // For example, 17 corners per axis gives 16 tiles, so with chunkSize 8 each chunk
            // spans 2 tiles.
            if ((this.tiles.length - 1) % Terrain.chunkSize != 0 || (this.tiles[0].length - 1) % Terrain.chunkSize != 0) {
                return false;
            }
            if (TileTexture.getTexture() == null) {
                return false;
            }
            Terrain.worldWidth = (this.tiles[0].length - 1) * this.tileSize;
            Terrain.worldHeight = (this.tiles.length - 1) * this.tileSize;
            Terrain.halfWidth = Terrain.worldWidth / 2;
            Terrain.halfHeight = Terrain.worldHeight / 2;
            Terrain.chunksX = (this.tiles[0].length - 1) / Terrain.chunkSize;
            Terrain.chunksY = (this.tiles.length - 1) / Terrain.chunkSize;
            final int n = Terrain.chunksX * Terrain.chunksY;
            // one strip of 4 vertices per tile, joined by degenerate triangles
            final int[] array = new int[n * 4 + (n - 1) * 2];
            int n2 = -1;
            int n3 = 0;
            for (int i = 0; i < n; ++i) {
                for (int j = 0; j < 4; ++j) {
                    ++n2;
                    array[n3] = n2;
                    ++n3;
                }
                // Only this one index array is built; every chunk mesh reuses it, since all chunks
                // have the same tile count.
                if (i != n - 1) {
                    array[n3] = n2;
                    ++n3;
                    ++n2;
                    array[n3] = n2;
                    --n2;
                    ++n3;
                }
            }
            final TriangleStripArray triangleStripArray = new TriangleStripArray(array, new int[] { array.length });
            final Appearance appearance = new Appearance();
            final PolygonMode polygonMode;
            (polygonMode = new PolygonMode()).setWinding(169);
            polygonMode.setCulling(160);
            appearance.setPolygonMode(polygonMode);
            appearance.setTexture(0, TileTexture.getTexture());
            if (GameUtils.isMusicOn() && terrainTexture.texture != null) {
                appearance.setTexture(1, terrainTexture.texture);
            }
            final CompositingMode compositingMode;
            (compositingMode = new CompositingMode()).setBlending(68);
            appearance.setCompositingMode(compositingMode);
            this.chunkMeshes = new Mesh[Terrain.chunkSize][Terrain.chunkSize];
            for (int k = 0; k < Terrain.chunkSize; ++k) {
                for (int l = 0; l < Terrain.chunkSize; ++l) {
                    // n4 and n5 are the first tile column and row of chunk (k, l).
                    final int n4 = Terrain.chunksX * l;
                    final int n5 = Terrain.chunksY * k;
                    final VertexBuffer vertexBuffer = new VertexBuffer();
                    // Each tile gets its own 4 vertices, with no sharing, so every tile can carry
                    // its own UVs. The order is (x,y), (x,y+1), (x+1,y), (x+1,y+1), matching the
                    // strip.
                    final short[] array2 = new short[n * 3 * 4];
                    int n6 = 0;
                    for (int n7 = n5; n7 < Terrain.chunksY + n5; ++n7) {
                        for (int n8 = n4; n8 < n4 + Terrain.chunksX; ++n8) {
                            // Coordinates are stored as shorts, so the world must stay within
                            // ±32767 units.
                            array2[n6++] = (short)(n8 * this.tileSize - Terrain.halfWidth);
                            array2[n6++] = (short)(n7 * this.tileSize - Terrain.halfHeight);
                            array2[n6++] = this.tiles[n7][n8].position;
                            array2[n6++] = (short)(n8 * this.tileSize - Terrain.halfWidth);
                            array2[n6++] = (short)((n7 + 1) * this.tileSize - Terrain.halfHeight);
                            array2[n6++] = this.tiles[n7 + 1][n8].position;
                            array2[n6++] = (short)((n8 + 1) * this.tileSize - Terrain.halfWidth);
                            array2[n6++] = (short)(n7 * this.tileSize - Terrain.halfHeight);
                            array2[n6++] = this.tiles[n7][n8 + 1].position;
                            array2[n6++] = (short)((n8 + 1) * this.tileSize - Terrain.halfWidth);
                            array2[n6++] = (short)((n7 + 1) * this.tileSize - Terrain.halfHeight);
                            array2[n6++] = this.tiles[n7 + 1][n8 + 1].position;
                        }
                    }
                    final VertexArray vertexArray;
                    (vertexArray = new VertexArray(array2.length / 3, 3, 2)).set(0, array2.length / 3, array2);
                    vertexBuffer.setPositions(vertexArray, 1.0f, null);
                    final short[] array3 = new short[n * 2 * 4];
                    int n9 = 0;
                    for (int n10 = n5; n10 < Terrain.chunksY + n5; ++n10) {
                        for (int n11 = n4; n11 < n4 + Terrain.chunksX; ++n11) {
                            // 8 shorts per tile, 4 UV pairs in vertex order, scaled by 1/255.
                            final short[] uvs = this.textures.getUvs(this.tiles[n10][n11].phase, this.tiles[n10][n11].getSlot());
                            // Glyph of the UV scale: 0.003921569 is 1/255.
                            for (int n12 = 0; n12 < 8; ++n12) {
                                array3[n9++] = uvs[n12];
                            }
                        }
                    }
                    final VertexArray vertexArray2;
                    (vertexArray2 = new VertexArray(array3.length / 2, 2, 2)).set(0, array3.length / 2, array3);
                    vertexBuffer.setTexCoords(0, vertexArray2, 0.003921569f, null);
                    if (terrainTexture.texture != null) {
                        vertexBuffer.setTexCoords(1, terrainTexture.buildQuadArray(Terrain.chunksX, Terrain.chunksY, n4, n5, this.tiles[0].length - 1, this.tiles.length - 1), 0.0078125f, null);
                    }
                    this.chunkMeshes[k][l] = new Mesh(vertexBuffer, triangleStripArray, appearance);
                }
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            ErrorLog.log(ex, "refresh in heightMap");
            return false;
        }
    }

    public static void setCullBias(final int n, final int n2) {
        if (n > n2) {
            Terrain.cullBias = 0.2f;
        }
        else {
            Terrain.cullBias = 0.0f;
        }
    }

    public final void render(final Graphics3D graphics3D, final float[] array, final float[] array2) {
        try {
            // Tile column and row under the viewer. Chunk bounds then keep one chunk behind and
            // one ahead, clamped to the grid.
            final int n = (int)((array[0] + Terrain.halfWidth) / this.tileSize);
            final int n2 = (int)((array[1] + Terrain.halfHeight) / this.tileSize);
            final int max = Math.max(n / Terrain.chunksX - 1, 0);
            final int max2 = Math.max(n2 / Terrain.chunksY - 1, 0);
            final int min = Math.min(n / Terrain.chunksX + 2, Terrain.chunkSize);
            final int min2 = Math.min(n2 / Terrain.chunksY + 2, Terrain.chunkSize);
            Terrain.tmpTransform.setIdentity();
            if (this.chunkMeshes != null) {
                for (int i = max2; i < min2; ++i) {
                    for (int j = max; j < min; ++j) {
                        GameUtils.setVec3(this.scratch, Terrain.chunksX * j * this.tileSize - Terrain.halfWidth + Terrain.chunksX * this.tileSize / 2, Terrain.chunksY * i * this.tileSize - Terrain.halfHeight + Terrain.chunksY * this.tileSize / 2, 0.0f);
                        GameUtils.subtractInPlace(this.scratch, array);
                        // skip distant chunks that lie behind the view direction
                        if (Terrain.cullBias != 0.0f) {
                            final float approxNorm = GameUtils.approxNorm(this.scratch);
                            GameUtils.normalize(this.scratch);
                            // Only chunks more than about 4000 units away are culled, so nearby
                            // chunks behind the camera still draw.
                            if (GameUtils.dot(this.scratch, array2) < 0.0f - Terrain.cullBias && approxNorm > 4000.0f) {
                                continue;
                            }
                        }
                        else if (GameUtils.dot(this.scratch, array2) < 0.0f - Terrain.cullBias && GameUtils.approxNorm(this.scratch) > 4000.0f) {
                            continue;
                        }
                        graphics3D.render(this.chunkMeshes[i][j], Terrain.tmpTransform);
                    }
                }
            }
            // Object meshes are drawn only within 7 tiles of the viewer, and only when in front of
            // the view direction.
            final int max3 = Math.max(n - 7, 0);
            final int max4 = Math.max(n2 - 7, 0);
            final int min3 = Math.min(n + 7, this.getColCount() - 1);
            final int min4 = Math.min(n2 + 7, this.getRowCount() - 1);
            final float n4 = this.tileSize * 0.5f;
            for (int k = max4; k < min4; ++k) {
                for (int l = max3; l < min3; ++l) {
                    // -1 means the tile has no object mesh.
                    if (this.tiles[k][l].pending > -1) {
                        GameUtils.setVec3(this.scratch, l * this.tileSize - Terrain.halfWidth + n4 - array[0], k * this.tileSize - Terrain.halfHeight + n4 - array[1], 0 + this.tiles[k][l].offset - array[2]);
                        if (GameUtils.dot(this.scratch, array2) > 0.0f) {
                            Terrain.tmpTransform.setIdentity();
                            Terrain.tmpTransform.postTranslate(l * this.tileSize - Terrain.halfWidth + n4, k * this.tileSize - Terrain.halfHeight + n4, 0 + this.tiles[k][l].offset);
                            // Base slots 5, 3 and 6 rotate the object 90, 180 and 270 degrees; any
                            // other slot leaves it unrotated.
                            switch (this.tiles[k][l].getBaseSlot()) {
                                case 5: {
                                    Terrain.tmpTransform.postMultiply(Terrain.rotations[0]);
                                    break;
                                }
                                case 3: {
                                    Terrain.tmpTransform.postMultiply(Terrain.rotations[1]);
                                    break;
                                }
                                case 6: {
                                    Terrain.tmpTransform.postMultiply(Terrain.rotations[2]);
                                    break;
                                }
                            }
                            Mesh mesh;
                            if ((mesh = this.meshLibrary.getMesh(this.tiles[k][l].pending)) != null) {
                                graphics3D.render(mesh, Terrain.tmpTransform);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            ErrorLog.log(ex, "render heightmap");
        }
    }

    /**
     * Inside an enabled tile, this replaces velocity with a push of length 20 away from the tile
     * centre and returns true. Outside the world or in a disabled tile, velocity is left
     * unchanged.
     */
    public final boolean resolveCollision(final float[] array, final float[] array2) {
        final float n = array[0] + Terrain.halfWidth + array2[0];
        final float n2 = array[1] + Terrain.halfHeight + array2[1];
        if (n > 0.0f && n2 > 0.0f && n < Terrain.worldWidth && n2 < Terrain.worldHeight) {
            final int n3 = (int)(n / this.tileSize);
            final int n4 = (int)(n2 / this.tileSize);
            if (this.tiles[n4][n3].enabled) {
                this.scratch[0] = n - this.tileSize / 2 - array2[0];
                this.scratch[1] = n2 - this.tileSize / 2 - array2[1];
                this.scratch[2] = 0.0f;
                this.scratch[0] -= n3 * this.tileSize;
                this.scratch[1] -= n4 * this.tileSize;
                GameUtils.normalize(this.scratch);
                GameUtils.scale(this.scratch, 20.0f);
                GameUtils.copyVec3(array2, this.scratch);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the height of the point above the interpolated ground, plus a surface-type bump. It
     * also sets surfaceType and flag for the tile under the point. Points on the far edge or
     * outside the grid index out of range.
     */
    public final float heightAt(final float[] array) {
        final float n = array[0] + Terrain.halfWidth;
        final float n2 = array[1] + Terrain.halfHeight;
        final int n3 = (int)(n * this.invScale);
        final int n4 = (int)(n2 * this.invScale);
        this.surfaceType = TileTexture.tileData[this.tiles[n4][n3].phase];
        this.flag = this.tiles[n4][n3].active;
        final float position = this.tiles[n4][n3].position;
        final float n5 = this.tiles[n4][n3 + 1].position - position;
        final float position2 = this.tiles[n4 + 1][n3].position;
        final float n6 = this.tiles[n4 + 1][n3 + 1].position - position2;
        // bilinear interpolation between the four corner heights
        final float n7 = position + n5 * (n % this.tileSize * this.invScale) + (position2 + n6 * (n % this.tileSize * this.invScale) - (position + n5 * (n % this.tileSize * this.invScale))) * (n2 % this.tileSize * this.invScale);
        float n8 = 0.0f;
        switch (this.surfaceType) {
            case 2: {
                n8 = 50.0f;
                break;
            }
            case 7:
            case 10: {
                // A pyramid peaking at the tile centre: 0.5 at the centre down to 0 at the edges,
                // times 300, so up to 150 at the centre.
                n8 = 0.5f - Math.max(Math.abs(n % this.tileSize * this.invScale - 0.5f), Math.abs(n2 % this.tileSize * this.invScale - 0.5f));
                n8 = 300.0f * n8;
                break;
            }
            case 9: {
                n8 = 50.0f;
                break;
            }
            case 4: {
                n8 = 0.5f - Math.max(Math.abs(n % this.tileSize * this.invScale - 0.5f), Math.abs(n2 % this.tileSize * this.invScale - 0.5f));
                n8 = -350.0f * n8;
                break;
            }
        }
        return array[2] - n7 + n8;
    }

    public final void resetTiles() {
        for (int i = 0; i < this.tiles.length; ++i) {
            for (int j = 0; j < this.tiles[0].length; ++j) {
                this.tiles[i][j] = null;
            }
        }
        this.tiles = new PositionTracker[Terrain.rows][Terrain.cols];
        for (int k = 0; k < this.tiles.length; ++k) {
            for (int l = 0; l < this.tiles[0].length; ++l) {
                this.tiles[k][l] = new PositionTracker();
            }
        }
        if (this.textures != null) {
            TileTexture.releaseTexture();
        }
        if (this.meshLibrary != null) {
            this.meshLibrary.clear();
        }
    }

    /**
     * Stream order: cols and rows as shorts, tile textures, terrain texture, types, object meshes,
     * heights, flags, then extra data. The order must match the file exactly. When the extra data
     * read fails, it returns true without building chunks.
     */
    public final boolean load(final String str) {
        final TerrainTexture terrainTexture = new TerrainTexture();
        try {
            final DataInputStream dataInputStream = GameUtils.openResource(str);
            this.init(dataInputStream.readShort(), dataInputStream.readShort());
            this.textures.importM3G(dataInputStream);
            terrainTexture.readTexture(dataInputStream);
            if (!this.readTypes(dataInputStream)) {
                return false;
            }
            if (!this.meshLibrary.importM3G(dataInputStream)) {
                return false;
            }
            if (!this.readHeights(dataInputStream)) {
                return false;
            }
            if (!this.readFlags(dataInputStream)) {
                return false;
            }
            if (!Waypoint.read(dataInputStream)) {
                dataInputStream.close();
                return true;
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            ErrorLog.log(ex, "importM3G");
            return false;
        }
        return this.buildChunks(terrainTexture);
    }

    private boolean readHeights(final DataInputStream dataInputStream) {
        try {
            for (int i = 0; i < this.tiles.length; ++i) {
                for (int j = 0; j < this.tiles[0].length; ++j) {
                    // Per corner this reads an offset short, a pending mesh index byte and a base
                    // slot byte. Bytes are read signed, so 0xFF gives -1, meaning no mesh.
                    this.tiles[i][j].offset = dataInputStream.readShort();
                    this.tiles[i][j].pending = (short)dataInputStream.readByte();
                    this.tiles[i][j].selectBaseSlot((short)dataInputStream.readByte());
                }
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            ErrorLog.log(ex, "deserialize B");
            return false;
        }
    }

    private boolean readFlags(final DataInputStream dataInputStream) {
        try {
            for (int i = 0; i < this.tiles.length; ++i) {
                for (int j = 0; j < this.tiles[0].length; ++j) {
                    this.tiles[i][j].enabled = dataInputStream.readBoolean();
                    this.tiles[i][j].active = dataInputStream.readBoolean();
                }
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    private boolean readTypes(final DataInputStream dataInputStream) {
        try {
            for (int i = 0; i < this.tiles.length; ++i) {
                for (int j = 0; j < this.tiles[0].length; ++j) {
                    // Per corner this reads a height short, a phase byte and a slot byte.
                    this.tiles[i][j].setPosition(dataInputStream.readShort());
                    this.tiles[i][j].phase = (short)dataInputStream.readByte();
                    this.tiles[i][j].selectSlot((short)dataInputStream.readByte());
                }
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            ErrorLog.log(ex, "hm : deserialize");
            return false;
        }
    }

    static {
        Terrain.rows = 5;
        Terrain.cols = 5;
        Terrain.chunkSize = 8;
        Terrain.cullBias = 0.0f;
        Terrain.tmpTransform = new Transform();
        (Terrain.rotations = new Transform[] { new Transform(), new Transform(), new Transform() })[0].postRotate(90.0f, 0.0f, 0.0f, 1.0f);
        Terrain.rotations[1].postRotate(180.0f, 0.0f, 0.0f, 1.0f);
        Terrain.rotations[2].postRotate(270.0f, 0.0f, 0.0f, 1.0f);
    }
}
