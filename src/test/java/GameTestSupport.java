import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Main once in MicroEmulator's headless device, stops the canvas thread it started, and
 * gives each test a new GameCanvas joined to Main as Main joins its own. Ticks run as the thread
 * runs them, and each is painted into an offscreen image, since some screens advance when painted.
 */
public abstract class GameTestSupport {

    static Main main;

    GameCanvas game;

    Image screen;

    @Before
    public void startGame() throws Exception {
        // The exit test ends the MIDlet; the next test starts it again.
        if (main == null || MIDletBridge.getMIDletContext(main) == null) {
            Headless.main(new String[] {"--appclassloader", "system", "Main"});
            main = (Main) MIDletBridge.getCurrentMIDlet();
            main.canvas.stop();
            Thread.sleep(300);
        }
        try {
            RecordStore.deleteRecordStore("Game");
        } catch (Exception e) {
            // nothing stored yet
        }
        screen = Image.createImage(176, 208);
        game = new GameCanvas(main, Display.getDisplay(main));
    }

    void tick(int count) {
        for (int i = 0; i < count; i++) {
            game.enterState();
            game.update();
            game.exitState();
            game.paint(screen.getGraphics());
        }
    }

    /** A key pressed and released, then one tick. */
    void press(int keyCode) {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        tick(1);
    }

    /** A key held down for the given number of ticks, then released. */
    void hold(int keyCode, int ticks) {
        game.keyPressed(keyCode);
        tick(ticks);
        game.keyReleased(keyCode);
    }

    /** Runs the logo and loading screens up to the title. */
    void toTitle() {
        tick(17);
    }

    /** Title menu item 1, through the stage loading screen to the world map. */
    StageScreen newGame() {
        toTitle();
        press(-6);
        press(-6);
        tick(12);
        return game.gameScene;
    }

    /** From the world map, location by location to the given one, then confirm and load it. */
    AnimatedSprite enterLocation(int location) {
        for (int i = 0; i < 6 && game.gameScene.iconIndex != location; i++) {
            press(-4);
        }
        press(-5);
        tick(12);
        assertEquals(41, game.gameScene.screen);
        return game.gameScene.map.sprites[game.gameScene.map.rootIndex];
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
