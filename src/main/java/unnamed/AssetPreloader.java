package unnamed;

/**
 * Made once before the screens are built; it holds nothing.
 */
public final class AssetPreloader {
}
