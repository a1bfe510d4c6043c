import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Loops one MIDI track: music1.mid for the world map, music2.mid for battle and music3.mid for map
 * walking. The level runs from 0 to 10 like GameCanvas.volume, and 0 keeps the track silent.
 * A track that cannot be opened plays nothing.
 */
public final class MusicPlayer {

    Player player;

    byte level;

    public MusicPlayer(int type) {
        try {
            InputStream in = getClass().getResourceAsStream("/music" + type + ".mid");
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(-1);
            player.realize();
        } catch (Exception e) {
            player = null;
        }
    }

    public void setActive(boolean active) {
        if (active) {
            start();
        } else {
            stop();
        }
    }

    public void play(byte level) {
        setLevel(level);
        start();
    }

    public void setLevel(byte level) {
        this.level = level;
        if (player == null) {
            return;
        }
        // The game's own VolumeControl shares this simple name, so MMAPI's is named in full.
        javax.microedition.media.control.VolumeControl volume =
                (javax.microedition.media.control.VolumeControl) player.getControl("VolumeControl");
        if (volume != null) {
            volume.setLevel(level * 100 / 10);
        }
        if (level == 0) {
            stop();
        }
    }

    /**
     * Rewinds the track to its start.
     */
    public void reset() {
        try {
            if (player != null) {
                player.setMediaTime(0);
            }
        } catch (MediaException e) {
        }
    }

    public void start() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (MediaException e) {
        }
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (MediaException e) {
        }
    }

    public void release() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
