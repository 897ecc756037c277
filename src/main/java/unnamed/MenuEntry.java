package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An entry of a menu: a label, and the menu holding it.
 */
public class MenuEntry {
    public ImageText label;
    /**
     * HudBar's constructor sets parent.
     */
    public Layer parent;

    public MenuEntry(ImageText label) {
        this.label = label;
    }

    public void onEnter() {
    }

    public void onExit() {
    }

    public void update() {
    }

    /**
     * Draws the label centred on x, y of a width by height screen.
     */
    public void paint(Graphics graphics, int width, int height, int x, int y) {
        // label must be non-null by the time the entry is drawn.
        this.label.draw(graphics, x, y, ImageText.ALIGN_CENTER);
    }
}
