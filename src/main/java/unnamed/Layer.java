package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/**
 * A screen. One is current at a time; Renderer steps it on its fixed tick, updates it once a
 * drawn frame, draws it and hands it the keys (0 up, 1 down, 2 left, 3 right, 4 fire, 5 left
 * soft key, 6 right soft key).
 */
public class Layer {
    /**
     * A single screen is current for the whole program.
     */
    private static Layer current;
    public boolean paused;
    /** The title entry. */
    public MenuEntry defaultEntry;
    private Layer back;
    private boolean root;

    public static Layer current() {
        return current;
    }

    public static boolean isActive() {
        return current != null;
    }

    /**
     * Ends the current screen and starts layer in its place.
     */
    public static void show(Layer layer, int e) {
        // The old screen ends before the new one starts, so it can free what it holds first.
        if (current != null) {
            current.endLevel(e);
        }
        // current is set before startLevel runs, so the new screen is already current inside its
        // startLevel.
        current = layer;
        layer.startLevel();
    }

    /**
     * Remembers where Back returns to; null makes this a root that Back never leaves.
     */
    public final void activate(Object from) {
        if (from == null) {
            this.root = true;
        } else if (!this.root) {
            // from must be a Layer when it is not null.
            this.back = (Layer) from;
        }
    }

    protected final void goBack() {
        // With no back, going back does nothing.
        if (this.back != null) {
            show(this.back, -1);
        }
    }

    public boolean startLevel() {
        return true;
    }

    public boolean endLevel(int e) {
        return true;
    }

    public void step() {
    }

    public void update() {
    }

    public void prepare() {
    }

    public void render(Graphics3D graphics3D, Transform transform, float aspect) {
    }

    public void renderHud(Graphics graphics, int width, int height) {
    }

    public void onKeyPressed(int key) {
    }

    public void onKeyReleased(int key) {
    }

    public void pause() {
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
    }
}
