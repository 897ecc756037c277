package unnamed;

/**
 * How a menu lays out its entries: DEFAULT lists them, SCROLL shows one scrolling panel.
 */
public interface MenuTheme {
    int DEFAULT = 0;
    /**
     * A SCROLL menu expects entries[0] to be a ScrollPanel.
     */
    int SCROLL = 1;

    MenuEntry getEntry(int i);
}
