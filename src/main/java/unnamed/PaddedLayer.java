/*
 * A timed splash screen. startLevel resets the counter and either loads the image or hands its id
 * to Renderer as the background. step, run on each tick, counts and shows next once the count
 * reaches frames. endLevel drops the image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows an image for a number of steps, then the next screen. The image is drawn centred, or
 * becomes the 3D background.
 */
public final class PaddedLayer extends Layer {
    private int imageId;
    private Layer next;
    private int frames;
    private boolean asBackground;
    private Image image;
    private int count;

    public PaddedLayer(int imageId, Layer next, int frames, boolean asBackground) {
        this.imageId = imageId;
        this.next = next;
        this.frames = frames;
        this.asBackground = asBackground;
    }

    public final boolean startLevel() {
        this.count = 0;
        if (this.asBackground) {
            Renderer.setBackground(0, 0, this.imageId);
        } else {
            this.image = GameUtils.loadImage(this.imageId);
        }
        return true;
    }

    public final boolean endLevel(int e) {
        // Drops the reference; startLevel loads the image again if the screen is shown again.
        this.image = null;
        return true;
    }

    public final void step() {
        // The increment comes after the check, so with frames 3 the checks see 0, 1, 2 and 3, and
        // next is shown on the fourth step.
        if (this.count++ >= this.frames) {
            Layer.show(this.next, -1);
        }
    }

    public final void renderHud(Graphics graphics, int width, int height) {
        // In background mode no image is loaded, so only the title is drawn here.
        if (this.image != null) {
            graphics.drawImage(this.image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (this.defaultEntry != null) {
            this.defaultEntry.paint(graphics, width, height, width / 2, height - ImageText.getLineHeight());
        }
    }
}
