/*
 * Runs the whole game as one state machine on a thread that executes run. Each tick of at least
 * 100 ms applies any pending state change in enterState, advances the current state in update, and
 * then lets the old state clean up in exitState. Key events arrive on the event thread and are
 * mapped to internal values in the static key field. They are then passed to the current state's
 * handler, which usually answers by writing nextState. paint draws by state and raises the
 * painting flag, which update waits on, and the scene objects get this canvas and read or write
 * its public fields directly.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen 176x208 canvas that runs a fixed-step state machine on its own thread. The states
 * are 0 logo, 1 loading, 2 title, 3 menu, 4 game, 5 splash, 6 volume, 7 confirm, 8 exit, 9
 * scrolling text and 12 game over. A state change is requested by writing nextState and applied at
 * the start of the next tick.
 */
public class GameCanvas
        extends FullCanvas
        implements Runnable {

    /**
     * Used only when the exit countdown ends, to destroy the application.
     */
    private Main app;

    Display display;

    /**
     * Replaced by initGame each time a new game begins, so every game gets a fresh generator.
     */
    public static Random random;

  /**
   * 运行状态标志。
   */
    public boolean running;

  /**
   * 暂停状态标志。
   */
    public volatile boolean paused;

  /**
   * 帧计数。
   */
    public static int frame;

  /**
   * 定时计数器。
   */
    public static int counter;

  /**
   * 下一个游戏状态。
   */
    public int nextState;

  /**
   * 当前游戏状态。
   */
    public int state;

    public static byte reservedByte;

    public byte reservedByte2;

  /**
   * 按键持续按住标志。
   */
  public boolean keyHeld;

  /**
   * 按键按住计数器（tick 数）。
   */
  public int holdTicks;

  /**
   * 当前按下的按键码。
   */
    public static int key;

  /**
   * 按住超过 5 帧后重复触发的按键值，每帧更新后清零。
   */
    public static int repeatKey;

  /**
   * 确认界面取消后返回的状态。
   */
    public int fallbackState;

  /**
   * 用于确认弹窗的选中项（true 为第一个选项，false 为第二个选项）。
   */
    private boolean optionSelected;

    /**
     * 标题界面图片资源。用于游戏标题界面显示。
     */
    public Image titleImage;

    /**
     * 加载阶段读取的 beijing 图片资源。
     */
    public Image backgroundImage;

    /**
     * 加载阶段读取的文字图片资源。
     */
    public Image textImage;

    /**
     * 加载阶段读取的图标图片资源。
     */
    public Image iconImage;

    /**
     * Game Over界面图片资源。用于显示游戏失败画面。
     */
    public Image gameOverImage;

    /**
     * Loads every image this canvas draws, by key or by file name.
     */
    public ImageCache imageCache;

    /**
     * Current music player; hideNotify releases it and builds a new one from musicTrack when
     * musicOn is set.
     */
    public MusicPlayer music;

    /**
     * Created once in the constructor and reused each time the title state is entered.
     */
    public TitleScene titleScene;

    /**
     * Null until initGame builds it. It goes back to null when a game is abandoned from the
     * confirm screen, ends on the game over screen, or is dropped by exitGame or releaseGame.
     */
    public StageScreen gameScene;

    public MenuScreen menuScene;

    public SplashScene splashScene;

    public VolumeControl volumeScene;

  /**
   * 滚动文字各行的 y 坐标。
   */
    public int[] lineY;

  /**
   * 存档数据。用于存储和读取游戏存档。
   */
    public static SaveData saveData;

    /**
     * Number of advanceLoad calls expected; the bar is full when loadStep reaches it.
     */
    public int loadSteps;

    public int loadStep;

    public int loadWidth;

    /**
     * True while paint runs, and update waits on it so the tick thread does not change state
     * mid-draw; volatile so the tick thread sees writes made by the paint thread.
     */
    public volatile boolean painting;

    /**
     * Set from the stored volume during loading; when true, hideNotify restarts music and
     * TitleScene may stop playback.
     */
    public boolean musicOn;

    /**
     * Stage of the music player: hideNotify sets 2 after releasing the old player, and TitleScene
     * turns 1 into 0 after stopping playback.
     */
    public byte musicPhase;
  /**
   * 传给音乐播放器的等级值，保存在存档记录 1 中。
   */
    public byte volume;

  /**
   * 游戏开始标志。
   */
    public static boolean gameStarted;

  /**
   * 上一次更新时间。
   */
    private static long frameStart;

    /**
     * Track number handed to the new MusicPlayer that hideNotify builds.
     */
    public int musicTrack;

    public byte loadSavedGame;

    /**
     * state starts at -1 and nextState at 0, so the first tick's enterState sees a difference and
     * runs initLogo. resume only sets the flags; ticks happen only once run is executing on a
     * thread.
     */
    public GameCanvas(Main app, Display disp) {
        this.volume = 5;
        // One y position per line of the about text, filled by initScroll.
        this.lineY = new int[GameConstants.ABOUT_LINES.length];
        this.display = disp;
        this.app = app;

        state = -1;
        nextState = 0;
        keyHeld = false;
        holdTicks = 0;
        key = 0;
        repeatKey = 0;
        imageCache = new ImageCache();
        saveData = new SaveData("Game");

        titleScene = new TitleScene(this);
        menuScene = new MenuScreen(this);
        splashScene = new SplashScene(this);
        volumeScene = new VolumeControl(this);

        gameStarted = false;
        music = new MusicPlayer(1);
        musicPhase = 0;
        painting = false;

        resume();
    }

    /**
     * Frees the game scene only when no game is in progress, so a running game survives this call.
     */
    public void releaseGame() {
        if (!gameStarted && gameScene != null) {
            gameScene.release();
            gameScene = null;
        }
    }

    public void resume() {
        running = true;
        paused = false;
    }

    public void stop() {
        running = false;
    }

    /**
     * Hiding the canvas pauses the tick loop. When musicOn is set, the player is rebuilt from
     * musicTrack and played at volume. A running game has its input cleared and is sent to
     * the menu with item 1 selected.
     */
    protected void hideNotify() {
        // The tick loop keeps spinning but skips all work until showNotify clears this flag.
        paused = true;
        if (musicOn) {
            if (music != null) {
                music.stop();
                music.release();
                musicPhase = 2;
            }
            music = new MusicPlayer(musicTrack);
            music.play(volume);
        }
        if (gameStarted) {
            // Held input bits are cleared and the menu is requested with item 1 selected, so
            // coming back shows the menu instead of live play.
            gameScene.inputMask = 0;
            menuScene.selectedItem = 1;
            nextState = 3;
        }
    }

    protected void showNotify() {
        paused = false;
    }

    /**
     * Each tick stores its start time, runs the three phases, then yields until 100 ms have
     * passed; a slower tick is not made up for. While paused, the outer loop spins without
     * yielding.
     */
    public void run() {
        while (running) {
            if (!paused) {
                frameStart = System.currentTimeMillis();
                enterState();
                update();
                exitState();
                while (System.currentTimeMillis() - frameStart < 100L) {
                    Thread.yield();
                }
            }
        }
    }

    public void enterState() {
        // In the game state the scene's enterNextScreen runs on every tick, before the
        // state-change check.
        if (state == 4 && gameScene != null) {
            gameScene.enterNextScreen();
        }
        if (nextState == state) {
            return;
        }
        // On a change the frame count and all key fields are reset, so input from the old state
        // does not leak into the new one.
        frame = 0;
        holdTicks = 0;
        key = 0;
        repeatKey = 0;
        switch (nextState) {
            case 0:
                initLogo();
                break;
            case 1:
                initLoading();
                break;
            case 2:
                initTitle();
                break;
            case 3:
                initMenu();
                break;
            case 4:
                initGame();
                break;
            case 5:
                initSplash();
                break;
            case 6:
                initVolume();
                break;
            case 7:
                initConfirm();
                break;
            case 8:
                initExit();
                break;
            case 9:
                initScroll();
                break;
            case 12:
                initGameOver();
                break;
            default:
                break;
        }
        // state is updated only after the init method has run; an unknown nextState still becomes
        // state, with no init.
        state = nextState;
    }

    public void update() {
        // Busy-waits until any paint in progress has finished.
        while (painting) {
        }
        int next = -1;
        // frame counts 0 to 2520 and then wraps to 0, so it takes 2521 values; paintArrow uses its
        // low three bits.
        if (frame < 2520) {
            frame++;
        } else {
            frame = 0;
        }
        // While keyHeld is set, every sixth tick copies key into repeatKey: holdTicks reaches 6,
        // fires, and starts again at 0.
        if (keyHeld) {
            holdTicks++;
            if (holdTicks > 5) {
                repeatKey = key;
                holdTicks = 0;
            }
        }
        switch (state) {
            case 0:
                next = updateLogo();
                break;
            case 1:
                next = updateLoading();
                break;
            case 2:
                next = updateTitle();
                break;
            case 3:
                next = updateMenu();
                break;
            case 4:
                next = updateGame();
                break;
            case 5:
                next = updateSplash();
                break;
            case 6:
                next = updateVolume();
                break;
            case 7:
                next = updateConfirm();
                break;
            case 8:
                next = updateExit();
                break;
            case 9:
                next = updateScroll();
                break;
            case 12:
                next = updateGameOver();
                break;
        }
        // A state's update returns -1 to stay or a state number to switch; the switch is applied
        // by the next tick's enterState.
        if (next != -1) {
            nextState = next;
        }
        // Cleared after the state has seen it, so a repeat lasts exactly one tick.
        repeatKey = 0;
        this.repaint();
    }

    /**
     * Draws by the same state codes as update, and states without a case draw nothing. painting
     * brackets the draw so that update waits for it.
     */
    protected void paint(Graphics g) {
        painting = true;
        switch (state) {
            case 0:
                paintLogo(g);
                break;
            case 1:
                paintLoading(g);
                break;
            case 2:
                paintTitle(g);
                break;
            case 3:
                paintMenu(g);
                break;
            case 4:
                paintGame(g);
                break;
            case 5:
                paintSplash(g);
                break;
            case 6:
                paintVolume(g);
                break;
            case 7:
                paintConfirm(g);
                break;
            case 8:
                paintExit(g);
                break;
            case 9:
                paintScroll(g);
                break;
            case 12:
                paintGameOver(g);
                break;
        }
        painting = false;
    }

    /**
     * Runs after update in the same tick, while state still holds the old value. This lets the
     * menu or game clean up before the next tick runs the new state's init.
     */
    public void exitState() {
        if (nextState == state) {
            return;
        }
        switch (state) {
            case 3:
                exitMenu();
                break;
            case 4:
                exitGame();
                break;
        }
    }

    /**
     * The device code is mapped first, then the current state's handler runs at once on the event
     * thread. Codes with no case leave key at its previous value. The loading, exit and game over
     * states take no keys.
     */
    public void keyPressed(int keyCode) {
        // 设备按键码映射为内部按键值：2/8/4/6 为方向，-6 为确认，3 为返回
        switch (keyCode) {
            case -7:
                key = GameConstants.KEY_BACK;
                break;
            case GameConstants.KEY_SOFT_LEFT:
                key = GameConstants.KEY_SOFT_LEFT;
                break;
            case -5:
            // The select key and 5 mean centre only in the game; elsewhere they act as the left
            // soft key, so other handlers need to check only the soft key.
            case KEY_NUM5:
                if (state == 4) {
                    key = GameConstants.KEY_CENTER;
                } else {
                    key = GameConstants.KEY_SOFT_LEFT;
                }
                break;
            case -4:
            case KEY_NUM6:
                key = GameConstants.KEY_RIGHT;
                break;
            case -3:
            case KEY_NUM4:
                key = GameConstants.KEY_LEFT;
                break;
            case -2:
            case KEY_NUM8:
                key = GameConstants.KEY_DOWN;
                break;
            case -1:
            case KEY_NUM2:
                key = GameConstants.KEY_UP;
                break;
            case KEY_POUND:
                key = GameConstants.KEY_POUND;
                break;
            case KEY_STAR:
                key = GameConstants.KEY_STAR;
                break;
            default:
                break;
        }
        switch (state) {
            case 0:
                keyLogo();
                break;
            case 2:
                keyTitle();
                break;
            case 3:
                keyMenu();
                break;
            case 4:
                keyGame();
                break;
            case 5:
                keySplash();
                break;
            case 6:
                keyVolume();
                break;
            case 7:
                keyConfirm();
                break;
            case 9:
                keyScroll();
                break;
        }
    }

    /**
     * Only the four negative direction codes are mapped, so the game's clearKeys sees which
     * direction was let go. If a hold was active, all hold and key fields are then reset.
     */
    public void keyReleased(int keyCode) {
        switch (keyCode) {
            case -4:
                key = GameConstants.KEY_RIGHT;
                break;
            case -3:
                key = GameConstants.KEY_LEFT;
                break;
            case -2:
                key = GameConstants.KEY_DOWN;
                break;
            case -1:
                key = GameConstants.KEY_UP;
                break;
            default:
                break;
        }
        switch (state) {
            case 4:
                releaseKeyGame();
                break;
        }
        if (keyHeld) {
            holdTicks = 0;
            keyHeld = false;
            key = 0;
            repeatKey = 0;
        }
    }

    private void initLogo() {
        // The logo stays for 15 ticks: counter drops from 15 to 1 over 14 updates, and the 15th
        // update returns 1 for loading.
        counter = 15;
        titleImage = imageCache.load("Logo1");
    }

    private int updateLogo() {
        if (counter > 1) {
            counter--;
            return -1;
        }
        return 1;
    }

    private void paintLogo(Graphics g) {
        if (titleImage == null) {
            return;
        }
        // The image is centred, so a 100x50 image lands at (38, 79).
        g.setClip(0, 0, 176, 208);
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 208);
        g.drawImage(titleImage, (176 - titleImage.getWidth()) >> 1, (208 - titleImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
    }

    private void keyLogo() {
        // Any key value other than -1 skips the rest of the logo and goes straight to loading.
        if (key != -1) {
            nextState = 1;
        }
    }

    private void initLoading() {
        // Three steps, matching the three advanceLoad calls in loadAssets.
        loadSteps = 3;
        loadStep = 0;
        loadWidth = 0;
    }

    private int updateLoading() {
        // All loading happens inside this single update, so the title is requested as soon as
        // loadAssets returns.
        loadAssets();
        return 2;
    }

    public void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(12303291);
        g.drawString(GameConstants.MESSAGES[0], 88, 102, Graphics.BOTTOM | Graphics.HCENTER);
        g.setColor(16777215);
        g.drawRect(12, 106, 152, 12);
        // Each column's grey follows a triangle wave over 64 columns: column 0 gets 64 + (32 << 2)
        // = 192, column 32 gets 64, and column 63 gets 188.
        for (int i = 0; i < loadWidth; i++) {
            int shade = 64 + (Math.abs(32 - (i & 63)) << 2);
            g.setColor(shade, shade, shade);
            g.fillRect(14 + i, 108, 1, 9);
        }
    }

    public void advanceLoad() {
        loadStep++;
        // Integer scaling to the 148-pixel inner width: with 3 steps the bar grows to 49, then 98,
        // then 148 pixels.
        loadWidth = loadStep * 148 / loadSteps;
        repaint();
    }

    public void loadAssets() {
        advanceLoad();

        backgroundImage = imageCache.load(GameConstants.BACKGROUND_IMAGE_KEY);
        textImage = imageCache.load("wenzi_01");
        iconImage = imageCache.load("icon.png");

        advanceLoad();

        titleImage = imageCache.load(GameConstants.TITLE_IMAGE_KEY);

        advanceLoad();
        // Record 1 holds a single byte, volume. If the record is missing, it is created with 5
        // and musicOn is set. Otherwise musicOn is set only when the stored value is positive.
        byte[] saveBytes = saveData.readRecord(1);
        if (saveBytes == null) {
            musicOn = true;
            volume = 5;
            saveData.saveRecord(1, new byte[] { volume });
        } else {
            volume = saveBytes[0];
            if (volume > 0) {
                musicOn = true;
            } else {
                musicOn = false;
            }
        }
    }

    private void initTitle() {
        titleScene.initTitle();
    }

    private int updateTitle() {
        return titleScene.updateTitle();
    }

    private void paintTitle(Graphics g) {
        titleScene.paintTitle(g);
    }

    private void keyTitle() {
        titleScene.keyTitle();
    }

    private void initMenu() {
        // A game left for the menu keeps its scene; its input bits are cleared so keys held when
        // leaving do not stay set.
        if (gameStarted) {
            gameScene.inputMask = 0;
        }
        menuScene.onShow();
    }

    private int updateMenu() {
        return menuScene.update();
    }

    private void paintMenu(Graphics g) {
        menuScene.paint(g);
    }

    private void exitMenu() {
        menuScene.onHide();
    }

    private void keyMenu() {
        menuScene.handleInput();
    }

    private void initGame() {
        // A new scene and generator are made only when no game is running, so coming back from the
        // menu reuses the existing scene and play resumes.
        if (!gameStarted) {
            random = new Random();
            if (gameScene != null) {
                gameScene.release();
                gameScene = null;
            }
            gameScene = new StageScreen(this);
            // Called once here, then on every later tick by enterState while state is 4.
            gameScene.enterNextScreen();
            gameStarted = true;
        }
    }

    private int updateGame() {
        return gameScene.updateScreen();
    }

    private void paintGame(Graphics g) {
        gameScene.paintScreen(g);
    }

    private void exitGame() {
        // Drops the scene only when the game ended while in the game state; a game left for the
        // menu keeps it.
        if (!gameStarted) {
            gameScene.release();
            gameScene = null;
        }
    }

    private void keyGame() {
        gameScene.handleKeys();
    }

    private void releaseKeyGame() {
        gameScene.clearKeys();
    }

    private void initSplash() {
        splashScene.init();
    }

    private int updateSplash() {
        return splashScene.update();
    }

    private void paintSplash(Graphics g) {
        splashScene.paint(g);
    }

    private void keySplash() {
        splashScene.handleKeys();
    }

    private void initVolume() {
        volumeScene.saveVolume();
    }

    private int updateVolume() {
        return volumeScene.update();
    }

    private void paintVolume(Graphics g) {
        volumeScene.paint(g);
    }

    private void keyVolume() {
        volumeScene.handleKey();
    }

    private void initConfirm() {
        // Each visit to the confirm screen starts with the second option selected.
        optionSelected = false;
    }

    private int updateConfirm() {
        return -1;
    }

    private void paintConfirm(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(11570518);
        // The filled box marks the choice: at x 42 behind MESSAGES[5] when true, at x 101 behind
        // MESSAGES[6] when false.
        if (optionSelected) {
            g.fillRect(42, 129, 32, 20);
        } else {
            g.fillRect(101, 129, 32, 20);
        }
        g.setColor(15920323);
        g.drawString(GameConstants.MESSAGES[4], 88, 61, Graphics.TOP | Graphics.HCENTER);
        g.drawString(GameConstants.MESSAGES[8], 88, 77, Graphics.TOP | Graphics.HCENTER);
        g.drawString(GameConstants.MESSAGES[5], 58, 130, Graphics.TOP | Graphics.HCENTER);
        g.drawString(GameConstants.MESSAGES[6], 117, 130, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, 176, 208);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(16777215);
        g.drawString(GameConstants.MENU_LABELS[1], 8, 200, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(GameConstants.MENU_LABELS[2], 168, 200, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * The left soft key (and select, which maps to it outside the game) confirms. The first option
     * ends the game and goes to the title; the second returns to fallbackState, and so does the
     * back key. Left and right toggle the choice.
     */
    private void keyConfirm() {
        switch (key) {
            case GameConstants.KEY_SOFT_LEFT:
                if (optionSelected) {
                    gameScene.release();
                    gameScene = null;
                    gameStarted = false;
                    nextState = 2;
                } else {
                    nextState = fallbackState;
                }
                break;
            case GameConstants.KEY_BACK:
                nextState = fallbackState;
                break;
            case GameConstants.KEY_LEFT:
            case GameConstants.KEY_RIGHT:
                if (optionSelected) {
                    optionSelected = false;
                } else {
                    optionSelected = true;
                }
                break;
        }
    }

    private void initExit() {
        // 20 ticks, at least two seconds at the 100 ms tick, before shutdown.
        counter = 20;
    }

    private int updateExit() {
        if (counter > 0) {
            counter--;
            // Shutdown runs once, when counter reaches 0. stop ends the tick loop after this tick
            // finishes.
            if (counter == 0) {
                releaseGame();
                stop();
                app.destroyApp(true);
            }
        }
        return -1;
    }

    private void paintExit(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(15920323);
        g.drawString(GameConstants.MESSAGES[7], 88, 96, Graphics.BOTTOM | Graphics.HCENTER);
    }

    private void initScroll() {
        for (int i = 0; i < lineY.length - 1; i++) {
            lineY[i] = 172 + i * 16;
        }
    }

    private int updateScroll() {
        for (int i = 0; i < lineY.length - 1; i++) {
            // Each tick moves each line up one pixel; a line that has reached -16 jumps to 350,
            // below the rest, so the text loops.
            if (lineY[i] > -16) {
                lineY[i]--;
            } else {
                lineY[i] = 350;
            }
        }
        return -1;
    }

    private void paintScroll(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(22, 154, 0);
        for (int i = 0; i < lineY.length - 1; i++) {
            g.drawString(GameConstants.ABOUT_LINES[i], 10, 10 + lineY[i], 0);
        }
        // The bottom 20-pixel strip is painted over after the text, so scrolling lines never cover
        // the soft key labels.
        g.setColor(0);
        g.fillRect(0, 188, 176, 20);
        g.setClip(0, 0, 176, 208);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(16777215);
        g.drawString(GameConstants.MENU_LABELS[1], 8, 200, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(GameConstants.MENU_LABELS[2], 168, 200, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void keyScroll() {
        // Each handled key goes back to the menu.
        switch (key) {
            case GameConstants.KEY_SOFT_LEFT:
            case GameConstants.KEY_CENTER:
                nextState = 3;
                break;
            case GameConstants.KEY_BACK:
                nextState = 3;
                break;
        }
    }

    private void initGameOver() {
        // counter runs from 0 up to 21 and serves paintGameOver as the animation frame.
        counter = 0;
        if (gameOverImage == null) {
            gameOverImage = imageCache.load("gameover");
        }
    }

    private int updateGameOver() {
        // After 21 increments, the next update frees the game and requests the title. The return
        // stays -1 because nextState is written directly.
        if (counter < 21) {
            counter++;
        } else {
            if (gameScene != null) {
                gameScene.release();
                gameScene = null;
            }
            gameStarted = false;
            nextState = 2;
        }
        return -1;
    }

    private void paintGameOver(Graphics g) {
        // Below 10, black bands grow from the top and bottom by 15 pixels a tick, for example 75
        // pixels each at counter 5. From 11 to 19 the screen is black with the image centred.
        if (counter < 10) {
            g.setClip(0, 0, 176, 15 * counter);
            g.setColor(0);
            g.fillRect(0, 0, 176, 104);
            g.setClip(0, 208 - (15 * counter), 176, 104);
            g.setColor(0);
            g.fillRect(0, 104, 176, 104);
        } else if (counter > 10 && counter < 20) {
            g.setClip(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setClip((176 - gameOverImage.getWidth()) >> 1,
                    (208 - gameOverImage.getHeight()) >> 1,
                    gameOverImage.getWidth(), gameOverImage.getHeight());
            g.drawImage(gameOverImage,
                    (176 - gameOverImage.getWidth()) >> 1,
                    (208 - gameOverImage.getHeight()) >> 1, 0);
        }
    }

    /**
     * Draws a fan of lines that pulses over 8 frames. With d = |4 - (frame & 7)|, brightness is
     * 255 - 16d and the offsets run from d to 8 - d. At frame & 7 = 4 there are nine lines at 255;
     * at 0 there is one line at 191. Style 0 fans out from the left point (cx, cy + 4), and style
     * 1 fans in to the right point.
     */
    public void paintArrow(Graphics g, int cx, int cy, int style) {
        g.setClip(0, 0, 176, 208);
        int brightness = 255 - (Math.abs(4 - (frame & 7)) << 4);
        g.setColor(brightness, brightness, brightness);
        switch (style) {
            case 0:
                for (int offset = Math.abs(4 - (frame & 7));
                     offset < 9 - Math.abs(4 - (frame & 7)); offset++) {
                    g.drawLine(cx, cy + 4, cx + 10, cy + offset);
                }
                break;
            case 1:
                for (int offset = Math.abs(4 - (frame & 7));
                     offset < 9 - Math.abs(4 - (frame & 7)); offset++) {
                    g.drawLine(cx, cy + offset, cx + 10, cy + 4);
                }
                break;
        }
    }
}
