/*
 * Heightmap terrain built from a grid of per-corner records read from a resource. load reads the
 * grid size, texture data, per-corner types, a mesh library, per-corner objects, flags and
 * waypoints in that order, and then buildChunks turns the grid into textured meshes. render draws
 * the meshes near the viewer, culling distant ones behind the view, then draws placed object
 * meshes in front of it. heightAt and resolveCollision query the same grid for ground height,
 * surface type and solid tiles. Grid size and world extent are static, so all instances share
 * whatever the latest init and buildChunks set.
 */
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

public final class Terrain {
    /**
     * Grid size in corners, set by init and shared by every instance.
     */
    private static int rows;
    private static int cols;
    /**
     * Number of meshes along each side of the terrain; the tile count on each axis must divide by
     * it.
     */
    private static int chunkSize;
    /**
     * Extra margin for culling chunks behind the view, set from the screen shape.
     */
    private static float cullBias;
    private float[] scratch;
    public boolean deadly;
    public int surfaceType;
    /**
     * World extent in units; the half values shift grid coordinates so the terrain centres on the
     * origin.
     */
    private static int worldWidth;
    private static int worldHeight;
    private static int halfWidth;
    private static int halfHeight;
    /**
     * Tiles along x and y covered by one mesh.
     */
    private static int chunksX;
    private static int chunksY;
    /**
     * One record per grid corner, indexed [row][col]; tile (row, col) spans corners row to row + 1
     * and col to col + 1.
     */
    private PositionTracker[][] tiles;
    /**
     * Tile edge in world units; invScale is its reciprocal, 1/600.
     */
    private int tileSize;
    private float invScale;
    private TileTexture textures;
    private Mesh[][] chunkMeshes;
    private MeshLoader meshLibrary;
    private static Transform tmpTransform;
    /**
     * Rotations of 90, 180 and 270 degrees about z, picked by an object's base slot.
     */
    private static Transform[] rotations;

    /**
     * The grid is first sized from the static rows and cols left by the previous init; init then
     * stores the given size and resetTiles rebuilds the grid.
     */
    public Terrain(final int cols, final int rows) {
        this.scratch = new float[4];
        this.surfaceType = 0;
        this.tiles = new PositionTracker[Terrain.rows][Terrain.cols];
        this.tileSize = 600;
        this.invScale = 0.0016666667f;
        this.textures = new TileTexture();
        this.chunkMeshes = null;
        this.init(cols, rows);
    }

    /**
     * Replaces the texture and mesh helpers and resizes the shared grid before rebuilding it.
     */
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
     * Builds chunkSize × chunkSize meshes sharing one strip index array and one appearance. It
     * needs at least 2 × 2 corners and tile counts divisible by chunkSize: 65 × 65 corners give 64
     * tiles a side, 8 tiles per mesh side and 64 tiles per mesh. Returns false on any unmet
     * condition or error.
     */
    private boolean buildChunks(TerrainTexture terrainTexture) {
        try {
            if (this.tiles == null || this.tiles.length < 2 || this.tiles[0].length < 2) {
                return false;
            }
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
            final int tilesPerChunk = Terrain.chunksX * Terrain.chunksY;
            // one strip of 4 vertices per tile, joined by degenerate triangles
            final int[] strip = new int[tilesPerChunk * 4 + (tilesPerChunk - 1) * 2];
            // With 2 tiles the indices are 0 1 2 3 3 4 4 5 6 7; the repeated 3 and 4 form
            // zero-area triangles that link the two quads.
            int vertex = -1;
            int next = 0;
            for (int i = 0; i < tilesPerChunk; ++i) {
                for (int j = 0; j < 4; ++j) {
                    ++vertex;
                    strip[next] = vertex;
                    ++next;
                }
                if (i != tilesPerChunk - 1) {
                    strip[next] = vertex;
                    ++next;
                    ++vertex;
                    strip[next] = vertex;
                    --vertex;
                    ++next;
                }
            }
            final TriangleStripArray triangleStripArray = new TriangleStripArray(strip, new int[] { strip.length });
            final Appearance appearance = new Appearance();
            final PolygonMode polygonMode = new PolygonMode();
            // Back faces are culled according to clockwise winding of the strip's vertex order.
            polygonMode.setWinding(PolygonMode.WINDING_CW);
            polygonMode.setCulling(PolygonMode.CULL_BACK);
            appearance.setPolygonMode(polygonMode);
            appearance.setTexture(0, TileTexture.getTexture());
            if (GameUtils.isMusicOn() && terrainTexture.texture != null) {
                appearance.setTexture(1, terrainTexture.texture);
            }
            final CompositingMode compositingMode = new CompositingMode();
            // REPLACE writes terrain fragments straight over the frame buffer without blending.
            compositingMode.setBlending(CompositingMode.REPLACE);
            appearance.setCompositingMode(compositingMode);
            this.chunkMeshes = new Mesh[Terrain.chunkSize][Terrain.chunkSize];
            for (int k = 0; k < Terrain.chunkSize; ++k) {
                for (int l = 0; l < Terrain.chunkSize; ++l) {
                    // firstCol and firstRow are the first tile column and row of chunk (k, l).
                    final int firstCol = Terrain.chunksX * l;
                    final int firstRow = Terrain.chunksY * k;
                    final VertexBuffer vertexBuffer = new VertexBuffer();
                    // Each tile adds 4 vertices of 3 shorts in the order (col, row), (col, row +
                    // 1), (col + 1, row), (col + 1, row + 1), matching the 4 consecutive strip
                    // indices per tile.
                    final short[] positions = new short[tilesPerChunk * 3 * 4];
                    int p = 0;
                    for (int row = firstRow; row < Terrain.chunksY + firstRow; ++row) {
                        for (int col = firstCol; col < firstCol + Terrain.chunksX; ++col) {
                            // Coordinates are cast to short, so half the world extent must stay
                            // within 32767; at 600 units per tile that allows at most 109 tiles a
                            // side.
                            positions[p++] = (short)(col * this.tileSize - Terrain.halfWidth);
                            positions[p++] = (short)(row * this.tileSize - Terrain.halfHeight);
                            positions[p++] = this.tiles[row][col].height;
                            positions[p++] = (short)(col * this.tileSize - Terrain.halfWidth);
                            positions[p++] = (short)((row + 1) * this.tileSize - Terrain.halfHeight);
                            positions[p++] = this.tiles[row + 1][col].height;
                            positions[p++] = (short)((col + 1) * this.tileSize - Terrain.halfWidth);
                            positions[p++] = (short)(row * this.tileSize - Terrain.halfHeight);
                            positions[p++] = this.tiles[row][col + 1].height;
                            positions[p++] = (short)((col + 1) * this.tileSize - Terrain.halfWidth);
                            positions[p++] = (short)((row + 1) * this.tileSize - Terrain.halfHeight);
                            positions[p++] = this.tiles[row + 1][col + 1].height;
                        }
                    }
                    // Three components of two bytes each, read with scale 1 and no bias.
                    final VertexArray vertexArray = new VertexArray(positions.length / 3, 3, 2);
                    vertexArray.set(0, positions.length / 3, positions);
                    vertexBuffer.setPositions(vertexArray, 1.0f, null);
                    final short[] texCoords = new short[tilesPerChunk * 2 * 4];
                    int t = 0;
                    for (int row = firstRow; row < Terrain.chunksY + firstRow; ++row) {
                        for (int col = firstCol; col < firstCol + Terrain.chunksX; ++col) {
                            // The first 8 values from getUvs become the texture coordinates of the
                            // tile's four corners, chosen by the top-left corner record.
                            final short[] uvs = this.textures.getUvs(this.tiles[row][col].tileType, this.tiles[row][col].getSlot());
                            // The UV scale 0.003921569 is 1/255.
                            for (int i = 0; i < 8; ++i) {
                                texCoords[t++] = uvs[i];
                            }
                        }
                    }
                    final VertexArray texCoordArray = new VertexArray(texCoords.length / 2, 2, 2);
                    texCoordArray.set(0, texCoords.length / 2, texCoords);
                    vertexBuffer.setTexCoords(0, texCoordArray, 0.003921569f, null);
                    if (terrainTexture.texture != null) {
                        // The second layer's coordinates are scaled by 1/128.
                        vertexBuffer.setTexCoords(1, terrainTexture.buildQuadArray(Terrain.chunksX, Terrain.chunksY, firstCol, firstRow, this.tiles[0].length - 1, this.tiles.length - 1), 0.0078125f, null);
                    }
                    // Mesh [k][l] is chunk row k, column l, the same indexing render uses.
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

    /**
     * Wide screens (width > height) get a bias of 0.2, others none.
     */
    public static void setCullBias(final int width, final int height) {
        if (width > height) {
            Terrain.cullBias = 0.2f;
        }
        else {
            Terrain.cullBias = 0.0f;
        }
    }

    /**
     * Draws the 3 × 3 block of chunks around the viewer's chunk, clipped to the grid, then placed
     * objects. With 8 tiles per mesh and the viewer in tile column 20, chunk columns 1 to 3 are
     * drawn.
     */
    public final void render(final Graphics3D graphics3D, final float[] viewer, final float[] viewDirection) {
        try {
            final int col = (int)((viewer[0] + Terrain.halfWidth) / this.tileSize);
            final int row = (int)((viewer[1] + Terrain.halfHeight) / this.tileSize);
            final int firstChunkCol = Math.max(col / Terrain.chunksX - 1, 0);
            final int firstChunkRow = Math.max(row / Terrain.chunksY - 1, 0);
            final int endChunkCol = Math.min(col / Terrain.chunksX + 2, Terrain.chunkSize);
            final int endChunkRow = Math.min(row / Terrain.chunksY + 2, Terrain.chunkSize);
            Terrain.tmpTransform.setIdentity();
            if (this.chunkMeshes != null) {
                for (int i = firstChunkRow; i < endChunkRow; ++i) {
                    for (int j = firstChunkCol; j < endChunkCol; ++j) {
                        // Vector from the viewer to the chunk centre, taken at height 0.
                        GameUtils.setVec3(this.scratch, Terrain.chunksX * j * this.tileSize - Terrain.halfWidth + Terrain.chunksX * this.tileSize / 2, Terrain.chunksY * i * this.tileSize - Terrain.halfHeight + Terrain.chunksY * this.tileSize / 2, 0.0f);
                        GameUtils.subtractInPlace(this.scratch, viewer);
                        // skip distant chunks that lie behind the view direction
                        if (Terrain.cullBias != 0.0f) {
                            final float distance = GameUtils.approxNorm(this.scratch);
                            GameUtils.normalize(this.scratch);
                            if (GameUtils.dot(this.scratch, viewDirection) < 0.0f - Terrain.cullBias && distance > 4000.0f) {
                                continue;
                            }
                        }
                        else if (GameUtils.dot(this.scratch, viewDirection) < 0.0f - Terrain.cullBias && GameUtils.approxNorm(this.scratch) > 4000.0f) {
                            continue;
                        }
                        graphics3D.render(this.chunkMeshes[i][j], Terrain.tmpTransform);
                    }
                }
            }
            // Objects are checked in tiles from 7 before the viewer's tile to 6 after it, the end
            // bound being exclusive and clamped to the last tile.
            final int firstCol = Math.max(col - 7, 0);
            final int firstRow = Math.max(row - 7, 0);
            final int endCol = Math.min(col + 7, this.getColCount() - 1);
            final int endRow = Math.min(row + 7, this.getRowCount() - 1);
            final float halfTile = this.tileSize * 0.5f;
            for (int k = firstRow; k < endRow; ++k) {
                for (int l = firstCol; l < endCol; ++l) {
                    // An objectMesh of -1 means the tile has no object.
                    if (this.tiles[k][l].objectMesh > -1) {
                        // The object sits at the tile centre at objectHeight and is drawn only
                        // when strictly in front of the viewer.
                        GameUtils.setVec3(this.scratch, l * this.tileSize - Terrain.halfWidth + halfTile - viewer[0], k * this.tileSize - Terrain.halfHeight + halfTile - viewer[1], 0 + this.tiles[k][l].objectHeight - viewer[2]);
                        if (GameUtils.dot(this.scratch, viewDirection) > 0.0f) {
                            Terrain.tmpTransform.setIdentity();
                            Terrain.tmpTransform.postTranslate(l * this.tileSize - Terrain.halfWidth + halfTile, k * this.tileSize - Terrain.halfHeight + halfTile, 0 + this.tiles[k][l].objectHeight);
                            // Base slots 5, 3 and 6 turn the object by 90, 180 and 270 degrees;
                            // other slots leave it unrotated.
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
                            if ((mesh = this.meshLibrary.getMesh(this.tiles[k][l].objectMesh)) != null) {
                                graphics3D.render(mesh, Terrain.tmpTransform);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // Errors are logged and the rest of this frame's terrain is not drawn.
            ErrorLog.log(ex, "render heightmap");
        }
    }

    /**
     * Inside a solid tile, this replaces velocity with a push of length 20 away from the tile
     * centre and returns true. Outside the world or in any other tile, velocity is left
     * unchanged.
     */
    public final boolean resolveCollision(final float[] point, final float[] velocity) {
        // The test uses the position after moving, in grid units with the origin at the terrain's
        // corner.
        final float x = point[0] + Terrain.halfWidth + velocity[0];
        final float y = point[1] + Terrain.halfHeight + velocity[1];
        if (x > 0.0f && y > 0.0f && x < Terrain.worldWidth && y < Terrain.worldHeight) {
            final int col = (int)(x / this.tileSize);
            final int row = (int)(y / this.tileSize);
            if (this.tiles[row][col].solid) {
                // The push points from the tile centre to the position before moving. With
                // 600-unit tiles, a point at (650, 300) in row 0, column 1, whose centre is (900,
                // 300), gets velocity (-20, 0).
                this.scratch[0] = x - this.tileSize / 2 - velocity[0];
                this.scratch[1] = y - this.tileSize / 2 - velocity[1];
                this.scratch[2] = 0.0f;
                this.scratch[0] -= col * this.tileSize;
                this.scratch[1] -= row * this.tileSize;
                GameUtils.normalize(this.scratch);
                GameUtils.scale(this.scratch, 20.0f);
                GameUtils.copyVec3(velocity, this.scratch);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the height of the point above the interpolated ground, plus a surface-type bump. It
     * also sets surfaceType and deadly for the tile under the point. Points on the far edge or
     * outside the grid index out of range.
     */
    public final float heightAt(final float[] point) {
        final float x = point[0] + Terrain.halfWidth;
        final float y = point[1] + Terrain.halfHeight;
        // Multiplying by invScale picks the tile without a division.
        final int col = (int)(x * this.invScale);
        final int row = (int)(y * this.invScale);
        this.surfaceType = TileTexture.tileData[this.tiles[row][col].tileType];
        this.deadly = this.tiles[row][col].deadly;
        // h00 and h01 are the heights at column col on rows row and row + 1; dx0 and dx1 are the
        // rises to the next column. At the tile centre with corner heights 0, 60, 0, 60 the ground
        // is 30.
        final float h00 = this.tiles[row][col].height;
        final float dx0 = this.tiles[row][col + 1].height - h00;
        final float h01 = this.tiles[row + 1][col].height;
        final float dx1 = this.tiles[row + 1][col + 1].height - h01;
        // bilinear interpolation between the four corner heights
        final float ground = h00 + dx0 * (x % this.tileSize * this.invScale) + (h01 + dx1 * (x % this.tileSize * this.invScale) - (h00 + dx0 * (x % this.tileSize * this.invScale))) * (y % this.tileSize * this.invScale);
        float bump = 0.0f;
        // Surface types 2 and 9 add 50. Types 7 and 10 add a pyramid peaking at 0.5 × 300 = 150 at
        // the tile centre and falling to 0 at the edges; type 4 adds an inverted one reaching
        // -175. Other types add nothing.
        switch (this.surfaceType) {
            case 2: {
                bump = 50.0f;
                break;
            }
            case 7:
            case 10: {
                bump = 0.5f - Math.max(Math.abs(x % this.tileSize * this.invScale - 0.5f), Math.abs(y % this.tileSize * this.invScale - 0.5f));
                bump = 300.0f * bump;
                break;
            }
            case 9: {
                bump = 50.0f;
                break;
            }
            case 4: {
                bump = 0.5f - Math.max(Math.abs(x % this.tileSize * this.invScale - 0.5f), Math.abs(y % this.tileSize * this.invScale - 0.5f));
                bump = -350.0f * bump;
                break;
            }
        }
        return point[2] - ground + bump;
    }

    /**
     * Builds a fresh grid of corner records at the static size, then releases the shared tile
     * texture and clears the mesh library, so a following load starts from nothing.
     */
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
     * The grid size is read as columns then rows. A false from any section read returns false.
     * When Waypoint.read returns false, the stream is closed and true is returned without building
     * chunk meshes; otherwise buildChunks decides the result.
     */
    public final boolean load(final String name) {
        final TerrainTexture terrainTexture = new TerrainTexture();
        try {
            final DataInputStream dataInputStream = GameUtils.openResource(name);
            this.init(dataInputStream.readShort(), dataInputStream.readShort());
            this.textures.readTiles(dataInputStream);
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

    /**
     * Fills the object fields of every corner in row-major order, read after the mesh library
     * section.
     */
    private boolean readHeights(final DataInputStream dataInputStream) {
        try {
            for (int i = 0; i < this.tiles.length; ++i) {
                for (int j = 0; j < this.tiles[0].length; ++j) {
                    // Per corner this reads an object height short, an object mesh index byte and a base
                    // slot byte. Bytes are read signed, so 0xFF gives -1, meaning no mesh.
                    this.tiles[i][j].objectHeight = dataInputStream.readShort();
                    this.tiles[i][j].objectMesh = dataInputStream.readByte();
                    this.tiles[i][j].selectBaseSlot(dataInputStream.readByte());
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

    /**
     * Reads two booleans per corner in row-major order: solid, then deadly.
     */
    private boolean readFlags(final DataInputStream dataInputStream) {
        try {
            for (int i = 0; i < this.tiles.length; ++i) {
                for (int j = 0; j < this.tiles[0].length; ++j) {
                    this.tiles[i][j].solid = dataInputStream.readBoolean();
                    this.tiles[i][j].deadly = dataInputStream.readBoolean();
                }
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the first per-corner block in row-major order, right after the texture sections.
     */
    private boolean readTypes(final DataInputStream dataInputStream) {
        try {
            for (int i = 0; i < this.tiles.length; ++i) {
                for (int j = 0; j < this.tiles[0].length; ++j) {
                    // Per corner this reads a height short, a tile type byte and a slot byte.
                    this.tiles[i][j].setHeight(dataInputStream.readShort());
                    this.tiles[i][j].tileType = dataInputStream.readByte();
                    this.tiles[i][j].selectSlot(dataInputStream.readByte());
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
        // The default 5 × 5 corners give 4 tiles a side, which does not divide by chunkSize 8, so
        // buildChunks refuses the default grid.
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
