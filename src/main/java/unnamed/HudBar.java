/*
 * startLevel resets the focus and the carousel and loads the car models it needs; step eases the
 * carousel each tick; drawMenu paints the list or the scroll panel; handleKey moves the focus,
 * chooses or goes back. Choosing passes the entry's code to run, which changes settings, race
 * mode, start index or race-menu state. Then Layer.show moves to the target, whose Back returns
 * here. When another screen takes over, Layer.show calls endLevel, which releases the models
 * through dismiss.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/**
 * A menu screen: a title entry, the entries and a footer. Up and down move the focus (or scroll
 * a SCROLL menu's panel), fire or the left soft key chooses and the right soft key goes back.
 * Choosing runs the entry's action code, then shows its target; an entry with neither goes back.
 * Only the focused car model and the title's car model are held.
 */
public class HudBar extends Layer implements MenuTheme {
    /**
     * When true, moving past the last entry focuses the first and the other way round; otherwise
     * the focus stops at either end.
     */
    public boolean wrapAround;
    public MenuEntry footer;
    private MenuEntry[] entries;
    private int theme;
    private boolean overImage;
    /**
     * Index into entries, kept within 0 to entries.length - 1 by moveFocus.
     */
    private int focus;
    /**
     * In degrees; step eases it toward focus * 360 / entries.length.
     */
    private float carouselAngle;

    public HudBar(MenuEntry[] entries, int theme) {
        this(false, entries, theme);
    }

    /**
     * With overImage, the menu is drawn over Renderer.getOverlayImage().
     */
    public HudBar(boolean overImage, MenuEntry[] entries, int theme) {
        this.overImage = overImage;
        this.entries = entries;
        this.theme = theme;
        // Each entry records this menu as its parent; an entry put in two menus keeps the last one
        // built.
        for (int i = 0; i < entries.length; i++) {
            entries[i].parent = this;
        }
    }

    public final MenuEntry getEntry(int i) {
        return this.entries[i];
    }

    /**
     * Focuses the first entry and turns the carousel to it.
     */
    public final void layout() {
        this.focus = 0;
        this.carouselAngle = 0.0F;
        // Sets the entries' angles at once, so they are in place before the first step.
        turnCarousel();
    }

    public boolean startLevel() {
        layout();
        for (int i = 0; i < this.entries.length; i++) {
            this.entries[i].onEnter();
        }
        // Only a BaseSprite title gets the flag; any other title entry is left as it is.
        if (this.defaultEntry instanceof BaseSprite) {
            ((BaseSprite) this.defaultEntry).topDown = true;
        }
        // hold skips a model that is already active, so coming back to this menu does not load it
        // twice.
        hold(this.defaultEntry, true);
        hold(this.entries[this.focus], true);
        return true;
    }

    public boolean endLevel(int e) {
        dismiss(e);
        return true;
    }

    /**
     * Lets go of the car models and leaves the entries.
     */
    public final void dismiss(int e) {
        // Every entry is passed, not only the focused one, because hold ignores models that are
        // not active.
        hold(this.defaultEntry, false);
        for (int i = 0; i < this.entries.length; i++) {
            hold(this.entries[i], false);
            this.entries[i].onExit();
        }
    }

    /**
     * Acts only on SpinningModel entries, and checks isActive so that init and release are each
     * run once per change.
     */
    private static void hold(MenuEntry entry, boolean held) {
        if (entry instanceof SpinningModel) {
            SpinningModel model = (SpinningModel) entry;
            if (held && !model.isActive()) {
                model.init();
            } else if (!held && model.isActive()) {
                model.release();
            }
        }
    }

    private static void tick(MenuEntry entry) {
        // Skips a missing title and any model that is not loaded.
        if (entry != null && (!(entry instanceof SpinningModel) || ((SpinningModel) entry).isActive())) {
            entry.update();
        }
    }

    /**
     * Eases the carousel toward the focused entry, the shorter way round.
     */
    public void step() {
        // Java's % keeps the sign, so diff falls between -360 and 360 before the fold. Example: 4
        // entries, focus 3 gives a target of 270; at angle 10, diff is 260, which folds to -100,
        // so the carousel turns back through 0. A fifth of the gap, -20, is closed this step.
        float diff = (this.focus * 360.0F / this.entries.length - this.carouselAngle) % 360.0F;
        if (diff > 180.0F) {
            diff -= 360.0F;
        } else if (diff < -180.0F) {
            diff += 360.0F;
        }
        this.carouselAngle += diff * 0.2F;
        turnCarousel();
        tick(this.defaultEntry);
        for (int i = 0; i < this.entries.length; i++) {
            tick(this.entries[i]);
        }
    }

    /**
     * Entry i sits at i * 360 / n minus the carousel angle, so the focused entry reaches 0 as the
     * angle catches up. Example: n = 4 and angle 90 put entry 1 at 0.
     */
    private void turnCarousel() {
        for (int i = 0; i < this.entries.length; i++) {
            if (this.entries[i] instanceof BaseSprite) {
                ((BaseSprite) this.entries[i]).rotation = i * 360.0F / this.entries.length - this.carouselAngle;
            }
        }
    }

    /**
     * Only loaded models draw in 3D; the labels are painted in renderHud.
     */
    public void render(Graphics3D graphics3D, Transform transform, float aspect) {
        draw3D(graphics3D, this.defaultEntry, transform);
        for (int i = 0; i < this.entries.length; i++) {
            draw3D(graphics3D, this.entries[i], transform);
        }
    }

    private static void draw3D(Graphics3D graphics3D, MenuEntry entry, Transform transform) {
        if (entry instanceof SpinningModel && ((SpinningModel) entry).isActive()) {
            ((SpinningModel) entry).render(graphics3D, transform);
        }
    }

    public void renderHud(Graphics graphics, int width, int height) {
        drawMenu(graphics, width, height);
    }

    public final void drawMenu(Graphics graphics, int width, int height) {
        // One row: the label height plus a 6 px gap. It is the unit for the whole layout.
        int line = ImageText.getLineHeight() + 6;
        if (this.overImage && Renderer.getOverlayImage() != null) {
            graphics.drawImage(Renderer.getOverlayImage(), width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (this.defaultEntry != null) {
            this.defaultEntry.paint(graphics, width, height, width / 2, line);
        }
        // A SCROLL menu must hold a ScrollPanel as entry 0, or this cast fails.
        if (this.theme == SCROLL) {
            ScrollPanel panel = (ScrollPanel) this.entries[0];
            // The clip leaves two rows at the top for the title and two at the bottom for the
            // footer. It is reset afterwards so that the footer and the bar are not cut off.
            graphics.setClip(0, 2 * line, width, height - 4 * line);
            panel.paint(graphics, width, height, 10, 2 * line);
            graphics.setClip(0, 0, width, height);
            // For fractions from 0 to 1, the one-row bar runs from the top of the clip until its
            // bottom edge meets the bottom of the clip at height - 2 * line.
            drawBar(graphics, width - 6, 2 * line + (int) (panel.getScrollFraction() * (height - 5 * line)), 4, line, 16777215, true);
        } else {
            int y = height / 2 - (this.entries.length - 1) * line / 2;
            for (int i = 0; i < this.entries.length; i++, y += line) {
                if (i == this.focus) {
                    // Drawn before the label so the text stays on top of the highlight.
                    drawBar(graphics, 10, y - line / 2, width - 20, line, 218, true);
                }
                if (isLocked(i)) {
                    // Locked rows are outlined, inset 2 px inside the row.
                    drawBar(graphics, 12, y - line / 2 + 2, width - 24, line - 4, 8421504, false);
                }
                this.entries[i].paint(graphics, width, height, width / 2, y);
            }
        }
        if (this.footer != null) {
            this.footer.paint(graphics, width, height, width / 2, height - line);
        }
    }

    /**
     * Fills the box when lit, else outlines it.
     */
    public static void drawBar(Graphics graphics, int x, int y, int width, int height, int colour, boolean lit) {
        graphics.setColor(colour);
        if (lit) {
            graphics.fillRect(x, y, width, height);
        } else {
            graphics.drawRect(x, y, width, height);
        }
    }

    public void onKeyPressed(int key) {
        handleKey(key);
    }

    public final void handleKey(int key) {
        // Keys 2 and 3 (left and right) are ignored.
        switch (key) {
            case 0:
            case 1:
                if (this.theme == SCROLL) {
                    if (key == 0) {
                        ((ScrollPanel) this.entries[0]).scrollUp();
                    } else {
                        ((ScrollPanel) this.entries[0]).scrollDown();
                    }
                } else {
                    moveFocus(key == 0 ? -1 : 1);
                }
                break;
            case 4:
            case 5:
                choose();
                break;
            case 6:
                goBack();
                break;
            default:
                break;
        }
    }

    private void moveFocus(int step) {
        // With wrapping, length is added before % because Java's % can be negative. Example: 5
        // entries, focus 0, step -1 gives (-1 + 5) % 5 = 4. Without wrapping, the result is
        // clamped to 0.
        int next = this.focus + step;
        if (this.wrapAround) {
            next = (next + this.entries.length) % this.entries.length;
        } else {
            next = Math.max(0, Math.min(this.entries.length - 1, next));
        }
        // The old model is released before the new one loads. At an end without wrapping, the same
        // model is released and then loaded again.
        hold(this.entries[this.focus], false);
        this.focus = next;
        hold(this.entries[this.focus], true);
    }

    /**
     * Locked: a car above the unlocked ones, or on the level menu (entries that show the race
     * with no code) a level above the unlocked one.
     */
    private boolean isLocked(int i) {
        // Entries that are not BaseSprite, such as plain labels or panels, are never locked.
        if (!(this.entries[i] instanceof BaseSprite)) {
            return false;
        }
        BaseSprite entry = (BaseSprite) this.entries[i];
        // && binds tighter than ||. The entry's index serves as its level number: with unlocked
        // level 2, level entries 3 and up are locked.
        return entry.isExpired() || isLevelEntry(entry) && i > GameUtils.getUnlockedLevel();
    }

    private static boolean isLevelEntry(BaseSprite entry) {
        // An entry that opens a RaceScene and has no action code.
        return entry.target instanceof RaceScene && entry.code < 0;
    }

    private void choose() {
        if (isLocked(this.focus)) {
            return;
        }
        // Choosing an entry that is not a BaseSprite acts as Back.
        if (!(this.entries[this.focus] instanceof BaseSprite)) {
            goBack();
            return;
        }
        BaseSprite entry = (BaseSprite) this.entries[this.focus];
        if (isLevelEntry(entry)) {
            // The level is the entry's position in this menu.
            RaceScene.setLevel(this.focus);
        }
        // Runs first, so that settings and race mode are set before the target's startLevel. Code
        // -1 falls to default and does nothing.
        run(entry.code);
        if (entry.target != null) {
            // show ends this menu (endLevel calls dismiss) and starts the target. activate then
            // makes Back return here, unless the target is a root.
            Layer.show(entry.target, -1);
            entry.target.activate(this);
        } else if (entry.code < 0) {
            goBack();
        }
    }

    /**
     * The menu action codes.
     */
    private static void run(int code) {
        switch (code) {
            case 12:
                GameUtils.setSfxOn(true);
                GameUtils.playTrack(0);
                break;
            case 1:
                GameUtils.setSfxOn(false);
                GameUtils.stopTrack();
                break;
            case 2:
            case 3:
                GameUtils.setVibrationOn(code == 2);
                break;
            case 19:
            case 20:
                GameUtils.setMusicOn(code == 19);
                break;
            case 4:
                GameUtils.resetProgress();
                break;
            case 11:
                Renderer.exit();
                break;
            case 8:
                RaceScene.setMode(1);
                break;
            case 10:
                RaceScene.setMode(0);
                break;
            case 9:
                RaceScene.setMode(2);
                break;
            case 30:
                RaceScene.setMode(3);
                break;
            // Start index: code 17 gives 1, codes 13 to 16 give 2 to 5 (14 - 11 = 3), and code 18
            // gives 6.
            case 17:
                RaceScene.setStartIndex(1);
                break;
            case 13:
            case 14:
            case 15:
            case 16:
                RaceScene.setStartIndex(code - 11);
                break;
            case 18:
                RaceScene.setStartIndex(6);
                break;
            case 28:
                RaceScene.raceAgain();
                break;
            case 24:
                RaceScene.hideMenu();
                break;
            // Codes 23, 24, 25 and 26 all hide the race menu; 23 also marks the race finished, and
            // 25 and 26 change the sound first.
            case 23:
                RaceScene.hideMenu();
                RaceScene.markFinished();
                break;
            case 25:
                GameUtils.setSfxOn(true);
                RaceScene.hideMenu();
                break;
            case 26:
                GameUtils.setSfxOn(false);
                GameUtils.stopTrack();
                RaceScene.hideMenu();
                break;
            default:
                break;
        }
    }
}
