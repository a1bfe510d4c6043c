/*
 * Drives a fresh game through GameTestSupport's key and tick helpers, then checks the stage
 * screen's fields after each step. The tests cover the location icons on the starting screen (47),
 * walking and blocking on the first location's map, and camera scrolling. They also cover the star
 * and pound keys for the panels, and the in-game menu's resume and quit paths.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest extends GameTestSupport {

    @Test
    public void worldMapWalksSixLocationsAndClosedOnesRefuse() {
        StageScreen stage = newGame();
        assertEquals(47, stage.screen);
        // Left from icon 0 wraps round to 5, the last of six icons, and right from 5 wraps back to
        // 0.
        press(-3);
        assertEquals(5, stage.iconIndex);
        press(-4);
        assertEquals(0, stage.iconIndex);
        press(-4);
        // Confirming on icon 1 only starts a four-tick message: the timer reaches 0 after 4 ticks
        // and the screen stays 47.
        press(-5);
        assertEquals(4, stage.messageTimer);
        tick(4);
        assertEquals(0, stage.messageTimer);
        assertEquals(47, stage.screen);
    }

    @Test
    public void heroWalksOnHomeMapAndLeavesThroughTheExit() {
        newGame();
        AnimatedSprite hero = enterLocation(0);
        assertEquals(0, game.gameScene.stageId);
        int x = hero.posX;
        int y = hero.posY;
        // Movement is 4 pixels a tick: 3 ticks down add 12 to posY, and 13 ticks left take 52 from
        // posX.
        hold(-2, 3);
        assertEquals(y + 12, hero.posY);
        hold(-3, 13);
        assertEquals(x - 52, hero.posX);
        assertEquals(41, game.gameScene.screen);
        hold(-3, 2);
        // Walking on past the left edge, then 12 more ticks, carries the screen from 41 back to
        // 47.
        tick(12);
        assertEquals(47, game.gameScene.screen);
    }

    @Test
    public void obstacleTileStopsTheHero() {
        newGame();
        AnimatedSprite hero = enterLocation(0);
        hold(-4, 10);
        // The obstacle column starts at x 96 and the hit box reaches 6 to the right.
        assertEquals(90, hero.posX);
    }

    @Test
    public void cameraFollowsTheHeroOnAScrollingMap() throws Exception {
        newGame().progress = 2;
        AnimatedSprite hero = enterLocation(4);
        assertEquals(2, game.gameScene.stageId);
        int cameraX = ((Integer) field(game.gameScene, "cameraX")).intValue();
        hold(-4, 12);
        // Once the hero has walked far enough right, cameraX follows him at a fixed 117 pixels
        // behind posX, so it has moved past its starting value.
        assertEquals(hero.posX - 117, ((Integer) field(game.gameScene, "cameraX")).intValue());
        assertTrue(hero.posX - 117 > cameraX);
    }

    @Test
    public void starOpensCharactersConfirmTheInventoryAndPoundStepsBack() {
        StageScreen stage = newGame();
        press(42);
        assertEquals(1, stage.subState);
        press(-5);
        assertEquals(2, stage.subState);
        // Pound steps back one panel at a time, 2 then 1 then 0, both on the starting screen and
        // inside a location.
        press(35);
        press(35);
        assertEquals(0, stage.subState);
        enterLocation(0);
        press(42);
        press(-5);
        assertEquals(2, stage.subState);
        press(35);
        assertEquals(1, stage.subState);
    }

    @Test
    public void inGameMenuResumesAndQuitsToTitle() {
        StageScreen stage = newGame();
        press(-6);
        tick(1);
        assertEquals(3, game.state);
        press(-1);
        assertEquals(4, game.menuScene.selectedItem);
        // Up from the first item wraps to 4, and down then lands on 1, the item whose confirm
        // brings back the same stage object on screen 47.
        press(-2);
        assertEquals(1, game.menuScene.selectedItem);
        press(-6);
        tick(1);
        assertSame(stage, game.gameScene);
        assertEquals(47, stage.screen);

        press(-6);
        tick(1);
        press(-1);
        press(-6);
        assertEquals(7, game.state);
        press(-6);
        assertEquals(3, game.state);
        // This last sequence ends in state 2 with gameStarted cleared and no stage left.
        press(-6);
        press(-3);
        press(-6);
        assertEquals(2, game.state);
        assertFalse(GameCanvas.gameStarted);
        assertNull(game.gameScene);
    }
}
