import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

/**
 * Main's own tick thread runs while a second thread paints the canvas in a loop, as the phone's
 * event thread does, and the canvas is hidden and shown again.
 */
public class PauseTest extends GameTestSupport {

    @Test
    public void ticksGoOnAfterHideAndShowWhileAnotherThreadPaints() throws Exception {
        main.canvas = null;
        main.startApp();
        final GameCanvas canvas = main.canvas;
        final Graphics g = screen.getGraphics();
        Thread painter = new Thread() {
            public void run() {
                while (canvas.running) {
                    canvas.paint(g);
                }
            }
        };
        painter.start();
        try {
            Thread.sleep(2500);
            assertEquals(2, canvas.state);
            canvas.hideNotify();
            Thread.sleep(1500);
            canvas.showNotify();
            int frame = GameCanvas.frame;
            Thread.sleep(500);
            assertTrue(GameCanvas.frame > frame);
            canvas.keyPressed(-5);
            canvas.keyReleased(-5);
            Thread.sleep(500);
            assertEquals(3, canvas.state);
        } finally {
            canvas.stop();
            painter.join();
        }
    }
}
