/*
 * Plays story events, the shop, resting and the ending through key presses, checking the stage's
 * progress, money, inventory and coin counts at each step. The helpers talk, openShop and trade
 * wrap the key sequences that several tests repeat.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest extends GameTestSupport {

    /** Confirm until the event that is showing has shown its last line. */
    void talk(StageScreen stage) {
        press(-5);
        int[] event = GameConstants.EVENT_TABLE[stage.eventId];
        // The loop stops once stepIndex reaches the sum of the event row's first two entries; the
        // cap of 40 presses keeps it finite if that never happens.
        for (int i = 0; i < 40 && stage.stepIndex < event[0] + event[1]; i++) {
            press(-5);
        }
    }

    @Test
    public void fatherEventMovesProgressOnlyAfterItsLastLine() {
        StageScreen stage = newGame();
        enterLocation(0);
        hold(-1, 1);
        hold(-3, 7);
        assertEquals(1, stage.eventState);
        press(-5);
        assertEquals(2, stage.eventState);
        // Progress must stay 0 through every step and every page of the lower text, and move to 1
        // only on the press after the last page.
        while (stage.stepIndex < 6) {
            press(-5);
            assertEquals(0, stage.progress);
        }
        for (int page = 1; page < stage.lowerText.getPageCount(); page++) {
            press(-5);
            assertEquals(0, stage.progress);
        }
        press(-5);
        assertEquals(1, stage.progress);
    }

    @Test
    public void soldierSpeaksOncePerTouch() {
        StageScreen stage = newGame();
        stage.progress = 4;
        enterLocation(5);
        hold(-3, 4);
        hold(-1, 20);
        assertEquals(12, stage.eventId);
        talk(stage);
        assertEquals(0, stage.eventState);
        press(-5);
        assertEquals(0, stage.eventState);
        // Walking 4 ticks away and 4 back makes a new touch, which sets eventState to 1 again,
        // while pressing confirm while still touching did not.
        hold(-2, 4);
        hold(-1, 4);
        assertEquals(1, stage.eventState);
    }

    StageScreen openShop() {
        StageScreen stage = newGame();
        stage.progress = 4;
        enterLocation(3);
        // Setting nextScreen and ticking once switches to screen 48 without walking to the shop.
        stage.nextScreen = 48;
        tick(1);
        assertEquals(48, stage.screen);
        press(-5);
        assertEquals(2, stage.shopTab);
        return stage;
    }

    /** Opens the trade window on the slot under the cursor and confirms the count. */
    void trade(int count, boolean sell) {
        press(-5);
        // Each right press after the first raises the count by one, so count 3 takes two presses.
        for (int i = 1; i < count; i++) {
            press(-4);
        }
        press(-2);
        // Selling takes one extra right press before the confirm that buying skips.
        if (sell) {
            press(-4);
        }
        press(-5);
    }

    @Test
    public void shopSellsAndBuysByItemAndRefusesWithItsMessages() {
        StageScreen stage = openShop();
        stage.money = 500;
        // Three of the first slot cost 300 of 500, so 100 each; the slot two to the right then
        // costs 2250 for 9, so 250 each, and selling 2 of them back returns 500.
        trade(3, false);
        assertEquals(200, stage.money);
        assertEquals(0, stage.messageCode);
        press(35);
        press(-4);
        press(-4);
        trade(1, false);
        // With 200 left, buying one of that slot is refused with messageCode 1.
        assertEquals(1, stage.messageCode);
        press(35);
        stage.money = 3000;
        trade(9, false);
        assertEquals(0, stage.messageCode);
        assertEquals(3, stage.inventory[3]);
        assertEquals(9, stage.inventory[5]);
        assertEquals(750, stage.money);
        press(35);
        trade(1, false);
        // Holding 9 of item 5, buying one more is refused with messageCode 2.
        assertEquals(2, stage.messageCode);
        press(35);
        trade(2, true);
        assertEquals(0, stage.messageCode);
        assertEquals(7, stage.inventory[5]);
        assertEquals(1250, stage.money);
        press(35);
        press(-4);
        trade(1, true);
        assertEquals(3, stage.messageCode);
    }

    @Test
    public void coinsSellForTheirPricesAndPoundLeavesTheShop() {
        StageScreen stage = openShop();
        press(35);
        stage.coinCounts[0] = 2;
        stage.coinCounts[1] = 1;
        stage.coinCounts[2] = 1;
        stage.coinCounts[3] = 1;
        press(-2);
        press(-5);
        assertEquals(3, stage.shopTab);
        press(-5);
        press(-5);
        // Two coins of the first kind and one of each other kind sell for 520 in all, and the
        // first count drops to 0.
        assertEquals(300 + 60 + 10 + 50 + 100, stage.money);
        assertEquals(0, stage.coinCounts[0]);
        press(35);
        assertEquals(41, stage.screen);
    }

    @Test
    public void restSavesAndContinueRestoresTheGame() {
        StageScreen stage = newGame();
        stage.progress = 3;
        stage.stageSetIndex = 1;
        stage.money = 777;
        stage.inventory[0] = 5;
        stage.inventory[1] = 5;
        stage.inventory[2] = 2;
        stage.coinCounts[2] = 4;
        enterLocation(0);
        hold(-1, 1);
        hold(-3, 7);
        talk(stage);
        tick(1);
        assertEquals(49, stage.screen);
        press(-5);
        tick(1);
        assertEquals(41, stage.screen);
        // Confirming the first rest choice returns to 41 without writing record 2; the second rest
        // moves left before confirming.
        assertNull(GameCanvas.saveData.readRecord(2));
        hold(-2, 2);
        hold(-1, 2);
        talk(stage);
        tick(1);
        assertEquals(49, stage.screen);
        press(-3);
        press(-5);
        tick(1);
        assertEquals(41, stage.screen);

        // A new canvas reads the saved record back through the title's continue path, so the
        // checks below see only what was saved.
        game = new GameCanvas(main, game.display);
        toTitle();
        press(-6);
        press(-4);
        press(-6);
        tick(12);
        stage = game.gameScene;
        assertEquals(47, stage.screen);
        assertEquals(3, stage.progress);
        assertEquals(1, stage.stageSetIndex);
        assertEquals(777, stage.money);
        assertEquals(2, stage.inventory[2]);
        assertEquals(4, stage.coinCounts[2]);
    }

    @Test
    public void kingEndsTheGameAfterTheThirdBattlefield() {
        StageScreen stage = newGame();
        stage.progress = 9;
        stage.stageSetIndex = 3;
        enterLocation(2);
        hold(-1, 26);
        talk(stage);
        assertEquals(10, stage.progress);
        // Progress 10 moves the game to state 12 within 2 ticks, and 22 more ticks return it to
        // state 2 with gameStarted cleared.
        tick(2);
        assertEquals(12, game.state);
        tick(22);
        assertEquals(2, game.state);
        assertFalse(GameCanvas.gameStarted);
    }
}
