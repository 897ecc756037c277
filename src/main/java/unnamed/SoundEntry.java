package unnamed;

import javax.microedition.media.Player;

/**
 * A loaded sound and the priority playTrack weighs it by; the player is null when it could not
 * be created.
 */
public final class SoundEntry {
    /**
     * A caller must check player for null before using it.
     */
    public Player player;
    public int priority;

    public SoundEntry(Player player, int priority) {
        this.player = player;
        this.priority = priority;
    }
}
