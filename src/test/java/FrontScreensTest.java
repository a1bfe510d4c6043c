/*
 * Checks the screens before play by stepping GameCanvas tick by tick and reading its state number:
 * the logo, the loading bar, the title, the title menu with its wrapping selection, the volume
 * screen and its stored level, the scrolling about text, and the exit screen that ends the MIDlet.
 * The stored volume is read from GameCanvas.saveData record 1 and from a second GameCanvas made on
 * the same MIDlet and display.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class FrontScreensTest extends GameTestSupport {

    @Test
    public void logoShowsFifteenTicksThenLoadingFillsAndTitleFollows() {
        tick(14);
        assertEquals(0, game.state);
        // The logo holds state 0 through 14 ticks; by tick 16 loading is under way with loadWidth
        // already 148, and tick 17 shows the title in state 2, which is why toTitle runs 17 ticks.
        tick(2);
        assertEquals(1, game.state);
        assertEquals(148, game.loadWidth);
        tick(1);
        assertEquals(2, game.state);
        assertNotNull(game.titleImage);
    }

    @Test
    public void aKeySkipsTheLogo() {
        tick(2);
        press(-5);
        assertEquals(1, game.state);
    }

    @Test
    public void titleMenuWalksSixItemsWrappingAndBackReturnsToTitle() {
        toTitle();
        press(-5);
        assertEquals(3, game.state);
        assertEquals(1, game.menuScene.selectedItem);
        // Items wrap both ways: one step back from item 1 gives 6, and two steps forward from 6
        // give 1 and then 2.
        press(-3);
        assertEquals(6, game.menuScene.selectedItem);
        press(-4);
        press(-4);
        assertEquals(2, game.menuScene.selectedItem);
        press(-7);
        assertEquals(2, game.state);
    }

    @Test
    public void continueWithoutSavedGameStaysInMenu() {
        toTitle();
        press(-6);
        press(-4);
        // The store was deleted before the test, so confirming this item finds no saved game and
        // the menu stays in state 3.
        press(-6);
        tick(1);
        assertEquals(3, game.state);
        assertFalse(GameCanvas.gameStarted);
    }

    @Test
    public void volumeIsStoredOnSelectAndReadAfterRestart() {
        toTitle();
        press(-6);
        // Three steps back from item 1 go 6, 5, 4; item 4 opens the volume screen.
        press(-3);
        press(-3);
        press(-3);
        assertEquals(4, game.menuScene.selectedItem);
        press(-6);
        assertEquals(6, game.state);
        press(-4);
        press(-4);
        // The level starts at 5, and two raises give 7, which the confirm writes to record 1.
        assertEquals(7, game.volume);
        press(-6);
        assertEquals(3, game.state);
        assertEquals(7, GameCanvas.saveData.readRecord(1)[0]);

        game = new GameCanvas(main, game.display);
        toTitle();
        assertEquals(7, game.volume);
    }

    @Test
    public void volumeKeepsZeroToTenAndBackRestoresTheOpeningLevel() {
        toTitle();
        game.volume = 9;
        game.nextState = 6;
        tick(1);
        // From 9, two raises stop at 10.
        press(-4);
        press(-4);
        assertEquals(10, game.volume);
        press(-7);
        assertEquals(9, game.volume);
        // Back restores 9, and record 1 still holds 5, so back writes nothing to the store.
        assertEquals(5, GameCanvas.saveData.readRecord(1)[0]);

        game.volume = 0;
        game.nextState = 6;
        tick(1);
        press(-3);
        assertEquals(0, game.volume);
        press(-6);
        assertFalse(game.musicOn);
    }

    @Test
    public void aboutTextScrollsUpAndBackReturnsToMenu() {
        toTitle();
        press(-6);
        game.menuScene.selectedItem = 5;
        press(-6);
        assertEquals(9, game.state);
        int y = game.lineY[0];
        tick(3);
        // The text moves up one pixel a tick, so three ticks take y to y - 3.
        assertEquals(y - 3, game.lineY[0]);
        press(-7);
        assertEquals(3, game.state);
    }

    @Test
    public void exitThanksForTwentyTicksThenEndsTheMidlet() {
        toTitle();
        press(-6);
        game.menuScene.selectedItem = 6;
        press(-6);
        assertEquals(8, game.state);
        // The confirming press was one tick, so after 19 ticks the game still runs; the 20th ends
        // it and the MIDlet loses its context.
        tick(18);
        assertTrue(game.running);
        assertNotNull(MIDletBridge.getMIDletContext(main));
        tick(1);
        assertFalse(game.running);
        assertNull(MIDletBridge.getMIDletContext(main));
    }
}
