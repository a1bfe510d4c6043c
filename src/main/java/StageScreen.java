/*
 * Runs the game's main scenes: a stepped loading screen, tile-map walking with story dialogue, a
 * world map for choosing locations, a shop, a save prompt and a turn-based battle.
 * enterNextScreen, updateScreen, handleKeys, clearKeys and paintScreen each switch on screen, and
 * a scene moves on by writing nextScreen: targets of 40 and above get their init on the next
 * enterNextScreen call, and lower ones are handed back from updateScreen. New walking stages, the
 * world map and battles are reached through loading, where updateLoad frees and loads images, the
 * map and music according to loadMode and stageId. Walking and battle share one LevelLoader map
 * with its sprites, camera and per-layer draw order. Inventory, shopStock, money, coinCounts,
 * heroHp and the story counters progress, restState and shopState carry state between scenes, and
 * saveGame writes part of that state to record 2 for updateLoad to read back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主场景：加载、地图行走与对话事件、世界地图、商店、回合战斗。
 * <p>
 * 场景编号：40 加载，41 地图行走，46 战斗，47 世界地图，48 商店，49 存档确认。
 * 小于 40 的编号交给上层处理。
 */
public final class StageScreen
{
    /**
     * Canvas size in pixels. The camera clamps, the view rectangle, full-screen clips and the
     * centring of images all use these two values, so the map view assumes a 176 by 208 screen.
     */
    private static final int   CANVAS_W    = 176;
    private static final int   CANVAS_H    = 208;

    // ==========================================
    //              成员变量
    // ==========================================

    GameCanvas                 app;
    public byte                reservedFlag;
    public byte                mapState;
    /**
     * Besides the battle value, -1 means no stage is loaded, stages 0 and 1 use the small 128 by
     * 99 view, and stage 2 and stages 5 to 7 count steps toward random encounters.
     */
    public int                 stageId;         // 当前地图编号（8 = 战斗）
    public int                 baseIndex;
    /**
     * Raised once per battle frame while no effect plays and reset to 0 after 2520; drawArrow
     * reads only its low three bits, so the arrow pulse repeats every 8 frames.
     */
    public int                 blinkTick;       // 光标闪烁计数
    /**
     * A target below 40 is handed back to the caller by updateScreen; a target of 40 or above is
     * started here by enterNextScreen on its next call.
     */
    public int                 nextScreen;      // 目标场景
    public int                 screen;          // 当前场景
    /**
     * Kept between 0 and the map width less 176 by followCamera and updateLoad, so the view never
     * shows past the map's right edge.
     */
    private int                cameraX;         // 地图视口左上角 x
    /**
     * Kept between 0 and the map height less 208, so the view never shows past the map's bottom
     * edge.
     */
    private int                cameraY;         // 地图视口左上角 y
    private int[]              viewRect;        // 视口矩形（x, y, w, h）
    /**
     * Rows are indexed by layer and hold sprite indices; paintMap walks each row in order, so
     * later entries are drawn over earlier ones.
     */
    private int[][]            layerOrder;      // 每层精灵的绘制顺序
    /**
     * How many entries of the matching layerOrder row are in use; sortSprites and paintMap read
     * only that many.
     */
    private int[]              layerCounts;     // 每层精灵数量
    public byte                inputMask;       // 方向键按住标记
    LevelLoader                map;
    /**
     * Log2 of the map's cell width, set by loadStageData. Shifting a pixel x right by it gives the
     * column and shifting a column left gives its pixel x; with 16-pixel cells, x 100 is column 6.
     */
    private int                cellShiftX;      // 瓦片宽度的位移量
    /**
     * Log2 of the cell height, used the same way between pixel y and map rows.
     */
    private int                cellShiftY;      // 瓦片高度的位移量
    private int[]              reservedTable;
    /**
     * One image per tile number, cut from the atlas files by loadStageData; drawLayer picks an
     * entry with the low 14 bits of a map cell.
     */
    public Image[]             tileImages;      // 地图瓦片
    /**
     * Full canvas size on most stages and 128 by 99 on stages 0 and 1; paintMap draws the tiles
     * and sprites into it and then copies it to the screen in one call.
     */
    private Image              mapBuffer;       // 地图缓冲图
    private Graphics           mapGraphics;     // 地图缓冲图的画笔
    /**
     * Scratch cell value and draw position, written only inside drawLayer while it walks the
     * visible cells.
     */
    short                      tileId;
    int                        drawX;
    int                        drawY;
    int                        reservedX;
    int                        reservedY;
    /**
     * Holds even dialogue steps while walking; initShop replaces it with a 120 by 60 layout for
     * trade messages.
     */
    public TextLayout          lowerText;       // 下方对话框文字
    /**
     * Holds odd dialogue steps, drawn in the box at the top of the screen.
     */
    public TextLayout          upperText;       // 上方对话框文字
    /**
     * Also -1 before the first load, which updateLoad turns into 0, so play opens on the world
     * map.
     */
    public byte                loadMode;        // 0=世界地图 1=地图行走 2=战斗 3=商店
    public byte                reservedState;
    public Image               worldMapImage;
    public int                 reservedValue;
    /**
     * Before a command is chosen it picks a side, 0 or 1; while targetMode is 1 or an item aims at
     * enemies it ranges over 0 to unitCount - 1.
     */
    public int                 targetIndex;     // 当前选中的目标
    /**
     * Number of live enemies; paintUnits and the targeting keys use only entries below it.
     */
    public int                 unitCount;       // 敌方单位数量
    /**
     * Copy of unitCount taken by removeDeadUnits before a group attack's kills are counted, so its
     * loops still cover every enemy while unitCount shrinks.
     */
    public int                 savedUnitCount;
    /**
     * -1 before the enemy phase. paintUnits raises it by one for each enemy attack, and the phase
     * ends once it reaches unitCount - 1.
     */
    public int                 enemyTurn;       // 敌方行动序号
    /**
     * Hero index, 0 or 1, hit by the current enemy attack; paintUnits shifts that hero 5 pixels
     * while enemyDelay runs.
     */
    public int                 attackedSide;    // 敌方攻击的一方
    /**
     * x, y pairs per enemy, filled by placeEnemies from four fixed slots in ENEMY_POSITIONS.
     */
    public int[]               enemyPos = new int[10];
    /**
     * Slot number chosen for each enemy in order; placeEnemies uses it to place that enemy's
     * target cursor.
     */
    public int[]               slotAssign = new int[8];
    /**
     * Target cursor x, y pairs for the two sides, copied from the start of CURSOR_POSITIONS.
     */
    public int[]               cursorPos = new int[4];
    /**
     * Target cursor x, y pairs for each enemy; removeDeadUnits and removeUnit move them along with
     * the enemy they belong to.
     */
    public int[]               enemyCursor = new int[10];
    /**
     * Slots already taken during placeEnemies; a drawn slot found here is rejected and drawn
     * again.
     */
    public int[]               slotCard = new int[8];
    /**
     * 0 hidden, 1 for the single frame it opens, 2 the full menu, and 3 while an item waits for
     * its target.
     */
    public int                 commandMenu;     // 指令菜单状态
    /**
     * 0 attack, 1 defend, 2 escape, 3 items, the same numbers runCommand takes.
     */
    public int                 commandIndex;    // 指令菜单光标
    public int                 targetMode;      // 1 = 正在选择敌方目标
    /**
     * Set to 5 by an attack and counted down in updateBattle while no effect plays. Keys are
     * ignored while it is above 0, and the frame it reaches 1 is when removeDeadUnits settles
     * kills.
     */
    public int                 attackAnim;      // 攻击动画计时
    /**
     * Set to 5 by each enemy attack in paintUnits; updateBattle counts it down and clears it, and
     * no new turn begins until then.
     */
    public int                 enemyDelay;      // 敌方攻击间隔
    /**
     * Enemy index struck by the last attack or item; paintUnits shakes that enemy and removeUnit
     * removes from this index.
     */
    public int                 hitIndex;        // 被攻击的敌方单位
    /**
     * 0 to 3, the slot of the visible four-slot item strip; moving past either end rotates the
     * arrays with reorderInventory instead.
     */
    public int                 menuIndex;       // 物品栏光标
    public int                 reservedCount;
    /**
     * Type 0 marks an empty slot. Only the first four slots are shown, and compactInventory moves
     * filled slots forward over gaps.
     */
    public int[]               inventory = new int[36];   // 背包：12 格 × (类型, 名称, 数量)
    public int                 reservedIndex;
    /**
     * Same three-int layout as inventory, copied from SHOP_STOCK by initShop; entries of type 12
     * can't be traded.
     */
    public int[]               shopStock = new int[36];   // 商店货物
    /**
     * 0 none, 1 item panel open, 2 choosing a side to heal, 3 choosing one enemy, 4 group attack
     * chosen; useItem moves it forward and # moves it back.
     */
    public byte                itemMode;        // 战斗中使用物品的状态
    /**
     * 0 none, 1 waiting for the confirm with arrows over every enemy, 2 while the hit resolves;
     * updateBattle returns it to 0 once both animations end.
     */
    public byte                groupAttack;     // 群体攻击状态
    public byte                showStock;       // 1 = 显示商店货物
    /**
     * Starting money for a new game; a saved game overwrites it in updateLoad.
     */
    public int                 money = 300;
    /**
     * Items per buy or sale, 1 to 9; left and right wrap around.
     */
    public int                 tradeCount;      // 买卖数量
    public byte                shopPhase;       // 1 = 买卖窗口打开
    /**
     * 0 is the count row and 1 the action row; confirm trades only on row 1.
     */
    public byte                row;             // 买卖窗口中的行
    public byte                tradeAction;     // 0=买 1=卖
    public byte                stageInit;       // 加载步骤
    /**
     * 0 shows the trade form. 1 means the cost passes money, 2 that the total held would pass 9, 3
     * that too few are held to sell; paintTradePanel shows SHOP_LABELS[code + 2] for codes above
     * 0.
     */
    public byte                messageCode;     // 买卖提示编号
    /**
     * Number of item kinds drawItem looks for; kinds at or above it draw nothing.
     */
    public int                 itemKindCount;
    /**
     * 0 to 5, wrapping at both ends; it picks the icon position, the label row and the location to
     * enter.
     */
    public int                 iconIndex;       // 世界地图选中的地点
    /**
     * Four coin kinds that drop from enemy types 2 to 5 and sell in the shop for 30, 10, 50 and
     * 100 each.
     */
    public int[]               coinCounts = new int[4];
    /**
     * 2 to 6 for enemies, since drawUnit uses 0 and 1 for the heroes.
     */
    public int[]               enemyTypes = new int[5];  // 敌方单位类型
    /**
     * Entries 0 to 3 count the coins dropped this battle per enemy type, and entry 4 the money
     * earned; paintResults shows them after a win.
     */
    public int[]               killCounts = new int[5];
    public byte                resultMode;      // 0=战斗结算 1=出售钱币
    /**
     * 0 and 1 are the two choices of the top menu, 2 the trade screen and 3 the coin sale.
     */
    public byte                shopTab;
    /**
     * 0 shows the coin summary, 1 and 2 the yes and no answers of the sale question.
     */
    public byte                sellChoice;
    public byte[]              sideDone = new byte[2];    // 双方本回合已行动
    public int                 actingSide;      // 当前行动的一方（2 = 无）
    /**
     * HP of each enemy; a value at or below 0 marks a kill for removeDeadUnits.
     */
    public int[]               enemyHp = new int[5];
    /**
     * Set to 5 when a group attack kills and lowered once per paint in paintUnits, which also
     * steps the death effect from it.
     */
    public int                 deathTimer;      // 群体消灭动画计时
    /**
     * x, y of enemies killed by the last group attack; entries of 0 are skipped when the effect is
     * drawn.
     */
    public int[]               deadPos = new int[10];
    /**
     * Page of the lower box's text now shown; -1 until the first confirm of an event.
     */
    public int                 lowerPage;
    public int                 upperPage;
    /**
     * Index into DIALOGUE; even steps use the lower box and odd steps the upper box.
     */
    public int                 stepIndex;       // 对话进度
    public int                 reservedTimer;
    /**
     * 1 while a story event runs; advanceStory moves progress only then, and the end of the
     * dialogue clears it.
     */
    public int                 eventFlag;
    public int                 subState;        // 0=行走 1=选人 2=物品栏
    public int                 choiceIndex;     // 选中的角色
    /**
     * 0 idle, 1 after beginEvent, 2 while the dialogue shows. At 2 direction keys set no bits and
     * the star key opens nothing.
     */
    public int                 eventState;
    public int                 progress;        // 剧情进度
    /**
     * Row of EVENT_TABLE for the current dialogue: column 0 is the first step, column 1 the number
     * of steps, 2 and 3 the portrait image keys, 4 and 5 the portrait frame offset.
     */
    public int                 eventId;
    /**
     * Index into triggered of the trigger that fired last.
     */
    public int                 eventSlot;
    public int[]               triggered = new int[10];
    /**
     * Drives the save point: 0 before the first story step, 1 ready, 2 while event 18 shows, 3 to
     * request the save prompt, then back to 1 after it.
     */
    public int                 restState;
    /**
     * 0 and 1 are the right and left answers of the save prompt, 2 and 3 the confirmed right and
     * left answers.
     */
    public int                 menuStep;
    /**
     * 1 for the left answer and 0 for the right answer of the leave popup; the left answer leaves
     * the stage.
     */
    public int                 yesNo;
    /**
     * 1 while the leave popup shows; the walking keys then only move its answer.
     */
    public int                 popupOpen;
    /**
     * Set to 1 after the popup is refused so checkTransition doesn't reopen it; cleared once the
     * hero is outside every exit zone.
     */
    public int                 quitFlag;
    /**
     * 1 while the stage notice shows after entering stages 5 to 7 from the world map; direction
     * keys do nothing until a confirm clears it.
     */
    public int                 lockFlag;
    /**
     * Update frames the world map warning stays up; choosing a closed location sets it to 5.
     */
    public int                 messageTimer;
    /**
     * Drives the shop: 1 ready, 2 while event 17 shows, 3 to request the shop; leaving the shop
     * sets 1 again.
     */
    public int                 shopState;
    /**
     * Index into REQUIRED_WINS; raised by one each time a stage above 4 is left with enough wins,
     * which also opens the next world map step.
     */
    public int                 stageSetIndex;
    /**
     * HP of the two heroes; an enemy hit never leaves it below 0, and both at 0 sends screen 12 to
     * the caller.
     */
    public int[]               heroHp = new int[2];
    public int                 encounterBonus;  // 遇敌步数加成
    /**
     * Walking frames left for encounterBonus; when it reaches 0 the bonus drops back to 0.
     */
    public int                 bonusTimer;
    /**
     * Chance in percent that escape works; initBattle sets 20 and item 4 sets 100.
     */
    public int                 escapeChance;
    public int                 reservedLevel;
    /**
     * Amount taken off each enemy hit on a hero, by hero index; defend sets 30 and it clears when
     * the next round starts.
     */
    public int[]               defenseBonus = new int[2];
    /**
     * Battles won since the world map was last loaded; exits on stages above 4 compare it with
     * REQUIRED_WINS, and exactly 20 on stage 7 brings the single-enemy battle.
     */
    public int                 winCount;
    public int                 effectBusy;      // 1 = 还有特效未播完
    public int                 idleSpriteCount;
    public int                 encounterSteps;  // 遇敌所需步数
    public int                 stepCount;       // 已走步数
    /**
     * 0 in x means none; set on entering a battle and cleared only when the world map loads.
     */
    public int[]               returnPos = new int[2];    // 战斗后返回的位置
    /**
     * Walking stage to reload after a battle, since stageId is 8 during the fight; it also decides
     * enemy types and the single-enemy battle.
     */
    public int                 stageType;
    /**
     * Size of the visible map area, set by inExitZone and used to tell which edge an exit lies on.
     */
    public int                 viewW;
    public int                 viewH;
    public Image               itemImage;       // 物品图标
    public Image               imgSideTitle;
    public Image               digitImage;
    public Image               commandImage;    // 战斗指令图
    /**
     * Index 0 holds enemy types 2 and 3, index 1 types 4 to 6.
     */
    public Image[]             unitImgs = new Image[2];
    public Image               heroImage;       // 我方角色图
    public Image               imgHit;
    public Image               imgSpecial;
    public Image               mapLabelImage;
    public Image               deathImage;      // 死亡特效图
    public Image               boardImg;        // 对话框底图
    /**
     * Index 0 is drawn in the lower box and 1 in the upper box.
     */
    public Image[]             portraitImages = new Image[2];   // 对话肖像
    /**
     * Status portraits for the two heroes, picked by choiceIndex in paintPanel.
     */
    public Image[]             sideIcons = new Image[2];
    /**
     * While set, paintWalk draws nothing, so the old map isn't shown during the pending load.
     */
    public byte                leaving;         // 1 = 正在离开地图

    /** 构造器，初始化为默认状态 */
    public StageScreen (GameCanvas canvas)
    {
        app = canvas;
        // -1 means no stage. World map loads keep it there, since only loadMode 1 and 2 call
        // loadStageData.
        stageId  = -1;
        progress    = 0;
        restState = 0;
        shopState   = 0;
        stageSetIndex  = 0;
        baseIndex   = 0;
        // Item kinds 0 to 11 are known to drawItem.
        itemKindCount  = 12;
        screen      = -1;
        // screen starts at -1, so the first enterNextScreen call sees a change and runs initLoad
        // for screen 40.
        nextScreen = 40;     // 先进入加载
        viewRect   = new int[4];
        // The view rectangle keeps the canvas size and only its x and y follow the camera.
        // updateVisibility tests sprites against it to decide visibility.
        viewRect[2]   = CANVAS_W;
        viewRect[3]   = CANVAS_H;
        // -1 until the first load; updateLoad turns it into 0.
        loadMode       = -1;
    }

    /** 释放资源 */
    public void release()
    {
        // Drops references so the tile images, buffer and sort tables can be freed, and releases
        // the map itself; walking and battle need a new load before they can paint again.
        viewRect   = null;
        layerOrder     = null;
        layerCounts  = null;
        reservedTable    = null;
        tileImages       = null;
        if (map != null)
        {
            map.release();
            map      = null;
        }
        mapBuffer       = null;
    }

    /** 场景切换入口：目标与当前不同且 >= 40 时调用目标场景的初始化 */
    public void enterNextScreen()
    {
        if (nextScreen != screen && nextScreen >= 40)
        {
            // Every scene change restarts the shared frame counter.
            GameCanvas.frame = 0;

            // Targets 42 to 45 and those above 49 run no init but still become screen, where the
            // update, paint and key switches do nothing.
            switch (nextScreen)
            {
                case 40: initLoad();        break;
                case 41: initWalk();   break;
                case 46: initBattle();       break;
                case 47: initWorldMap();       break;
                case 48: initShop();          break;
                case 49: initSavePrompt();        break;
                default: break;
            }

            // screen changes only after init, so an init method still sees the previous scene in
            // screen.
            screen = nextScreen;
        }
    }

    /**
     * 更新当前场景；目标场景小于 40 时返回它并恢复当前场景，否则返回 -1。
     */
    public int updateScreen()
    {
        // Screen 41 is map walking, 46 battle, 47 world map, 48 shop and 49 the save prompt.
        switch (screen)
        {
            case 40: updateLoad();       break;
            case 41: updateWalk();   break;
            case 46: updateBattle();    break;
            case 47: updateWorldMap();     break;
            case 48: updateShop();     break;
            case 49: updateSavePrompt();   break;
            default: break;
        }

        int result;
        // A target below 40 is returned once and nextScreen is set back to screen, so the request
        // isn't repeated and this object keeps its scene. For example, the soft key while walking
        // sets 3, this returns 3 and nextScreen reverts to 41.
        if (nextScreen < 40)
        {
            result = nextScreen;
            nextScreen = screen;
        }
        else
        {
            result = -1;
        }

        return result;
    }

    // ==========================================
    //  绘制分发
    // ==========================================

    /** 分发绘制到当前场景 */
    public void paintScreen (Graphics g)
    {
        switch (screen)
        {
            case 40: paintLoading(g);      break;
            case 41: paintWalk(g);  break;
            case 46: paintBattle(g);    break;
            case 47: paintWorldMap(g);    break;
            case 48: paintShop(g);      break;
            case 49: paintSavePrompt(g);     break;
            default: break;
        }

        // The loading screen paints alone; other scenes get the label on top, with the clip reset
        // because scene painters leave it narrowed.
        if (screen != 40)
        {
            g.setClip(0, 0, CANVAS_W, CANVAS_H);
            // The label's bottom edge sits at y 200.
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(0xffffff);
            g.drawString (GameConstants.MENU_LABELS[0], 8, 200, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    // ==========================================
    //  按键分发
    //  键值：2 上，4 左，6 右，8 下，5 确认，-6 左软键，35 '#'，42 '*'
    // ==========================================

    /** 分发按键到当前场景 */
    public void handleKeys()
    {
        switch (screen)
        {
            case 41:   handleWalkKeys();    break;
            case 46:
                // Battle keys are dropped while an attack animation counts down.
                if (attackAnim == 0)
                {
                    handleBattleKeys();
                }
                break;
            case 47:     handleWorldMapKeys();          break;
            case 48: handleShopKeys();              break;
            case 49:     handleSavePromptKeys();            break;
            default: break;
        }
    }

    /** 松开按键 */
    public void clearKeys()
    {
        switch (screen)
        {
            // Only map walking tracks held keys, so only it needs the release.
            case 41: releaseWalkKeys(); break;
            default: break;
        }
    }

    // ==========================================
    //            41 地图行走
    // ==========================================

    /** 进入地图行走：创建两个对话框 */
    public void initWalk()
    {
        leaving   = 0;
        subState  = 0;
        choiceIndex = 0;
        // Both boxes are sized from the board image, less 30 pixels across for the portrait and 6
        // down; boardImg is loaded at step 6 of a walking load, before this runs.
        lowerText = new TextLayout();
        lowerText.setSize (boardImg.getWidth() - 30, boardImg.getHeight() - 6);
        upperText = new TextLayout();
        upperText.setSize (boardImg.getWidth() - 30, boardImg.getHeight() - 6);
        stepIndex   = 0;
    }

    private int updateWalk()
    {
        // When app.musicOn is set and musicPhase is not yet 1, the music is switched on once
        // and phase 1 records that. The other update methods repeat this step.
        if (app.musicOn && app.musicPhase != 1)
        {
            app.music.setActive (true);
            app.musicPhase = 1;
        }

        // The encounter bonus from item 3 lasts 100 walking frames and then drops to 0.
        if (bonusTimer > 0)    bonusTimer--;
        else      encounterBonus  = 0;

        // The hero moves, the camera follows, visibility is tested against the new view, visible
        // sprites are sorted, and triggers run last on the final positions.
        moveHero();
        followCamera();
        updateVisibility();
        sortSprites();
        checkTriggers();

        // restState 3 opens the save prompt, shopState 3 the shop, and progress 10 hands screen
        // 12 to the caller. When several hold, the later check wins.
        if (restState == 3)
        {
            nextScreen = 49;
        }

        if (shopState == 3)
        {
            nextScreen = 48;
        }

        if (progress == 10)
        {
            nextScreen = 12;
        }

        return -1;
    }

    public void paintWalk (Graphics g)
    {
        // Nothing is drawn while leaving, so the frame before the load shows only the label.
        if (leaving == 0)
        {
            // Small stages 0 and 1 show the background around a framed 128 by 99 window; the
            // others cover the screen with the map buffer.
            if (stageId < 2)
            {
                g.drawImage(app.backgroundImage, CANVAS_W - app.backgroundImage.getWidth() >> 1, CANVAS_H - app.backgroundImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            }

            g.setColor (0x382118);
            g.fillRect (20, 50, 136, 107);
            g.drawRect  (17, 47, 141, 112);
            // Map first, then the dialogue, menus, stage notice and leave popup on top in that
            // order.
            paintMap(g);
            paintDialogue(g);
            paintChoice(g);
            paintStageNotice(g);
            paintLeavePrompt(g);
        }
    }

    /**
     * Direction keys only set bits in inputMask: 1 up, 2 right, 4 down, 8 left. moveHero
     * acts on them each frame and releaseWalkKeys clears them. Bits are set only while no
     * dialogue shows (eventState < 2) and no menu is open (subState 0).
     */
    private void handleWalkKeys()
    {
        switch (GameCanvas.key)
        {
            case GameConstants.KEY_SOFT_LEFT:
                // Selecting item 1 and returning 3 through updateScreen hands control to the menu.
                app.menuScene.selectedItem = 1;
                nextScreen = 3;
                break;

            case GameConstants.KEY_UP:
                if (lockFlag == 0 && popupOpen == 0)
                {
                    if (eventState < 2 && subState == 0)
                    {
                        inputMask |= 1;
                    }

                    // The second character is selectable only after progress 2, matching
                    // paintChoice.
                    if (progress > 2 && choiceIndex == 1 && subState == 1)
                    {
                        choiceIndex = 0;
                    }
                }
                break;

            case GameConstants.KEY_LEFT:
                if (lockFlag == 0)
                {
                    if (popupOpen == 0)
                    {
                        if (eventState < 2 && subState == 0)
                        {
                            inputMask |= 8;
                        }

                        // From slot 0 the cursor stays put and the inventory and stock rotate by
                        // one, scrolling the strip back.
                        if (subState == 2)
                        {
                            if (menuIndex > 0)
                            {
                                menuIndex--;
                                break;
                            }

                            if (menuIndex == 0)
                            {
                                reorderInventory ((byte)0);
                            }
                        }
                        break;
                    }

                    // With the popup open, left selects the left answer.
                    if (yesNo == 0)
                    {
                        yesNo = 1;
                    }
                }
                break;

            case GameConstants.KEY_CENTER:
                // A confirm over the stage notice clears it and then acts as a normal confirm in
                // the same press.
                if (lockFlag == 1)
                {
                    lockFlag = 0;
                }

                if (lockFlag == 0)
                {
                    if (popupOpen == 1)
                    {
                        // The right answer closes the popup and sets quitFlag so it stays shut;
                        // the left answer reloads the world map.
                        if (yesNo == 0)
                        {
                            popupOpen  = 0;
                            quitFlag = 1;
                        }
                        else
                        {
                            loadMode   = 0;
                            stageId    = -1;
                            nextScreen = 40;
                        }
                    }

                    if (subState == 0)
                    {
                        // eventState 1 means beginEvent has run. This press loads the first text
                        // and both portraits, then falls into the state 2 block. lowerPage starts
                        // at -1, so the press only brings it to 0 and the first page stays
                        // visible.
                        if (eventState == 1)
                        {
                            eventState = 2;

                            // Even steps go to the lower box (lowerText) and odd steps to the upper
                            // box (upperText).
                            if (stepIndex % 2 == 0)
                            {
                                lowerText.setText (GameConstants.DIALOGUE[stepIndex]);
                            }
                            else if (stepIndex % 2 == 1)
                            {
                                upperText.setText (GameConstants.DIALOGUE[stepIndex]);
                            }

                            portraitImages[0] = app.imageCache.load (GameConstants.IMAGE_KEYS[GameConstants.EVENT_TABLE[eventId][3]]);
                            portraitImages[1] = app.imageCache.load (GameConstants.IMAGE_KEYS[GameConstants.EVENT_TABLE[eventId][2]]);
                        }

                        if (eventState == 2)
                        {
                            // Each confirm shows the next page of the current box; after its last
                            // page the next step starts on page 0. For example, with start 4 and
                            // count 3, steps 4, 5 and 6 show and the event ends at 7.
                            if (stepIndex < GameConstants.EVENT_TABLE[eventId][1] + GameConstants.EVENT_TABLE[eventId][0])
                            {
                                if (stepIndex % 2 == 0)
                                {
                                    lowerPage++;

                                    if (lowerPage >= lowerText.getPageCount())
                                    {
                                        lowerPage = 0;
                                        upperPage = 0;
                                        stepIndex++;
                                    }
                                }
                                else
                                {
                                    upperPage++;

                                    if (upperPage >= upperText.getPageCount())
                                    {
                                        lowerPage = 0;
                                        upperPage = 0;
                                        stepIndex++;
                                    }
                                }
                            }

                            // Reloads the text for the step, which may have just changed, so the
                            // next paint shows it.
                            if (stepIndex % 2 == 0)
                            {
                                lowerText.setText (GameConstants.DIALOGUE[stepIndex]);
                            }
                            else if (stepIndex % 2 == 1)
                            {
                                upperText.setText (GameConstants.DIALOGUE[stepIndex]);
                            }

                            // The end index equals start plus count, the same index at which
                            // paintDialogue stops drawing.
                            if (stepIndex == GameConstants.EVENT_TABLE[eventId][1] + GameConstants.EVENT_TABLE[eventId][0])
                            {
                                eventState   = 0;
                                // advanceStory moves progress only while eventFlag is set, so side
                                // events leave the story where it was.
                                advanceStory();

                                if (eventFlag == 1)
                                {
                                    eventFlag = 0;
                                }

                                // Events that lead somewhere move from 2 to 3 here, and updateWalk
                                // then opens the save prompt or the shop.
                                if (restState == 2)
                                {
                                    restState = 3;
                                }

                                if (shopState == 2)
                                {
                                    shopState = 3;
                                }
                            }
                        }
                    }

                    if (subState == 1)
                    {
                        // Confirm in the picker opens the item panel with gaps squeezed out; the
                        // break keeps this press from also using an item.
                        subState = 2;
                        compactInventory();
                        break;
                    }

                    if (subState == 2)
                    {
                        // Uses the item in the cursor slot for the character picked in
                        // choiceIndex.
                        useItem (inventory[menuIndex * 3]);
                    }
                }
                break;

            case GameConstants.KEY_RIGHT:
                if (lockFlag == 0)
                {
                    if (popupOpen == 0)
                    {
                        if (eventState < 2 && subState == 0)
                        {
                            inputMask |= 2;
                        }

                        if (subState == 2)
                        {
                            if (menuIndex < 3)
                            {
                                menuIndex++;
                                break;
                            }

                            if (menuIndex == 3)
                            {
                                reorderInventory ((byte)1);
                            }
                        }
                        break;
                    }

                    if (yesNo == 1)
                    {
                        yesNo = 0;
                    }
                }
                break;

            case GameConstants.KEY_DOWN:
                if (lockFlag == 0 && popupOpen == 0)
                {
                    if (eventState < 2 && subState == 0)
                    {
                        inputMask |= 4;
                    }

                    if (progress > 2 && choiceIndex == 0 && subState == 1)
                    {
                        choiceIndex = 1;
                    }
                }
                break;

            case GameConstants.KEY_POUND:
                // # steps back one level: panel to picker, picker to walking.
                if (subState > 0)
                {
                    subState--;
                    break;
                }

                if (subState == 1)
                {
                    menuIndex  = 0;
                }
                break;

            case GameConstants.KEY_STAR:
                // * opens the character picker only while walking freely with no dialogue or
                // popup.
                if (popupOpen == 0 && eventState < 2 && subState == 0)
                {
                    subState = 1;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Each case clears the bit that handleWalkKeys set for the same key. A bit left set keeps
     * the hero walking.
     */
    private void releaseWalkKeys()
    {
        switch (GameCanvas.key)
        {
            case GameConstants.KEY_UP:
                inputMask &= ~1;
                break;

            case GameConstants.KEY_LEFT:
                inputMask &= ~8;
                break;

            case GameConstants.KEY_RIGHT:
                inputMask &= ~2;
                break;

            case GameConstants.KEY_DOWN:
                inputMask &= ~4;
                break;

            default:
                break;
        }
    }

    // ==========================================
    //         49 存档确认
    // ==========================================

    /** 进入存档确认：重置光标 */
    private void initSavePrompt()
    {
        // The cursor starts on the right answer.
        menuStep  = 0;
    }

    private int updateSavePrompt()
    {
        // Both answers set restState to 1, so updateWalk, which redirects here only at 3,
        // stops doing so, and both go back to map walking. Only answer 3 saves first.
        if (menuStep > 1)
        {
            if (menuStep == 3)
            {
                saveGame();      //保存游戏
            }

            restState  = 1;
            nextScreen     = 41;
        }

        return -1;
    }

    private void paintSavePrompt (Graphics g)
    {
        g.setClip (0, 0, CANVAS_W, CANVAS_H);
        paintBox (g);
        g.setColor (0x000000);
        g.drawString (GameConstants.MESSAGES[1], 30, 75, 0);
        g.drawString (GameConstants.MESSAGES[5], 41, 114, 0);
        g.drawString (GameConstants.MESSAGES[6], 121, 114, 0);
        g.setColor (0x5d1800);

        // The confirmed values 2 and 3 draw no box for the one frame before updateSavePrompt
        // leaves.
        if (menuStep == 1)      g.drawRect (38, 113, 20, 20);
        else if (menuStep == 0) g.drawRect (118, 113, 20, 20);
    }

    private void handleSavePromptKeys()
    {
        switch (GameCanvas.key)
        {
            case GameConstants.KEY_SOFT_LEFT:
                // The soft key sets the menu item and the canvas state, and asks for map walking.
                app.menuScene.selectedItem = 1;
                app.nextState = 3;
                nextScreen = 41;
                break;

            case GameConstants.KEY_LEFT:
                // Left selects the left answer (1) and right the right answer (0).
                if (menuStep == 0)
                {
                    menuStep = 1;
                }
                break;

            case GameConstants.KEY_CENTER:
                // Confirm on the right box gives 2 and on the left box 3. updateSavePrompt acts on
                // either in the next frame.
                if (menuStep == 0)
                {
                    menuStep = 2;
                    break;
                }

                if (menuStep == 1)
                {
                    menuStep = 3;
                }
                break;

            case GameConstants.KEY_RIGHT:
                if (menuStep == 1)
                {
                    menuStep = 0;
                }
                break;

            default:
                break;
        }
    }

    public void saveGame()
    {
        // Record layout: progress, stageSetIndex, money, the 36 inventory ints, then the 4 coin
        // counts, 43 big-endian ints or 172 bytes; updateLoad reads them back in the same order.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream outputStream = new DataOutputStream (buffer);

        try
        {
            outputStream.writeInt (progress);
            outputStream.writeInt (stageSetIndex);
            outputStream.writeInt (money);

            for (int i = 0; i < 36; i++)
            {
                outputStream.writeInt (inventory[i]);
            }

            for (int i = 0; i < 4; i++)
            {
                outputStream.writeInt (coinCounts[i]);
            }

            // Closing flushes the data stream into the byte buffer before it is read.
            outputStream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The record is written even after an exception, holding whatever bytes reached the
        // buffer.
        GameCanvas.saveData.saveRecord (2, buffer.toByteArray());
    }

    // ==========================================
    //         47 世界地图
    // ==========================================

    /** 进入世界地图：重置光标 */
    private void initWorldMap()
    {
        // Clears the warning and menus so the map opens on location selection.
        messageTimer  = 0;
        menuIndex = 0;
        subState = 0;
        choiceIndex    = 0;
    }

    private int updateWorldMap()
    {
        if (app.musicOn && app.musicPhase != 1)
        {
            app.music.setActive (true);
            app.musicPhase = 1;
        }

        // The warning box stays up for 5 update frames after a closed location is chosen.
        if (messageTimer > 0)      messageTimer--;

        return -1;
    }

    private void paintWorldMap (Graphics g)
    {
        // The background, then a frame 4 and 7 pixels around the centred world map, then the map
        // itself, all centred with the same half of canvas minus image offset.
        g.drawImage (app.backgroundImage, CANVAS_W - app.backgroundImage.getWidth() >> 1,
                     CANVAS_H - app.backgroundImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);

        g.setColor (0x382118);
        g.fillRect ( (CANVAS_W - worldMapImage.getWidth() >> 1) - 4,
                    (CANVAS_H - worldMapImage.getHeight() >> 1) - 4,
                    worldMapImage.getWidth() + 8, worldMapImage.getHeight() + 8);
        g.drawRect ( (CANVAS_W - worldMapImage.getWidth() >> 1) - 7,
                    (CANVAS_H - worldMapImage.getHeight() >> 1) - 7,
                    worldMapImage.getWidth() + 13, worldMapImage.getHeight() + 13);
        g.drawImage (worldMapImage, CANVAS_W - worldMapImage.getWidth() >> 1,
                     CANVAS_H - worldMapImage.getHeight() >> 1, 0);

        // The location icon sits at MAP_ICON_POS from the map's top-left corner, two values per
        // location.
        g.drawImage (app.iconImage,
                (CANVAS_W - worldMapImage.getWidth() >> 1) + GameConstants.MAP_ICON_POS[iconIndex * 2],
                (CANVAS_H - worldMapImage.getHeight() >> 1) + GameConstants.MAP_ICON_POS[iconIndex * 2 + 1],  0);

        // The label image is a strip of 16-pixel rows. The clip shows a 48 by 16 window at y 178,
        // and the image is raised 16 pixels per row so row MAP_LABEL_ROWS[iconIndex] lands in it;
        // row 2 draws the image at y 146.
        g.setClip (CANVAS_W - mapLabelImage.getWidth() >> 1, 178, 48, 16);
        g.drawImage (mapLabelImage, CANVAS_W - mapLabelImage.getWidth() >> 1,
                     178 - 16 * GameConstants.MAP_LABEL_ROWS[iconIndex], 0);

        paintChoice(g);
        paintWarning(g);
    }

    private void handleWorldMapKeys()
    {
        switch (GameCanvas.key)
        {
            case GameConstants.KEY_SOFT_LEFT:
                app.menuScene.selectedItem = 1;
                nextScreen = 3;
                break;

            case GameConstants.KEY_UP:
                if (choiceIndex == 1 && subState == 1)
                {
                    choiceIndex = 0;
                }
                break;

            case GameConstants.KEY_LEFT:
                // Left and right move through the six locations and wrap, 0 to 5 and 5 to 0.
                if (subState == 0)
                {
                    if (iconIndex > 0)
                    {
                        iconIndex--;
                        break;
                    }

                    iconIndex = 5;
                    break;
                }

                if (subState == 2)
                {
                    if (menuIndex > 0)
                    {
                        menuIndex--;
                        break;
                    }

                    if (menuIndex == 0)
                    {
                        reorderInventory ((byte)0);
                    }
                }
                break;

            case GameConstants.KEY_CENTER:
                if (subState == 0)
                {
                    // Each location starts a walking load once progress opens it; a closed one
                    // shows the warning for 5 frames.
                    switch (iconIndex)
                    {
                        case 0:
                            loadMode            = 1;
                            stageId            = 0;
                            nextScreen        = 40;
                            break;

                        case 1:
                            // Location 1 leads to stage 5 at progress 5, stage 6 at progress 8 and
                            // stage 7 at progress 9, each only with stageSetIndex 0, 1 or 2 to
                            // match; lockFlag makes the stage notice show on arrival.
                            if (progress == 5 && stageSetIndex == 0 ||
                                    progress == 8 && stageSetIndex == 1 ||
                                    progress == 9 && stageSetIndex == 2)
                            {
                                lockFlag   = 1;
                                loadMode   = 1;

                                if (progress == 5)
                                {
                                    stageId = 5;
                                }
                                else if (progress == 8)
                                {
                                    stageId = 6;
                                }
                                else if (progress == 9)
                                {
                                    stageId = 7;
                                }

                                nextScreen     = 40;
                                break;
                            }

                            messageTimer  = 5;
                            break;

                        case 2:
                            // Location 2 opens stage 4 at progress 6, or at progress 9 once
                            // stageSetIndex is 3.
                            if (progress != 6 && (progress != 9 || stageSetIndex != 3))
                            {
                                messageTimer  = 5;
                                break;
                            }

                            loadMode           = 1;
                            stageId          = 4;
                            nextScreen      = 40;
                            break;

                        case 3:
                            // Locations 3, 4 and 5 open stages 1, 2 and 3 once progress passes 0,
                            // 1 and 3.
                            if (progress > 0)
                            {
                                loadMode           = 1;
                                stageId          = 1;
                                nextScreen     = 40;
                                break;
                            }

                            messageTimer  = 5;
                            break;

                        case 4:
                            if (progress > 1)
                            {
                                loadMode = 1;
                                stageId = 2;
                                nextScreen = 40;
                                break;
                            }

                            messageTimer = 5;
                            break;

                        case 5:
                            if (progress > 3)
                            {
                                loadMode            = 1;
                                stageId           = 3;
                                nextScreen      = 40;
                                break;
                            }

                            messageTimer  = 5;
                            break;

                        default:
                            break;
                    }
                }

                // In the picker, confirm opens the item panel, and in the panel it uses the item,
                // as on the walking map.
                if (subState == 1)
                {
                    subState = 2;
                    compactInventory();
                    break;
                }

                if (subState == 2)
                {
                    useItem (inventory[menuIndex * 3]);
                }
                break;

            case GameConstants.KEY_RIGHT:
                if (subState == 0)
                {
                    if (iconIndex < 5)
                    {
                        iconIndex++;
                        break;
                    }

                    iconIndex = 0;
                    break;
                }

                if (subState == 2)
                {
                    if (menuIndex < 3)
                    {
                        menuIndex++;
                        break;
                    }

                    if (menuIndex == 3)
                    {
                        reorderInventory ((byte)1);
                    }
                }
                break;

            case GameConstants.KEY_DOWN:
                if (choiceIndex == 0 && subState == 1)
                {
                    choiceIndex = 1;
                }
                break;

            case GameConstants.KEY_POUND:
                if (subState > 0)
                {
                    subState--;
                    break;
                }

                if (subState == 1)
                {
                    menuIndex = 0;
                }
                break;

            case GameConstants.KEY_STAR:
                if (subState == 0)
                {
                    subState = 1;
                }
                break;

            default:
                break;
        }
    }

    // ==========================================
    //  40 加载
    // ==========================================

    private void initLoad()
    {
        // Starts a load. paintLoading raises stageInit from 0 to 5 over five paints so the loading
        // text shows first; updateLoad does the heavy work once at 5 and sets 6, prepares the
        // target mode at 6, then counts on to 10 and switches to walking, world map or battle.
        stageInit = 0;
    }

    private int updateLoad()
    {
        // Runs once per load, on the first update after painting brings the counter to 5.
        if (stageInit == 5)
        {
            // The old music player is stopped and released; step 6 makes a new one for the target
            // track.
            if (app.music != null)
            {
                app.music.stop();
                app.music.release();
                app.musicPhase = 0;
                app.music = null;
            }

            if (app.music != null)
            {
                app.music.stop();
            }

            // The title image is dropped once play begins.
            if (app.titleImage != null)
            {
                app.titleImage = null;
            }

            if (app.backgroundImage == null)
            {
                app.backgroundImage = app.imageCache.load (GameConstants.BACKGROUND_IMAGE_KEY);
            }

            // Images shared by all modes are loaded once and kept across loads.
            if (itemImage == null)
            {
                itemImage = app.imageCache.load ("xpdj");
                imgSideTitle = app.imageCache.load ("wenzi_02");
                digitImage = app.imageCache.load ("shuzi");
            }

            if (sideIcons[0] == null)
            {
                sideIcons[0] = app.imageCache.load (GameConstants.IMAGE_KEYS[0]);
                sideIcons[1] = app.imageCache.load (GameConstants.IMAGE_KEYS[3]);
            }

            // Menus close on every load.
            choiceIndex = 0;
            subState = 0;

            if (loadMode == -1)
            {
                loadMode = 0;
            }

            // A new map buffer is made for every load, sized for the target stage.
            if (mapBuffer != null)
            {
                mapBuffer = null;
            }

            // Stages 0 and 1 use a 128 by 99 buffer drawn at (24, 54). inExitZone uses the same
            // sizes for its half-view tests.
            if (stageId != 0 && stageId != 1)      //地图缓冲图
            {
                mapBuffer = Image.createImage (CANVAS_W, CANVAS_H);
                mapGraphics = mapBuffer.getGraphics();
            }
            else
            {
                mapBuffer = Image.createImage (128, 99);
                mapGraphics = mapBuffer.getGraphics();
            }

            if (app.loadSavedGame == 1)      //读取存档
            {
                // Reads the record that saveGame writes, in the same order. loadSavedGame is
                // cleared so the record is read only once.
                byte[] bytes = GameCanvas.saveData.readRecord (2);
                DataInputStream dis = new DataInputStream (new ByteArrayInputStream (bytes));

                try
                {
                    progress = dis.readInt();
                    stageSetIndex = dis.readInt();
                    money = dis.readInt();

                    for (int i = 0; i < 36; i++)
                    {
                        inventory[i] = dis.readInt();
                    }

                    for (int i = 0; i < 4; i++)
                    {
                        coinCounts[i] = dis.readInt();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                app.loadSavedGame = 0;
            }

            // Walking frees the battle and world map images; world map and battle loads free the
            // dialogue board. Images for the new mode load at step 6.
            if (loadMode == 1)
            {
                commandImage  = null;
                heroImage  = null;
                imgHit  = null;
                imgSpecial  = null;
                unitImgs[0]  = null;
                unitImgs[1]  = null;
                deathImage  = null;
                worldMapImage   = null;
                mapLabelImage   = null;
            }
            else if (loadMode == 0 || loadMode == 2)
            {
                boardImg  = null;
            }

            // Only walking and battle load a map, so world map loads keep the old layer tables.
            if (loadMode > 0)
            {
                loadStageData (stageId);
                // layerOrder[z] lists the sprite indices on layer z, first in index order;
                // sortSprites reorders them each walking frame. Each row is sized for all sprites,
                // so one layer can hold every sprite.
                layerOrder = new int[map.maxZ][map.spriteCount];
                layerCounts     = new int[map.maxZ];

                for (int i = 0; i < map.maxZ; i++)
                {
                    layerCounts[i] = 0;
                }

                for (int i = 0; i < map.spriteCount; i++)
                {
                    layerOrder[map.sprites[i].layer][layerCounts[map.sprites[i].layer]] = i;
                    layerCounts[map.sprites[i].layer]++;
                }

                mapState = 3;
                inputMask     = 0;

                // The camera centres the hero using half the canvas, 88 and 104, clamped inside
                // the map. A hero at (300, 50) on a 640 by 320 map gets camera (212, 0). Small
                // stages and battle keep the camera at 0.
                if (map.sprites != null && map.rootIndex != -1 && stageId != 0 && stageId != 1 && stageId != 8)
                {
                    cameraX = Math.min(Math.max (0, map.sprites[map.rootIndex].posX - 88),  (map.cols << cellShiftX) - CANVAS_W);
                    cameraY  = Math.min(Math.max (0, map.sprites[map.rootIndex].posY - 104),  (map.rows << cellShiftY) - CANVAS_H);
                    viewRect[0] = cameraX;
                    viewRect[1] = cameraY;
                }
                else
                {
                    cameraX  = 0;
                    cameraY = 0;
                    viewRect[0]   = 0;
                    viewRect[1]   = 0;
                }
            }

            stageInit = 6;
        }

        // Steps 6 to 10 take one update each; at 10 the next scene is requested.
        if (loadMode == 1)      //地图行走
        {
            if (stageInit == 6)
            {
                // Track 3 plays while walking, 1 on the world map and 2 in battle.
                app.music = new MusicPlayer (3);
                app.musicTrack = 3;
                stageType  = stageId;

                if (boardImg == null)
                {
                    boardImg  = app.imageCache.load ("dhk");
                }

                // A position saved before a battle puts the hero back where it started; returnPos
                // stays set until a world map load clears it.
                if (returnPos[0] != 0)
                {
                    map.sprites[map.rootIndex].posX   = returnPos[0];
                    map.sprites[map.rootIndex].posY   = returnPos[1];
                }

                // Only stage 2 and stages above 4 have random encounters. The step limit is
                // randomInt(50) raised to at least 30, giving 30 to 49 steps. stepCount restarts
                // with every such load.
                if (stageId > 4 || stageId == 2)
                {
                    stepCount = 0;
                    encounterSteps = randomInt (50);

                    if (encounterSteps < 30)
                    {
                        encounterSteps = 30;
                    }
                }

                if (app.music != null)
                {
                    // The new player takes the current volume.
                    app.music.setLevel (app.volume);
                }
            }

            if (stageInit < 10)
            {
                stageInit++;
            }
            else
            {
                nextScreen  = 41;
            }
        }
        else if (loadMode == 0)      //世界地图
        {
            if (stageInit == 6)
            {
                app.music = new MusicPlayer (1);
                app.musicTrack   = 1;

                // Returning to the world map clears popups and flags, the win count and the battle
                // return position.
                lockFlag    = 0;
                quitFlag   = 0;
                popupOpen   = 0;
                yesNo      = 0;
                winCount     = 0;
                // The heroes start at 100 and 200 HP, matching the "/100" and "/200" maxima in
                // paintBattle.
                heroHp[0]   = 100;
                heroHp[1]   = 200;
                returnPos[0]  = 0;
                returnPos[1]  = 0;
                worldMapImage   = app.imageCache.load ("LV1");
                mapLabelImage   = app.imageCache.load ("xishiwenzi");

                if (app.music != null)
                {
                    app.music.setLevel (app.volume);
                }
            }

            if (stageInit < 10)
            {
                stageInit++;
            }
            else
            {
                nextScreen  = 47;
            }
        }
        else if (loadMode == 2)      //战斗
        {
            if (stageInit == 6)
            {
                app.music = new MusicPlayer (2);
                app.musicTrack   = 2;
                // Battle images are loaded here and dropped again by the next walking load.
                commandImage  = app.imageCache.load ("ZD");
                heroImage  = app.imageCache.load ("xg1");
                imgHit  = app.imageCache.load ("xg2");
                imgSpecial  = app.imageCache.load ("xg3");
                unitImgs[0]  = app.imageCache.load ("lc_zd");
                unitImgs[1]  = app.imageCache.load ("dj_zd");
                deathImage  = app.imageCache.load ("sw");
                // randomInt(5) gives 0 to 4 and 0 becomes 2, so 1 to 4 enemies. placeEnemies has
                // only 4 slots and needs at most 4.
                unitCount   = randomInt (5);

                if (unitCount == 0)
                {
                    unitCount = 2;
                }

                enemyTurn = -1;
                // placeEnemies runs here during loading, before initBattle runs for screen 46.
                // initBattle then sets unit types over the zeros placeEnemies leaves.
                placeEnemies();

                if (app.music != null)
                {
                    app.music.setLevel (app.volume);
                }
            }

            if (stageInit < 10)
            {
                stageInit++;
            }
            else
            {
                nextScreen = 46;
            }
        }

        return -1;
    }

    private void paintLoading (Graphics g)
    {
        g.setClip (0, 0, CANVAS_W, CANVAS_H);
        g.setColor (0x000000);
        g.fillRect (0, 0, CANVAS_W, CANVAS_H);

        g.setColor (0xff0000);
        g.drawString ("Loading...", 80, 114, Graphics.BOTTOM | Graphics.HCENTER);

        // Paint raises the counter only up to 5; the steps are described at initLoad.
        if (stageInit < 5)
        {
            stageInit++;
        }
    }

    // ==========================================
    //     48 商店
    // ==========================================

    /** 进入商店：载入货物并重置光标 */
    private void initShop()
    {
        // The stock is recopied from SHOP_STOCK on each visit.
        for (int i = 0; i < 36; i++)
        {
            shopStock[i] = GameConstants.SHOP_STOCK[i];
        }

        menuIndex   = 0;
        shopTab = 0;
        // resultMode 1 makes paintResults show the coin sale. showStock 1 makes paintPanel list
        // shopStock instead of the inventory.
        resultMode  = 1;
        messageCode = 0;
        lowerText  = new TextLayout();
        // Trade messages wrap within 120 by 60.
        lowerText.setSize (120, 60);
        tradeAction  = 0;
        row    = 0;
        shopPhase = 0;
        tradeCount  = 1;
        // loadMode 3 marks the shop; the next load request overwrites it.
        loadMode   = 3;
        showStock = 1;
    }

    private int updateShop()
    {
        if (app.musicOn && app.musicPhase != 1)
        {
            app.music.setActive (true);
            app.musicPhase = 1;
        }

        return -1;
    }

    private void paintShop (Graphics g)
    {
        g.setColor (0x000000);
        g.fillRect (0, 0, CANVAS_W, CANVAS_H);

        // Top menu: two text lines in a box with a frame around the current one.
        if (shopTab == 0 || shopTab == 1)
        {
            paintBox (g);
            g.setColor (0x000000);
            g.drawString ("\u4e70\u5356\u9053\u5177", 60, 80, 0);
            g.drawString ("\u8fdb\u5165\u6362\u94b1", 60, 108, 0);

            g.setColor (0x5d1800);

            if (shopTab == 0)      g.drawRect (56, 77, 70, 22);
            else if (shopTab == 1) g.drawRect (56, 105, 70, 22);
        }

        // Trade draws the item panel with the trade window over it.
        if (shopTab == 2)      //买卖物品
        {
            paintPanel (g);
            paintTradePanel (g);
        }

        if (shopTab == 3)      //出售钱币
        {
            paintResults (g);
        }
    }

    private void handleShopKeys()
    {
        switch (GameCanvas.key)
        {
            case GameConstants.KEY_SOFT_LEFT:
                app.menuScene.selectedItem = 1;
                nextScreen = 3;
                break;

            case GameConstants.KEY_UP:
                // In trade, up and down only switch rows while the window is open; in the top menu
                // up selects the first choice.
                if (shopTab == 2)
                {
                    if (shopPhase == 1)
                    {
                        if (row == 0)
                        {
                            row = 1;
                            break;
                        }

                        row = 0;
                    }
                    break;
                }

                if (shopTab == 1)
                {
                    shopTab = 0;
                }
                break;

            case GameConstants.KEY_LEFT:
                if (shopTab == 2)
                {
                    if (shopPhase == 0)
                    {
                        if (menuIndex > 0)
                        {
                            menuIndex--;
                            break;
                        }

                        if (menuIndex == 0)
                        {
                            reorderInventory ((byte)0);
                        }
                        break;
                    }

                    // On the count row left steps down and wraps from 1 to 9; on the action row
                    // left and right both toggle buy and sell.
                    if (row == 0)
                    {
                        if (tradeCount > 1)
                        {
                            tradeCount--;
                            break;
                        }

                        tradeCount = 9;
                        break;
                    }

                    if (tradeAction == 0)
                    {
                        tradeAction = 1;
                        break;
                    }

                    tradeAction = 0;
                    break;
                }

                if (shopTab == 3 && sellChoice == 2)
                {
                    sellChoice = 1;
                }
                break;

            case GameConstants.KEY_CENTER:
                if (shopTab == 2)
                {
                    // Confirm on a tradable item opens the window with a count of 1; type 12
                    // entries stay closed.
                    if (shopPhase == 0 && shopStock[menuIndex * 3] != 12)
                    {
                        shopPhase = 1;
                        tradeCount = 1;
                    }

                    // Trades only when the action row is selected.
                    if (row == 1)
                    {
                        // owned is passed as the requested count; tradeItem adds current holdings
                        // to it for the limit of 9.
                        tradeItem (tradeAction, tradeCount,
                                 GameConstants.ITEM_PRICES[shopStock[menuIndex * 3]],
                                 tradeCount);
                    }
                    break;
                }

                if (shopTab != 0 && shopTab != 1)
                {
                    // The first confirm in the coin sale moves from the summary to the question.
                    if (shopTab == 3 && sellChoice == 0)
                    {
                        sellChoice = 1;
                        break;
                    }

                    if (sellChoice == 1)      // 卖出全部钱币
                    {
                        // With 2, 0, 1 and 3 coins this adds 60 + 0 + 50 + 300 = 410 money, and
                        // all counts clear.
                        money += coinCounts[0] * 30 + coinCounts[1] * 10 + coinCounts[2] * 50 + coinCounts[3] * 100;

                        for (int i = 0; i < 4; i++)
                        {
                            coinCounts[i] = 0;
                        }

                        sellChoice  = 0;
                        shopTab  = 0;
                        break;
                    }

                    // No closes the question without selling.
                    if (sellChoice == 2)
                    {
                        sellChoice = 0;
                        shopTab = 0;
                    }
                    break;
                }

                // Confirm on the first choice opens trade, on the second the coin sale.
                if (shopTab == 0)
                {
                    shopTab = 2;
                    break;
                }

                if (shopTab == 1)
                {
                    shopTab = 3;
                }
                break;

            case GameConstants.KEY_RIGHT:
                if (shopTab == 2)
                {
                    if (shopPhase == 0)
                    {
                        if (menuIndex < 3)
                        {
                            menuIndex++;
                            break;
                        }

                        if (menuIndex == 3)
                        {
                            reorderInventory ((byte)1);
                        }
                        break;
                    }

                    if (row == 0)
                    {
                        if (tradeCount < 9)
                        {
                            tradeCount++;
                            break;
                        }

                        tradeCount = 1;
                        break;
                    }

                    if (tradeAction == 0)
                    {
                        tradeAction = 1;
                        break;
                    }

                    tradeAction = 0;
                    break;
                }

                if (shopTab == 3 && sellChoice == 1)
                {
                    sellChoice = 2;
                }
                break;

            case GameConstants.KEY_DOWN:
                if (shopTab == 2)
                {
                    if (shopPhase == 1)
                    {
                        if (row == 0)
                        {
                            row = 1;
                            break;
                        }

                        row = 0;
                    }
                    break;
                }

                if (shopTab == 0)
                {
                    shopTab = 1;
                }
                break;

            case GameConstants.KEY_POUND:
                // # closes the trade window, clearing row, action and message, or from item
                // selection returns to the top menu.
                if (shopTab == 2)
                {
                    if (shopPhase == 0)
                    {
                        shopTab = 0;
                        break;
                    }

                    if (shopPhase > 0)
                    {
                        row  = 0;
                        tradeAction = 0;
                        messageCode    = 0;
                        shopPhase--;
                    }
                    break;
                }

                // The coin sale ignores #.
                if (shopTab != 1 && shopTab != 0)
                {
                    break;
                }

                // Leaving from the top menu sets shopState 1, so updateWalk, which opens the
                // shop only at 3, stops doing so. showStock 0 puts the panel back on the
                // inventory.
                shopState = 1;
                showStock = 0;
                menuIndex = 0;
                nextScreen = 41;
                break;

            default:
                break;
        }
    }

    // ==========================================
    //           46 战斗
    // ==========================================

    /** 进入战斗：重置回合状态并生成敌方单位 */
    private void initBattle()
    {
        // Each battle starts with a 20 percent escape chance.
        escapeChance    = 20;

        // Clears HP, type, kill counts and death positions for all five enemy entries.
        for (int i = 0; i < 5; i++)
        {
            killCounts[i]      = 0;
            enemyHp[i]    = 0;
            enemyTypes[i] = 0;
            deadPos[i * 2] = 0;
            deadPos[i * 2 + 1] = 0;
        }

        menuIndex   = 0;
        groupAttack    = 0;
        deathTimer = 0;
        commandMenu = 0;
        targetMode = 0;
        itemMode = 0;
        // No side acts yet; updateBattle picks one on its next idle frame.
        actingSide      = 2;
        targetIndex      = 0;
        resultMode    = 0;
        attackAnim   = 0;
        enemyDelay    = 0;
        sideDone[0]  = 0;
        sideDone[1]  = 0;

        // With exactly 20 wins on stage 7 the battle is a single type 6 enemy at a fixed spot, its
        // HP at STAGE_DATA[31], which fits the type times 5 plus 1 rule below.
        if (winCount == 20 && stageType == 7)
        {
            enemyTypes[0]  = 6;
            enemyHp[0]   = GameConstants.STAGE_DATA[31];
            unitCount      = 1;
            enemyPos[0]   = 34;
            enemyPos[1]   = 139;
        }
        else
        {
            for (int i = 0; i < unitCount; i++)
            {
                // Enemy types are drawn again until at least 2, because types 0 and 1 are the
                // heroes in drawUnit. Stages above 4 give types 2 to 5, stage 2 gives 2 to 3,
                // and other stages keep type 0.
                if (stageType > 4)
                {
                    enemyTypes[i] = randomInt (6);

                    while (enemyTypes[i] < 2)
                    {
                        enemyTypes[i] = randomInt (6);
                    }
                }
                else if (stageType == 2)
                {
                    enemyTypes[i] = randomInt (4);

                    while (enemyTypes[i] < 2)
                    {
                        enemyTypes[i] = randomInt (4);
                    }
                }

                if (enemyTypes[i] > 1)
                {
                    // STAGE_DATA holds five values per type: type times 5 is the damage an enemy
                    // deals and type times 5 plus 1 its HP. Type 3 reads its HP from index 16.
                    enemyHp[i] = GameConstants.STAGE_DATA[enemyTypes[i] * 5 + 1];
                }
            }
        }

        // showStock 0 makes paintPanel list the inventory, compacted so the first slots hold
        // items.
        showStock   = 0;

        if (showStock == 0)
        {
            compactInventory();
        }
    }

    private int updateBattle()
    {
        if (app.musicOn && app.musicPhase != 1)
        {
            app.music.setActive (true);
            app.musicPhase = 1;
        }

        // Counts idle effect sprites (pendingAnim 0) into idleSpriteCount. With fewer than 6 idle,
        // an effect is still playing and the turn logic waits. The count restarts at 0 every frame.
        for (int i = 0; i < map.spriteCount; i++)
        {
            if (map.sprites[i].pendingAnim == 0)      idleSpriteCount++;
        }

        if (idleSpriteCount >= 6)      effectBusy  = 0;
        else              effectBusy = 1;

        idleSpriteCount = 0;

        if (effectBusy == 0)
        {
            // blinkTick wraps to 0 after 2520.
            if (blinkTick < 2520)
            {
                blinkTick++;
            }
            else
            {
                blinkTick  = 0;
            }

            // While an enemy attack delay runs no turn begins; a delay of 5 takes five idle frames
            // to clear.
            if (enemyDelay > 1)
            {
                enemyDelay--;
            }
            else
            {
                // A fallen hero's side is marked done so turns skip it. Side 0 goes with hero 1
                // and side 1 with hero 0, as in defend and the healing items; the cursor moves to
                // side 1 when hero 1 falls.
                if (heroHp[1] <= 0 && sideDone[0] == 0)
                {
                    targetIndex = 1;
                    sideDone[0] = 1;
                }

                if (heroHp[0] <= 0 && sideDone[1] == 0)
                {
                    sideDone[1] = 1;
                }

                // A side's turn begins when no side is acting (2), no death effect runs and the
                // side under the cursor has not acted. commandMenu 1 makes paintCommandMenu draw
                // the opening icon.
                if (actingSide == 2 && deathTimer == 0 &&
                        (targetIndex == 0 && sideDone[0] == 0 || targetIndex == 1 && sideDone[1] == 0))
                {
                    actingSide  = targetIndex;

                    if (itemMode == 0 && commandMenu == 0 && targetMode == 0)
                    {
                        commandMenu  = 1;
                        commandIndex   = 0;
                    }
                }

                enemyDelay = 0;
            }

            // A group attack finishes once the death effect and the strike have both ended.
            if (deathTimer <= 0 && attackAnim <= 0 && groupAttack == 2)
            {
                groupAttack  = 0;
            }

            // attackAnim falls only while effects are idle; at 0, hitIndex returns to 0.
            if (attackAnim > 0)
            {
                attackAnim--;
            }
            else
            {
                if (deathTimer <= 0)
                {
                    attackAnim  = 0;
                }

                hitIndex = 0;
            }

            // Defense bonuses reset at the start of each round, while side 0 is selected and
            // hasn't acted.
            if (targetIndex == 0 && sideDone[0] == 0)
            {
                defenseBonus[0] = 0;
                defenseBonus[1] = 0;
            }
        }

        // Dead units are removed before visibility is updated. In battle, updateVisibility only
        // advances effect sprites.
        removeDeadUnits();
        updateVisibility();

        // Both heroes down sends 12 to the caller.
        if (heroHp[0] == 0 && heroHp[1] == 0)
        {
            nextScreen = 12;
        }

        return -1;
    }

    private void paintBattle (Graphics g)
    {
        // Map, then enemies and heroes, then the command menu; the item panel and results draw
        // over them.
        paintMap(g);
        paintUnits(g);
        paintCommandMenu(g);

        if (itemMode == 1)
        {
            paintPanel(g);
        }

        // Results show once the last enemy is gone and its animations end, the same test the
        // confirm key uses.
        if (unitCount <= 0 && deathTimer == 0 && attackAnim == 0)
        {
            paintResults(g);
        }

        g.setColor (0xff0000);
        // The HP figures end at x 166 inside the clip.
        g.setClip  (66, 5, 110, 50);
        g.drawString ("\u82b1\u6728\u5170", 66, 5, 0);
        g.drawString (heroHp[0] + "/100", 166, 5, Graphics.TOP | Graphics.RIGHT);
        g.drawString ("\u88f4\u5b9d\u5b9d", 66, 25, 0);
        g.drawString (heroHp[1] + "/200", 166, 25, Graphics.TOP | Graphics.RIGHT);
    }

    private void handleBattleKeys()
    {
        switch (GameCanvas.key)
        {
            case GameConstants.KEY_SOFT_LEFT:
                app.menuScene.selectedItem = 1;
                nextScreen = 3;
                break;

            case GameConstants.KEY_UP:
                // With no menu, up and down switch between the two sides; with the menu up they
                // cycle the four commands, up adding and down subtracting; while targeting they
                // cycle through the enemies.
                if (itemMode == 0)
                {
                    if (commandMenu == 0 && targetMode == 0)
                    {
                        if (targetIndex == 1)
                        {
                            targetIndex = 0;
                        }
                        break;
                    }

                    if (commandMenu == 2 && targetMode == 0)
                    {
                        if (commandIndex < 3)
                        {
                            commandIndex++;
                            break;
                        }

                        commandIndex = 0;
                        break;
                    }

                    if (commandMenu == 0 && targetMode == 1)
                    {
                        if (targetIndex < unitCount - 1)
                        {
                            targetIndex++;
                            break;
                        }

                        targetIndex = 0;
                    }
                    break;
                }

                // While choosing who to heal, up and down toggle the two sides.
                if (itemMode == 2)
                {
                    if (targetIndex == 0)
                    {
                        targetIndex = 1;
                        break;
                    }

                    targetIndex = 0;
                    break;
                }

                // While aiming a single-target item, they cycle the enemies.
                if (itemMode == 3)
                {
                    if (targetIndex < unitCount - 1)
                    {
                        targetIndex++;
                        break;
                    }

                    targetIndex = 0;
                }
                break;

            case GameConstants.KEY_LEFT:
                if (itemMode == 1)
                {
                    if (menuIndex > 0)
                    {
                        menuIndex--;
                        break;
                    }

                    if (menuIndex == 0)
                    {
                        reorderInventory ((byte)0);
                    }
                }
                break;

            case GameConstants.KEY_CENTER:
                // After victory, confirm counts the win and reloads the walking stage kept in
                // stageType.
                if (unitCount <= 0 && deathTimer == 0 && attackAnim == 0)      // 战斗胜利，返回地图
                {
                    winCount++;
                    loadMode  = 1;
                    stageId    = stageType;
                    nextScreen  = 40;
                    break;
                }

                if (itemMode == 0)
                {
                    // Attack needs a target first: the menu hides and targeting begins at enemy 0.
                    if (commandMenu == 2 && targetMode == 0)
                    {
                        if (commandIndex == 0)
                        {
                            commandMenu = 0;
                            targetMode = 1;
                            targetIndex = 0;
                        }
                    }
                    else if (commandMenu == 0 && targetMode == 1 && commandIndex == 0)
                    {
                        // Confirm while targeting strikes, ends the side's turn and clears
                        // targeting.
                        runCommand (commandIndex);
                        finishSide();
                        targetMode = 0;
                        commandMenu = 0;
                        targetIndex = 0;
                    }

                    // Defend, escape and items act straight from the menu; after an attack
                    // commandIndex is still 0, so this breaks.
                    if (commandIndex != 3 && commandIndex != 2 && commandIndex != 1)
                    {
                        break;
                    }

                    runCommand (commandIndex);
                    break;
                }

                // With the panel or an item target open, confirm passes the slot's item to
                // useItem, which reads itemMode to decide whether to pick a target or apply.
                useItem (inventory[menuIndex * 3]);
                break;

            case GameConstants.KEY_RIGHT:
                if (itemMode == 1)
                {
                    if (menuIndex < 3)
                    {
                        menuIndex++;
                        break;
                    }

                    if (menuIndex == 3)
                    {
                        reorderInventory ((byte)1);
                    }
                }
                break;

            case GameConstants.KEY_DOWN:
                if (itemMode == 0)
                {
                    if (commandMenu == 0 && targetMode == 0)
                    {
                        if (targetIndex == 0)
                        {
                            targetIndex = 1;
                        }
                        break;
                    }

                    if (commandMenu == 2 && targetMode == 0)
                    {
                        if (commandIndex > 0)
                        {
                            commandIndex--;
                            break;
                        }

                        commandIndex = 3;
                        break;
                    }

                    if (commandMenu == 0 && targetMode == 1)
                    {
                        if (targetIndex > 0)
                        {
                            targetIndex--;
                            break;
                        }

                        targetIndex = unitCount - 1;
                    }
                    break;
                }

                if (itemMode == 2)
                {
                    if (targetIndex == 0)
                    {
                        targetIndex = 1;
                        break;
                    }

                    targetIndex = 0;
                    break;
                }

                if (itemMode == 3)
                {
                    if (targetIndex > 0)
                    {
                        targetIndex--;
                        break;
                    }

                    targetIndex = unitCount - 1;
                }
                break;

            case GameConstants.KEY_POUND:
                // # works only for the acting side and never during an enemy attack delay.
                if (sideDone[0] == 0 && actingSide == 0 && enemyDelay == 0 ||
                        sideDone[1] == 0 && actingSide == 1 && enemyDelay == 0)
                {
                    if (itemMode == 0)
                    {
                        // Targeting backs out to the command menu, and the cursor returns to the
                        // acting side.
                        if (commandMenu == 0 && targetMode == 1)
                        {
                            commandMenu = 1;
                            targetMode = 0;
                        }

                        targetIndex = actingSide;
                        break;
                    }

                    // From item targeting back to the panel, dropping a pending group attack.
                    if (itemMode > 1)
                    {
                        if (groupAttack == 1)
                        {
                            targetMode = 0;
                            groupAttack = 0;
                            targetIndex = actingSide;
                        }

                        itemMode = 1;
                        break;
                    }

                    // From the panel back to the command menu.
                    if (itemMode == 1)
                    {
                        itemMode = 0;
                        commandMenu = 1;
                    }
                }
                break;

            default:
                break;
        }
    }

    // ==========================================
    //  地图
    // ==========================================

    /** 载入地图并把图集切成瓦片 */
    public void loadStageData (int index)
    {
        // The previous map is released before the new one loads.
        if (map != null)
        {
            map.release();
            map = null;
        }

        map = new LevelLoader (GameConstants.MAP_FILES[index]);

        int width = map.cellW;
        // cellShiftX and cellShiftY become log2 of the cell width and height. Cells must be powers
        // of two, since drawLayer also masks with cellW - 1. For example, 16-pixel cells give 4.
        cellShiftX = 0;
        cellShiftY = 0;

        while (width > 1)
        {
            width >>= 1;
            cellShiftX++;
        }

        int height = map.cellH;

        while (height > 1)
        {
            height >>= 1;
            cellShiftY++;
        }

        tileImages = new Image[map.tileCount];
        int tile = 0;
        int file = 0;

        // Atlas files are named in map.strings and cut in order until tileCount tiles exist.
        while (file < map.stringCount)
        {
            Image image = app.imageCache.load (map.strings[file]);

            if (image != null)
            {
                // Atlas images are cut as if 256 pixels wide. Tiles are taken row by row and
                // numbered on across all atlas files up to map.tileCount. For example, with
                // 16-pixel cells a row holds 16 tiles, and tile 20 of a file comes from (64, 16).
                int cols = 256 >> cellShiftX;
                int rows = image.getHeight() >> cellShiftY;
                int k = 0;

                for (; k < cols * rows && tile < map.tileCount; tile++, k++)
                {
                    tileImages[tile] = Image.createImage (map.cellW, map.cellH);
                    tileImages[tile].getGraphics().drawImage (image, -(k % cols << cellShiftX), -(k / cols << cellShiftY), Graphics.TOP | Graphics.LEFT);
                }

                file++;
                continue;
            }

            // 图集缺失时余下瓦片用白块代替
            for (; tile < map.tileCount; tile++)
            {
                tileImages[tile] = Image.createImage (map.cellW, map.cellH);
                Graphics g = tileImages[tile].getGraphics();
                g.setColor (0xffffff);
                g.fillRect (0, 0, map.cellW, map.cellH);
            }

            break;
        }
    }

    public int randomInt (int maxNumber)     //生成随机数
    {
        // The remainder lies between -(maxNumber - 1) and maxNumber - 1, so its absolute value
        // gives 0 to maxNumber - 1; randomInt(5) gives 0 to 4. maxNumber must be positive.
        return Math.abs (GameCanvas.random.nextInt() % maxNumber);
    }

    public void setSpriteAnim (int index, byte anim)
    {
        // animState is stored for every sprite, but only sprites with typeId 0 or above switch
        // animation, and only for values 0 to 5. paintMap draws sprites with animState 0 to 4
        // only.
        map.sprites[index].animState = anim;

        if (map.sprites[index].typeId >= 0)
        {
            if (anim == 0)
            {
                map.sprites[index].setAnimation(0);
            }
            else if (anim == 1)
            {
                map.sprites[index].setAnimation(1);
            }
            else if (anim == 2)
            {
                map.sprites[index].setAnimation(2);
            }
            else if (anim == 3)
            {
                map.sprites[index].setAnimation(3);
            }
            else if (anim == 4)
            {
                map.sprites[index].setAnimation(4);
            }
            else if (anim == 5)
            {
                map.sprites[index].setAnimation(5);
            }
        }
    }

    private void drawLayer (Graphics g, int layer)
    {
        // Starts left of 0 by the camera's offset inside its cell so tiles line up; camera x 37
        // with 16-pixel cells starts at column 2 drawn at x -5.
        drawX  = - (cameraX & (map.cellW - 1));

        // The loop runs to the column holding the camera's right edge, so the partly shown last
        // cell is drawn; in the example, columns 2 to 13.
        for (int col = cameraX >> cellShiftX; col <= cameraX + CANVAS_W >> cellShiftX; col++)
        {
            drawY  = - (cameraY & (map.cellH - 1));

            for (int rowIndex = cameraY >> cellShiftY; rowIndex <= cameraY + CANVAS_H >> cellShiftY; rowIndex++)
            {
                // Cells outside this layer's size are skipped, but drawY still moves so later rows
                // stay aligned.
                if (col >= 0 && col < map.layerCols[layer] && rowIndex >= 0 && rowIndex < map.layerRows[layer])
                {
                    tileId  = map.getCell (layer, col, rowIndex);

                    if (tileId != -1)
                    {
                        // The clip keeps each tile inside its cell.
                        g.setClip (drawX, drawY, map.cellW, map.cellH);

                        // Only the low 14 bits of a cell value index tileImages, and -1 is an
                        // empty cell. An index at or past map.tileCount draws a red outline and is
                        // logged.
                        if ((tileId & 0x3fff) < map.tileCount)
                        {
                            g.drawImage (tileImages[tileId & 0x3fff], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                        else
                        {
                            g.setColor (0xff0000);
                            g.drawRect (drawX, drawY, map.cellW, map.cellH);
                            System.out.println ("Map ID error: " + (tileId & 0x3fff) + "/" + map.tileCount +
                                                " at (" + col + "," + rowIndex + ") on layer " + layer);
                        }
                    }
                }

                drawY  += map.cellH;
            }

            drawX  += map.cellW;
        }
    }

    /** 按方向键移动主角 */
    public void moveHero()
    {
        map.sprites[map.rootIndex].update();

        // Half the hit box keeps the hero's centre off the map edge.
        int[] box = map.sprites[map.rootIndex].getHitBox();
        int halfW = box[2] >> 1;
        int halfH = box[3] >> 1;

        // Opposite keys cancel: with up and down both held the masked value is 5, so neither
        // moves; left and right with mask 0xa work the same way.
        if ((inputMask & 5) == 1)      // 向上
        {
            // Facing and animation change only on a new direction, so holding a key doesn't
            // restart the walk cycle. Up uses animation 3, right 1, down 4 and left 2.
            if (map.sprites[map.rootIndex].state != 0)
            {
                map.sprites[map.rootIndex].state = 0;
                setSpriteAnim (map.rootIndex, (byte)3);
            }

            // A step is speed pixels long, cut by limitMove at obstacle tiles. Near a map edge
            // the hero's centre is clamped to half the hit box from that edge.
            if (map.sprites[map.rootIndex].posY <= map.sprites[map.rootIndex].speed + halfH)
                map.sprites[map.rootIndex].posY = halfH;
            else      map.sprites[map.rootIndex].posY -= limitMove (map.sprites[map.rootIndex].getHitBox(), 0, map.sprites[map.rootIndex].speed);

            // Exits and encounter steps are checked after each direction moves, so two held
            // directions check twice in one frame.
            checkTransition();
        }

        if ((inputMask & 0xa) == 2)      // 向右
        {
            if (map.sprites[map.rootIndex].state != 1)
            {
                map.sprites[map.rootIndex].state = 1;
                setSpriteAnim (map.rootIndex, (byte)1);
            }

            // On a 640-pixel map with speed 4 and half width 8, the hero snaps to x 632 once it
            // reaches 628.
            if (map.sprites[map.rootIndex].posX >= (map.cols << cellShiftX) - map.sprites[map.rootIndex].speed - halfW)
                map.sprites[map.rootIndex].posX = (map.cols << cellShiftX) - halfW;
            else      map.sprites[map.rootIndex].posX += limitMove (map.sprites[map.rootIndex].getHitBox(), 1, map.sprites[map.rootIndex].speed);

            checkTransition();
        }

        if ((inputMask & 5) == 4)      // 向下
        {
            if (map.sprites[map.rootIndex].state != 2)
            {
                map.sprites[map.rootIndex].state  = 2;
                setSpriteAnim (map.rootIndex, (byte)4);
            }

            if (map.sprites[map.rootIndex].posY >= (map.rows << cellShiftY) - map.sprites[map.rootIndex].speed - halfH)
                map.sprites[map.rootIndex].posY = (map.rows << cellShiftY) - halfH;
            else      map.sprites[map.rootIndex].posY += limitMove (map.sprites[map.rootIndex].getHitBox(), 2, map.sprites[map.rootIndex].speed);

            checkTransition();
        }

        if ((inputMask & 0xa) == 8)      // 向左
        {
            if (map.sprites[map.rootIndex].state != 3)
            {
                map.sprites[map.rootIndex].state   = 3;
                setSpriteAnim (map.rootIndex, (byte)2);
            }

            if (map.sprites[map.rootIndex].posX <= map.sprites[map.rootIndex].speed + halfW)
                map.sprites[map.rootIndex].posX = halfW;
            else      map.sprites[map.rootIndex].posX -= limitMove (map.sprites[map.rootIndex].getHitBox(), 3, map.sprites[map.rootIndex].speed);

            checkTransition();
        }
    }

    /** 走到出口时离开地图；危险区域内累计遇敌步数 */
    public void checkTransition()
    {
        // On stages above 4, an exit leaves only after REQUIRED_WINS[stageSetIndex] wins, and
        // leaving moves stageSetIndex on. Otherwise the leave popup opens, unless quitFlag shows
        // it was just refused. Other stages exit freely to the world map.
        if (inExitZone (stageId) == 1)
        {
            if (stageType > 4)
            {
                if (quitFlag == 0)
                {
                    if (winCount >= GameConstants.REQUIRED_WINS[stageSetIndex])
                    {
                        leaving  = 1;
                        stageSetIndex++;
                        loadMode    = 0;
                        stageId    = -1;
                        nextScreen = 40;
                    }
                    else
                    {
                        popupOpen = 1;
                    }
                }
            }
            else
            {
                leaving = 1;
                loadMode = 0;
                stageId = -1;
                nextScreen = 40;
            }
        }
        else if (quitFlag != 0)
        {
            quitFlag = 0;
        }

        // Encounter steps count only after progress 2, on stage 2 and stages 5 to 7, one step per
        // call.
        if (progress > 2 && (stageId == 2 || stageId > 4))      countEncounterStep();
    }

    /** 相机跟随主角 */
    public void followCamera()
    {
        // The hero moves freely from 58 to 117 pixels across and 69 to 138 down the view before
        // the camera follows. A hero at x 300 with the camera at 150 passes 267, so the camera
        // moves to 183, clamped to the map's right edge.
        if (map.sprites[map.rootIndex].posX > cameraX + 117 && cameraX < (map.cols << cellShiftX) - CANVAS_W)
            cameraX = Math.min ((map.cols << cellShiftX) - CANVAS_W, map.sprites[map.rootIndex].posX - 117);
        else if (map.sprites[map.rootIndex].posX < cameraX + 58 && cameraX > 0)
            cameraX = Math.max (0, map.sprites[map.rootIndex].posX - 58);

        if (map.sprites[map.rootIndex].posY > cameraY + 138 && cameraY < (map.rows << cellShiftY) - CANVAS_H)
            cameraY   = Math.min ((map.rows << cellShiftY) - CANVAS_H, map.sprites[map.rootIndex].posY - 138);
        else if (map.sprites[map.rootIndex].posY < cameraY + 69 && cameraY > 0)
            cameraY  =  Math.max (0, map.sprites[map.rootIndex].posY - 69);

        // The view rectangle follows the camera so updateVisibility tests against what is shown.
        viewRect[0] = cameraX;
        viewRect[1] = cameraY;
    }

    /** 更新各精灵是否可见 */
    public void updateVisibility()
    {
        for (int i = 0; i < map.spriteCount; i++)
        {
            // In battle, only effect sprites with pendingAnim 1 update and show; others keep their
            // state.
            if (stageId == 8)
            {
                if (map.sprites[i].pendingAnim == 1)
                {
                    map.sprites[i].update();
                    map.sprites[i].visible = true;
                }
            }
            else
            {
                // Other sprites show while their attack box meets the view; the hero's own flag is
                // left as it is.
                if (i != map.rootIndex)
                {
                    if (collides (map.sprites[i].getAttackBox(), viewRect) > 0)
                    {
                        map.sprites[i].visible = true;
                    }
                    else
                    {
                        map.sprites[i].visible = false;
                    }
                }

                // Story overrides for type 1 sprites: hidden on stage 2 after progress 2 and on
                // stage 1 before progress 3, shown on stage 1 after progress 3; at progress 3 on
                // stage 1 the view test decides.
                if (stageId == 2 && progress > 2 && map.sprites[i].typeId == 1 ||
                        stageId == 1 && progress < 3 && map.sprites[i].typeId == 1)
                    map.sprites[i].visible = false;

                if (stageId == 1 && progress > 3 && map.sprites[i].typeId == 1)
                    map.sprites[i].visible = true;
            }
        }
    }

    /** 返回在给定方向上不撞到障碍瓦片时最多可移动的距离 */
    public int limitMove (int[] box, int direction, int distance)
    {
        // A sprite without a hit box moves the full distance.
        if (box == null)      return distance;

        int result = distance;
        int left;
        int right;
        int top;
        int bottom;

        // Builds the strip the box would sweep: distance pixels past its leading edge, as wide or
        // tall as the box.
        switch (direction)
        {
            case 0:     // 上
                left  = box[0];
                right  = box[0] + box[2];
                top  = box[1] - distance;
                bottom  = box[1];
                break;

            case 1:     // 右
                left  = box[0] + box[2];
                right  = box[0] + box[2] + distance;
                top  = box[1];
                bottom  = box[1] + box[3];
                break;

            case 2:     // 下
                left  = box[0];
                right  = box[0] + box[2];
                top  = box[1] + box[3];
                bottom  = box[1] + box[3] + distance;
                break;

            case 3:     // 左
                left  = box[0] - distance;
                right  = box[0];
                top  = box[1];
                bottom  = box[1] + box[3];
                break;

            default:
                return distance;
        }

        // Every cell in the strip with tile value 1 cuts the result so the box stops at that
        // cell's edge. Moving up 4 from box top 50 with 16-pixel cells covers y 46 to 49; a
        // blocking row 2 ends at 48, so the result is 4 - (48 - 46) = 2.
        for (int col = left >> cellShiftX; col <= right - 1 >> cellShiftX; col++)
        {
            for (int rowIndex = top >> cellShiftY; rowIndex <= bottom - 1 >> cellShiftY; rowIndex++)
            {
                if (map.getTile (col, rowIndex) == 1)      // 障碍
                {
                    switch (direction)
                    {
                        case 0:
                            result = Math.min (result, distance - ((rowIndex + 1 << cellShiftY) - top));
                            break;

                        case 1:
                            result = Math.min (result, distance - (right - (col << cellShiftX)));
                            break;

                        case 2:
                            result  = Math.min (result, distance - (bottom - (rowIndex << cellShiftY)));
                            break;

                        case 3:
                            result  = Math.min (result, distance - ((col + 1 << cellShiftX) - left));
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        return result;
    }

    /** 两个矩形相交时返回 1 */
    public byte collides (int[] a, int[] b)
    {
        if (a != null && b != null)
        {
            // Compares the distance between centres with half the summed sizes on each axis;
            // touching edges don't count. Boxes at x 0 and x 16, both 16 wide, have centres 8 and
            // 24, a gap of 16 that isn't below 16, so 0.
            if (Math.abs (a[0] + (a[2] >> 1) - b[0] - (b[2] >> 1)) < a[2] + b[2] >> 1 &&
                    Math.abs (a[1] + (a[3] >> 1) - b[1] - (b[3] >> 1)) < a[3] + b[3] >> 1)
            {
                return 1;
            }

            return 0;
        }

        return 0;
    }

    /** 可见精灵按 y、x 排序 */
    public void sortSprites()
    {
        // Exchange sort per layer: each visible entry is swapped with any later visible entry that
        // is higher, or level and further left, so visible sprites end ordered by y then x and are
        // painted back to front. Hidden entries keep their places.
        for (int z = 0; z < map.maxZ; z++)
        {
            for (int i = 0; i < layerCounts[z] - 1; i++)
            {
                if (map.sprites[layerOrder[z][i]].visible)
                {
                    for (int k = i + 1; k < layerCounts[z]; k++)
                    {
                        if (map.sprites[layerOrder[z][k]].visible &&
                                (map.sprites[layerOrder[z][i]].posY > map.sprites[layerOrder[z][k]].posY ||
                                 map.sprites[layerOrder[z][i]].posY == map.sprites[layerOrder[z][k]].posY &&
                                 map.sprites[layerOrder[z][i]].posX > map.sprites[layerOrder[z][k]].posX))
                        {
                            int temp      = layerOrder[z][i];
                            layerOrder[z][i]  = layerOrder[z][k];
                            layerOrder[z][k]  = temp;
                        }
                    }
                }
            }
        }
    }

    // ==========================================
    //  战斗单位
    // ==========================================

    /** 移除被消灭的敌方单位并结算收入 */
    public void removeDeadUnits()
    {
        for (int i = 0; i < unitCount; i++)
        {
            // A single kill settles on the frame attackAnim is 1: its loot is collected and it is
            // removed. The loop compares each index with hitIndex, so only that one enemy is
            // taken.
            if (groupAttack != 2 && i == hitIndex && attackAnim == 1 && enemyHp[hitIndex] <= 0)
            {
                collectIncome (enemyTypes[hitIndex]);
                removeUnit();
            }
        }

        // A group attack settles all its kills on that same frame.
        if (groupAttack == 2 && attackAnim == 1)
        {
            savedUnitCount = unitCount;
            hitIndex = 0;

            // Clears all death positions so the effect shows only this attack's kills.
            for (int i = 0; i < 10; i++)
            {
                deadPos[i] = 0;
            }

            for (int i = 0; i < savedUnitCount; i++)
            {
                if (enemyHp[i] <= 0)
                {
                    deadPos[i * 2] = enemyPos[i * 2];
                    deadPos[i * 2 + 1] = enemyPos[i * 2 + 1];
                    collectIncome (enemyTypes[i]);
                    unitCount--;
                }
            }

            // The death effect runs only if something died.
            if (unitCount != savedUnitCount)
            {
                deathTimer = 5;
            }

            // 把存活单位前移
            for (int i = 0; i < savedUnitCount; i++)
            {
                // HP is swapped rather than copied, so the dead value moves to the survivor's old
                // slot and a later dead index won't take that slot again.
                if (enemyHp[i] <= 0)
                {
                    for (int k = i + 1; k < savedUnitCount; k++)
                    {
                        if (enemyHp[k] > 0)
                        {
                            enemyPos[i * 2] = enemyPos[k * 2];
                            enemyPos[i * 2 + 1] = enemyPos[k * 2 + 1];
                            enemyCursor[i * 2] = enemyCursor[k * 2];
                            enemyCursor[i * 2 + 1] = enemyCursor[k * 2 + 1];
                            int temp = enemyHp[i];
                            enemyHp[i] = enemyHp[k];
                            enemyHp[k] = temp;
                            enemyTypes[i] = enemyTypes[k];
                            break;
                        }
                    }
                }
            }
        }
    }

    public void paintUnits (Graphics g)
    {
        g.setClip (0, 0, CANVAS_W, CANVAS_H);

        for (int i = 0; i < unitCount; i++)
        {
            if (groupAttack != 2)
            {
                // The struck enemy shakes: 5 right on frame 1 while alive, 5 left on frames above
                // 1.
                if (i == hitIndex && attackAnim == 1 && enemyHp[hitIndex] > 0)
                {
                    drawUnit (g, enemyTypes[i], enemyPos[i * 2] + 5, enemyPos[i * 2 + 1], -1, -1);
                }

                if (i == hitIndex && attackAnim > 1)
                {
                    if (effectBusy != 0)
                    {
                        drawUnit (g, enemyTypes[i], enemyPos[i * 2] - 5, enemyPos[i * 2 + 1], -1, -1);
                    }

                    if (attackAnim > 1 && enemyHp[hitIndex] > 0)
                    {
                        drawUnit (g, enemyTypes[i], enemyPos[i * 2] - 5, enemyPos[i * 2 + 1], -1, -1);
                    }

                    // The hit overlay shows on the first two frames of the strike, at 5 and 4.
                    if (attackAnim > 3)
                    {
                        drawClipped (g, enemyPos[i * 2] + 16, enemyPos[i * 2 + 1] + 16,
                                     imgSpecial, 0, 0, imgSpecial.getWidth(), imgSpecial.getHeight());
                    }

                    if (enemyHp[hitIndex] <= 0 && effectBusy == 0)      // 死亡特效
                    {
                        int x = enemyPos[hitIndex * 2];
                        int y = enemyPos[hitIndex * 2 + 1];
                        // The death effect is a strip of 16 by 16 frames in deathImage. Frame (5 -
                        // attackAnim) is shown while the clip rises 12 pixels per frame. For
                        // example, attackAnim 3 shows image x 32, 12 pixels above the unit.
                        g.setClip (x + 8, y - 12 * (5 - attackAnim) + 12, 16, 16);
                        g.drawImage (deathImage, x - 16 * (5 - attackAnim) + 8, y - 12 * (5 - attackAnim) + 12, 0);
                    }
                }
                else if (unitCount > 0 && enemyHp[i] >= 0)
                {
                    drawUnit (g, enemyTypes[i], enemyPos[i * 2], enemyPos[i * 2 + 1], -1, -1);
                }
            }
        }

        // A group attack shakes every remaining enemy while the strike runs.
        if (groupAttack == 2)
        {
            for (int i = 0; i < unitCount; i++)
            {
                if (attackAnim > 0)
                {
                    drawUnit (g, enemyTypes[i], enemyPos[i * 2] - 5, enemyPos[i * 2 + 1], -1, -1);
                }
            }

            if (deathTimer > 0)
            {
                // Covers the first four of the five death positions.
                for (int i = 0; i < (deadPos.length >> 1) - 1; i++)
                {
                    if (deadPos[i * 2] > 0)
                    {
                        g.setClip (deadPos[i * 2] + 8, deadPos[i * 2 + 1] - 12 * (5 - deathTimer) + 12, 16, 16);
                        g.drawImage (deathImage, deadPos[i * 2] - 16 * (5 - deathTimer) + 8,
                                     deadPos[i * 2 + 1] - 12 * (5 - deathTimer) + 12, 0);
                    }
                }

                for (int i = 0; i < unitCount; i++)
                {
                    drawUnit (g, enemyTypes[i], enemyPos[i * 2] - 5, enemyPos[i * 2 + 1], -1, -1);
                }

                // The timer falls here in paint, so the effect lasts five paints.
                deathTimer--;
            }
        }

        // Heroes draw at HERO_POSITIONS, measured up from the bottom; mode 0 is the standing frame
        // and mode 1 the frame used at 0 HP.
        if (enemyDelay == 0)
        {
            for (int i = 0; i < 2; i++)
            {
                if (heroHp[i] > 0)
                {
                    drawUnit (g, i, GameConstants.HERO_POSITIONS[i * 2], CANVAS_H - GameConstants.HERO_POSITIONS[i * 2 + 1], 0, 0);
                }
                else
                {
                    drawUnit (g, i, GameConstants.HERO_POSITIONS[i * 2], CANVAS_H - GameConstants.HERO_POSITIONS[i * 2 + 1], 1, 1);
                }
            }
        }
        else     // 被攻击的一方后退 5
        {
            for (int i = 0; i < 2; i++)
            {
                if (heroHp[i] > 0)
                {
                    if (i == attackedSide)
                    {
                        drawUnit (g, i, GameConstants.HERO_POSITIONS[i * 2] + 5, CANVAS_H - GameConstants.HERO_POSITIONS[i * 2 + 1], 0, 0);
                    }
                    else
                    {
                        drawUnit (g, i, GameConstants.HERO_POSITIONS[i * 2], CANVAS_H - GameConstants.HERO_POSITIONS[i * 2 + 1], 0, 0);
                    }
                }
                else
                {
                    drawUnit (g, i, GameConstants.HERO_POSITIONS[i * 2], CANVAS_H - GameConstants.HERO_POSITIONS[i * 2 + 1], 1, 1);
                }
            }
        }

        // Arrows show only while no enemy hit is pending and some side still has to act: over
        // every enemy while choosing a group attack, at the side cursor when not targeting, or at
        // the targeted enemy.
        if (enemyDelay == 0 && (sideDone[0] != 1 || sideDone[1] != 1))
        {
            if (groupAttack != 0 && groupAttack != 2)
            {
                if (groupAttack == 1)
                {
                    for (int i = 0; i < unitCount; i++)
                    {
                        drawArrow (g, enemyCursor[i * 2], enemyCursor[i * 2 + 1], 1);
                    }
                }
            }
            else if (targetMode == 0)
            {
                drawArrow (g, cursorPos[targetIndex * 2] + 4, cursorPos[targetIndex * 2 + 1], 1);
            }
            else
            {
                drawArrow (g, enemyCursor[targetIndex * 2], enemyCursor[targetIndex * 2 + 1], 1);
            }
        }

        // 双方都已行动：敌方依次攻击
        if (sideDone[0] == 1 && sideDone[1] == 1 && attackAnim == 0 && deathTimer == 0)
        {
            // One enemy attacks per paint whenever the delay is 0: enemyTurn steps on, a random
            // hero is chosen, and the hit is that enemy's STAGE_DATA damage less the hero's
            // defense bonus. With damage 25 and bonus 30 nothing is taken.
            if (enemyTurn < unitCount - 1)
            {
                if (enemyDelay == 0)
                {
                    enemyTurn++;
                    attackedSide  = randomInt (2);

                    // A chosen hero already down is swapped for the other.
                    if (heroHp[attackedSide] <= 0)
                    {
                        if (attackedSide == 0)      attackedSide  = 1;
                        else          attackedSide  = 0;
                    }

                    // The hit flash draws at the attacked hero.
                    if (enemyTurn >= 0)
                    {
                        g.setClip (GameConstants.HERO_POSITIONS[attackedSide * 2] - 16, CANVAS_H - GameConstants.HERO_POSITIONS[attackedSide * 2 + 1] + 8, 32, 16);
                        g.drawImage (imgHit, GameConstants.HERO_POSITIONS[attackedSide * 2] - 16, CANVAS_H - GameConstants.HERO_POSITIONS[attackedSide * 2 + 1] + 8, 0);
                    }

                    // enemyDelay 5 spaces the attacks and holds the next turn.
                    enemyDelay   = 5;

                    if (GameConstants.STAGE_DATA[enemyTypes[enemyTurn] * 5] - defenseBonus[attackedSide] > 0)
                    {
                        heroHp[attackedSide] -= GameConstants.STAGE_DATA[enemyTypes[enemyTurn] * 5] - defenseBonus[attackedSide];
                    }

                    if (heroHp[attackedSide] < 0)      heroHp[attackedSide] = 0;
                }
            }
            else
            {
                // After the last enemy, the round resets: both sides may act again, the cursor
                // returns to side 0 and enemyTurn to -1.
                targetIndex  = 0;
                sideDone[0] = 0;
                sideDone[1] = 0;
                enemyTurn = -1;
            }
        }
    }

    /**
     * Types 0 and 1 are the heroes, drawn from 24 by 40 frames of heroImage: x 0 and 24 for hero 0,
     * 48 and 72 for hero 1, with mode 1 used at 0 HP. Types 2 and 3 use rows of unitImgs[0], and
     * types 4 to 6 use columns of unitImgs[1]. Any other type draws nothing.
     */
    public void drawUnit(Graphics g, int type, int x, int y, int mode1, int mode2) {
        switch (type) {
            case 0:
                if (mode1 == 0) {
                    drawClipped(g, x + 8, y, heroImage, 0, 0, 24, 40);
                    break;
                }
                if (mode1 == 1) {
                    drawClipped(g, x + 8, y, heroImage, 24, 0, 24, 40);
                }
                break;

            case 1:
                if (mode2 == 0) {
                    drawClipped(g, x + 8, y, heroImage, 48, 0, 24, 40);
                    break;
                }
                if (mode2 == 1) {
                    drawClipped(g, x + 8, y, heroImage, 72, 0, 24, 40);
                }
                break;

            case 2:
                drawClipped(g, x, y + 8, unitImgs[0], 0, 0, 32, 16);
                break;
            case 3:
                drawClipped(g, x, y + 8, unitImgs[0], 0, 16, 32, 16);
                break;

            case 4:
                drawClipped(g, x, y - 4, unitImgs[1], 0, 0, 32, 40);
                break;
            case 5:
                drawClipped(g, x, y - 4, unitImgs[1], 32, 0, 32, 40);
                break;
            case 6:
                // Type 6 draws at y itself, without the 4-pixel lift of types 4 and 5.
                drawClipped(g, x, y, unitImgs[1], 64, 0, 32, 40);
                break;

            default:
                break;
        }
    }

    /** 给敌方单位随机分配不重复的位置 */
    public void placeEnemies() {
        // The boss fight uses fixed enemy positions from initBattle and sets only the first enemy
        // cursor here.
        if (winCount == 20 && stageType == 7) {
            for (int i = 0; i < 4; i++) {
                cursorPos[i] = GameConstants.CURSOR_POSITIONS[i];
            }

            enemyCursor[0] = 43;
            enemyCursor[1] = 127;
        } else {
            // Marks the four slots free with -1 so the loops below find the first free entry.
            for (int i = 0; i < 4; i++) {
                enemyPos[i * 2] = -1;
                slotAssign[i] = -1;
                slotCard[i] = -1;
                cursorPos[i] = GameConstants.CURSOR_POSITIONS[i];
                enemyTypes[i] = 0;
            }

            // Each enemy draws slots until one not yet in slotCard comes up, then takes the first
            // free entry of enemyPos, slotAssign and slotCard. unitCount must be at most 4, since
            // every enemy needs its own slot.
            int clashes = 1;

            for (int i = 0; i < unitCount; i++) {
                while (clashes != 0) {
                    clashes = 0;

                    int slot = randomInt(4);

                    for (int k = 0; k < 4; k++) {
                        if (slot == slotCard[k]) {
                            clashes++;
                        }
                    }

                    if (clashes == 0) {
                        for (int k = 0; k < 4; k++) {
                            if (enemyPos[k * 2] == -1) {
                                enemyPos[k * 2] = GameConstants.ENEMY_POSITIONS[slot * 2];
                                enemyPos[k * 2 + 1] = GameConstants.ENEMY_POSITIONS[slot * 2 + 1];
                                break;
                            }
                        }

                        for (int k = 0; k < 4; k++) {
                            if (slotAssign[k] == -1) {
                                slotAssign[k] = slot;
                                break;
                            }
                        }

                        for (int k = 0; k < 4; k++) {
                            if (slotCard[k] == -1) {
                                slotCard[k] = slot;
                                break;
                            }
                        }
                    }
                }

                clashes = 1;
            }

            // Enemy cursors come from CURSOR_POSITIONS after its first four values, the two side
            // cursors; slot 1 reads indices 6 and 7.
            for (int i = 0; i < unitCount; i++) {
                enemyCursor[i * 2] = GameConstants.CURSOR_POSITIONS[slotAssign[i] * 2 + 4];
                enemyCursor[i * 2 + 1] = GameConstants.CURSOR_POSITIONS[slotAssign[i] * 2 + 4 + 1];
            }
        }
    }

    public void removeUnit() {
        // The last enemy goes by shrinking the count; any other shifts each later enemy down one
        // place over hitIndex, keeping order.
        if (hitIndex == unitCount - 1)
        {
            unitCount--;
        }
        else
        {
            for (int i = hitIndex; i < unitCount; i++) {
                enemyPos[i * 2] = enemyPos[i * 2 + 2];
                enemyPos[i * 2 + 1] = enemyPos[i * 2 + 3];
                enemyCursor[i * 2] = enemyCursor[i * 2 + 2];
                enemyCursor[i * 2 + 1] = enemyCursor[i * 2 + 3];
                enemyHp[i] = enemyHp[i + 1];
                enemyTypes[i] = enemyTypes[i + 1];
            }
            unitCount--;
        }
    }

    /** 绘制战斗指令菜单 */
    public void paintCommandMenu (Graphics g)
    {
        g.setClip (0, 0, CANVAS_W, CANVAS_H);

        // commandMenu 1 draws the centre icon for one frame, then moves to 2, the full menu. Every
        // icon is a 16-pixel frame of commandImage. Frames 0 to 3 sit at the command positions, and
        // the centre icon and highlight box use frame and position pair commandIndex + 4.
        if (commandMenu == 1)
        {
            g.setClip (80, 96, 16, 16);
            g.drawImage (commandImage, 80, 96, 0);
            commandMenu  = 2;
        }
        else if (commandMenu == 2)
        {
            for (int i = 0; i < 4; i++)
            {
                g.setClip (GameConstants.COMMAND_POSITIONS[i * 2], GameConstants.COMMAND_POSITIONS[i * 2 + 1], 16, 16);
                g.drawImage (commandImage, GameConstants.COMMAND_POSITIONS[i * 2] - 16 * i,
                             GameConstants.COMMAND_POSITIONS[i * 2 + 1], 0);
            }

            // The highlight outlines the command at pair commandIndex + 4, with its clip 2 pixels
            // larger so the whole outline shows.
            g.setColor (0xe27001);
            g.setClip (GameConstants.COMMAND_POSITIONS[(commandIndex + 4) * 2],
                       GameConstants.COMMAND_POSITIONS[(commandIndex + 4) * 2 + 1], 18, 18);
            g.drawRect (GameConstants.COMMAND_POSITIONS[(commandIndex + 4) * 2],
                        GameConstants.COMMAND_POSITIONS[(commandIndex + 4) * 2 + 1], 16, 16);
            g.setClip (80, 96, 16, 16);
            g.drawImage (commandImage, 80 - 16 * (commandIndex + 4), 96, 0);
        }
    }

    /** 执行战斗指令：0 攻击，1 防御，2 逃跑，3 物品 */
    public void runCommand (int command)
    {
        if (command == 0)
        {
            attack();
        }
        else if (command == 1)
        {
            defend();
        }
        else if (command == 2)
        {
            escape();
        }
        else if (command == 3)
        {
            openItems();
        }
    }

    public void attack()
    {
        // Starts a 5-frame strike and takes the acting side's STAGE_DATA damage off at once;
        // removal waits for removeDeadUnits on frame 1. An enemy already at 0 or below takes
        // nothing.
        attackAnim = 5;
        hitIndex = targetIndex;

        if (enemyHp[hitIndex] > 0)
        {
            enemyHp[hitIndex] -= GameConstants.STAGE_DATA[actingSide * 5];
        }
    }

    public void defend()
    {
        itemMode = 0;
        commandMenu = 0;
        commandIndex = 0;

        // Side 0 protects hero 1 and side 1 protects hero 0 by 30 per enemy hit until the next
        // round.
        if (actingSide == 0 && sideDone[0] == 0)
        {
            defenseBonus[1] = 30;
        }
        else if (actingSide == 1 && sideDone[1] == 0)
        {
            defenseBonus[0] = 30;
        }

        finishSide();
    }

    public void escape()
    {
        itemMode = 0;
        commandMenu = 0;
        commandIndex = 0;

        // randomInt(10) times 10 gives 0 to 90 in tens. With escapeChance 20 only 0 and 10 pass,
        // two chances in ten; at 100 every draw passes.
        if (randomInt (10) * 10 < escapeChance)
        {
            loadMode = 1;
            stageId = stageType;
            nextScreen = 40;
        }

        // The side's turn ends either way.
        finishSide();
    }

    public void openItems()
    {
        // Opens the panel only from no item state.
        if (itemMode == 0)
        {
            itemMode = 1;
        }
    }

    // ==========================================
    //  物品栏
    // ==========================================

    /** 绘制角色状态与物品栏 */
    public void paintPanel (Graphics g)
    {
        g.setClip (0, 0, CANVAS_W, CANVAS_H);
        g.setColor (0x5d1800);

        // Battle leaves out the status block with portrait, HP and money.
        if (stageId != 8)
        {
            g.fillRect (24, 56, 128, 30);
        }

        g.fillRect (24, 89, 128, 24);
        g.fillRect (24, 112, 128, 40);
        g.setColor (0x000000);

        if (stageId != 8)
        {
            g.fillRect (26, 58, 124, 26);
        }

        g.fillRect (26, 91, 124, 20);
        g.fillRect (26, 114, 124, 36);

        if (stageId != 8)
        {
            drawClipped (g, 27, 59, sideIcons[choiceIndex], 0, 0, 16, 18);
            // Current HP of the picked hero, right-aligned ending before x 111.
            drawNumber (g, heroHp[choiceIndex], 111, 61, 10);
            // One glyph between the two numbers: the image drawn at 61 with the clip at 111 shows
            // its 5-pixel cell at image x 50.
            g.setClip  (111, 61, 5, 7);
            g.drawImage (digitImage, 61, 61, 0);
            // Maximum HP from STAGE_DATA, read at the same type times 5 plus 1 index used for
            // enemies.
            drawNumber (g, GameConstants.STAGE_DATA[choiceIndex * 5 + 1], 151, 61, 10);
            g.setClip (52, 59, 35, 28);
            g.drawImage (imgSideTitle, 52, 59, 0);
            // Money, right-aligned on the second line.
            drawNumber (g, money, 151, 73, 10);
        }

        g.setColor (0x5d1800);

        // Four 16-pixel slot frames, 24 pixels apart from x 43.
        for (int i = 0; i < 4; i++)
        {
            g.setClip (43 + 24 * i, 93, 18, 18);
            g.drawRect (43 + 24 * i, 93, 16, 16);
        }

        // Shop stock always shows; inventory slots show only with a count above 0.
        for (int i = 0; i < 4; i++)
        {
            if (showStock == 1)
            {
                drawItem (g, shopStock[i * 3], 43 + 24 * i, 93, shopStock[i * 3 + 2]);
            }
            else if (inventory[i * 3 + 2] > 0)
            {
                drawItem (g, inventory[i * 3], 43 + 24 * i, 93, inventory[i * 3 + 2]);
            }
        }

        g.setClip (0, 0, CANVAS_W, CANVAS_H);
        g.setColor (0xe27001);
        g.drawRect (43 + 24 * menuIndex, 93, 16, 16);

        // Two filled arrows at the sides mark that the strip scrolls.
        for (int i = 0; i < 9; i++)     // 左右箭头
        {
            g.drawLine (28, 101, 38, 97 + i);
            g.drawLine (138, 97 + i, 148, 101);
        }

        for (int i = 0; i < 4; i++)
        {
            if (i == menuIndex)
            {
                if (showStock == 1)
                {
                    g.drawString (GameConstants.ITEM_NAMES[shopStock[i * 3 + 1]], 28, 115, 0);

                    // Tradable entries also show their price from ITEM_PRICES.
                    if (shopStock[i * 3] != 12)
                    {
                        g.drawString (GameConstants.SHOP_LABELS[7], 28, 132, 0);
                        g.drawString (GameConstants.ITEM_PRICES[shopStock[i * 3]] + "", 58, 133, 0);
                    }
                }
                else if (inventory[i * 3 + 2] > 0)
                {
                    g.drawString (GameConstants.ITEM_NAMES[inventory[i * 3 + 1]], 28, 115, 0);
                }
            }
        }
    }

    /** 物品栏翻页：0 向前，1 向后，同时移动背包和商店货物 */
    public void reorderInventory (byte direction)
    {
        // Direction 0 swaps each slot in turn with slot 0, which moves every entry one slot on and
        // the last to slot 0, scrolling the strip back one item. Both arrays move together so
        // stock and inventory stay matched to the same cursor.
        if (direction == 0)
        {
            for (int i = 1; i < 12; i++)
            {
                int temp      = inventory[i * 3];
                inventory[i * 3] = inventory[0];
                inventory[0] =  temp;

                temp      = inventory[i * 3 + 1];
                inventory[i * 3 + 1] = inventory[1];
                inventory[1]  =  temp;

                temp      = inventory[i * 3 + 2];
                inventory[i * 3 + 2] = inventory[2];
                inventory[2]  =  temp;

                temp      = shopStock[i * 3];
                shopStock[i * 3] = shopStock[0];
                shopStock[0] =  temp;

                temp      = shopStock[i * 3 + 1];
                shopStock[i * 3 + 1] = shopStock[1];
                shopStock[1]  =  temp;

                temp      = shopStock[i * 3 + 2];
                shopStock[i * 3 + 2] = shopStock[2];
                shopStock[2]  =  temp;
            }
        }
        else
        {
            // Direction 1 works the other way through slot 11: every entry moves one slot back and
            // slot 0 goes to slot 11.
            for (int i = 10; i > -1; i--)
            {
                int temp      = inventory[i * 3];
                inventory[i * 3] = inventory[33];
                inventory[33] =  temp;

                temp      = inventory[i * 3 + 1];
                inventory[i * 3 + 1] = inventory[34];
                inventory[34]  =  temp;

                temp      = inventory[i * 3 + 2];
                inventory[i * 3 + 2] = inventory[35];
                inventory[35]  =  temp;

                temp      = shopStock[i * 3];
                shopStock[i * 3] = shopStock[33];
                shopStock[33] =  temp;

                temp      = shopStock[i * 3 + 1];
                shopStock[i * 3 + 1] = shopStock[34];
                shopStock[34]  =  temp;

                temp      = shopStock[i * 3 + 2];
                shopStock[i * 3 + 2] = shopStock[35];
                shopStock[35]  =  temp;
            }
        }
    }

    public void drawItem (Graphics g, int item, int x, int y, int count) {
        // Kind k is drawn with the item image shifted so its cell at image x 16 times (k - 1)
        // fills the 16-pixel slot; kind 0 falls outside the clip and shows nothing.
        for (int k = 0; k < itemKindCount; k++) {
            if (item == k) {
                g.setClip (x, y, 16, 16);
                g.drawImage (itemImage, x + 16 - 16 * k, y, 0);

                // The count draws as one digit glyph at image x 5 times count, which covers 0 to
                // 9, the most tradeItem lets a stack reach.
                if (count > 0)      drawClipped (g, x + 11, y + 8, digitImage, 5 * count, 0, 5, 7);
            }
        }
    }

    /** 把物品往前挪，填补空格 */
    public void compactInventory() {
        // Each empty slot takes the first filled slot after it, which is then cleared, so items
        // keep their order and gaps move to the end.
        for (int i = 0; i < 12; i++) {
            if (inventory[i * 3] == 0) {
                for (int k = i; k < 12; k++) {
                    if (inventory[k * 3] > 0) {
                        inventory[i * 3] = inventory[k * 3];
                        inventory[i * 3 + 1] = inventory[k * 3 + 1];
                        inventory[i * 3 + 2] = inventory[k * 3 + 2];
                        inventory[k * 3] = 0;
                        inventory[k * 3 + 1] = 0;
                        inventory[k * 3 + 2] = 0;
                        break;
                    }
                }
            }
        }
    }

    /** 使用选中的物品 */
    public void useItem(int type) {
        // Does nothing when the cursor slot holds no items.
        if (inventory[menuIndex * 3 + 2] > 0) {
            switch (type) {
                case 1:
                case 2:
                case 5:     // 补血
                    // In the battle panel the first confirm only switches to choosing a side; the
                    // next confirm applies.
                    if (itemMode == 1) {
                        itemMode  = 2;
                        commandMenu  = 3;
                        break;
                    }

                    // With no item state it applies only from the map panel (subState 2);
                    // otherwise it waits.
                    if (itemMode <= 1 && subState != 2) {
                        break;
                    }

                    itemMode  = 0;
                    commandMenu  = 0;
                    commandIndex     = 0;

                    // Type 1 heals 30 and type 2 heals 100, only on a living hero, capped at that
                    // hero's maximum; type 5 restores a fallen hero to full.
                    if (type == 1) {
                        // In battle, side 0 heals hero 1 and side 1 heals hero 0, and the side's
                        // turn ends.
                        if (stageId == 8) {
                            if (targetIndex == 0 && heroHp[1] > 0) {
                                heroHp[1] += 30;

                                if (heroHp[1] > GameConstants.STAGE_DATA[6])
                                    heroHp[1] = GameConstants.STAGE_DATA[6];
                            } else if (targetIndex == 1 && heroHp[0] > 0) {
                                heroHp[0] += 30;

                                if (heroHp[0] > GameConstants.STAGE_DATA[1])
                                    heroHp[0] = GameConstants.STAGE_DATA[1];
                            }

                            finishSide();
                        } else if (heroHp[choiceIndex] > 0) {
                            heroHp[choiceIndex] += 30;

                            if (heroHp[choiceIndex] > GameConstants.STAGE_DATA[choiceIndex * 5 + 1])
                                heroHp[choiceIndex] = GameConstants.STAGE_DATA[choiceIndex * 5 + 1];
                        }
                    } else if (type == 2) {
                        if (stageId == 8) {
                            if (targetIndex == 0 && heroHp[1] > 0) {
                                heroHp[1] += 100;

                                if (heroHp[1] > GameConstants.STAGE_DATA[6])
                                    heroHp[1] = GameConstants.STAGE_DATA[6];
                            } else if (targetIndex == 1 && heroHp[0] > 0) {
                                heroHp[0] += 100;

                                if (heroHp[0] > GameConstants.STAGE_DATA[1])
                                    heroHp[0] = GameConstants.STAGE_DATA[1];
                            }

                            finishSide();
                        } else if (heroHp[choiceIndex] > 0) {
                            heroHp[choiceIndex] += 100;

                            if (heroHp[choiceIndex] > GameConstants.STAGE_DATA[choiceIndex * 5 + 1])
                                heroHp[choiceIndex] = GameConstants.STAGE_DATA[choiceIndex * 5 + 1];
                        }
                    } else if (type == 5) {     // 复活
                        if (stageId == 8) {
                            if (targetIndex == 0) {
                                if (heroHp[1] == 0)
                                    heroHp[1] = GameConstants.STAGE_DATA[6];
                            } else if (targetIndex == 1 && heroHp[0] == 0) {
                                heroHp[0] = GameConstants.STAGE_DATA[1];
                            }

                            finishSide();
                        } else if (heroHp[choiceIndex] == 0) {
                            heroHp[choiceIndex] = GameConstants.STAGE_DATA[choiceIndex * 5 + 1];
                        }
                    }

                    // One item is used up per application.
                    inventory[menuIndex * 3 + 2]--;
                    break;

                case 3:     // 减少遇敌
                    // Type 3 works only on the encounter stages 2, 5, 6 and 7, adding 50 steps
                    // before the next battle for 100 frames.
                    if (stageId < 8 && stageId > 4 || stageId == 2) {
                        itemMode  = 0;
                        commandMenu     = 0;
                        commandIndex  = 0;
                        bonusTimer   = 100;
                        encounterBonus   = 50;
                        inventory[menuIndex * 3 + 2]--;
                    }
                    break;

                case 4:     // 必定逃跑
                    // Type 4 works only in battle, makes escape certain and ends the side's turn.
                    if (stageId == 8) {
                        itemMode = 0;
                        commandMenu = 0;
                        commandIndex = 0;
                        escapeChance = 100;
                        inventory[menuIndex * 3 + 2]--;
                        finishSide();
                    }
                    break;

                case 6:
                case 9:     // 单体攻击
                    // Types 6 and 9 strike one enemy: the first confirm opens enemy targeting, the
                    // next hits for 30 or 50 and starts effect sprite 28 or 31.
                    if (stageId == 8) {
                        if (itemMode == 1) {
                            itemMode  = 3;
                            commandMenu  = 3;
                            targetMode    = 1;
                            targetIndex     = 0;
                            break;
                        }

                        if (itemMode <= 1 && subState != 2) {
                            break;
                        }

                        itemMode  = 0;
                        commandMenu  = 0;
                        targetMode    = 0;
                        hitIndex      = targetIndex;
                        targetIndex     = 0;
                        commandIndex = 0;

                        if (type == 6) {
                            finishSide();

                            if (enemyHp[hitIndex] > 0) {
                                enemyHp[hitIndex] -= 30;
                            }

                            attackAnim = 5;

                            // Only the first sprite with the matching type is started.
                            for (int i = 0; i < map.spriteCount; i++) {
                                if (map.sprites[i].typeId == 28) {
                                    // pendingAnim 1 on the matching effect sprite starts its
                                    // animation. updateBattle then holds the turn logic while fewer
                                    // than 6 sprites are idle.
                                    map.sprites[i].pendingAnim = 1;
                                    setSpriteAnim (i, (byte)0);
                                    break;
                                }
                            }
                        } else if (type == 9) {
                            finishSide();

                            if (enemyHp[hitIndex] > 0) {
                                enemyHp[hitIndex] -= 50;
                            }

                            attackAnim = 5;

                            for (int i = 0; i < map.spriteCount; i++) {
                                if (map.sprites[i].typeId == 31) {
                                    map.sprites[i].pendingAnim = 1;
                                    setSpriteAnim (i, (byte)0);
                                    break;
                                }
                            }
                        }

                        inventory[menuIndex * 3 + 2]--;
                    }
                    break;

                case 7:
                case 8:
                case 10:
                case 11:     // 群体攻击
                    // Types 7, 8, 10 and 11 hit every enemy for 50, 150, 80 and 180 and start
                    // effect sprites 29, 30, 32 and 33; groupAttack 2 makes removeDeadUnits settle
                    // all kills at once.
                    if (stageId == 8) {
                        if (itemMode == 1) {
                            itemMode  = 4;
                            commandMenu  = 3;
                            targetMode    = 1;
                            groupAttack   = 1;
                            targetIndex     = 0;
                            break;
                        }

                        if (itemMode <= 1 && subState != 2) {
                            break;
                        }

                        itemMode  = 0;
                        commandMenu  = 0;
                        targetMode    = 0;
                        hitIndex      = targetIndex;
                        targetIndex     = 0;
                        groupAttack   = 2;
                        commandIndex = 0;

                        if (type == 7) {
                            finishSide();

                            for (int i = 0; i < unitCount; i++) {
                                enemyHp[i] -= 50;
                            }

                            attackAnim = 5;

                            for (int i = 0; i < map.spriteCount; i++) {
                                if (map.sprites[i].typeId == 29) {
                                    map.sprites[i].pendingAnim = 1;
                                    setSpriteAnim (i, (byte)0);
                                    break;
                                }
                            }
                        } else if (type == 8) {
                            finishSide();

                            for (int i = 0; i < unitCount; i++) {
                                enemyHp[i] -= 150;
                            }

                            attackAnim = 5;

                            for (int i = 0; i < map.spriteCount; i++) {
                                if (map.sprites[i].typeId == 30) {
                                    map.sprites[i].pendingAnim = 1;
                                    setSpriteAnim (i, (byte)0);
                                    break;
                                }
                            }
                        } else if (type == 10) {
                            finishSide();

                            for (int i = 0; i < unitCount; i++) {
                                enemyHp[i] -= 80;
                            }

                            attackAnim = 5;

                            for (int i = 0; i < map.spriteCount; i++) {
                                if (map.sprites[i].typeId == 32) {
                                    map.sprites[i].pendingAnim = 1;
                                    setSpriteAnim (i, (byte)0);
                                    break;
                                }
                            }
                        } else if (type == 11) {
                            finishSide();

                            for (int i = 0; i < unitCount; i++) {
                                enemyHp[i] -= 180;
                            }

                            attackAnim = 5;

                            for (int i = 0; i < map.spriteCount; i++) {
                                if (map.sprites[i].typeId == 33) {
                                    map.sprites[i].pendingAnim = 1;
                                    setSpriteAnim (i, (byte)0);
                                    break;
                                }
                            }
                        }

                        inventory[menuIndex * 3 + 2]--;
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /** 结束当前一方的行动 */
    public void finishSide()
    {
        // Marks the acting side done and frees the turn by setting 2; nothing changes if no side
        // is acting or it already acted.
        if (actingSide == 0 && sideDone[0] == 0)
        {
            sideDone[0] = 1;
            actingSide = 2;
        }

        if (actingSide == 1 && sideDone[1] == 0)
        {
            sideDone[1] = 1;
            actingSide = 2;
        }
    }

    /** 绘制闪烁的箭头 */
    public void drawArrow (Graphics g, int x, int y, int mode) {
        g.setClip (0, 0, CANVAS_W, CANVAS_H);

        // blinkTick & 7 runs 0 to 7, so |4 - it| goes 4, 3, 2, 1, 0, 1, 2, 3. Shade runs from 255
        // down to 191 and the fan from one line at 4 to nine lines at 0.
        int shade  = 191 + (Math.abs (4 - (blinkTick & 7)) << 4);
        g.setColor (shade, shade, shade);

        switch (mode)
        {
            case 0:
                // Mode 0 fans down from a point at the top.
                for (int k = Math.abs (4 - (blinkTick & 7)); k < 9 - Math.abs (4 - (blinkTick & 7)); k++)
                {
                    g.drawLine (x + 4, y, x + k, y + 5);
                }
                break;

            case 1:
                // Mode 1 fans down to a point at the bottom.
                for (int k = Math.abs (4 - (blinkTick & 7)); k < 9 - Math.abs (4 - (blinkTick & 7)); k++)
                {
                    g.drawLine (x + k, y, x + 4, y + 5);
                }
                break;

            default:
                break;
        }
    }

    public void drawClipped (Graphics g, int x, int y, Image image, int wx, int wy, int w, int h) {
        // Shows the w by h window at (wx, wy) of the image at (x, y) by clipping and shifting; the
        // clip is left set for the caller.
        g.setClip (x, y, w, h);
        g.drawImage (image, x - wx, y - wy, 0);
    }

    /** 从右往左绘制数字 */
    public void drawNumber (Graphics g, int value, int x, int y, int step) {
        // Glyphs are 5 by 7 at image x 5 times the digit. Digits draw leftwards from x - step; 205
        // with step 10 at x 151 puts 5 at 141, 0 at 131 and 2 at 121.
        int offset  = step;

        // Zero needs its own case, since the loop draws nothing for it; negative values draw
        // nothing.
        if (value == 0)
        {
            drawClipped (g, x - offset, y, digitImage, 0, 0, 5, 7);
            return;
        }

        while (value > 0)
        {
            drawClipped (g, x - offset, y, digitImage, value % 10 * 5, 0, 5, 7);
            value /= 10;
            offset += step;
        }
    }

    // ==========================================
    //  商店买卖
    // ==========================================

    /** 买入（action 为 0）或卖出选中的商品 */
    public void tradeItem (int action, int count, int price, int owned)
    {
        // owned gains every held item of this kind, so it becomes requested plus held.
        for (int i = 0; i < 12; i++)
        {
            if (shopStock[menuIndex * 3] == inventory[i * 3])
            {
                owned  += inventory[i * 3 + 2];
            }
        }

        if (action == 0)
        {
            // Cost over money gives message 1.
            if (count * price > money)
            {
                messageCode  = 1;
                return;
            }

            // A total over 9 gives message 2; holding 7 and buying 3 makes 10.
            if (owned > 9)
            {
                messageCode  = 2;
                return;
            }

            // An existing stack of this kind takes the items first.
            for (int i = 0; i < 12; i++)
            {
                if (shopStock[menuIndex * 3] == inventory[i * 3])
                {
                    inventory[i * 3 + 1] = shopStock[menuIndex * 3 + 1];
                    inventory[i * 3 + 2] += count;
                    money -= count * price;
                    return;
                }
            }

            // Otherwise the first empty slot takes them; with no empty slot nothing changes.
            for (int i = 0; i < 12; i++)
            {
                if (inventory[i * 3] == 0)
                {
                    inventory[i * 3 + 1] = shopStock[menuIndex * 3 + 1];
                    inventory[i * 3] = shopStock[menuIndex * 3];
                    inventory[i * 3 + 2] += count;
                    money -= count * price;
                    return;
                }
            }
        }
        else
        {
            // Sale first checks the held count of the selected item, owned less the requested
            // count, then sells from the first matching stack. If that stack's count would drop
            // below 0 it is restored and code 3 is shown.
            if (owned - count <= 0)
            {
                messageCode  = 3;
                return;
            }

            for (int i = 0; i < 12; i++)
            {
                if (shopStock[menuIndex * 3] == inventory[i * 3])
                {
                    inventory[i * 3 + 2] -= count;

                    if (inventory[i * 3 + 2] < 0)
                    {
                        inventory[i * 3 + 2] += count;
                        messageCode  = 3;
                        return;
                    }

                    // A sale pays the same price a purchase costs.
                    money += count * price;
                    return;
                }
            }
        }
    }

    /** 绘制买卖窗口 */
    public void paintTradePanel (Graphics g)
    {
        // found records whether any stack of the item is held, so 0 can be shown otherwise.
        int found  = 0;

        if (shopPhase == 1)
        {
            paintBox (g);

            if (messageCode == 0)
            {
                g.setClip (34, 84, 60, 20);
                g.setColor (0x000000);
                g.drawString (GameConstants.SHOP_LABELS[0], 34, 84, 0);
                g.setClip (0, 0, CANVAS_W, CANVAS_H);

                // Arrows frame the count on row 0 or the action on row 1.
                if (row == 0)
                {
                    for (int i = 0; i < 9; i++)
                    {
                        g.drawLine (94, 93, 104, 89 + i);
                        g.drawLine (124, 89 + i, 134, 93);
                    }
                }
                else
                {
                    for (int i = 0; i < 9; i++)
                    {
                        g.drawLine (94, 118, 104, 114 + i);
                        g.drawLine (124, 114 + i, 134, 118);
                    }
                }

                g.drawString (GameConstants.SHOP_LABELS[6], 34, 109, 0);

                // Shows the held count of the cursor item; every matching stack is drawn at the
                // same spot.
                for (int i = 0; i < 4; i++)
                {
                    if (i == menuIndex)
                    {
                        for (int k = 0; k < 12; k++)
                        {
                            if (shopStock[i * 3] == inventory[k * 3])
                            {
                                g.drawString (inventory[k * 3 + 2] + "", 68, 110, 0);
                                found = 1;
                            }
                        }
                    }
                }

                if (found == 0)      g.drawString ("0", 68, 110, 0);

                g.drawString (tradeCount + "", 113, 84, 0);
                // SHOP_LABELS 1 and 2 name buy and sell.
                g.drawString (GameConstants.SHOP_LABELS[1 + tradeAction], 109, 109, 0);
            }

            // A message replaces the form until # clears it.
            if (messageCode > 0)
            {
                lowerText.setText (GameConstants.SHOP_LABELS[messageCode + 2]);
                lowerText.drawPage (g, 29, 74, 0, 0);
            }
        }
    }

    /** 消灭敌方单位后的收入和钱币掉落 */
    public void collectIncome (int type)
    {
        // Only enemy types 2 to 5 pay; type 6 gives nothing.
        if (type > 5)
            return;

        // The coin chance is the STAGE_DATA value at LIST_OFFSETS[type - 2] divided by 10, out of
        // ten; a value of 40 gives four chances in ten.
        if (randomInt (10) < GameConstants.STAGE_DATA[GameConstants.LIST_OFFSETS[type - 2]] / 10)
        {
            killCounts[type - 2]++;
            coinCounts[type - 2]++;
        }

        // The money reward is the STAGE_DATA value two before that one, added both to money and to
        // the battle total.
        killCounts[4] += GameConstants.STAGE_DATA[GameConstants.LIST_OFFSETS[type - 2] - 2];
        money += GameConstants.STAGE_DATA[GameConstants.LIST_OFFSETS[type - 2] - 2];
    }

    /** 绘制战斗结算或钱币出售界面 */
    public void paintResults (Graphics g)
    {
        paintBox (g);
        g.setColor (0x000000);

        // After a battle: coins per type and money earned.
        if (resultMode == 0)
        {
            for (int i = 0; i < 4; i++)
            {
                g.drawString (GameConstants.ITEM_TYPES[i] + killCounts[i],
                              24 + GameConstants.RESULT_OFFSETS[i * 2],
                              69 + GameConstants.RESULT_OFFSETS[i * 2 + 1], 0);
            }

            g.drawString ("money  " + killCounts[4], 30, 115, 0);
        }
        else if (sellChoice == 0)
        {
            // Coin sale summary with the total they would fetch, the same sum the confirm key
            // adds.
            for (int i = 0; i < 4; i++)
            {
                g.drawString (GameConstants.ITEM_TYPES[i] + coinCounts[i],
                              24 + GameConstants.RESULT_OFFSETS[i * 2],
                              69 + GameConstants.RESULT_OFFSETS[i * 2 + 1], 0);
            }

            g.drawString ("money  " +
                          (coinCounts[0] * 30 + coinCounts[1] * 10 + coinCounts[2] * 50 + coinCounts[3] * 100), 30, 115, 0);
        }
        else
        {
            // The sale question, with a box around the chosen answer.
            g.drawString ("sell them\uff1f", 30, 75, 0);
            g.drawString ("yes", 41, 114, 0);
            g.drawString ("no", 121, 114, 0);
            g.setColor (0x5d1800);

            if (sellChoice == 1)
            {
                g.drawRect (38, 113, 20, 20);
            }
            else if (sellChoice == 2)
            {
                g.drawRect (118, 113, 20, 20);
            }
        }
    }

    // ==========================================
    //  通用窗口
    // ==========================================

    /** 绘制提示框底板 */
    public void paintBox (Graphics g)
    {
        // Fixed 128 by 70 box at (24, 69) with a 2-pixel border; the clip stays on the box, so
        // text drawn after it is cut to it.
        g.setClip (24, 69, 128, 70);
        g.setColor (0x5d1800);
        g.fillRect (24, 69, 128, 70);
        g.setColor (0xe27001);
        g.fillRect (26, 71, 124, 66);
    }

    /** 选人窗口或物品栏 */
    public void paintChoice (Graphics g)
    {
        if (subState == 1)
        {
            paintBox (g);
            g.setColor (0x000000);
            g.drawString ("mulan", 58, 80, 0);

            // The second name is listed only after progress 2.
            if (progress > 2)      g.drawString ("baby", 58, 108, 0);

            g.setColor (0x5d1800);

            if (choiceIndex == 0)      g.drawRect (56, 77, 50, 22);
            else if (choiceIndex == 1 && progress > 2) g.drawRect (56, 105, 50, 22);
        }
        else if (subState == 2)
        {
            paintPanel (g);
        }
    }

    /** 把地图和精灵画到缓冲图再贴到屏幕 */
    public void paintMap (Graphics g)
    {
        // Only layer 0 has tiles drawn; sprites go over it layer by layer in layerOrder.
        drawLayer (mapGraphics, 0);

        // A sprite draws only when visible, with animState 0 to 4, and on the layer of the row it
        // is in.
        for (int z = 0; z < map.maxZ; z++)
        {
            for (int i = 0; i < layerCounts[z]; i++)
            {
                if (map.sprites[layerOrder[z][i]].animState >= 0 &&
                        map.sprites[layerOrder[z][i]].animState < 5 &&
                        map.sprites[layerOrder[z][i]].visible &&
                        map.sprites[layerOrder[z][i]].layer == z)
                {
                    map.sprites[layerOrder[z][i]].draw (mapGraphics, cameraX, cameraY);
                }
            }
        }

        // The small stages place the 128 by 99 buffer inside the frame paintWalk drew.
        if (stageId != 0 && stageId != 1)
            g.drawImage (mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        else
            g.drawImage (mapBuffer, 24, 54, Graphics.TOP | Graphics.LEFT);
    }

    /** 绘制剧情对话框 */
    public void paintDialogue (Graphics g)
    {
        if (eventState == 2)
        {
            // Nothing shows once the last step has passed.
            if (stepIndex == GameConstants.EVENT_TABLE[eventId][1] + GameConstants.EVENT_TABLE[eventId][0])     return;

            // Even steps use a board near the bottom with the lower portrait; odd steps a board at
            // the top with the upper portrait. Portraits are 16 by 18 frames at EVENT_TABLE
            // columns 4 and 5.
            if (stepIndex % 2 == 0)
            {
                drawClipped (g, CANVAS_W - boardImg.getWidth() >> 1, CANVAS_H - boardImg.getHeight() - 5,
                        boardImg, 0, 0, boardImg.getWidth(), boardImg.getHeight());
                drawClipped (g, (CANVAS_W - boardImg.getWidth() >> 1) + 6, CANVAS_H - boardImg.getHeight() + 5,
                        portraitImages[0], GameConstants.EVENT_TABLE[eventId][4], GameConstants.EVENT_TABLE[eventId][5], 16, 18);
                lowerText.drawPage (g, (CANVAS_W - boardImg.getWidth() >> 1) + 26, CANVAS_H - boardImg.getHeight() - 3,
                              0, lowerPage);
            }
            else if (stepIndex % 2 == 1)
            {
                drawClipped (g, CANVAS_W - boardImg.getWidth() >> 1, 5, boardImg, 0, 0,
                             boardImg.getWidth(), boardImg.getHeight());
                drawClipped (g, (CANVAS_W - boardImg.getWidth() >> 1) + 6, 15,
                        portraitImages[1], GameConstants.EVENT_TABLE[eventId][4], GameConstants.EVENT_TABLE[eventId][5], 16, 18);
                upperText.drawPage (g, (CANVAS_W - boardImg.getWidth() >> 1) + 26, 7,
                              0, upperPage);
            }
        }
    }

    /** 离开地图的确认框 */
    public void paintLeavePrompt (Graphics g)
    {
        if (popupOpen == 1)
        {
            paintBox (g);
            g.setColor (0x000000);
            // Shows the wins still needed: REQUIRED_WINS[stageSetIndex] - winCount.
            g.drawString (GameConstants.MESSAGES[2] + (GameConstants.REQUIRED_WINS[stageSetIndex] - winCount), 30, 75, 0);
            g.drawString (GameConstants.MESSAGES[10], 30, 95, 0);
            g.drawString (GameConstants.MESSAGES[5], 41, 114, 0);
            g.drawString (GameConstants.MESSAGES[6], 121, 114, 0);
            g.setColor (0x5d1800);

            // Box on the left answer for 1, the right for 0.
            if (yesNo == 1)
            {
                g.drawRect (38, 113, 20, 20);
            }
            else if (yesNo == 0)
            {
                g.drawRect (118, 113, 20, 20);
            }
        }
    }

    public void paintStageNotice (Graphics g)
    {
        // Shows the wins needed on this stage set while lockFlag is 1.
        if (lockFlag == 1)
        {
            paintBox (g);
            g.setColor (0x000000);
            g.drawString (GameConstants.MESSAGES[3] + GameConstants.REQUIRED_WINS[stageSetIndex], 30, 75, 0);
        }
    }

    public void paintWarning (Graphics g)
    {
        // Drawn while messageTimer counts down on the world map.
        if (messageTimer > 0)
        {
            paintBox (g);
            g.setColor (0x000000);
            g.drawString (GameConstants.MESSAGES[9], 30, 75, 0);
        }
    }

    // ==========================================
    //  遇敌与事件
    // ==========================================

    /** 累计步数，达到上限时进入战斗 */
    public void countEncounterStep()
    {
        // Counts one step per call up to encounterSteps + encounterBonus, then starts a battle
        // (stage 8) and saves the hero's position for the return. stepCount restarts when a map with
        // encounters loads.
        if (stepCount < encounterSteps + encounterBonus)
        {
            stepCount++;
        }
        else
        {
            loadMode = 2;
            stageId = 8;
            returnPos[0] = map.sprites[map.rootIndex].posX;
            returnPos[1] = map.sprites[map.rootIndex].posY;
            nextScreen = 40;
        }
    }

    /** 主角位于出口区域时返回 1 */
    public int inExitZone (int stage)
    {
        // Battle and anything above it has no exits.
        if (stage > 7)
        {
            return 0;
        }

        int result = 0;

        // Exits are told apart by half of the view size, so the small stages use 128 by 99.
        if (stage != 0 && stage != 1)
        {
            viewW = CANVAS_W;
            viewH = CANVAS_H;
        }
        else
        {
            viewW = 128;
            viewH = 99;
        }

        // Each EXIT_ZONES row holds groups of four. Kind 0 is a side exit: value 1 is an x
        // threshold and values 2 and 3 a y range. Other kinds are top or bottom exits: values 1
        // and 2 an x range and value 3 a y threshold.
        for (int k = 0; k < GameConstants.EXIT_ZONES[stage].length >> 2; k++)
        {
            if (GameConstants.EXIT_ZONES[stage][k * 4] == 0)     // 左右方向的出口
            {
                // A threshold past half the view is a right or bottom exit, reached by passing it;
                // one before half is a left or top exit, reached by going below it. With a 176
                // view, x 160 is past 88, so the hero must pass x 160.
                if (GameConstants.EXIT_ZONES[stage][k * 4 + 1] > viewW >> 1)
                {
                    if (map.sprites[map.rootIndex].posX > GameConstants.EXIT_ZONES[stage][k * 4 + 1] &&
                            map.sprites[map.rootIndex].posY > GameConstants.EXIT_ZONES[stage][k * 4 + 2] &&
                            map.sprites[map.rootIndex].posY < GameConstants.EXIT_ZONES[stage][k * 4 + 3])
                    {
                        result = 1;
                    }
                }
                else if (map.sprites[map.rootIndex].posX < GameConstants.EXIT_ZONES[stage][k * 4 + 1] &&
                        map.sprites[map.rootIndex].posY > GameConstants.EXIT_ZONES[stage][k * 4 + 2] &&
                        map.sprites[map.rootIndex].posY < GameConstants.EXIT_ZONES[stage][k * 4 + 3])
                {
                    result = 1;
                }
            }
            else if (GameConstants.EXIT_ZONES[stage][k * 4 + 3] > viewH >> 1)     // 上下方向的出口
            {
                if (map.sprites[map.rootIndex].posX > GameConstants.EXIT_ZONES[stage][k * 4 + 1] &&
                        map.sprites[map.rootIndex].posX < GameConstants.EXIT_ZONES[stage][k * 4 + 2] &&
                        map.sprites[map.rootIndex].posY > GameConstants.EXIT_ZONES[stage][k * 4 + 3])
                {
                    result = 1;
                }
            }
            else if (map.sprites[map.rootIndex].posX > GameConstants.EXIT_ZONES[stage][k * 4 + 1] &&
                    map.sprites[map.rootIndex].posX < GameConstants.EXIT_ZONES[stage][k * 4 + 2] &&
                    map.sprites[map.rootIndex].posY < GameConstants.EXIT_ZONES[stage][k * 4 + 3])
            {
                result = 1;
            }
        }

        // Any matching group returns 1.
        return result;
    }

    /** 检查主角是否碰到剧情触发物 */
    public void checkTriggers()
    {
        if (stageId < 8)
        {
            // Each trigger kind has flags in triggered: 0 for type 4, 1 to 4 for type 6 by
            // eventIndex, 5 to 7 for types 10 to 12, and 8 for type 5. A flag is set on contact and cleared on
            // leaving, so an event fires once per contact.
            for (int i = 0; i < map.spriteCount; i++)
            {
                // Type 1 starts the progress 2 story event, only on stage 2.
                if (map.sprites[i].typeId == 1)
                {
                    if (collides (map.sprites[map.rootIndex].getHitBox(), map.sprites[i].getAttackBox()) > 0 &&
                            stageId == 2 && progress == 2 && eventState == 0)
                    {
                        eventFlag = 1;
                        beginEvent();
                        // eventId is set after beginEvent, which reads progress itself, so both
                        // use the same row.
                        eventId  = progress;
                    }
                }
                else if (map.sprites[i].typeId == 2)
                {
                    // Type 2 starts the first story event at progress 0; later contacts start
                    // event 18 when restState is 1.
                    if (collides (map.sprites[map.rootIndex].getAttackBox(), map.sprites[i].getAttackBox()) > 0)
                    {
                        if (progress == 0 && eventState == 0)
                        {
                            eventFlag = 1;
                            beginEvent();
                            eventId = progress;
                        }
                        else if (progress > 0 && restState == 1)
                        {
                            beginEvent();
                            // Side events set their own first step over the one beginEvent chose.
                            stepIndex = GameConstants.EVENT_TABLE[18][0];
                            eventId    = 18;
                            restState    = 2;
                        }
                    }
                    else
                    {
                        // Leaving the sprite clears eventState and, after progress 0, sets
                        // restState to 1 so event 18 can start on the next contact.
                        eventState = 0;

                        if (progress > 0)
                        {
                            restState  = 1;
                        }
                    }
                }
                else if (map.sprites[i].typeId == 3)
                {
                    // Type 3 starts the story events at progress 1 and 3, and later event 17 when
                    // shopState is 1.
                    if (collides (map.sprites[map.rootIndex].getHitBox(), map.sprites[i].getAttackBox()) > 0)
                    {
                        if (progress == 1 && eventState == 0)
                        {
                            eventFlag = 1;
                            beginEvent();
                            eventId  = progress;
                        }
                        else if (progress == 3 && eventState == 0)
                        {
                            eventFlag = 1;
                            beginEvent();
                            eventId  = progress;
                            // shopState 0 keeps event 17 from starting until the hero steps away.
                            shopState  = 0;
                        }
                        else if (shopState == 1)
                        {
                            beginEvent();
                            stepIndex = GameConstants.EVENT_TABLE[17][0];
                            eventId    = 17;
                            shopState    = 2;
                        }
                    }
                    else
                    {
                        // Stepping away from type 3 after progress 1 makes event 17 ready again.
                        eventState = 0;

                        if (progress > 1)
                        {
                            shopState  = 1;
                        }
                    }
                }
                else if (map.sprites[i].typeId == 4)
                {
                    // Type 4 starts the story event at progress 4, at 5 with stageSetIndex 1, at
                    // 7, and at 8 with stageSetIndex 2.
                    if (collides (map.sprites[map.rootIndex].getAttackBox(), map.sprites[i].getAttackBox()) > 0)
                    {
                        if (triggered[0] == 0)
                        {
                            if (progress == 4 && eventState == 0)
                            {
                                eventFlag = 1;
                                beginEvent();
                            }
                            else if (progress == 5 && stageSetIndex == 1 && eventState == 0)
                            {
                                eventFlag = 1;
                                beginEvent();
                            }
                            else if (progress == 7 && eventState == 0)
                            {
                                eventFlag = 1;
                                beginEvent();
                            }
                            else if (progress == 8 && stageSetIndex == 2 && eventState == 0)
                            {
                                eventFlag = 1;
                                beginEvent();
                            }

                            // eventId and the flag are set on any first contact, even when no
                            // event begins.
                            eventId    = progress;
                            triggered[0] = 1;
                            eventSlot      = 0;
                        }
                    }
                    else if (triggered[0] == 1)
                    {
                        eventState = 0;
                        triggered[0] = 0;
                    }
                }
                else if (map.sprites[i].typeId == 5)
                {
                    // Type 5 starts the story event at progress 6, and at 9 with stageSetIndex 3.
                    if (collides (map.sprites[map.rootIndex].getAttackBox(), map.sprites[i].getAttackBox()) > 0)
                    {
                        if (triggered[8] == 0)
                        {
                            if (progress == 6 && eventState == 0)
                            {
                                eventFlag = 1;
                                beginEvent();
                            }
                            else if (progress == 9 && stageSetIndex == 3 && eventState == 0)
                            {
                                eventFlag = 1;
                                beginEvent();
                            }

                            eventId    = progress;
                            triggered[8] = 1;
                            eventSlot      = 0;
                        }
                    }
                    else if (triggered[8] == 1)
                    {
                        eventState = 0;
                        triggered[8] = 0;
                    }
                }

                // Type 6 sprites start events 10 to 13 by their eventIndex.
                for (int k = 0; k < 4; k++)
                {
                    if (map.sprites[i].typeId == 6 && map.sprites[i].eventIndex == k)
                    {
                        if (collides (map.sprites[map.rootIndex].getAttackBox(), map.sprites[i].getAttackBox()) > 0)
                        {
                            if (triggered[k + 1] == 0)
                            {
                                beginEvent();
                                stepIndex = GameConstants.EVENT_TABLE[k + 10][0];
                                eventId    = k + 10;
                                triggered[k + 1] = 1;
                                eventSlot      = k + 1;
                            }
                        }
                        else if (triggered[k + 1] == 1)
                        {
                            eventState   = 0;
                            triggered[k + 1] = 0;
                        }
                    }
                }

                // Types 10 to 12 start events 14 to 16.
                for (int k = 0; k < 3; k++)
                {
                    if (map.sprites[i].typeId == k + 10)
                    {
                        if (collides (map.sprites[map.rootIndex].getHitBox(), map.sprites[i].getAttackBox()) > 0)
                        {
                            if (triggered[k + 5] == 0)
                            {
                                beginEvent();
                                stepIndex = GameConstants.EVENT_TABLE[k + 14][0];
                                eventId    = k + 14;
                                triggered[k + 5] = 1;
                                eventSlot      = k + 5;
                            }
                        }
                        else if (triggered[k + 5] == 1)
                        {
                            eventState   = 0;
                            triggered[k + 5] = 0;
                        }
                    }
                }
            }
        }
    }

    /** 剧情对话结束后推进剧情进度 */
    public void advanceStory()
    {
        // Progress runs from 0 to 10, one step per story event. Step 0 to 1 sets restState 1.
        // Steps 1 to 2 and 3 to 4 set shopState 1, which lets the type 3 sprite start event 17.
        if (eventFlag == 1)
        {
            if (progress == 0)
            {
                progress = 1;
                restState = 1;
            }
            else if (progress == 1)
            {
                progress = 2;
                shopState = 1;
            }
            else if (progress == 2)
            {
                progress = 3;
            }
            else if (progress == 3)
            {
                progress = 4;
                shopState = 1;
            }
            else if (progress == 4)
            {
                progress = 5;
            }
            else if (progress == 5)
            {
                progress = 6;
            }
            else if (progress == 6)
            {
                progress = 7;
            }
            else if (progress == 7)
            {
                progress = 8;
            }
            else if (progress == 8)
            {
                progress = 9;
            }
            else if (progress == 9)
            {
                progress = 10;
            }
        }
    }

    /** 开始一段对话 */
    public void beginEvent()
    {
        // eventState 1 waits for a confirm to load the first text and portraits.
        eventState = 1;

        if (progress >= 0)
        {
            // Starts at the first step of the event row for the current progress. lowerPage -1
            // makes the first confirm show line 0.
            stepIndex = GameConstants.EVENT_TABLE[progress][0];
        }

        lowerPage = -1;
        upperPage = -1;
    }
}
