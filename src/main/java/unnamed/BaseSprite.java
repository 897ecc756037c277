package unnamed;

/**
 * A menu entry that can be chosen: it runs its action code (-1 for none), then shows its target
 * screen (null for none).
 */
public class BaseSprite extends MenuEntry {
    /**
     * With no target and a negative code, choosing goes back. A RaceScene target with a negative
     * code makes this a level entry.
     */
    public Layer target;
    public int code = -1;
    /** The carousel angle this entry sits at, in degrees. */
    public float rotation;
    /** Drawn before the camera, as a title, rather than on the carousel. */
    public boolean topDown;

    public BaseSprite(ImageText label) {
        super(label);
    }

    public BaseSprite(ImageText label, int code) {
        super(label);
        this.code = code;
    }

    public BaseSprite(ImageText label, Layer target) {
        super(label);
        this.target = target;
    }

    public BaseSprite(ImageText label, Layer target, int code) {
        super(label);
        this.target = target;
        this.code = code;
    }

    public void load(String s) {
    }

    public void init() {
    }

    public void release() {
    }

    /**
     * A locked entry cannot be chosen.
     */
    public boolean isExpired() {
        // Always false here, so only an override can lock an entry.
        return false;
    }
}
