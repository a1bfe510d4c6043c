/*
 * Checks which MusicPlayer track GameCanvas plays and at what level, by musicTrack and the
 * underlying Player's state, on the world map, on entering a location and after a volume change.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class MusicTest extends GameTestSupport {

    @Test
    public void worldMapPlaysTrackOneAndAMapTrackThreeAfterReleasingTheOld() {
        newGame();
        assertEquals(1, game.musicTrack);
        Player worldMap = game.music.player;
        assertEquals(Player.STARTED, worldMap.getState());
        assertEquals(5, game.music.level);

        // Entering a location closes the world map's player before track 3 starts.
        press(-5);
        tick(12);
        assertEquals(41, game.gameScene.screen);
        assertEquals(Player.CLOSED, worldMap.getState());
        assertEquals(3, game.musicTrack);
        assertEquals(Player.STARTED, game.music.player.getState());
    }

    @Test
    public void levelFromVolumeScreenReachesThePlayingTrack() {
        newGame();
        press(-6);
        tick(1);
        game.menuScene.selectedItem = 3;
        press(-6);
        assertEquals(6, game.state);
        // One step down takes the level from 5 to 4, and confirming passes it to the playing
        // track.
        press(-3);
        press(-6);
        assertEquals(4, game.music.level);
    }

    @Test
    public void levelZeroKeepsTheWorldMapTrackStopped() {
        toTitle();
        game.volume = 0;
        game.nextState = 6;
        tick(1);
        press(-6);
        press(-6);
        tick(12);
        assertEquals(47, game.gameScene.screen);
        assertEquals(1, game.musicTrack);
        // Track 1 is loaded, but level 0 keeps it from starting.
        assertFalse(game.music.player.getState() == Player.STARTED);
    }
}
