/*
 * Holds one shared tile atlas texture plus a byte per atlas cell, and computes texture coordinates
 * for a tile under eight orientations. readTiles reads a length-prefixed name, loads and checks
 * the image, then reads the tile size, sizes tileData from the image and fills it from the stream;
 * that order matters because sizing reads the loaded image. The texture, tile size and tileData
 * are static, so every instance sees the last load until releaseTexture drops the texture. Before
 * any texture exists, getUvs returns the default quad.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;

public final class TileTexture
{
    /**
     * Tile size in image pixels, used to count atlas columns and rows.
     */
    private static int tileWidth = 32;
    private static int tileHeight = 32;
    /**
     * Range the atlas is divided into for UVs, independent of the image's pixel size.
     */
    private static int textureSize = 256;
    public static byte[] tileData;
    /**
     * Last quad returned; each lookup that hits an orientation case assigns a new array, so quads
     * returned earlier are not altered.
     */
    public short[] uvs;
    private static Texture2D texture;



    public TileTexture()
    {
        this.uvs = new short[]{
            64, 63, 
            64, 0, 
            127, 63, 
            127, 0
        };
    }

    /**
     * Divides the 256-unit range by the atlas grid and returns the four corners of the tile's
     * cell. Example: a 256×128 image with 32×32 tiles has 8 columns and 4 rows, so cells are 32 by
     * 64; tile 10 is column 2, row 1, at u0 64, v0 64, and orientation 0 gives (64,127), (64,64),
     * (95,127), (95,64). The -1 keeps corners inside the cell.
     */
    public final short[] getUvs(int tileIndex, int orientation)
    {
        if (texture == null)
        {
            return this.uvs;
        }
        int tilesPerRow = texture.getImage().getWidth() / tileWidth;
        int texRows = texture.getImage().getHeight() / tileHeight;
        short cellWidth = (short)(textureSize / tilesPerRow);
        short cellHeight = (short)(textureSize / texRows);
        int col = tileIndex % tilesPerRow;
        int row = tileIndex / tilesPerRow;
        short u0 = (short)(col * cellWidth);
        short v0 = (short)(row * cellHeight);

        // Orientations 0 to 3 keep one vertex order and flip it vertically, horizontally or both;
        // 4 to 7 do the same with u and v swapped. Any other value returns the previous quad.
        switch (orientation)
        {
            case 0:
                this.uvs = new short[]{
                    u0, (short)(v0 + cellHeight - 1), 
                    u0, v0, 
                    (short)(u0 + cellWidth - 1), (short)(v0 + cellHeight - 1), 
                    (short)(u0 + cellWidth - 1), v0
                };
                break;
            case 1:
                this.uvs = new short[]{
                    u0, v0, 
                    u0, (short)(v0 + cellHeight - 1), 
                    (short)(u0 + cellWidth - 1), v0, 
                    (short)(u0 + cellWidth - 1), (short)(v0 + cellHeight - 1)
                };
                break;
            case 2:
                this.uvs = new short[]{
                    (short)(u0 + cellWidth - 1), (short)(v0 + cellHeight - 1), 
                    (short)(u0 + cellWidth - 1), v0, 
                    u0, (short)(v0 + cellHeight - 1), 
                    u0, v0
                };
                break;
            case 3:
                this.uvs = new short[]{
                    (short)(u0 + cellWidth - 1), v0, 
                    (short)(u0 + cellWidth - 1), (short)(v0 + cellHeight - 1), 
                    u0, v0, 
                    u0, (short)(v0 + cellHeight - 1)
                };
                break;
            case 4:
                this.uvs = new short[]{
                    u0, (short)(v0 + cellHeight - 1), 
                    (short)(u0 + cellWidth - 1), (short)(v0 + cellHeight - 1), 
                    u0, v0, 
                    (short)(u0 + cellWidth - 1), v0
                };
                break;
            case 5:
                this.uvs = new short[]{
                    u0, v0, 
                    (short)(u0 + cellWidth - 1), v0, 
                    u0, (short)(v0 + cellHeight - 1), 
                    (short)(u0 + cellWidth - 1), (short)(v0 + cellHeight - 1)
                };
                break;
            case 6:
                this.uvs = new short[]{
                    (short)(u0 + cellWidth - 1), (short)(v0 + cellHeight - 1), 
                    u0, (short)(v0 + cellHeight - 1), 
                    (short)(u0 + cellWidth - 1), v0, 
                    u0, v0
                };
                break;
            case 7:
                this.uvs = new short[]{
                    (short)(u0 + cellWidth - 1), v0, 
                    u0, v0, 
                    (short)(u0 + cellWidth - 1), (short)(v0 + cellHeight - 1), 
                    u0, (short)(v0 + cellHeight - 1)
                };
                break;
            default:
                break;
        }
        return this.uvs;
    }

    public static Texture2D getTexture()
    {
        if (texture != null)
        {
            return texture;
        }
        return null;
    }

    private static boolean loadTexture(String str)
    {

        try
        {
            // The image id is the name's second character followed by 667; a name shorter than two
            // characters or a non-digit there throws, and the load fails.
            String fileName = new StringBuffer().append(str.charAt(1)).append("667").toString();
            Image image;
            int w;
            int h;
            // Width and height must each be one of the listed powers of two from 4 to 256;
            // otherwise no texture is made and any previous one stays.
            if ((image = GameUtils.loadImage(Integer.parseInt(fileName))) == null)
            {
                return false;
            }
            else if ((w = image.getWidth()) != 4 
               && w != 8
               && w != 16 
               && w != 32 
               && w != 64 
               && w != 128 
               && w != 256)
            {
                return false;
            }
            else
            {
                if ((h = image.getHeight()) != 4 
                 && h != 8 
                 && h != 16 
                 && h != 32 
                 && h != 64 
                 && h != 128 
                 && h != 256)
                {
                    return false;
                }
                else
                {
                    texture = new Texture2D(new Image2D(99, image));
                    texture.setBlending(228);
                    texture.setWrapping(240, 240);
                    texture.setFiltering(208, 210);
                    return true;
                }
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            ErrorLog.report(exception, "hmt: loadTexture");
            return false;
        }
    }

    private static Image2D getImage()
    {
        return texture.getImage();
    }

    /**
     * The cell count is evaluated left to right as height / tileHeight × width / tileWidth: 128 /
     * 32 = 4, × 256 = 1024, / 32 = 32 for a 256×128 image. A texture must already be loaded.
     */
    private void setTileSize(int width, int height)
    {
        tileWidth = width;
        tileHeight = height;
        tileData = new byte[getImage().getHeight() / tileHeight * getImage().getWidth() / tileWidth];
    }

    /**
     * Returns false on a failed load or read; errors are logged, not thrown.
     */
    public final boolean readTiles(DataInputStream dis)
    {
        try
        {
            String str = "";
            short n = dis.readShort();
            for (int i = 0; i < n; i++)
            {
                str = new StringBuffer().append(str).append(dis.readChar()).toString();
            }
            if (!loadTexture(str)) 
            {
                return false;
            }
            setTileSize(dis.readShort(), dis.readShort());
            return deserialize(dis);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            ErrorLog.report(exception, "hmt: importM3G");
            return false;
        }
    }

    /**
     * Reads one byte per cell; a short stream throws and returns false, leaving the bytes already
     * read in place.
     */
    private static boolean deserialize(DataInputStream dis)
    {
        try
        {
            for (int i = 0; i < tileData.length; i++)
            {
                tileData[i] = dis.readByte();
            }
            return true;
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            ErrorLog.report(exception, "hmt deserialize");
            return false;
        }
    }

    public static void releaseTexture()
    {
        texture = null;
    }
}
