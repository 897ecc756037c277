/*
 * Loads one terrain texture from a stream and builds texture coordinates for a grid of tiles on
 * it. readTexture reads a length-prefixed image and decodeTexture turns it into texture.
 * buildQuadArray, which needs texture to be set, maps tile cells to texel coordinates.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexArray;

public final class TerrainTexture {
    public Texture2D texture;

    private boolean decodeTexture(byte[] textureData) {
    	Image sourceImage;

        try {
            if ((sourceImage = Image.createImage(textureData, 0, textureData.length)) == null) {
            	return false;
            }
            
            int w;
			// Each side must be a power of two from 4 to 256. Any other size returns false and
			// leaves texture as it was.
			if (((w = sourceImage.getWidth()) != 4) && (w != 8)
					&& (w != 16) && (w != 32) && (w != 64) && (w != 128) && (w != 256))
			{
                return false;
            }
			
            int h;
            if ((((h = sourceImage.getHeight()) != 4) && (h != 8)
            		&& (h != 16) && (h != 32) && (h != 64) && (h != 128) && (h != 256)))
            {
            	return false;
            }

            texture = new Texture2D(new Image2D(97, sourceImage));
            texture.setBlending(225);
            texture.setWrapping(240, 240);
            texture.setFiltering(208, 209);
            return true;
        } catch (Exception exception) {
            exception.printStackTrace();
            ErrorLog.log(exception, "sm : load texture");
            return false;
        }
    }

    public final VertexArray buildQuadArray(int columnCount, int rowCount, int firstColumn, int firstRow, int tileWidth, int tileHeight) {
        // Each tile takes eight shorts: four vertices of two coordinates each, in the order (k,j),
        // (k,j+1), (k+1,j), (k+1,j+1).
        short[] vertexData = new short[rowCount * columnCount * 2 * 4];
        // Gives texels per tile: a 64-wide image with tileWidth 4 gives 16, so column k=2 spans u
        // 32 to 48. The products are truncated to short.
        float texScaleX = (float) texture.getImage().getWidth() / tileWidth;
        float texScaleY = (float) texture.getImage().getHeight() / tileHeight;
        int idx = 0;
        for (int j = firstRow; j < rowCount + firstRow; j++) {
            for (int k = firstColumn; k < columnCount + firstColumn; k++) {
                vertexData[idx++] = (short) (k * texScaleX);
                vertexData[idx++] = (short) (j * texScaleY);
                vertexData[idx++] = (short) (k * texScaleX);
                vertexData[idx++] = (short) ((j + 1) * texScaleY);
                vertexData[idx++] = (short) ((k + 1) * texScaleX);
                vertexData[idx++] = (short) (j * texScaleY);
                vertexData[idx++] = (short) ((k + 1) * texScaleX);
                vertexData[idx++] = (short) ((j + 1) * texScaleY);
            }
        }
        VertexArray vertexArray = new VertexArray(vertexData.length / 2, 2, 2);
        vertexArray.set(0, vertexData.length / 2, vertexData);
        return vertexArray;
    }

    public final boolean readTexture(DataInputStream dataInputStream) {
        try {
            int textureDataLength;
            // A zero or negative length means no texture is stored. It counts as success and
            // leaves texture unchanged.
            if ((textureDataLength = dataInputStream.readInt()) <= 0) {
                return true;
            }

            byte[] textureData = new byte[textureDataLength];
            dataInputStream.readFully(textureData);

            if (decodeTexture(textureData)) {
                return true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Reached when decoding fails or the stream throws.
        return false;
    }
}
