import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * MIDI audio playback using MMAPI.
 * <p>
 * Implements the {@link PlayerListener} callback for end-of-media
 * events to support repeated playback with a finite number of loops.
 * <p>
 * The loop count is given when a track is started;
 * {@code loopCount=-1} means "loop forever".
 */
public final class MidiPlayer implements PlayerListener {

    /** MMAPI {@link Player} instance for the current track. */
    private Player player = null;

    /** Number of remaining loop iterations (0 = stop after current playback). */
    private int loopsLeft = 0;

    /** Sound master switch. */
    private boolean soundEnabled = true;

    /** Track playback state. False = between tracks, true = playing. */
    private boolean playing = false;

    /**
     * Sets the sound master enable/disable switch.
     * Disabling the sound stops the current player.
     */
    public final void setEnabled(boolean enabled) {
        // Disabling closes any player; enabling starts nothing.
        soundEnabled = enabled;
        if (!soundEnabled) {
            releasePlayer();
        }
    }

    /**
     * Plays a MIDI music track identified by a resource ID.
     * If the sound switch is off or the ID is -1, nothing happens;
     * otherwise the current track is stopped first.
     *
     * @param resourceId the MIDI resource ID; -1 means nothing is played.
     * @param loopCount  number of times to play  (-1 for infinite)
     */
    public final void playMusic(int resourceId, int loopCount) {
        if (!soundEnabled || resourceId == -1) {
            return;
        }
        // Only one player exists at a time, since the previous track is closed first.
        stopMusic();
        playing = true;

        try {
            player = Manager.createPlayer(new ByteArrayInputStream(ResourceLoader.loadBytes(resourceId)), "audio/midi");
            player.addPlayerListener(this);
            player.prefetch();

            VolumeControl volume;
            if ((volume = (VolumeControl) player.getControl("VolumeControl")) != null) {
                // VolumeControl levels run from 0 to 100.
                volume.setLevel(40);
            }

            // Start playback
            player.start();
            // This counts the playback just started: loopCount 3 leaves 2 restarts, and 1 leaves
            // none. A loopCount of 0 also ends at -1 and so repeats forever.
            loopsLeft = loopCount;
            if (loopsLeft != -1) {
                loopsLeft--;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Closes the player if a track was started and clears the
     * playing flag.
     */
    public final void stopMusic() {
        if (player != null && playing) {
            closePlayer();
        }
        playing = false;
    }

    /**
     * Stops playback and closes the player, freeing the media
     * resource.
     */
    public final void releasePlayer() {
        stopMusic();

        // stopMusic has just cleared playing, so this closes any player it left open.
        if (player != null && !playing) {
            closePlayer();
        }
    }

    // -- PlayerListener callback -------------------------------------------

    public final void playerUpdate(Player source, String event,
                                  Object data) {
        // Events from a player that has already been replaced are ignored.
        if (event == PlayerListener.END_OF_MEDIA && source == player) {
            // Check if more loops remain
            if (loopsLeft == 0) {
                // All loops played  -- release the player
                closePlayer();
                return;
            }

            if (loopsLeft != -1) {
                loopsLeft--;
            }

            // Wait briefly before restarting the loop
            try {
                synchronized (this) {
                    // Nothing in this class notifies, so the listener thread always waits the full
                    // half second.
                    wait(500L);
                }
                player.start();
            } catch (Exception e) {
                // Ignored
            }
        }
    }

    // -- Private helpers ---------------------------------------------------

    /**
     * Closes the player and sets it to null. Swallows
     * exceptions silently.
     */
    private void closePlayer() {
        try {
            // With no player, the NullPointerException is swallowed. player is cleared only after
            // a successful close.
            player.close();
            player = null;
        } catch (Exception e) {
        }
    }
}
