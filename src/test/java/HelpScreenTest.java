/*
 * Checks the help screen's paging from the title menu and from the in-game menu, and TextLayout's
 * page count for a word longer than a line and for empty text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpScreenTest extends GameTestSupport {

    @Test
    public void titleMenuHelpTurnsPagesWithinBoundsAndBackReturnsToMenu() {
        toTitle();
        press(-6);
        game.menuScene.selectedItem = 3;
        press(-6);
        assertEquals(5, game.state);
        assertEquals(0, game.splashScene.page);
        // Going back from page 0 keeps page 0; going forward stops at page 3, so the help text has
        // four pages.
        press(-3);
        assertEquals(0, game.splashScene.page);
        press(-4);
        press(-2);
        assertEquals(2, game.splashScene.page);
        press(-2);
        press(-4);
        assertEquals(3, game.splashScene.page);
        press(-1);
        assertEquals(2, game.splashScene.page);
        press(-7);
        assertEquals(3, game.state);
        // The menu comes back with item 3 still selected.
        assertEquals(3, game.menuScene.selectedItem);
    }

    @Test
    public void textLayoutBreaksAWordWiderThanALineKeepsALastLetterAndForgetsOldText() {
        TextLayout layout = new TextLayout();
        // One 16-pixel line a page, 28 letters of 6 pixels a line.
        layout.setSize(176, 20);
        String line = "aaaaaaaaaaaaaaaaaaaaaaaaaaaa";
        // 57 letters fill two lines of 28 and leave one letter for a third line, each line its own
        // page, so three pages; page 2 draws the single letter.
        layout.setText(line + line + "a");
        assertEquals(3, layout.getPageCount());
        layout.drawPage(screen.getGraphics(), 0, 0, 0, 2);
        // Empty text still counts one page, and page 0 can be drawn.
        layout.setText("");
        assertEquals(1, layout.getPageCount());
        layout.drawPage(screen.getGraphics(), 0, 0, 0, 0);
    }

    @Test
    public void inGameMenuHelpReturnsToInGameMenu() {
        assertEquals(47, newGame().screen);
        press(-6);
        tick(1);
        assertEquals(3, game.state);
        press(-2);
        press(-6);
        assertEquals(5, game.state);
        press(-7);
        assertEquals(3, game.state);
        // From the in-game menu, back from help returns to the same menu with the game still
        // started, and resuming gives state 4 on screen 47.
        assertTrue(GameCanvas.gameStarted);
        press(-1);
        press(-6);
        assertEquals(4, game.state);
        assertEquals(47, game.gameScene.screen);
    }
}
