/*
 * Plays one MIDI resource at a time, named "/N.mid" after the track number, and only while
 * CMIDlet.soundLevel is 1. The player is kept so the same track can be restarted without being
 * loaded again.
 */
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MidiPlayer {

    public static int currentTrack;
    private static Player player;

    /**
     * Asking for a different track releases the current player first. Asking for the same track
     * restarts the kept player. Any failure releases the player.
     */
    public static void play(int track) {

        if (CMIDlet.soundLevel != 1) {
            return;
        }

        if (currentTrack != track) {
            stop();
        }

        try {
            if (player == null) {
                currentTrack = track;
                player = Manager.createPlayer(openResource("/" + track + ".mid"), "audio/midi");
                player.prefetch();
            }
            player.start();
            currentTrack = track;
        } catch (Exception e) {
            stop();
        }
    }

    /**
     * Each release step has its own try, so one failing step does not skip the others. Setting
     * player to null makes the next play create a new one.
     */
    public static void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            try {
                player.deallocate();
            } catch (Exception e) {
            }
            try {
                player.close();
            } catch (Exception e) {
            }
            player = null;
        }
    }

    private static DataInputStream openResource(String path) throws Exception {
        return new DataInputStream(CMIDlet.app.getClass().getResourceAsStream(path));
    }
}

// vim: ft=java
