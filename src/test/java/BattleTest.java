/*
 * Drives battles through GameCanvas as a player would: a new game, a walk to location 1, and a
 * step count set so that one more step meets an encounter, after which the tests overwrite the
 * enemies on StageScreen and issue commands by key. startBattle fixes the seed of
 * GameCanvas.random at 7, so what a battle draws from it repeats from run to run. Each test then
 * counts ticks and reads money, kill counts, hit points, screen numbers and game states, so these
 * numbers hold only while the battle timing stays as it is.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class BattleTest extends GameTestSupport {

    /**
     * The location's root sprite as enterLocation returns it; a test reads its position before the
     * battle to compare with the one after it.
     */
    AnimatedSprite hero;

    /** On the first battlefield, one step after the encounter count is reached. */
    StageScreen startBattle() {
        return startBattle(5, 0, 0);
    }

    /** On the battlefield the story has opened, with wins already counted there. */
    StageScreen startBattle(int progress, int stageSetIndex, int wins) {
        // newGame leaves the world map on screen, and the story fields are set there before the
        // location is entered.
        StageScreen stage = newGame();
        GameCanvas.random = new Random(7);
        stage.progress = progress;
        stage.stageSetIndex = stageSetIndex;
        hero = enterLocation(1);
        press(-5);
        stage.winCount = wins;
        // With stepCount at encounterSteps, the one-tick hold below is enough to start the
        // encounter; the 12 ticks after it bring screen 46 up with track 2, the battle track of
        // MusicPlayer.
        stage.stepCount = stage.encounterSteps;
        hold(-4, 1);
        tick(12);
        assertEquals(46, stage.screen);
        assertEquals(2, game.musicTrack);
        return stage;
    }

    void enemies(StageScreen stage, int type, int[] hp) {
        // Every enemy gets the same type and sits at (10 + i, 20 + i), so a test can tell by
        // position which enemy has moved into which slot; the second enemy, for example, is at
        // (11, 21).
        stage.unitCount = hp.length;
        for (int i = 0; i < hp.length; i++) {
            stage.enemyTypes[i] = type;
            stage.enemyHp[i] = hp[i];
            stage.enemyPos[i * 2] = 10 + i;
            stage.enemyPos[i * 2 + 1] = 20 + i;
        }
    }

    /** Turns the command cross from attack to the given command and confirms it. */
    void command(int index) {
        // Index 0 moves nothing and confirms the attack at once.
        for (int i = 0; i < index; i++) {
            press(-1);
        }
        press(-5);
    }

    @Test
    public void wonBattlePaysAndReturnsToWhereItBegan() {
        StageScreen stage = startBattle();
        int x = hero.posX;
        int y = hero.posY;
        enemies(stage, 2, new int[] {10});
        tick(1);
        assertEquals(2, stage.commandMenu);
        command(0);
        assertEquals(1, stage.targetMode);
        // The attack is aimed with targetMode 1, and this press confirms the target; five ticks
        // are enough to kill an enemy with 10 hit points.
        press(-5);
        tick(5);
        assertEquals(0, stage.unitCount);
        assertEquals(310, stage.money);
        assertEquals(10, stage.killCounts[4]);
        assertEquals(stage.killCounts[0], stage.coinCounts[0]);
        press(-5);
        tick(12);
        assertEquals(41, stage.screen);
        assertEquals(1, stage.winCount);
        // The hero is read again from the map's root sprite, and it must stand where it stood when
        // the battle began.
        hero = stage.map.sprites[stage.map.rootIndex];
        assertEquals(x, hero.posX);
        assertEquals(y, hero.posY);
    }

    @Test
    public void singleKillPaysForTheKilledEnemyNotTheOneMovedIntoItsPlace() {
        StageScreen stage = startBattle();
        // Only the first enemy can die here; the type-3 enemy with 500 hit points then moves into
        // slot 0, and the money must still be the same 310 as for killing a lone type-2 enemy.
        enemies(stage, 2, new int[] {10, 500});
        stage.enemyTypes[1] = 3;
        tick(1);
        command(0);
        press(-5);
        tick(5);
        assertEquals(1, stage.unitCount);
        assertEquals(3, stage.enemyTypes[0]);
        assertEquals(310, stage.money);
        assertEquals(0, stage.killCounts[1]);
    }

    @Test
    public void defendTakesThirtyOffTheBlowsOfItsRound() {
        StageScreen stage = startBattle();
        enemies(stage, 6, new int[] {500});
        tick(1);
        command(1);
        press(-2);
        tick(1);
        command(1);
        tick(8);
        // The first round, defended, costs 15 in all; the second, attacked, costs 45, so defending
        // took 30 off the round's loss.
        assertEquals(300 - 15, stage.heroHp[0] + stage.heroHp[1]);
        command(0);
        press(-5);
        tick(5);
        press(-2);
        tick(1);
        command(0);
        press(-5);
        tick(12);
        assertEquals(300 - 15 - 45, stage.heroHp[0] + stage.heroHp[1]);
    }

    @Test
    public void groupAttackRemovesTheDeadAndMovesTheLivingUp() {
        StageScreen stage = startBattle();
        enemies(stage, 3, new int[] {30, 80, 40});
        stage.inventory[0] = 7;
        stage.inventory[1] = 7;
        stage.inventory[2] = 1;
        tick(1);
        command(3);
        assertEquals(1, stage.itemMode);
        press(-5);
        press(-5);
        assertEquals(2, stage.groupAttack);
        assertEquals(0, stage.inventory[2]);
        // The survivor sits at (11, 21), the second enemy, left with 30 of its 80 hit points, so
        // the group attack took 50, more than the 30 and 40 the other two had.
        tick(20);
        assertEquals(1, stage.unitCount);
        assertEquals(30, stage.enemyHp[0]);
        assertEquals(11, stage.enemyPos[0]);
        assertEquals(21, stage.enemyPos[1]);
        assertEquals(6, stage.map.spriteCount);
        for (int i = 0; i < 6; i++) {
            assertEquals(0, stage.map.sprites[i].pendingAnim);
        }
    }

    @Test
    public void escapeAfterItemFourAlwaysReturnsToTheMap() {
        StageScreen stage = startBattle();
        stage.inventory[0] = 4;
        stage.inventory[1] = 4;
        stage.inventory[2] = 1;
        tick(1);
        command(3);
        press(-5);
        // Using the item sets escapeChance to 100, so the escape chosen next round must succeed.
        assertEquals(100, stage.escapeChance);
        press(-2);
        tick(1);
        command(2);
        tick(12);
        assertEquals(41, stage.screen);
        // Fleeing brings back screen 41 and adds no win.
        assertEquals(0, stage.winCount);
    }

    @Test
    public void bothHeroesAtZeroEndTheGame() {
        StageScreen stage = startBattle();
        enemies(stage, 6, new int[] {500, 500});
        stage.heroHp[0] = 10;
        stage.heroHp[1] = 10;
        tick(1);
        command(1);
        press(-2);
        tick(1);
        command(1);
        tick(14);
        assertEquals(0, stage.heroHp[0] + stage.heroHp[1]);
        // Once both heroes reach 0 the game goes to state 12, and 22 ticks later to state 2, with
        // gameStarted cleared.
        assertEquals(12, game.state);
        tick(22);
        assertEquals(2, game.state);
        assertFalse(GameCanvas.gameStarted);
    }

    @Test
    public void battlefieldExitWaitsForItsWinsThenOpensTheNextStep() {
        StageScreen stage = newGame();
        stage.progress = 5;
        hero = enterLocation(1);
        press(-5);
        // 1000 steps keeps any encounter away while the hero walks to the exit.
        stage.encounterSteps = 1000;
        stage.winCount = 9;
        hold(-2, 15);
        hold(-4, 56);
        // With 9 wins the exit only opens a popup, which a press closes; with 10 the same walk
        // leaves for screen 47 and moves stageSetIndex from 0 to 1.
        assertEquals(1, stage.popupOpen);
        press(-5);
        assertEquals(0, stage.popupOpen);
        stage.winCount = 10;
        hold(-3, 2);
        hold(-4, 2);
        tick(12);
        assertEquals(47, stage.screen);
        assertEquals(1, stage.stageSetIndex);
    }

    @Test
    public void twentiethWinOnTheThirdBattlefieldBringsTheStrongEnemy() {
        // With 20 wins on battlefield index 2 the encounter is stage type 7: one type-6 enemy with
        // 500 hit points.
        StageScreen stage = startBattle(9, 2, 20);
        assertEquals(7, stage.stageType);
        assertEquals(1, stage.unitCount);
        assertEquals(6, stage.enemyTypes[0]);
        assertEquals(500, stage.enemyHp[0]);
    }
}
