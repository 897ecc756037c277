/*
 * Draws text as a row of glyph images, holding each character as a byte code that indexes a shared
 * glyph table. A text comes from a length-prefixed chunk in the resource at resourcePath, from a
 * String matched against the glyph characters, or from joining two texts. Each constructor first
 * loads the glyph table if it is still null, so setResourcePath must run before the first
 * construction; it then measures the widest line and counts lines. wrapText rewrites a text's
 * codes in place with line breaks. readChunk keeps one forward-only stream open between calls, and
 * closeStream releases it.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawn from per-character glyph images. Each byte of glyphCodes, read unsigned, indexes
 * glyphImages and glyphChars, and -1 marks a line break. The glyph set, line height and digit
 * table are static and load once from resourcePath on first construction.
 */
public final class ImageText {
	/**
	 * Alignment codes compared by drawText; any value matching none of the branches is drawn like
	 * ALIGN_LEFT.
	 */
	public static int ALIGN_LEFT = 0;
	public static int ALIGN_CENTER = 1;
	public static int ALIGN_RIGHT = 2;
	public static int ALIGN_TOP = 3;
	public static int ALIGN_BOTTOM = 4;
	public static int ALIGN_MIDDLE = 5;
    private static String resourcePath;
    /**
     * Shared stream for readChunk; streamPosition counts bytes already consumed from the start of
     * the resource, so later reads can skip forward to an offset.
     */
    private static DataInputStream dataStream;
    private static int streamPosition;
    private byte[] glyphCodes;
    private static String digitCharset = "0123456789";
    private static Image[] glyphImages;
    private static char[] glyphChars;
    public int width;
    private static int lineHeight;
    public int lineCount;
    /**
     * Glyph index of each digit '0' to '9', built only after the glyph table loads.
     */
    private static byte[] digitTable;

    /**
     * index is a byte offset from the start of the resource where a chunk begins: a two-byte
     * length followed by that many glyph codes.
     */
    public ImageText(int index) {
        if (ImageText.glyphImages == null) {
            ImageText.loadImages();
        }
        this.glyphCodes = ImageText.readChunk(index);
        this.width = ImageText.measureWidth(this);
        this.countLines();
    }

    /**
     * Adopts the given array as its codes; concat passes a freshly built one.
     */
    private ImageText(final byte[] target) {
        if (ImageText.glyphImages == null) {
            ImageText.loadImages();
        }
        this.glyphCodes = target;
        this.width = ImageText.measureWidth(this);
        this.countLines();
    }

    /**
     * Each character maps to its glyph index and '\n' to the break code -1; a character missing
     * from the glyph set falls back to glyph 0. For example "A\nB" gives three codes and lineCount
     * 2.
     */
    public ImageText(final String source) {
        if (ImageText.glyphImages == null) {
            ImageText.loadImages();
        }
        this.glyphCodes = new byte[source.length()];
        for (int i = 0; i < source.length(); ++i) {
            final char value = source.charAt(i);
            this.glyphCodes[i] = ((value == '\n') ? -1 : ImageText.indexOf(value));
        }
        this.width = ImageText.measureWidth(this);
        this.countLines();
    }

    /**
     * No break is inserted, so the last line of the first text runs on into the first line of the
     * second; width is measured again on the joined codes.
     */
    public static ImageText concat(final ImageText imageText1, final ImageText imageText2) {
        final byte[] array = new byte[imageText1.glyphCodes.length + imageText2.glyphCodes.length];
        System.arraycopy(imageText1.glyphCodes, 0, array, 0, imageText1.glyphCodes.length);
        System.arraycopy(imageText2.glyphCodes, 0, array, imageText1.glyphCodes.length, imageText2.glyphCodes.length);
        return new ImageText(array);
    }

    private static byte[] readChunk(int outer) {
        // the stream can only move forward, so reopen it when seeking backwards
        if (ImageText.dataStream == null || streamPosition > outer) {
            ImageText.closeStream();
            ImageText.dataStream = GameUtils.openResource(resourcePath);
            streamPosition = 0;
        }
    	byte[] chunk = null;
        try {
            // Skipping from the tracked position reaches the absolute offset: after a 10-code
            // chunk read at offset 0, streamPosition is 12, so a request for offset 40 skips 28
            // bytes.
            ImageText.dataStream.skip(outer - streamPosition);
            streamPosition = outer;
            chunk = new byte[ImageText.dataStream.readShort()];
            ImageText.dataStream.readFully(chunk);
            // The two bytes of the length prefix count towards the position too.
            streamPosition += 2 + chunk.length;
        }
        catch (Exception ex) {
            // On a read error whatever chunk holds is returned, null if the length was never read.
            ex.printStackTrace();
        }
        return chunk;
    }

    public static void closeStream() {
        try {
            if (ImageText.dataStream != null) {
            	ImageText.dataStream.close();
                // Clearing the field makes the next readChunk reopen the resource from the start.
                ImageText.dataStream = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setResourcePath(final String path) {
        ImageText.resourcePath = path;
    }

    /**
     * The resource starts with an int n and n bytes of text chunks, which are skipped; then come
     * an unsigned byte glyph count, that many chars, and per glyph a short length and that many
     * bytes of encoded image. lineHeight ends as the tallest glyph. On any error this returns
     * false and the digit table is not built.
     */
    private static boolean loadImages() {
        try {
            ImageText.lineHeight = 0;
            final DataInputStream dataInputStream = GameUtils.openResource(resourcePath);
            final int readInt = dataInputStream.readInt();
            dataInputStream.skipBytes(readInt);
            // Masking reads the count as 0 to 255.
            ImageText.glyphImages = new Image[dataInputStream.readByte() & 0xFF];
            ImageText.glyphChars = new char[ImageText.glyphImages.length];
            for (int i = 0; i < ImageText.glyphChars.length; ++i) {
                ImageText.glyphChars[i] = dataInputStream.readChar();
            }
            for (int j = 0; j < ImageText.glyphImages.length; ++j) {
                final byte[] array = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(array);
                ImageText.glyphImages[j] = Image.createImage(array, 0, array.length);
                if (ImageText.glyphImages[j].getHeight() > ImageText.lineHeight) {
                    ImageText.lineHeight = ImageText.glyphImages[j].getHeight();
                }
            }
            dataInputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
        // initDigitTable searches glyphChars, so it must run after they are read.
        initDigitTable();
        return true;
    }

    /**
     * Sums glyph widths between -1 codes and keeps the largest sum: widths 5 and 6, a break, then
     * 7 give 11; empty text gives 0.
     */
    private static int measureWidth(final ImageText text) {
        int length = 0;
        int n = 0;
        for (int i = 0; i < text.glyphCodes.length; ++i) {
            if (text.glyphCodes[i] != -1) {
                n += ImageText.glyphImages[text.glyphCodes[i] & 0xFF].getWidth();
            }
            else {
                if (n > length) {
                    length = n;
                }
                n = 0;
            }
            // Checking after every glyph also captures the last line, which has no trailing break.
            if (n > length) {
                length = n;
            }
        }
        return length;
    }

    /**
     * width and height are the anchor x and y. Glyphs are drawn with anchor 0, their top-left
     * corner, and y is first raised by half a line so one line is centred on y. TOP restores the
     * top at y, RIGHT and CENTER shift left by the full or half text width, and BOTTOM raises by a
     * whole line and right-aligns.
     */
    private void drawText(final Graphics graphics, int width, int height, final int n) {
        int n2 = 0;
        height -= ImageText.lineHeight / 2;
        if (n == ImageText.ALIGN_CENTER) {
            width -= this.width / 2;
        }
        else if (n == ImageText.ALIGN_RIGHT) {
            width -= this.width;
        }
        else if (n == ImageText.ALIGN_TOP) {
            height += ImageText.lineHeight / 2;
        }
        else if (n == ImageText.ALIGN_BOTTOM) {
            height -= ImageText.lineHeight / 2;
            width -= this.width;
        }
        else if (n == ImageText.ALIGN_MIDDLE) {
            width -= this.width / 2;
            // MIDDLE centres the whole block on y: with 3 lines of height 20, y drops by 10 and
            // then by 30 - 10, so drawing spans y - 30 to y + 30.
            height -= (int)(this.lineCount * ImageText.lineHeight / 2.0f) - ImageText.lineHeight / 2;
        }
        for (int i = 0; i < this.glyphCodes.length; ++i) {
            final byte b;
            // A break resets the pen to the left edge and moves down one line; other codes are
            // drawn and advance the pen by their width.
            if ((b = this.glyphCodes[i]) == -1) {
                n2 = 0;
                height += ImageText.lineHeight;
            }
            else {
                graphics.drawImage(ImageText.glyphImages[b & 0xFF], n2 + width, height, 0);
                n2 += ImageText.glyphImages[b & 0xFF].getWidth();
            }
        }
    }

    /**
     * Greedy wrap to n - 20 pixels. Widths are summed from line start n3; past the limit or at a
     * break, j steps back to the last space or break after n3 and the line ends there. With glyphs
     * 40 wide and n = 120, "ab cd" passes 100 at the space and becomes "ab", break, "cd".
     */
    public static void wrapText(final ImageText text, final int n) {
        int i = n - 20;
        int n2 = 0;
        int n3 = 0;
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(text.getLength());
        for (int j = 0; j < text.getLength(); ++j) {
            n2 += text.glyphWidth(j);
            if (n2 > i || text.isCharAt(j, '\n')) {
                n2 = 0;
                // Position of the overflowing glyph, used when no space is found.
                final int n4 = j;
                // step back to the last space or line break of this line
                while (!text.isCharAt(j, ' ') && !text.isCharAt(j, '\n') && j > n3) {
                    --j;
                }
                // No space or break in the line, so it is cut just before the overflowing glyph.
                if (j == n3) {
                    j = n4;
                    // The overflowing glyph starts the next line, so its width counts there.
                    n2 = text.glyphWidth(j);
                    for (int k = n3; k < j; ++k) {
                        byteArrayOutputStream.write(text.glyphCodes[k]);
                    }
                }
                else {
                    for (int l = n3; l < j; ++l) {
                        byteArrayOutputStream.write(text.glyphCodes[l]);
                    }
                }
                // write keeps the low byte, so -1 is stored as the break code 0xFF.
                byteArrayOutputStream.write(-1);
                // The next line starts after the break point, skipping spaces and existing breaks,
                // so such runs at a wrap point are dropped, blank lines included.
                n3 = j;
                while (n3 < text.getLength() && (text.isCharAt(n3, ' ') || text.isCharAt(n3, '\n'))) {
                    ++n3;
                }
            }
        }
        // Text after the last wrap point is copied unchanged.
        for (int n5 = n3; n5 < text.getLength(); ++n5) {
            byteArrayOutputStream.write(text.glyphCodes[n5]);
        }
        text.glyphCodes = byteArrayOutputStream.toByteArray();
        text.countLines();
        text.width = measureWidth(text);
    }
    
    public final void draw(final Graphics graphics, final int x, final int y, final int align) {
        this.drawText(graphics, x, y, align);
    }

    public final int getLength() {
        return this.glyphCodes.length;
    }

    /**
     * A -1 code matches only '\n'; any other code matches when its glyph character equals c.
     */
    private boolean isCharAt(final int n, final char c) {
        if (this.glyphCodes[n] != -1) {
            if (ImageText.glyphChars[this.glyphCodes[n] & 0xFF] == c) {
                return true;
            }
        }
        else if (c == '\n') {
            return true;
        }
        return false;
    }

    /**
     * The value is cast to byte; codes are read back unsigned, so glyph indices up to 254 fit.
     */
    public final void setGlyph(final int i, final int j) {
        this.glyphCodes[i] = (byte)j;
    }

    private int glyphWidth(final int i) {
        if (this.glyphCodes[i] != -1) {
            return ImageText.glyphImages[this.glyphCodes[i] & 0xFF].getWidth();
        }
        return 0;
    }

    /**
     * Returns the first glyph whose character is c, or 0 when none is.
     */
    private static byte indexOf(final char c) {
        for (int i = 0; i < ImageText.glyphChars.length; ++i) {
            if (ImageText.glyphChars[i] == c) {
                return (byte)i;
            }
        }
        return 0;
    }

    public static int getLineHeight() {
        return ImageText.lineHeight;
    }

    /**
     * A text with k break codes has k + 1 lines, so empty text still counts one.
     */
    private void countLines() {
        this.lineCount = 0;
        for (int i = 0; i < this.glyphCodes.length; ++i) {
            if (this.glyphCodes[i] == -1) {
                ++this.lineCount;
            }
        }
        ++this.lineCount;
    }

    private static void initDigitTable() {
        ImageText.digitTable = new byte[10];
        for (int i = 0; i < ImageText.digitTable.length; ++i) {
            ImageText.digitTable[i] = indexOf(ImageText.digitCharset.charAt(i));
        }
    }

    /**
     * Returns the glyph index for decimal digit n; n must be 0 to 9 and a glyph table must have
     * loaded.
     */
    public static int digitAt(final int n) {
        return ImageText.digitTable[n];
    }
}
