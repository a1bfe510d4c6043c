/**
 * Holds the game's fixed data as static fields with no methods: codes for entity states, scenes,
 * keys and trade modes, image keys, and tables of sprites, prices, shop stock, coordinates, text
 * and dialogue. Some tables line up: SPRITE_TYPES and SPRITE_NAMES both have 32 entries, and
 * MAP_LABEL_ROWS holds each of 0 to 5 once, matching the six x, y pairs in MAP_ICON_POS. In every
 * EVENT_TABLE row the first value plus the second indexes an empty DIALOGUE line or the next row's
 * start, e.g. 8 + 4 = 12. INTRO_TEXT uses the /n and /p markers that TextLayout.setText breaks
 * lines and pages on.
 */
public final class GameConstants {

    // -----------------------------------------------------------------------
    // Entity states
    // -----------------------------------------------------------------------
    public static final byte STATE_NONE = -1;
    /**
     * States count up by one from 0, with STATE_NONE at -1 below them, so every state code from -1
     * to 12 fits a byte.
     */
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK = 1;
    public static final byte STATE_RUN = 2;
    public static final byte STATE_ATTACK = 3;
    public static final byte STATE_HURT = 4;
    public static final byte STATE_DIE = 5;
    public static final byte STATE_SPAWN = 6;
    public static final byte STATE_STAND = 7;
    public static final byte STATE_TALK = 8;
    public static final byte STATE_MENU = 9;
    public static final byte STATE_SHOP = 10;
    public static final byte STATE_BATTLE = 11;
    /**
     * STATE_END, 12, is the highest state code; a new state placed after it keeps the run
     * unbroken.
     */
    public static final byte STATE_END = 12;

    // -----------------------------------------------------------------------
    // Scenes
    // -----------------------------------------------------------------------
    public static final byte SCENE_TITLE = 0x28;
    /**
     * Scene codes count up by one from SCENE_TITLE's 0x28 (40), so SCENE_MAP is 41; they share the
     * byte type with the states but lie outside the state range of -1 to 12.
     */
    public static final byte SCENE_MAP = 0x29;
    public static final byte SCENE_BATTLE = 0x2A;
    public static final byte SCENE_SHOP = 0x2B;
    public static final byte SCENE_STORY = 0x2C;
    /**
     * The run skips 0x2D, so SCENE_RESULT is 0x2E (46) rather than following SCENE_STORY directly.
     */
    public static final byte SCENE_RESULT = 0x2E;
    public static final byte SCENE_HELP = 0x2F;
    public static final byte SCENE_OPTIONS = 0x30;
    public static final byte SCENE_ABOUT = 0x31;

    // -----------------------------------------------------------------------
    // Input keys
    // -----------------------------------------------------------------------
    public static final int KEY_UP = 2;
    /**
     * The four direction values are the keypad digits INTRO_TEXT gives for each direction: 2 up, 4
     * left, 6 right and 8 down. MenuScreen.handleInput compares GameCanvas.key against these.
     */
    public static final int KEY_LEFT = 4;
    public static final int KEY_RIGHT = 6;
    public static final int KEY_DOWN = 8;
    /**
     * Negative, unlike every other key value here. MenuScreen.handleInput treats it as the key
     * that confirms the highlighted item.
     */
    public static final int KEY_SOFT_LEFT = -6;
    /**
     * MenuScreen.handleInput acts on this key without looking at selectedItem, setting nextState
     * to 4 once a game has started and 2 before.
     */
    public static final int KEY_BACK = 3;
    /**
     * Equals the digit 5 that INTRO_TEXT lists, together with the center key, for select and talk.
     */
    public static final int KEY_CENTER = 5;
    /**
     * INTRO_TEXT binds this key to role information.
     */
    public static final int KEY_STAR = 42;   // '*'
    /**
     * INTRO_TEXT names this key, in its full-width form, for leaving role information and the
     * trade and goods menus.
     */
    public static final int KEY_POUND = 35;  // '#'
    public static final int KEY_ZERO = 0;

    // -----------------------------------------------------------------------
    // Trade modes
    // -----------------------------------------------------------------------
    public static final byte TRADE_BUY = 0;
    /**
     * The three trade modes, 0 to 2, follow the order of the Buy, Sale and Possession labels in
     * SHOP_LABELS, though those labels sit at indexes 1, 2 and 6.
     */
    public static final byte TRADE_SELL = 1;
    public static final byte TRADE_POSSESS = 2;

    // -----------------------------------------------------------------------
    // Image keys
    // -----------------------------------------------------------------------
    public static final String TITLE_IMAGE_KEY = "title";
    /**
     * MenuScreen.paint loads TITLE_IMAGE_KEY's image into game.titleImage for the title screen and
     * this one into game.backgroundImage, centred, for the in-game menu. Each is loaded only while
     * its field is null.
     */
    public static final String BACKGROUND_IMAGE_KEY = "beijing";
    public static final String TEMPLATE_NAME = "Template";

    // -----------------------------------------------------------------------
    // Menu labels
    // -----------------------------------------------------------------------
    public static final String[] MENU_LABELS = { "MENU", "SELECT", "BACK" };

    // -----------------------------------------------------------------------
    // Sprite types
    // -----------------------------------------------------------------------
    public static final short[] SPRITE_TYPES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
            10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
            25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36 };

    // -----------------------------------------------------------------------
    // Sprite names
    // -----------------------------------------------------------------------
    public static final String[] SPRITE_NAMES = {
            "hero", "baby", "father", "monger", "gen", "king",
            "soldier01", "soldier02", "soldier03", "soldier04",
            "minister01", "minister02", "minister03", "bed",
            "fitment01", "fitment02", "throne", "mast",
            "barrier1", "barback", "pillar", "tank", "peg", "flower_xg",
            "colour", "attack", "light", "army", "hill", "rain",
            "barrier2", "barrier3" };

    // -----------------------------------------------------------------------
    // Movement mode names and constants
    // -----------------------------------------------------------------------
    public static final String[] MOVE_NAMES = {
            "normal", "moveleft", "moveright", "moveup", "movedown", "none" };

    /**
     * Each MOVE_ value is the index of its name in MOVE_NAMES, so MOVE_NAMES[MOVE_UP] is "moveup".
     * Adding a mode means keeping both in the same order.
     */
    public static final byte MOVE_NORMAL = 0;
    public static final byte MOVE_LEFT = 1;
    public static final byte MOVE_RIGHT = 2;
    public static final byte MOVE_UP = 3;
    public static final byte MOVE_DOWN = 4;
    /**
     * MOVE_NONE, 5, is the last index of the six MOVE_NAMES entries.
     */
    public static final byte MOVE_NONE = 5;

    // -----------------------------------------------------------------------
    // About screen text
    // -----------------------------------------------------------------------
    public static final String[] ABOUT_LINES = {
            "ABOUT:",
            "",
            "Mulan Legend",
            "Version 1.0",
            "",
            "Information and Support",
            "www.greenleaf.example",
            "info@greenleaf.example",
            "Published by Bluefield",
            "www.bluefield.example ",
            "",
            "Copyright ",
            "(c) 2006 GREENLEAF",
            "",
            "Producer: Alex",
            "Programmer: Alex",
            "Art: Sam",
            "Planner: Robin",
            "Music: Morgan",
            "Test: Blue Harbor",
            "" };

    // -----------------------------------------------------------------------
    // System messages
    // -----------------------------------------------------------------------
    public static final String[] MESSAGES = {
            "Loading...", "Please have a rest!",
            "Misson is failed,It's bad", "Have times victories",
            "Are you sure you want ", "Yes", "No",
            "Thank you !", "to quit the game？",
            "Failed to enter game!", "Quit game?" };

    // -----------------------------------------------------------------------
    // Help screen text
    // -----------------------------------------------------------------------
    public static final String INTRO_TEXT = "INTRUCTION:/n"
            + "Mulan Hua , one Chinese female legend, joined up the army instead of her father. "
            + "This game will remind players this fantastic story in RPG mode. "
            + "In the game another pop character “Fei Baobao” will "
            + "accompany with Mulan Hua in the battles and defeat all the enemies./p"
            + "CONTROLS:/n"
            + "Menu selection:/n"
            + "Up：up or 2/n"
            + "Down：down or 8/n"
            + "Left：left or 4/n"
            + "Right：right or 6/n"
            + "Select:/n"
            + "soft key left , number key 5 , center confirm key/n"
            + "Back:soft key right/p"
            + "CONTROLS:/n"
            + "In the game:/n"
            + "Up：up or 2/n"
            + "Down：down or 8/n"
            + "Left：left or 4/n"
            + "Right：right or 6/n"
            + "Talk:number key 5,center confirm key/p"
            + "CONTROLS:/n"
            + "Role information：*/n"
            + "Quit from role information,Trade menu,Goods menu：＃/n"
            + "Save:/n"
            + "Save game progress while have a rest in Mulan's home";

    // -----------------------------------------------------------------------
    // Item bonus names
    // -----------------------------------------------------------------------
    public static final String[] ITEM_NAMES = {
            "", "strength +30", "strength +100",
            "danger has decreased", "survival has increased",
            "revived", "Single attack", "Whole attack" };

    // -----------------------------------------------------------------------
    // Item prices
    // -----------------------------------------------------------------------
    public static final int[] ITEM_PRICES = {
            0, 100, 400, 250, 300, 1000, 200,
            350, 750, 300, 800, 1000, 0 };

    // -----------------------------------------------------------------------
    // Battle command icon positions (x, y pairs)
    // -----------------------------------------------------------------------
    public static final int[] COMMAND_POSITIONS = {
            80, 74, 80, 118, 58, 96, 102, 96, 80, 74, 58, 96, 80, 118, 102, 96 };

    // -----------------------------------------------------------------------
    // Battle result text offsets (x, y pairs)
    // -----------------------------------------------------------------------
    public static final int[] RESULT_OFFSETS = { 6, 6, 70, 6, 6, 26, 70, 26 };

    // -----------------------------------------------------------------------
    // List offsets
    // -----------------------------------------------------------------------
    public static final int[] LIST_OFFSETS = { 14, 19, 24, 29 };

    // -----------------------------------------------------------------------
    // Trade screen labels
    // -----------------------------------------------------------------------
    public static final String[] SHOP_LABELS = {
            "Number:", "Buy", "Sale",
            "No enough money",
            "Have 9 piece of same properties at best!",
            "You have no so much the properties,or you don't have the property! ",
            "Possession",
            "Unit price" };

    // -----------------------------------------------------------------------
    // Level names
    // -----------------------------------------------------------------------
    public static final String[] MAP_FILES = {
            "LV1", "LV2", "LV3", "LV4", "LV5", "LV6",
            "LV7", "LV8", "LV10" };

    // -----------------------------------------------------------------------
    // Index constants for data arrays
    // -----------------------------------------------------------------------
    public static final int INDEX_FIRST = 0;
    /**
     * Declared as a byte, so the value can rise no higher than 127.
     */
    public static final byte MAX_HEALTH = 100;
    public static final int INDEX_SECOND = 1;
    public static final int INDEX_THIRD = 2;

    // -----------------------------------------------------------------------
    // Enemy positions (x, y for each of four slots)
    // -----------------------------------------------------------------------
    public static final int[] ENEMY_POSITIONS = { 15, 80, 62, 80, 5, 132, 52, 132 };

    // -----------------------------------------------------------------------
    // Hero positions (x, and y up from the bottom, for each hero)
    // -----------------------------------------------------------------------
    public static final int[] HERO_POSITIONS = { 134, 76, 129, 128 };

    // -----------------------------------------------------------------------
    // Cursor positions (x, y: two sides, then four enemy slots)
    // -----------------------------------------------------------------------
    public static final int[] CURSOR_POSITIONS = {
            140, 70, 145, 122, 26, 70, 73, 70, 16, 122, 63, 122 };

    // -----------------------------------------------------------------------
    // Shop stock (type, name, count for each of 12 slots)
    // -----------------------------------------------------------------------
    public static final int[] SHOP_STOCK = {
            1, 1, -1, 2, 2, -1, 3, 3, -1, 4, 4, -1,
            5, 5, -1, 6, 6, -1, 7, 7, -1, 8, 7, -1,
            9, 6, -1, 10, 7, -1, 11, 7, -1, 12, 0, -1 };

    // -----------------------------------------------------------------------
    // World map icon positions (x, y for each location)
    // -----------------------------------------------------------------------
    public static final int[] MAP_ICON_POS = {
            104, 75, 6, 29, 75, 19, 104, 45, 16, 80, 56, 69 };

    // -----------------------------------------------------------------------
    // Zone table (bounds for each stage)
    // -----------------------------------------------------------------------
    public static final int[][] EXIT_ZONES = {
            { 0, 8, 47, 96 },
            { 1, 0, 32, 75, 1, 90, 118, 75 },
            { 1, 212, 256, 10, 0, 9, 150, 270, 0, 460, 150, 208 },
            { 1, 99, 156, 220 },
            { 1, 50, 124, 175 },
            { 1, 177, 224, 10, 0, 10, 435, 496, 1, 49, 111, 540,
                    0, 460, 335, 398 },
            { 0, 10, 410, 463, 0, 625, 14, 63 },
            { 1, 226, 273, 10, 0, 495, 352, 417, 0, 10, 360, 417,
                    1, 338, 385, 610, 1, 449, 497, 610 } };

    // -----------------------------------------------------------------------
    // World map label rows
    // -----------------------------------------------------------------------
    public static final int[] MAP_LABEL_ROWS = { 2, 5, 0, 3, 1, 4 };

    // -----------------------------------------------------------------------
    // Item type names
    // -----------------------------------------------------------------------
    public static final String[] ITEM_TYPES = {
            "tooth ", "skin  ", "parka ", "cap   " };

    // -----------------------------------------------------------------------
    // Stage data
    // -----------------------------------------------------------------------
    public static final int[] STAGE_DATA = {
            15, 100, 0, 0, 0, 30, 200, 0, 0, 0,
            10, 15, 10, 2, 90, 15, 20, 20, 1, 50,
            25, 50, 30, 3, 30, 30, 70, 50, 4, 20,
            45, 500, 500, 0, 0 };

    // -----------------------------------------------------------------------
    // Image names
    // -----------------------------------------------------------------------
    public static final String[] IMAGE_KEYS = {
            "icon", "fq_dz", "sr", "baobao_dz", "wf_01", "hd_dz" };

    // -----------------------------------------------------------------------
    // Wins needed on each battlefield
    // -----------------------------------------------------------------------
    public static final int[] REQUIRED_WINS = { 10, 15, 21 };

    // -----------------------------------------------------------------------
    // Dialogue data
    // -----------------------------------------------------------------------
    public static final String[] DIALOGUE = {
            "Mulan!What's up?why do you sigh--Father and Mulan",
            "Father,The north enemies have invaded our homeland,I saw the notification near the city gate yesterday,the Emperor has recruited soldiers,your name in the list. Father,you are only male in my home,but you must join the army,I worry about you.",
            "Mulan,every one has responsibility of safeguarding our homeland,we should glory in this,but sigh.",
            "Father,you are so old,I afraid very much.May I substitute you for join up?",
            "Join the army is a girl!NO!I never hear this.Let me do.",
            "Father,as you said that every one has responsibility of safeguarding our homeland.I has this responsibility,too.Let me do.",
            "En,OK,you my go.Please prepare at large before set out, in order to kill more enemies.You should go to the store and buy a mankind clothing.Girl is strictly prohibited in barrack.",
            "",
            "Mulan,I hear that you will join the army,but a girl shouldn't appear in barrack,you should dress up yourself well,or you cann't entry the barrack.",
            "Aunt,do you sell some mankind clothing? ",
            "Yes,I do,but all clothing in the store has been sold out.My son,baby,went home to fetch the new.He,however,is lost,would you help me to find him,please?",
            "en,OK.",
            "",
            "wuwu...,Sister,do you know the way back city?A tiger went after me just now, I get lost,wuwu.... ",
            "You are the store aunt's son.I just find you,come on,Let's go back! ",
            "",
            "Mum,I come back,the sister lead my way .",
            "My son is back.Mulan ,thanks for your help.Mulan,you can change this mankind clothing and join the army.",
            "Mun,should girl join the army?",
            "My son,everyone has responsibility of safeguarding our homeland.We support that Mulan substitute her father for doing this.",
            "I want to join the army, too.I want to do this with sister Mulan.",
            "My son,you should safeguard our homeland when you grow up,you could join the arme with Mulan.Mulan,come here and find some properties you need.You must try you best to kill enemies.",
            "",
            "The north enemies have attacked us,you two go to battlefield with unit.there isn't enough time to have you training.Please bravely kill the enemies,our country depend on your effort.",
            "",
            "It's unimaginable that you kill so many enemies first time.Mulan,you are so brave!Emperor will reward us with delicious food and drink for the victory.",
            "",
            "You are Huamulan,I have hear your story, you are a great hero.",
            "Emperor,you overpraise me.The victory deponds on everybody's effort.everyone has responsibility of allegiance",
            "",
            "Mulan,the enemies have invaded us.We have a little peace days,but go out for a battle.",
            "General, don't worry. We will kill the enemies again.",
            "Ok,I give you title of the Great Vanguard this times,Guobaobao will be your assistant.",
            "",
            "Mulan,the enemy captain personally lead on 200,000 main army attack us,this battle decides our country lives or dies. ",
            "General, don't worry. We will kill the enemies downright.The enemy no longer invade us.",
            "En,It's pleasure,Please prepare for leaving,our country deponds on you. ",
            "Yes sir!",
            "",
            "Emperor,I beg you to let me take care my father instead of being an offical.",
            "Mulan,wouldn't you be an national general?",
            "I joined the arme in order to safeguard country,and we have win the war.I want to go back my home,I find no interesting in such thing,I bag you to let me go back home,please.",
            "OK,in this case,I don't invite you,and permit you back home.I will give you some largess because I am thankful to you for your contribution.Do you like it?",
            "thanks",
            "OK,go back home and take care your father!",
            "",
            "Property is highly important to war.please  shops often in store. ",
            "Recruits keep to the left,Veteran keep to the right, one two three....",
            "Frontier situation is very difficult.Frontier situation is very difficult.Frontier situation is very difficult.",
            "all the people of one mind will result in victory.",
            "",
            "I hear that a great hero appeard in this victory",
            "The war  progresses in successive years,I think that we should cede territory and compensate in order to get peace days.",
            "We must fight off all of enemies. We must try our best to battle in any case",
            "",
            "Mulan, please find some properties you need before you go out for a battle",
            "",
            "Mulan, you come back.you are so brave in battlefield,and thanks for your effort.",
            ""
    };

    // -----------------------------------------------------------------------
    // Event table (6-value entries)
    // -----------------------------------------------------------------------
    public static final int[][] EVENT_TABLE = {
            { 0, 7, 0, 1, 0, 0 },
            { 8, 4, 0, 2, 0, 0 },
            { 13, 2, 3, 0, 0, 0 },
            { 16, 6, 2, 3, 0, 0 },
            { 23, 1, 4, 0, 0, 0 },
            { 25, 1, 4, 0, 0, 0 },
            { 27, 2, 5, 0, 0, 0 },
            { 30, 3, 0, 4, 0, 0 },
            { 34, 4, 0, 4, 0, 0 },
            { 39, 6, 0, 5, 0, 0 },
            { 46, 1, 0, 4, 16, 0 },
            { 47, 1, 4, 0, 16, 0 },
            { 48, 1, 0, 4, 16, 0 },
            { 49, 1, 4, 0, 16, 0 },
            { 51, 1, 5, 0, 16, 0 },
            { 52, 1, 0, 5, 16, 0 },
            { 53, 1, 5, 0, 16, 0 },
            { 55, 1, 2, 0, 0, 0 },
            { 57, 1, 1, 0, 0, 0 } };
}
