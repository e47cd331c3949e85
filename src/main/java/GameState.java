/*
 * Runs the game on one canvas. The constructor starts a thread whose run loop steps the scene
 * script, does the work of the current state, repaints, then waits out the rest of each tickLength
 * frame. The static byte screenState is the one switch that run, keyPressed and paint all read.
 * Menu callbacks in onMenuAction and the key handlers move between its numbered states and build
 * the GridView each state shows. Scene scripts are split into scriptLines and run one line at a
 * time by stepScript and executeCommand, which load maps and level packs, spawn actors, show
 * dialogs and save. Settings, role labels, role progress and unlocked scenes live in the ST, RLS,
 * ROLE<name> and SCENE<name> record stores, and saveGame and loadGame must keep the same field
 * order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Reads and writes many fields inherited from GameCanvas, among them screenWidth, screenHeight,
 * font, random, effectsEnabled, frameCounter, bgMusic and the sound players. Runnable supplies the
 * tick loop, and CommandListener handles the form used to name a new role.
 */
public class GameState extends GameCanvas implements Runnable, CommandListener {

    // ---- Commands ----
    public TextField inputField;
    /**
     * Both commands have priority 0. commandAction tests only for okCommand, so any other command
     * just returns to this canvas.
     */
    public Command backCommand = new Command("返回", Command.BACK, 0);
    public Command okCommand = new Command("确定", Command.OK, 0);

    // ---- String table ----
    public static final String[] helpTexts = {
        "\n\n           \u9ed1\u6697\u7834\u574f\u795eII\n\n      \u9b54\u754c\u4e4b\u738b\u9ed1\u6697\u7834\u574f\u795e\u4e00\u5fc3\u60f3\u4ee5\u9ed1\u6697\u7edf\u6cbb\u4e16\u754c\uff0c\u6b64\u65f6\u4eba\u7c7b\u5f00\u59cb\u89c9\u9192\uff0c\u4e3a\u4e86\u4e16\u754c\u7684\u5149\u660e\u4e0e\u9b54\u754c\u5c55\u5f00\u4e86\u60ca\u5fc3\u52a8\u9b44\u7684\u8840\u6218\uff01\n\n           - \u6e38\u620f\u8bf4\u660e -\n\n     \u6e38\u620f\u4e2d\u88c5\u5907\u5206\u4e3a4\u79cd\u5c5e\u6027\u9752\u94dc\u3001\u6c34\u6676\u3001\u9ec4\u91d1\u3001\u6697\u91d1\uff0c\u5206\u522b\u4ee54\u79cd\u989c\u8272\u6765\u8868\u793a\u7eff\u8272\u3001\u84dd\u8272\u3001\u9ec4\u8272\u3001\u6697\u7ea2\uff0c\u8fd94\u79cd\u6709\u8272\u88c5\u5907\u5404\u63d0\u53475%\u300110%\u300120%\u300150%\u7684\u80fd\u529b\u3002\n\n           - \u6309\u952e\u8bf4\u660e -\n\n*\u952e:\u589e\u52a0\u751f\u547d\u503c\n#\u952e:\u589e\u52a0\u9b54\u6cd5\u503c\n0\u952e:\u663e\u793a\u7f29\u5fae\u5730\u56fe\n1-8\u6570\u5b57\u952e:\u53d1\u9b54\u6cd5\n9\u6570\u5b57\u952e:\u91cd\u65b0\u52a0\u8f7d\u5f53\u524d\u573a\u666f\n\u65b9\u5411\u952e:4\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e:\u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e:\u6e38\u620f\u83dc\u5355\n",
        "\n\n           \u9ed1\u6697\u7834\u574f\u795eII\n\n\u7248\u672c\u53f7\uff1a1.0.0\nExamplePub\u4ee3\u7406\u53d1\u884c\n\u53d1\u884c\u5546\u7f51\u7ad9\uff1a\nhttp://publisher.example\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n\u5ba2\u670demail\uff1a\nsupport@publisher.example\n\nExampleStudio\nExampleStudio\u7248\u6743\u6240\u6709\n\u516c\u53f8\u7f51\u5740\uff1a\nwww.studio.example\n"
    };
    /**
     * The order fixes the title handler in keyPressed state 104: index 0 opens the role list, 1
     * the help menu, 2 the settings menu, and 3 leaves through the quit path.
     */
    public static final String[] titleMenuItems = {
        "\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f",
        "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f"
    };
    /**
     * updateSettingsLabels shows index 0 for any flag value other than 0, and index 1 when the
     * flag is 0.
     */
    public static final String[] onOffLabels = {
        "\u5f00", "\u5173"
    };
    /**
     * There is one label for each of mainMenu's five icon cells. In onMenuAction, index 0 builds
     * the stat lists, 1 opens the bag, 2 the skill grid, 3 the help image and 4 the score screen
     * (state 40).
     */
    public static final String[] mainMenuLabels = {
        "\u4eba\u7269", "\u88c5\u5907", "\u6280\u80fd",
        "\u5e2e\u52a9", "\u9ed1\u6697\u6218\u7f51"
    };
    /**
     * State 40 draws these labels beside scoreFigures 0 to 2. State 47 copies them into
     * rankingMenu, and the row picked there becomes rankingPage.
     */
    public static final String[] statLabels = {
        "\u7ecf\u9a8c", "\u7b49\u7ea7", "\u91d1\u94b1"
    };
    /**
     * showSystemMenu copies these into systemMenu. In onMenuAction, index 0 returns to play, 1
     * shows the help image, 2 opens settings and 3 is the save-and-quit path.
     */
    public static final String[] gameMenuItems = {
        "\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
        "\u6e38\u620f\u8bbe\u7f6e", "\u4fdd\u5b58\u9000\u51fa"
    };
    /**
     * Indices 0 and 2 wrap a helpTexts page into textView (state 102). Index 1 shows the help
     * image (state 39).
     */
    public static final String[] helpMenuItems = {
        "\u6e38\u620f\u5e2e\u52a9", "\u6309\u952e\u64cd\u4f5c", "\u6e38\u620f\u5173\u4e8e"
    };
    /**
     * These are prefixes only. updateSettingsLabels appends an onOffLabels entry to each and
     * writes the result into settingsMenu.labels in place.
     */
    public static final String[] optionMenuItems = {
        "\u97f3\u4e50\u97f3\u6548", "\u5149\u5f71\u6548\u679c", "\u5e2e\u52a9\u63d0\u793a"
    };
    /**
     * The four action arrays also serve as tags. keyPressed and onMenuAction test
     * itemDialog.labels against them with equals, which for arrays compares references, so
     * showItemDetails must hand over these very arrays and never copies.
     */
    public static final String[] itemActions = {
        "\u4f7f\u7528", "\u4e22\u5f03"
    };
    /**
     * These actions are offered for an equipped item. Index 0 moves it back into the first free
     * bag slot, and index 1 discards it after removing its stats.
     */
    public static final String[] equipActions = {
        "\u5378\u4e0b", "\u4e22\u5f03"
    };
    /**
     * These actions are offered for a bag item while buyMode is set. Index 0 sells the item for
     * half of its quality-scaled price from column 2.
     */
    public static final String[] saleActions = {
        "\u5356\u51fa", "\u53d6\u6d88"
    };
    /**
     * getUpgradeState returns one of these three. keyPressed state 28 spends a skill point only
     * when skillDetails.labels[0] compares equal by content to entry 0.
     */
    public static final String[] upgradeLabels = {
        "\u53ef\u4ee5\u5347\u7ea7", "\u6700\u9ad8\u7ea7\u522b", "\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7"
    };
    /**
     * showItemDetails indexes this by item column minus 3, so entry 0 labels column 3 and entry 6
     * labels column 9.
     */
    public static final String[] attributeLabels = {
        "\u7b49\u7ea7\u8981\u6c42", "\u589e\u52a0\u751f\u547d", "\u589e\u52a0\u6cd5\u529b",
        "\u589e\u52a0\u653b\u51fb", "\u589e\u52a0\u9632\u5fa1", "\u589e\u52a0\u547d\u4e2d\u7387", "\u589e\u52a0\u8010\u529b"
    };
    /**
     * showSkillDetails uses entry 0 for the level requirement, entry 1 for the current level,
     * entry 3 for mana cost, and entries 4 to 8 for the value line chosen by effect type (0 or
     * less, then 1 to 4).
     */
    public static final String[] skillLabels = {
        "\u8981\u6c42\u7b49\u7ea7", "\u6280\u80fd\u7b49\u7ea7", "\u6700\u9ad8",
        "\u6d88\u8017\u6cd5\u529b", "\u653b\u51fb\u4f24\u5bb3", "\u6062\u590d\u751f\u547d",
        "\u6062\u590d\u9b54\u6cd5", "\u6062\u590d\u4f53\u529b", "\u6062\u590d\u6240\u6709"
    };
    /**
     * These are the item-table columns that showItemDetails lists, in order. Column 3 is read
     * without quality scaling and the rest with it, and a column appears only when its value is
     * above 0.
     */
    public static final int[] itemAttrColumns  = {3, 4, 5, 6, 7, 8, 9};
    /**
     * This holds the number of consecutive item ids in each category. itemCategoryOf and
     * itemIndexOf both walk it, so ids 0 to 6 form category 0, ids 7 to 9 category 1, and so on in
     * this order.
     */
    public static final int[] itemCategorySizes     = {7, 3, 3, 3, 6, 4, 6, 3};
    public static final int[] frameHeights    = {12, 14, 12, 13, 12, 16, 13, 13};
    public static final int[] skillDelayValues = {12, 14, 8, 10, 16, 16, 16, 16};
    /**
     * This is the left/right walking order for the eight skill cells in state 28. Cell 0 sits at
     * position 1, so pressing left from it moves to position 0, which is cell 2.
     */
    public static final int[] slotOrder       = {2, 0, 3, 5, 1, 4, 6, 7};
    /**
     * Together with the three tables below, this gives x, y, width and height for each equip cell.
     * buildEquipPanel passes them to setCellBounds in equippedItems order.
     */
    public static final int[] buttonXs         = {32, 48, 67, 32, 47, 65, 48};
    public static final int[] buttonYs         = {48, 37, 46, 81, 61, 82, 115};
    public static final int[] buttonWidths     = {13, 15, 14, 14, 17, 16, 15};
    public static final int[] buttonHeights    = {13, 15, 14, 19, 19, 16, 15};
    /**
     * These are the pixel positions of the eight skill cells. They set the skillGrid cell bounds
     * and also place the locked overlay that paint draws in state 28.
     */
    public static final int[] skillSlotXs        = {50, 50, 99, 86, 86, 112, 112, 112};
    public static final int[] skillSlotYs            = {67, 93, 37, 66, 93, 66, 93, 120};
    /**
     * findEquipSlot returns the index of an item's category in this table, so equip slot i holds
     * category equipCategories[i]. Category 0, and ids past the last category (category -1), have
     * no slot, so the use action consumes them through useBagItem instead.
     */
    public static final byte[] equipCategories = {3, 1, 2, 4, 5, 6, 7};
    /**
     * There are fifteen flags, one per landNames entry. Script command '8' zeroes them and sets
     * one before writing them as the first SCENE record of a role.
     */
    public static byte[] sceneFlags = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * showSceneSelect lists the first N names, where N is the number of 1 bytes in the SCENE
     * record. Unlocked scenes therefore always show as a prefix of this table, not by their own
     * index.
     */
    public static final String[] landNames = {
        "\u6cd5\u5e08\u8425\u5730", "\u8352\u829c\u5927\u5730", "\u7a7a\u65f7\u5927\u5730",
        "\u8840\u8165\u5927\u5730", "\u5730\u4e4b\u9634\u5f71", "\u6697\u9ed1\u6d1e\u7a74",
        "\u7fa4\u9b54\u4e71\u821e", "\u6050\u6016\u4e4b\u6e90", "\u9ec4\u6c99\u5e73\u539f",
        "\u4e18\u9675\u9ad8\u5730", "\u5bc2\u9759\u4e4b\u5cad", "\u9ad8\u539f\u4e4b\u5dc5",
        "\u7a7a\u65f7\u5927\u5385", "\u98ce\u66b4\u5927\u5385", "\u90aa\u6076\u738b\u5ea7"
    };

    // ---- Game layout data ----
    public int sceneIndex;
    public static int[] scoreFigures = new int[3];
    public String[][] nameTable     = new String[3][10];
    /**
     * onRankingResult fills three pages of ten entries, and state 51 draws them with
     * drawNumberString. Only digits and '*' map to a glyph there, which holds for the "0"
     * placeholder.
     */
    public String[][] rankingScores = new String[3][10];

    // ---- Game state ----
    public static GameSave rankingClient = new GameSave();
    /**
     * This is static and shared by the tick thread, key events and paint, so every view change is
     * a single write here. The value -1 stops run from repainting.
     */
    public static byte screenState;
    /**
     * showDialog stores the state it interrupted here, and closeDialog returns to it.
     */
    public byte previousScreenState;
    /**
     * hideNotify records the state to come back to here, unless the canvas is already in pause
     * state 52. resumeGame restores it.
     */
    public byte savedState;
    /**
     * The four direction flags are set by keyPressed in state 11 and cleared together by
     * keyReleased and hideNotify. update reads them on every tick, checking down, up, right and
     * left in that order.
     */
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean leftHeld;
    public static boolean rightHeld;
    /**
     * This is true from startScene until finishStep, and keyPressed ignores every key while it is
     * set.
     */
    public static boolean sceneLoading;
    public static boolean actionPending;
    public static boolean busy;
    private Thread gameThread;
    /**
     * This is the minimum frame length in ms for run's wait loop. Dialog timing adds it once per
     * tick, so a 1000 ms dialog closes on the 13th tick at 80 ms.
     */
    public static int tickLength;
    /**
     * The constructor, initMenu and loadLevel each replace this whole table. Scripts, maps,
     * sprites and tiles are read from whichever pack it holds at that moment, so a level switch
     * changes where later loads look.
     */
    public static ResourceTable resourceTable;
    /**
     * The constructor loads this once and it stays for the whole run. loadScript falls back to it
     * for any script missing from the current pack.
     */
    public static ResourceTable commonPak;
    /**
     * This exists only during boot state 100. It is opened on frame 1 and set to null on frame 50.
     */
    public static ResourceTable splashPak;

    // ---- Image resources ----
    public Image[] borderPieces;
    /**
     * paintHud draws this without a null check, so it must be set before play paints. loadGame
     * sets it, and the number keys change it along with player.skillIndex.
     */
    public Image selectedSkillIcon;
    public Image avatarImage;
    public Image skillBoardImage;
    public Image lockedSkillImage;
    /**
     * These are 16x16 frames from /mf.png, cut at boot frame 18 and indexed by skill number, both
     * in the HUD and in the skill grid.
     */
    public Image[] skillIcons;
    /**
     * paint state 13 creates this the first time it is needed, and the 'I' script command frees it
     * once a scene has finished loading.
     */
    public Image[] loadingFrames;
    public Image[] barImages;
    /**
     * paint state 40 cuts this again from /uc.png on every frame, and keyPressed sets it to null
     * when that state is left with back.
     */
    public Image[] scoreButtons;
    public Image helpImage;
    public Image barImage;
    public Image moneyIcon;
    public Image iconImage;
    public Image rankingHeader;
    public Image borderImage;
    public Image rankingTitleImage;
    public Image digitImage;
    public Image splashImage;
    public Image titleImage;
    public Image adImage;
    public static Image menuButtonImage;
    /**
     * This holds the visible tile window plus one extra column and row, so drawMap can shift it by
     * the remainder of a partial tile. loadMap sizes it from the tile size and screen size.
     */
    public static Image mapBuffer;
    /**
     * This is a band one tile high and as wide as mapBuffer. scrollView uses it as staging space
     * when the view scrolls back by a tile.
     */
    public static Image rowBuffer;
    /**
     * This is the height of /bar.png, the bottom HUD strip. Text, potion icons and the skill name
     * in paint and paintHud are placed relative to it.
     */
    public int barHeight;

    // ---- Layout / animation / effects ----
    public static int[][] lightMasks     = new int[3][1];
    /**
     * The three lightMasks arrays above are filled at boot frame 18, one int per pixel of /ma0 to
     * /ma2.png. These buffers, of the same sizes, are scratch space that every tinted draw for a
     * layer overwrites, so a drawn or returned result only lasts until the next call for that
     * layer.
     */
    public static int[][] lightBuffers = new int[3][1];
    public static int[] lightMaskWidths = new int[3];
    public static int[] lightMaskHeights  = new int[3];
    public static int[] patternTints = { 2, 1, 3, 0, 1, 3, 1, 1, 0 };
    public int titleMenuIndex;
    /**
     * In states 17 and 101 paint post-increments this and resets it after 3, so it runs 1, 2, 3,
     * 0. It bobs adImage, and on 0 it hides the title prompt, one frame in four.
     */
    public int blinkFrame;
    /**
     * State 102 only animates, paints and passes keys to textView while this is 0 or 2. The run
     * loop, keyPressed and paint all test the same two values.
     */
    public int pendingLevelUps;
    /**
     * This is record 1 of the ST store, kept byte for byte. The constructor loads it or writes
     * all-ones defaults, and each setter rewrites the whole array through saveSettings.
     */
    public static byte[] saveFlags = { 0, 0, 0, 0 };
    /**
     * drawFrame assigns this again before each patterned fill. As ARGB it is black with alpha
     * 0x85, drawn by fillColorRect with alpha processing on.
     */
    public static int fillColor = -2063597568; // 0x85000000
    /**
     * This is the raw map file: 4 header bytes (width, height, tile width, tile height), then two
     * bytes per cell, then the event table and the empty-tile byte. cellValue, isWalkable and
     * loadMap all index it by this layout.
     */
    public byte[] mapData;
    public static byte[] unitRecords;
    public static byte unitRecordSize = 44;
    /**
     * This holds the frames of the current tileset. drawTile indexes it with the cell value minus
     * 1, so a value of 0 means no image.
     */
    public Image[] tileImages;
    /**
     * loadMap adds this actor to actors first, so it is element 0. canMove treats index 0 as the
     * player when it decides whether a contact script runs.
     */
    public static Actor player;
    /**
     * clearCaches empties this, and loadMap adds the player back first. run skips index 0 when it
     * steps actors, and paint reads element 0 without a check, so the list must not be empty while
     * a map is shown.
     */
    public static Vector actors  = new Vector();
    /**
     * Each effect sets its own finished flag. run removes finished effects, and both of paint's
     * passes skip them.
     */
    public static Vector effects = new Vector();
    /**
     * This is the number of layer bytes per cell. loadMap uses it to skip the cell data, while
     * cellValue and isWalkable assume the same value 2 through their hard-coded * 2.
     */
    public byte bytesPerTile = 2;
    /**
     * This is the map scroll in pixels, 0 or negative, with offsetY below it. tryScroll keeps it
     * between screenWidth minus the map's pixel width and 0.
     */
    public int offsetX;
    public int offsetY;
    /**
     * This holds the script that loaded the current map. Key 9 reruns it, and saveGame stores it
     * as the label that loadGame turns into a '6' jump.
     */
    public String sceneScript;
    /**
     * This runs parallel to eventPositions and holds the script name for each event cell.
     * handleDirection loads "/" + name when the player's tile changes onto that cell.
     */
    public String[] eventScripts;
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    public static byte imageCacheSize = 20;
    /**
     * imageCacheSize is declared above these arrays, so it is already 20 when they are created. If it
     * were declared after them, static initialisation order would size them 0.
     */
    public static String[] imageKeys           = new String[imageCacheSize];
    /**
     * Each slot holds the whole frame array for the sheet name at the same index in imageKeys.
     * loadImages appends to it and clearCaches empties it, so at most imageCacheSize distinct
     * sheets may be requested between two clears.
     */
    public static Image[][] imageCache         = new Image[imageCacheSize][1];

    // ---- Battle state ----
    public int touchedActorId;
    /**
     * canMove sets this to the tile of the last probe it checked, or -1 when the move was refused
     * at the map edge first. It also sets touchedActorId above, so readers depend on canMove
     * having just run.
     */
    public int hitTile;
    /**
     * This is true when canMove's last refusal came from a tile rather than an actor. It tells
     * wall contact apart from actor contact in checkActions, applyAttack and stepActor.
     */
    public boolean blockedByTile;
    public boolean touchedPlayer;
    /**
     * run increments this on every tick, and startScene resets it to 0. The boot sequence in state
     * 100, the splash background colour and the flame animation all read it.
     */
    public int animFrame;
    /**
     * This counts ticks since the last message. paint shows the skill name below 20 and infoMsg
     * from 20 to 39, and clears infoMsg after that, so setting it to 20 shows a pickup message for
     * 20 ticks.
     */
    public int messageTimer;
    public int attack;
    /**
     * loadLevel sets this, and gotoScript copies it into levelPackName when a jump is made.
     */
    public String requestedLevel = null;
    /**
     * This is the tile under the player's hitbox centre at the previous step. handleDirection
     * fires an event only when the tile differs from it, so standing still on an event cell does
     * not repeat the script.
     */
    public int lastTile;
    public String tileSetName;
    public String levelPackName;
    /**
     * This is the pack path that is loaded now. A single space means no pack, so loadLevel never
     * mistakes its first request for a reload.
     */
    public String currentLevel = new String(" ");
    public int lastActorId;
    /**
     * onMenuAction sets this when a role is picked, from whether its ROLE store has a record.
     * loadGame receives it as fromSave, and finishStep uses it once to restore the saved position
     * before clearing it.
     */
    public boolean hasSavedGame;
    public int mapEntryLevel;
    public int savedOffsetX;
    public int savedOffsetY;
    public int savedBaseX;
    public int savedBaseY;
    public int savedPosX;
    public int savedPosY;
    public byte savedPlayerDirection;
    /**
     * This sizes pendingX and pendingCount, so it must stay declared above them.
     */
    public int maxSkillSlots = 5;
    public int[] pendingX    = new int[maxSkillSlots];
    public int[] pendingCount = new int[maxSkillSlots];
    /**
     * This counts the spawn requests recorded in pendingX and pendingCount by spawnRandomly.
     */
    public int prevMenu;
    /**
     * This is the layer-0 tile value stored after the event table. spawnRandomly and the minimap
     * treat cells with this value as open floor.
     */
    public int emptyTile;
    /**
     * The item table starts with a 2-byte big-endian count, followed by a 20-byte row per item
     * (ten 2-byte cells). The extra cell in getItemAttr steps over the count, so item i's row
     * starts at byte i * 20 + 2.
     */
    public static byte[] armTable;
    /**
     * This is the number of cells per row in skillTable. skillCellBytes below gives the width of
     * each cell.
     */
    public static byte skillRowCells     = 10;
    public static byte skillCellBytes = 2;
    public static byte itemRowCells              = 10;
    public static byte itemCellBytes   = 2;
    /**
     * This is filled from /arm.ini together with armDescs and indexed by item id. Drop messages
     * and item details read it.
     */
    public String[] itemNames;
    public String[] armDescs;
    /**
     * The skill table has the same layout as armTable: a 2-byte count, then ten 2-byte cells per
     * skill.
     */
    public static byte[] skillTable;
    public String[] skillNames;
    public String[] skillDescs;
    public Image[]  itemIcons;
    /**
     * This is the skill selected when the game was saved. loadGame copies it to player.skillIndex.
     */
    public static int savedSkill;
    /**
     * This is the first space-separated token of the chosen RLS label, and it names the ROLE and
     * SCENE record stores of that role.
     */
    public String roleName;
    /**
     * deleteRoleRecords uses this as scratch space between reading RLS and rebuilding it.
     */
    public String[] remainingRoles;
    /**
     * openShop sets this, and it turns the bag screen into a shop: there is no avatar or equip
     * panel, the buy grid is shown, and sale replaces use.
     */
    public boolean buyMode;
    /**
     * startScene sets this and script command 'f' clears it. checkActions skips the contact check
     * while it is set and shows the "not here" message only while it is clear.
     */
    public static boolean showEffects;
    /**
     * This is false when the bag was opened by openShop. Closing the bag then returns straight to
     * play, and paint does not draw the placeholder mainMenu.
     */
    public boolean openedFromMenu        = true;
    /**
     * Key 0 toggles this, and using an item whose column 0 is 6 sets it. paint then draws a
     * 2-pixel-per-cell map of open floor.
     */
    public boolean showMinimap      = false;
    /**
     * This holds the pack, with returnScript below, to come back to after the /start.s detour.
     * markReturnPoint or a category-5 item sets it, and script command 'g' uses it.
     */
    public String returnLevel      = " ";
    public String returnScript       = " ";
    public int returnCol;
    public int returnRow;
    /**
     * The stages are: -1 none, 0 return point marked, 1 detour requested, 2 inside the detour (set
     * by finishStep), and 3 coming back. finishStep places the hero for stage 3 and then resets to
     * -1.
     */
    public int returnStage        = -1;
    public int encounterCount;
    /**
     * The bag has thirty slots of item ids, with -1 for empty, and bagQualities alongside holds 0
     * to 4. findBagSlot, the sort and the save format all assume exactly 30.
     */
    public static byte[] bagItems;
    public static byte[] bagQualities;
    public static byte equipSlotCount = 7;
    /**
     * Both bag arrays are sized by equipSlotCount (7), which must stay declared first.
     */
    public static byte[] equippedItems    = new byte[equipSlotCount];
    public static byte[] equippedQualities = new byte[equipSlotCount];
    /**
     * This is the exp need of the level below, the base from which getLevelExp derives every need
     * above level 2. saveGame stores it and loadGame restores it.
     */
    public int prevLevelExp;
    /**
     * For each skill, 0 or less means locked and a positive value is the level. The number keys
     * and the skill screen index it by slot, so skill ids and grid cells coincide.
     */
    public static byte[] skillLevels;
    /**
     * This is the full RLS label of the chosen role, including the level suffix. State 40 prints
     * only its first token.
     */
    public static String roleLabel = "player";
    public int roleCount;
    /**
     * This is the bag index of the first item with id 0 or 1, or -1; mpPotionSlot below uses ids 2
     * or 3. updatePotionSlots refreshes both after bag changes, and paintHud and the * and # keys
     * use them.
     */
    public int hpPotionSlot;
    public int mpPotionSlot;

    // ---- Menus ----
    public GridView mainMenu;
    /**
     * This view, like the other GridView fields, exists only while its screen is open. paint,
     * hideNotify and keyPressed tell which menus are showing by testing for null, so closing a
     * screen must set its view to null.
     */
    public GridView statList;
    public GridView attributeList;
    public GridView systemMenu;
    public GridView dialog;
    public GridView skillDetails;
    public GridView buyMenu;
    public GridView skillGrid;
    public GridView roleList;
    public GridView helpMenu;
    public GridView sceneList;
    public GridView titleMenu;
    public GridView rankingMenu;
    public GridView settingsMenu;

    // ---- Misc ----
    public int dialogDelay;
    /**
     * This holds the milliseconds shown so far. run adds tickLength each tick in state 14, and
     * closeDialog resets it.
     */
    public int dialogElapsed;
    public static String[] dialogLines;
    /**
     * This is false from startScene until finishStep.
     */
    public boolean inputReady    = true;
    /**
     * startScene sets this scene title, and paint draws it outlined at the top left during play.
     */
    public String currentMap;
    /**
     * This is the index of the line stepScript runs next. Command '9' skips it forward, ';' moves
     * it to the end, and gotoScript resets it.
     */
    private static int scriptPos;
    /**
     * This is the denominator of the loading bar: the index of the first '4' or 'I' line, or else
     * the total line count. stepScript resets it when a script ends.
     */
    public int loadingLineCount;
    /**
     * This holds the lines of the current script, and each loadScript replaces them. runScript
     * creates the Vector, so no script may load before the first runScript.
     */
    private static Vector scriptLines;
    /**
     * '7' lines declare these named integers, '9' conditions read them and '8' lines write them.
     * saveGame stores only their values, in order, so a load must first rebuild the same list by
     * running /var.s.
     */
    public static Vector sceneVars;
    /**
     * In state 3 stepScript runs lines. In state 4 it is held while something is set up (map load,
     * dialog, spawn). State 5 means the script has finished and play input is live, and update and
     * the tile and contact scripts require it.
     */
    public static int scriptState;
    public String currentScript;
    /**
     * loadMap sets this so the next scrollView redraws the whole mapBuffer instead of shifting it.
     */
    public boolean needsInit     = true;
    /**
     * This is true while runScript steps the script itself, so run does not step the same script
     * from its thread at the same time.
     */
    public boolean runningScript;
    /**
     * The constructor has just opened oe.pak, so initMenu skips reopening it on its first call
     * only.
     */
    public boolean firstRun      = true;
    /**
     * This is the top-left tile, with drawnRow below it, currently baked into mapBuffer.
     * scrollView compares it with the view to decide which band to redraw.
     */
    public int drawnCol;
    public int drawnRow;


    // ================================================================
    // Constructor
    // ================================================================

    public GameState() {
        // Settings are read before anything else so the lighting and music choices are known at
        // start. On first run all four flags are set to 1 and written as record 1. Any record
        // store error leaves the static defaults, all zero, in memory.
        try {
            RecordStore st = RecordStore.openRecordStore("ST", true);
            if (st.getNumRecords() > 0) {
                saveFlags = st.getRecord(1);
            } else {
                // Record 1 is created only here. saveSettings later calls setRecord(1, ...), which
                // needs this record to exist already.
                saveFlags[0] = saveFlags[1] = saveFlags[2] = saveFlags[3] = 1;
                st.addRecord(saveFlags, 0, saveFlags.length);
            }
            st.closeRecordStore();
            // The lighting flag is in force from the start, as setEffectsEnabled sets it.
            GameCanvas.effectsEnabled = saveFlags[1] == 1;
        } catch (Exception ex) {}

        // commonPak and the sound players stay loaded for the whole run. resourceTable holds
        // au.pak only until oe.pak replaces it below.
        commonPak = new ResourceTable("/co.pak", true);
        resourceTable  = new ResourceTable("/au.pak", true);
        GameCanvas.bgMusic = new SoundPlayer("/bg.mid",  "audio/midi");
        GameCanvas.supportSpellSound = new SoundPlayer("/m1.wav",  "audio/x-wav");
        GameCanvas.attackSpellSound = new SoundPlayer("/m3.wav",  "audio/x-wav");
        GameCanvas.killSound = new SoundPlayer("/de.wav",  "audio/x-wav");

        // From here on resourceTable refers to oe.pak and every image below is loaded from it. The
        // effect patterns are loaded through commonPak (co.pak).
        resourceTable = new ResourceTable("/oe.pak", true);
        titleImage = resourceTable.loadImage("/m.png");
        flameImages       = new Image[2];
        flameImages[0]    = resourceTable.loadImage("/fire1.png");
        flameImages[1]    = resourceTable.loadImage("/fire2.png");
        // This cuts the 16x16 item icons and the 28x28 gauge frames. paintHud uses gauge frame 0
        // for HP, 1 for mana and 2 as their background.
        itemIcons     = splitFrames(resourceTable.loadImage("/a.png"), 16, 16);
        barImages        = splitFrames(resourceTable.loadImage("/q.png"), 28, 28);
        barImage         = resourceTable.loadImage("/bar.png");
        // paint and paintHud place text and icons from this height, so bar.png must be loaded
        // before the first play frame.
        barHeight        = barImage.getHeight();

        // Pattern sheets 0 to 3 and 5 are cut here through the shared image cache, with rotated
        // copies added when the flag is true. Sheet 4 is added by loadGame. Effect keeps these
        // arrays even after clearCaches forgets the names.
        Effect.patternImages[0] = loadImages(commonPak, "/m2.png", Effect.patternFrameWidths[0], Effect.patternFrameHeights[0], true,  false);
        Effect.patternImages[1] = loadImages(commonPak, "/m3.png", Effect.patternFrameWidths[1], Effect.patternFrameHeights[1], true,  false);
        Effect.patternImages[2] = loadImages(commonPak, "/m4.png", Effect.patternFrameWidths[2], Effect.patternFrameHeights[2], false, false);
        Effect.patternImages[3] = loadImages(commonPak, "/m5.png", Effect.patternFrameWidths[3], Effect.patternFrameHeights[3], true,  false);
        Effect.patternImages[5] = loadImages(commonPak, "/m7.png", Effect.patternFrameWidths[5], Effect.patternFrameHeights[5], true,  false);

        // Start in boot state 100 with an 80 ms tick. run loads the splash images and light masks
        // over the first 50 ticks of that state.
        screenState = 100;
        tickLength  = 80;
        // The thread starts last, after every image the boot state paints has been loaded.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    // ================================================================
    // Settings (stored in the "ST" record store)
    // ================================================================

    public void setSoundEnabled(boolean enabled) {
        // Music starts or stops at once, and then the flag is persisted, so resumeGame and the
        // next start follow the new choice.
        if (enabled) {
            saveFlags[0] = 1;
            GameCanvas.bgMusic.play(true);
        } else {
            saveFlags[0] = 0;
            stopSound();
        }
        saveSettings();
    }

    /**
     * This also sets GameCanvas.effectsEnabled, which paint checks before drawing the effect
     * lights under the actors.
     */
    public void setEffectsEnabled(boolean enabled) {
        if (enabled) { saveFlags[1] = 1; GameCanvas.effectsEnabled = true; }
        else         { saveFlags[1] = 0; GameCanvas.effectsEnabled = false; }
        saveSettings();
    }

    /**
     * Only the flag changes here. The 'I' script command reads it to decide whether to open the
     * help screen after a scene loads.
     */
    public void setHintsEnabled(boolean enabled) {
        if (enabled) { saveFlags[2] = 1; }
        else         { saveFlags[2] = 0; }
        saveSettings();
    }

    /**
     * Overwrites record 1 of ST with all four flags. Any failure is swallowed, so a change may
     * then exist only in memory.
     */
    private void saveSettings() {
        try {
            RecordStore st = RecordStore.openRecordStore("ST", true);
            st.setRecord(1, saveFlags, 0, saveFlags.length);
            st.closeRecordStore();
        } catch (Exception ex) {}
    }

    // ================================================================
    // Canvas visibility
    // ================================================================

    public void hideNotify() {
        // While roleList is open, hiding the canvas changes no state and saves nothing.
        if (roleList != null) return;
        // Pause state 52 is never stored as the state to return to, so the canvas can be hidden
        // twice and still resume into the real screen.
        if (screenState != 52) savedState = screenState;
        // Held-key flags are cleared here, because update would otherwise keep moving the player
        // on return if the release arrived while the canvas was hidden.
        actionPending = false; rightHeld = false; leftHeld = false;
        downHeld = false; upHeld = false;
        // showSystemMenu runs before the check below, so the state it leaves behind is the one
        // tested there.
        if (screenState == 11) showSystemMenu();
        // The title screens, and any state while titleMenu is alive, switch to the pause screen.
        // During play, showSystemMenu has already moved to state 18, which is not paused here
        // unless titleMenu exists.
        if (screenState == 101 || screenState == 104 || titleMenu != null)
            screenState = 52;
        stopSound();
        refresh();
    }

    public void showNotify() {
        // The host calls this before the canvas is current, where serviceRepaints would fail.
        repaint();
    }

    /**
     * This is the handler for the -7 key in pause state 52. It restores savedState, restarts music
     * only when saveFlags[0] is 1, and repaints.
     */
    public void resumeGame() {
        screenState = savedState;
        if (saveFlags[0] == 1) GameCanvas.bgMusic.play(true);
        refresh();
    }

    // ================================================================
    // Command handler (new role name entered in the TextField)
    // ================================================================

    public void commandAction(Command command, Displayable displayable) {
        // Any command other than okCommand just returns to the canvas. On OK, a blank name returns
        // early and keeps the form showing, and so does a name already used as the first token of
        // an RLS label.
        if (command == okCommand) {
            String name = inputField.getString();
            if (name.trim().length() <= 0) return;
            try {
                byte[] record;
                ByteArrayInputStream bin = null;
                DataInputStream din      = null;
                RecordStore rs = RecordStore.openRecordStore("RLS", true);
                // Record ids are read as 1 to getNumRecords with no gaps. deleteRoleRecords keeps
                // them that way by recreating the store rather than deleting single records.
                for (int i = 1; i <= rs.getNumRecords(); i++) {
                    record = rs.getRecord(i);
                    bin = new ByteArrayInputStream(record);
                    din = new DataInputStream(bin);
                    String existing = din.readUTF();
                    din.close(); bin.close();
                    // the name is already taken
                    if (splitField(existing, 1, " ").equals(name)) {
                        rs.closeRecordStore(); return;
                    }
                }
                rs.closeRecordStore();
            } catch (Exception ex) {}
            // The new label is just the name. saveGame later rewrites it as name, space, level and
            // a suffix through updateRecordName.
            saveRecord(name, false, 0);
            // This rebuilds roleList so the new role is listed once the canvas shows again.
            loadSaveSlots();
        }
        X.display.setCurrent(this);
    }

    // ================================================================
    // Role record helpers ("RLS", "SCENE<name>", "ROLE<name>" stores)
    // ================================================================

    public void updateRecordName(String newName, String oldName) {
        try {
            byte[] record;
            RecordStore rs = RecordStore.openRecordStore("RLS", true);
            // All labels are read first, then every record whose first token equals oldName is
            // overwritten with newName, so duplicates would all be renamed.
            if (rs.getNumRecords() > 0) {
                String[] names = new String[rs.getNumRecords()];
                int i = 0;
                DataInputStream din = null;
                ByteArrayInputStream bin = null;
                while (i < names.length) {
                    record = rs.getRecord(i + 1);
                    bin = new ByteArrayInputStream(record);
                    din = new DataInputStream(bin);
                    names[i++] = din.readUTF();
                }
                din.close(); bin.close();
                ByteArrayOutputStream bout = null;
                DataOutputStream dout = null;
                for (i = 0; i < names.length; i++) {
                    if (splitField(names[i], 1, " ").equals(oldName)) {
                        bout = new ByteArrayOutputStream();
                        dout = new DataOutputStream(bout);
                        dout.writeUTF(newName);
                        byte[] data = bout.toByteArray();
                        rs.setRecord(i + 1, data, 0, data.length);
                    }
                }
                if (dout != null) { dout.close(); bout.close(); }
            }
            rs.closeRecordStore();
        } catch (Exception ex) {}
    }

    /**
     * Writes data as one UTF record in RLS, appended when update is false or replacing record
     * recordId when it is true. On failure it tries to close the store before returning.
     */
    public void saveRecord(String data, boolean update, int recordId) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out       = new DataOutputStream(bout);
            rs                         = RecordStore.openRecordStore("RLS", true);
            out.writeUTF(data);
            byte[] bytes = bout.toByteArray();
            if (!update) rs.addRecord(bytes, 0, bytes.length);
            else         rs.setRecord(recordId, bytes, 0, bytes.length);
            rs.closeRecordStore();
            out.close(); bout.close();
        } catch (Exception ex) {
            try { rs.closeRecordStore(); } catch (Exception e2) {}
        }
    }

    /**
     * Removes a role in four steps: it keeps every RLS label whose first token is not name,
     * deletes the whole RLS store, deletes the role's SCENE and ROLE stores, and recreates RLS
     * from the kept labels so ids run 1..n again. remainingRoles holds one label fewer than RLS,
     * so name must match exactly one record.
     */
    public void deleteRoleRecords(String name) {
        try {
            byte[] record = null;
            RecordStore rs = RecordStore.openRecordStore("RLS", true);
            int recordCount = rs.getNumRecords();
            if (recordCount <= 0) { rs.closeRecordStore(); return; }
            remainingRoles = new String[recordCount - 1];
            int j = 0;
            ByteArrayInputStream bin = null;
            DataInputStream din      = null;
            for (int i = 0; i < recordCount; i++) {
                record = rs.getRecord(i + 1);
                bin = new ByteArrayInputStream(record);
                din = new DataInputStream(bin);
                String entry = din.readUTF();
                din.close(); bin.close();
                if (!splitField(entry, 1, " ").equals(name)) remainingRoles[j++] = entry;
            }
            rs.closeRecordStore();
            RecordStore.deleteRecordStore("RLS");
        } catch (Exception ex) {}

        try {
            // Opening with create set to true makes an empty store when none existed, and that
            // empty store is left in place.
            RecordStore rs = RecordStore.openRecordStore("SCENE" + name, true);
            if (rs.getNumRecords() <= 0) { rs.closeRecordStore(); }
            else {
                rs.deleteRecord(1); rs.closeRecordStore();
                RecordStore.deleteRecordStore("SCENE" + name);
            }
        } catch (Exception ex) {}

        try {
            RecordStore rs = RecordStore.openRecordStore("ROLE" + name, true);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore("ROLE" + name);
        } catch (Exception ex) {}

        // rebuild "RLS" with the remaining role names
        try {
            byte[] data;
            RecordStore rs = RecordStore.openRecordStore("RLS", true);
            for (int i = 0; i < remainingRoles.length; i++) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream out       = new DataOutputStream(bout);
                out.writeUTF(remainingRoles[i]);
                data = bout.toByteArray();
                rs.addRecord(data, 0, data.length);
                out.close(); bout.close();
            }
            rs.closeRecordStore();
        } catch (Exception ex) {}
    }


    // ================================================================
    // Menu start-up, game loop, drawing helpers, new game, load and save
    // ================================================================

   public Image[] flameImages;

   /**
    * Prepares the title screen. It reopens oe.pak unless this is the first call, reloads each menu
    * image only if it was set to null (choosing a role drops titleImage, flameImages and
    * menuButtonImage before loading a game), resets the title cursor and enters state 101.
    */
   public void initMenu() {
      if (!this.firstRun) {
         resourceTable = new ResourceTable("/oe.pak", true);
      } else {
         this.firstRun = false;
      }

      if (this.titleImage == null) {
         this.titleImage = resourceTable.loadImage("/m.png");
      }

      if (this.flameImages == null) {
         this.flameImages = new Image[2];
         this.flameImages[0] = resourceTable.loadImage("/fire1.png");
         this.flameImages[1] = resourceTable.loadImage("/fire2.png");
      }

      if (menuButtonImage == null) {
         menuButtonImage = resourceTable.loadImage("/mbg.png");
      }

      if (this.itemIcons == null) {
         this.itemIcons = this.splitFrames(resourceTable.loadImage("/a.png"), 16, 16);
      }

      if (this.barImages == null) {
         this.barImages = this.splitFrames(resourceTable.loadImage("/q.png"), 28, 28);
      }

      if (this.barImage == null) {
         this.barImage = resourceTable.loadImage("/bar.png");
      }

      if (this.adImage == null) {
         this.adImage = resourceTable.loadImage("/ad.png");
      }

      if (this.borderPieces == null) {
         this.borderPieces = this.splitFrames(resourceTable.loadImage("/r.png"), 8, 8);
      }

      this.titleMenuIndex = 0;
      screenState = 101;
      // A saveFlags[0] of 1 plays bgMusic; any other value stops it.
      if (bgMusic != null) {
         if (saveFlags[0] == 1) {
            bgMusic.play(true);
         } else {
            bgMusic.stop();
         }
      }

   }

   /**
    * This is the tick loop. It steps the script unless runScript is already stepping it, advances
    * the counters, does the work of the current state, repaints, then yields until tickLength ms
    * have passed since the tick began. An overrunning tick is not made up later.
    */
   public void run() {
      while(true) {
         long frameStart = System.currentTimeMillis();
         if (!this.runningScript) {
            stepScript();
         }

         ++this.animFrame;
         ++this.messageTimer;
         switch(screenState) {
         // During play, mana regenerates by levelIndex + 1 every 8 ticks and vigor by luck / 10 +
         // 1 every 3 ticks. At level 0 and 80 ms per tick that is 1 mana every 640 ms.
         case 11:
            this.update();
            if (this.animFrame % 8 == 0) {
               this.addMana(player.levelIndex + 1);
            }

            if (this.animFrame % 3 == 0) {
               this.addVigor(player.luck / 10 + 1);
            }

            // Removing an element shifts the rest down, so index-- keeps the next effect from
            // being skipped.
            for(int index = 0; index < effects.size(); ++index) {
               Effect effect = (Effect)effects.elementAt(index);
               if (effect.finished) {
                  effects.removeElementAt(index--);
                  System.gc();
               } else {
                  effect.update();
               }
            }

            // This starts at 1 because index 0 is the player, already updated through update().
            // Actors off screen do not move or act.
            for(int index = 1; index < actors.size(); ++index) {
               Actor actor = (Actor)actors.elementAt(index);
               if (this.isOnScreen(actor)) {
                  this.stepActor(actor);
               }
            }
            break;
         case 14:
            // dialogElapsed counts elapsed ms, and the dialog toggles once it reaches dialogDelay.
            this.dialogElapsed += tickLength;
            this.dialog.animate();
            if (this.dialogElapsed >= this.dialogDelay) {
               this.closeDialog();
            }
            break;
         // This state only waits, sleeping 2 s per tick, until onRankingResult changes
         // screenState.
         case 45:
            try {
               Thread.sleep(2000L);
            } catch (Exception e) {
            }
            break;
         case 100:
            // resources are loaded in stages over several frames
            if (this.animFrame == 1) {
               // Each stage fires on one exact frame count. animFrame must be 0 when state 100
               // starts, because it is incremented before this switch; if stage 1 is missed,
               // splashPak is still unset at stage 18.
               splashPak = new ResourceTable("/ma.pak", true);
               this.splashImage = splashPak.loadImage("/mo.png");
            } else if (this.animFrame == 18) {
               this.splashImage = splashPak.loadImage("/sp.png");
               this.skillIcons = this.splitFrames(commonPak.loadImage("/mf.png"), 16, 16);

               // Each layer image's width and height size both tables. Its pixels are copied into
               // lightMasks one int per pixel, with scanlength equal to the width.
               for(int layer = 0; layer < 3; ++layer) {
                  Image image = commonPak.loadImage("/ma" + layer + ".png");
                  lightMaskWidths[layer] = image.getWidth();
                  lightMaskHeights[layer] = image.getHeight();
                  lightMasks[layer] = new int[lightMaskWidths[layer] * lightMaskHeights[layer]];
                  lightBuffers[layer] = new int[lightMaskWidths[layer] * lightMaskHeights[layer]];
                  image.getRGB(lightMasks[layer], 0, lightMaskWidths[layer], 0, 0, lightMaskWidths[layer], lightMaskHeights[layer]);
               }
            } else if (this.animFrame == 36) {
               this.splashImage = splashPak.loadImage("/m8.png");
            } else if (this.animFrame == 50) {
               // Frame 50 ends the boot: the splash pack is released and initMenu enters the title
               // state.
               this.splashImage = null;
               splashPak = null;
               this.initMenu();
            }
            break;
         // textView animates only while pendingLevelUps is 0 or 2, the same test that keyPressed
         // and paint use for state 102.
         case 102:
            if (this.pendingLevelUps == 2 || this.pendingLevelUps == 0) {
               this.textView.animate();
            }
         }

         // State -1 is set just before quitting, and no repaint is requested then.
         if (screenState != -1) {
            refresh();
         }

         do {
            if (System.currentTimeMillis() - frameStart >= tickLength) {
               break;
            }

            Thread.yield();
         } while(true);
      }
   }

   /**
    * Draws nothing for a null image. Many images here are loaded on demand or dropped when a
    * screen closes, so callers rely on this.
    */
   public void drawImageAt(Graphics graphics, Image image, int x, int y) {
      if (image != null) {
         graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Builds a transformed copy of the whole image on each call and draws it at the top-left
    * anchor. The mirror code 8192 and the three right angles are the only values that change the
    * image.
    */
   public void drawFrameFlags(Graphics graphics, Image image, int x, int y, int rotation) {
      // rotation in degrees, or 8192 for a mirrored image
      byte transform = 0;
      // 90 maps to TRANS_ROT270 and 270 to TRANS_ROT90, so angles here turn counterclockwise, and
      // any other angle draws an unrotated copy.
      switch(rotation) {
      case 90:
         transform = Sprite.TRANS_ROT270;
         break;
      case 180:
         transform = Sprite.TRANS_ROT180;
         break;
      case 270:
         transform = Sprite.TRANS_ROT90;
         break;
      case 8192:
         transform = Sprite.TRANS_MIRROR;
      }

      Image rotated = Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
      graphics.drawImage(rotated, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * This maps value to the itemCategorySizes slot it falls in by running sums 7, 10, 13, 16, 22, 26,
    * 32, 35. A value of 10 gives 2, anything at or above 35 gives -1, and any negative value gives
    * 0.
    */
   public int itemCategoryOf(int value) {
      // The running sum is compared after adding each size, so a value equal to a running sum
      // belongs to the next category: 7 is category 1, not 0.
      int sum = 0;
      int length = itemCategorySizes.length;

      for(int index = 0; index < length; ++index) {
         sum += itemCategorySizes[index];
         if (sum > value) {
            return index;
         }
      }

      return -1;
   }

   /**
    * Builds an icon grid for the bag (side 0, placed right of centre and coloured by bagQualities)
    * or for the shop (any other side, left of centre, from shopItems). Cells are 17 px with a 1 px
    * gap, and wrapAround is set after activate and before reset.
    */
   private GridView buildMenuPanel(int side) {
      GridView panel;
      if (side == 0) {
         panel = new GridView(this.mapImageArray(bagItems), screenWidth / 2 + 2, 30, 5, 3);
         panel.colorCodes = bagQualities;
      } else {
         panel = new GridView(this.mapImageArray(shopItems), screenWidth / 2 - 62, 30, 5, 3);
      }

      panel.cellWidth = 17;
      panel.cellHeight = 17;
      panel.cellGap = 1;
      panel.drawFrame = false;
      panel.autoCenter = false;
      panel.activate();
      panel.wrapAround = true;
      panel.reset();
      return panel;
   }

   /**
    * Builds one cell per equip slot in equippedItems order, coloured by equippedQualities. The
    * selected cell blinks.
    */
   private GridView buildEquipPanel() {
      GridView panel = new GridView(this.mapImageArray(equippedItems), 0, 0, equipSlotCount, 1);
      panel.colorCodes = equippedQualities;
      // Cell positions come from the button tables, one entry per bag slot, so those tables need
      // equipSlotCount entries.
      panel.setCellBounds(buttonXs, buttonYs, buttonWidths, buttonHeights);
      panel.drawFrame = false;
      panel.autoCenter = false;
      panel.setVisible(true);
      panel.wrapAround = true;
      panel.blinkSelection = true;
      panel.reset();
      return panel;
   }

   /**
    * Builds an icon array parallel to an id array, reading itemIcons by id.
    */
   private Image[] mapImageArray(byte[] ids) {
      int length = ids.length;
      Image[] images = new Image[length];

      for(int index = 0; index < length; ++index) {
         // A negative id leaves the cell null. Other ids index itemIcons, so they must be below
         // its length.
         if (ids[index] >= 0) {
            images[index] = this.itemIcons[ids[index]];
         }
      }

      return images;
   }

   /**
    * Draws the text four times, offset by one pixel each way in outlineColor, then once on top in
    * textColor, which gives a 1 px outline. textColor is left as the current colour.
    */
   public void drawOutlinedString(Graphics graphics, String text, int x, int y, int outlineColor, int textColor) {
      graphics.setColor(outlineColor);
      graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
      graphics.setColor(textColor);
      graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Splits text at newlines, or where the running font.charWidth sum reaches maxWidth. A newline
    * is appended first so the last line is always emitted. On a width break the breaking character
    * opens the next line: with maxWidth 20 and 6 px glyphs, "abcdef" reaches 24 at 'd' and yields
    * "abc" and "def".
    */
   public static String[] wrapText(String text, int maxWidth) {
      int lineStart = 0;
      int lineWidth = 0;
      int lineCount = 0;
      Vector lineList = new Vector();
      String source = text + '\n';
      int length = source.length();

      for(int index = 0; index < length; ++index) {
         lineWidth += font.charWidth(source.charAt(index));
         if (lineWidth >= maxWidth || source.charAt(index) == '\n') {
            lineList.addElement(new String(source.substring(lineStart, index)));
            lineStart = index;
            if (source.charAt(index) == '\n') {
               lineStart = index + 1;
            }

            ++lineCount;
            lineWidth = 0;
         }
      }

      int size = lineList.size();
      String[] result = new String[size];

      for(int index = 0; index < size; ++index) {
         result[index] = (String)lineList.elementAt(index);
      }

      return result;
   }

   /**
    * Starts play for a new or saved role. It loads pattern 4 and the unit, item and skill tables,
    * resets the bag, equipment and skills to a new character, and runs /var.s through runScript to
    * declare sceneVars. It then queues /start.s, or applies the ROLE record and queues a jump to
    * the saved pack and script.
    */
   public void loadGame(boolean fromSave) {
      Effect.patternImages[4] = this.loadImages(commonPak, "/m6.png", Effect.patternFrameWidths[4], Effect.patternFrameHeights[4], true, false);
      this.startScene("");
      unitRecords = resourceTable.loadBytes("/x.spr");
      // This creates a fresh player, which loadMap later puts at index 0 of actors.
      player = new Actor(0, 0);
      player.team = 1;
      this.prevLevelExp = this.getLevelExp();
      armTable = resourceTable.loadBytes("/arm.g");
      // The item count is the big-endian value of the first two bytes, and the rows follow it. The
      // skill table below uses the same header.
      int armCount = armTable[0] << 8 | armTable[1] & 255;
      this.itemNames = new String[armCount];
      this.armDescs = new String[armCount];
      loadIniPairs("/arm.ini", armCount, this.itemNames, this.armDescs);
      skillTable = resourceTable.loadBytes("/sk.g");
      int skillCount = skillTable[0] << 8 | skillTable[1] & 255;
      this.skillNames = new String[skillCount];
      this.skillDescs = new String[skillCount];
      loadIniPairs("/sk.ini", skillCount, this.skillNames, this.skillDescs);
      this.offsetY = 0;
      this.offsetX = 0;
      this.returnStage = -1;
      this.returnRow = -1;
      this.returnCol = -1;
      skillLevels = new byte[skillCount];
      bagItems = new byte[30];
      bagQualities = new byte[30];

      int index;
      // -1 marks an empty slot everywhere: mapImageArray leaves such cells without an icon, and
      // addItem fills the first one it finds.
      for(index = 29; index >= 0; --index) {
         bagItems[index] = -1;
         bagQualities[index] = 0;
      }

      for(index = equipSlotCount - 1; index >= 0; --index) {
         equippedItems[index] = -1;
         equippedQualities[index] = 0;
      }

      for(index = skillCount - 1; index >= 0; --index) {
         skillLevels[index] = 0;
      }

      // A new character starts with skills 0 and 2 unlocked and skill 2 selected.
      skillLevels[0] = 1;
      skillLevels[2] = 1;
      savedSkill = 2;
      screenState = 13;
      refresh();
      // This declares sceneVars from /var.s before any save is read, because the record stores
      // only values in declaration order.
      this.runScript();
      // A new game runs /start.s, while a saved one reads record 1 of the ROLE store named after
      // roleName.
      if (!fromSave) {
         // For a new role, /start.s is queued here and run steps it from the next tick on.
         loadScript(commonPak, "/start.s");
         scriptState = 3;
      } else {
         RecordStore store = null;
         try {
            store = RecordStore.openRecordStore("ROLE" + this.roleName, true);
            // An empty store ends here with scriptState 3. That return skips the player.skillIndex and
            // selectedSkillIcon setup at the end of this method.
            if (store.getNumRecords() <= 0) {
               scriptState = 3;
               store.closeRecordStore();
               return;
            }

            // State 5 keeps stepScript idle while the record is applied, and the lines runScript
            // left behind are cleared so only the two lines added below will run.
            scriptState = 5;
            scriptLines.removeAllElements();
            this.currentLevel = " ";
            this.startScene("");
            refresh();
            byte[] record = store.getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);
            int entryCount = in.readShort();

            int i;
            // sceneVars must hold at least entryCount elements, or elementAt throws and the load
            // stops in the catch below.
            for(i = 0; i < entryCount; ++i) {
               ((SceneEntry)sceneVars.elementAt(i)).value = in.readInt();
            }

            this.offsetX = in.readShort();
            this.offsetY = in.readShort();
            player.levelIndex = in.readShort();
            player.exp = in.readInt();
            player.money = in.readInt();
            this.prevLevelExp = in.readInt();
            player.currentHp = in.readInt();
            player.maxHp = in.readInt();
            player.mana = in.readInt();
            player.maxMana = in.readInt();
            player.power = in.readInt();
            player.defense = in.readInt();
            player.baseX = in.readShort();
            player.baseY = in.readShort();
            player.posX = in.readShort();
            player.posY = in.readShort();
            player.direction = in.readByte();
            player.vigor = in.readInt();
            player.maxVigor = in.readInt();
            player.attackCount = in.readShort();
            player.skillPoints = in.readShort();
            player.ammo = in.readShort();
            player.luck = in.readShort();
            player.cooldown = in.readShort();
            player.stamina = in.readShort();
            player.range = in.readByte();
            this.returnStage = in.readByte();
            savedSkill = in.readByte();

            for(i = 0; i < skillCount; ++i) {
               skillLevels[i] = in.readByte();
            }

            for(i = 0; i < 30; ++i) {
               bagItems[i] = in.readByte();
               bagQualities[i] = in.readByte();
            }

            // This runs before the bag slots are read, so at that moment equippedItems still hold the
            // -1 values set above.
            this.updatePotionSlots();

            for(i = 0; i < equipSlotCount; ++i) {
               equippedItems[i] = in.readByte();
               equippedQualities[i] = in.readByte();
            }

            // Each string is a length byte followed by raw bytes in the platform default encoding,
            // the mirror of getBytes in saveGame.
            byte[] levelPackNameBytes = new byte[in.readByte()];
            in.read(levelPackNameBytes);
            this.levelPackName = new String(levelPackNameBytes);
            byte[] labelBytes = new byte[in.readByte()];
            in.read(labelBytes);
            String label = new String(labelBytes);
            // The read position is parked in the saved fields. finishStep applies it after the
            // resumed scene has placed the hero, because hasSavedGame is still true at that point.
            this.savedOffsetX = this.offsetX;
            this.savedOffsetY = this.offsetY;
            this.savedBaseX = player.baseX;
            this.savedBaseY = player.baseY;
            this.savedPosX = player.posX;
            this.savedPosY = player.posY;
            this.savedPlayerDirection = player.direction;
            this.returnCol = in.readShort();
            this.returnRow = in.readShort();
            // returnStage appears twice in the record, and this later read is the value that stays.
            this.returnStage = in.readByte();
            byte[] returnLevelBytes = new byte[in.readByte()];
            in.read(returnLevelBytes);
            this.returnLevel = new String(returnLevelBytes);
            byte[] returnScriptBytes = new byte[in.readByte()];
            in.read(returnScriptBytes);
            this.returnScript = new String(returnScriptBytes);
            // This queues two lines from position 0: 'M' reloads the saved level pack and '6'
            // jumps to the saved scene script.
            scriptPos = 0;
            addScriptLine("M" + this.levelPackName);
            addScriptLine("6" + label);
            in.close();
            byteStream.close();
            store.closeRecordStore();
         } catch (Exception e) {
            try { store.closeRecordStore(); } catch (Exception e2) {}
         }

         // Any read failure also lands here. A short or corrupt record leaves the fields read so
         // far in place and still ends with scriptState 3.
         scriptState = 3;
      }

      // Every path except the empty-store return ends by setting the player's skillIndex from savedSkill.
      player.skillIndex = savedSkill;
      this.selectedSkillIcon = this.skillIcons[0];
   }

   // Reads comma-separated values, alternating between the two arrays.
   private void loadIniPairs(String path, int count, String[] firstValues, String[] secondValues) {
      // Every comma ends a field. Even-numbered fields go to firstValues and odd ones to
      // secondValues, both at index field / 2, so "a,b,c,d," fills entries 0 and 1 of each. Text
      // after the last comma is dropped, and characters after a comma, newlines included, belong
      // to the next field.
      String text = resourceTable.loadText(path);
      int fieldIndex = 0;
      int fieldStart = 0;
      int length = text.length();

      for(int index = 0; index < length; ++index) {
         if (text.charAt(index) == ',') {
            if (fieldIndex % 2 == 0) {
               firstValues[fieldIndex / 2] = new String(text.substring(fieldStart, index));
            } else {
               secondValues[fieldIndex / 2] = new String(text.substring(fieldStart, index));
            }

            ++fieldIndex;
            fieldStart = index + 1;
         }
      }

   }

   /**
    * Writes the single ROLE record for roleName in exactly the order loadGame reads: sceneVars
    * values, offsets, player stats, skill levels, the 30 bag pairs, the equip pairs, then
    * length-prefixed strings and the return point. A field added on one side must be added on the
    * other. The RLS label is refreshed with the current level first.
    */
   public void saveGame() {
      // The record label is roleName followed by player.levelIndex and 级.
      this.updateRecordName(this.roleName + " " + player.levelIndex + "级", this.roleName);
      RecordStore store = null;
      try {
         ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(byteStream);
         // The count is written as a short, and loadGame expects /var.s to have declared at least
         // that many variables.
         out.writeShort(sceneVars.size());
         int entryCount = sceneVars.size();

         for(int index = 0; index < entryCount; ++index) {
            out.writeInt(((SceneEntry)sceneVars.elementAt(index)).value);
         }

         out.writeShort(this.offsetX);
         out.writeShort(this.offsetY);
         out.writeShort(player.levelIndex);
         out.writeInt(player.exp);
         out.writeInt(player.money);
         out.writeInt(this.prevLevelExp);
         out.writeInt(player.currentHp);
         out.writeInt(player.maxHp);
         out.writeInt(player.mana);
         out.writeInt(player.maxMana);
         out.writeInt(player.power);
         out.writeInt(player.defense);
         out.writeShort(player.baseX);
         out.writeShort(player.baseY);
         out.writeShort(player.posX);
         out.writeShort(player.posY);
         out.writeByte(player.direction);
         out.writeInt(player.vigor);
         out.writeInt(player.maxVigor);
         out.writeShort(player.attackCount);
         out.writeShort(player.skillPoints);
         out.writeShort(player.ammo);
         out.writeShort(player.luck);
         out.writeShort(player.cooldown);
         out.writeShort(player.stamina);
         out.writeByte(player.range);
         // returnStage is written here and again after the return column and row. loadGame reads
         // both copies.
         out.writeByte(this.returnStage);
         out.writeByte(savedSkill);
         int skillCount = skillLevels.length;

         int index;
         for(index = 0; index < skillCount; ++index) {
            out.writeByte(skillLevels[index]);
         }

         for(index = 0; index < 30; ++index) {
            out.writeByte(bagItems[index]);
            out.writeByte(bagQualities[index]);
         }

         for(index = 0; index < equipSlotCount; ++index) {
            out.writeByte(equippedItems[index]);
            out.writeByte(equippedQualities[index]);
         }

         // strings are stored as a byte count followed by their bytes
         byte[] levelPackNameBytes = this.levelPackName.getBytes();
         out.writeByte(levelPackNameBytes.length);
         out.write(levelPackNameBytes);
         // sceneScript is stored as the label that loadGame turns into a '6' jump.
         byte[] labelBytes = this.sceneScript.getBytes();
         out.writeByte(labelBytes.length);
         out.write(labelBytes);
         out.writeShort(this.returnCol);
         out.writeShort(this.returnRow);
         out.writeByte(this.returnStage);
         byte[] returnLevelBytes = this.returnLevel.getBytes();
         out.writeByte(returnLevelBytes.length);
         out.write(returnLevelBytes);
         byte[] returnScriptBytes = this.returnScript.getBytes();
         out.writeByte(returnScriptBytes.length);
         out.write(returnScriptBytes);
         store = RecordStore.openRecordStore("ROLE" + this.roleName, true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, byteStream.toByteArray(), 0, byteStream.toByteArray().length);
         } else {
            store.addRecord(byteStream.toByteArray(), 0, byteStream.toByteArray().length);
         }

         store.closeRecordStore();
         out.close();
         byteStream.close();
      } catch (Exception e) {
         try { store.closeRecordStore(); } catch (Exception e2) {}
      }

   }

   /**
    * Empties actors and forgets every cached sheet, so the next loadImages reloads from the
    * current pack. loadMap adds the player back afterwards.
    */
   public void clearCaches() {
      actors.removeAllElements();
      imageKeys = null;
      imageCache = null;
      System.gc();
      imageKeys = new String[imageCacheSize];
      imageCache = new Image[imageCacheSize][1];
      imageCount = 0;
   }

    // ================================================================
    // Image cache, levels, experience and map loading
    // ================================================================

    public int[] eventPositions;
    public int visibleCols;
    public int visibleRows;

    public static byte imageCount;

    public int readPos;

    /**
     * Returns the frames for a sheet name, loading and splitting the sheet only on the first
     * request since the last clearCaches. The name alone is the key, so a later call with other
     * sizes or flags gets the first result. With addRotations the array becomes four blocks of n
     * frames (original, then ROT270, ROT180, ROT90). With addMirrored alone it becomes two blocks,
     * and the mirror flag is ignored when rotations are on.
     */
    public Image[] loadImages(ResourceTable table, String name, int frameWidth, int frameHeight,
                              boolean addRotations, boolean addMirrored) {
        int cachedIndex = -1;
        for (int i = 0; i < imageCount; i++) {
            if (name.compareTo(imageKeys[i]) == 0) {
                cachedIndex = i;
                break;
            }
        }

        if (cachedIndex == -1) {
            imageKeys[imageCount] = name;
            Image sheet = table.loadImage(name);
            imageCache[imageCount] = splitFrames(sheet, frameWidth, frameHeight);
            sheet = null;

            if (addRotations) {
                Image[] rotated = new Image[imageCache[imageCount].length * 4];
                int length = imageCache[imageCount].length;
                for (int j = 0; j < length; j++) {
                    rotated[j] = imageCache[imageCount][j];
                    rotated[j + length] = Image.createImage(rotated[j], 0, 0, frameWidth, frameHeight, Sprite.TRANS_ROT270);// 旋转270度
                    rotated[j + length * 2] = Image.createImage(rotated[j], 0, 0, frameWidth, frameHeight, Sprite.TRANS_ROT180);// 旋转180度
                    rotated[j + length * 3] = Image.createImage(rotated[j], 0, 0, frameWidth, frameHeight, Sprite.TRANS_ROT90);// 旋转90度
                }

                imageCache[imageCount] = rotated;
                rotated = null;
            } else if (addMirrored) {
                Image[] mirrored = new Image[imageCache[imageCount].length * 2];
                int length = imageCache[imageCount].length;
                for (int j = 0; j < length; j++) {
                    mirrored[j] = imageCache[imageCount][j];
                    mirrored[length + j] = Image.createImage(mirrored[j], 0, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR);// 镜像
                }

                imageCache[imageCount] = mirrored;
                mirrored = null;
            }
            imageCount++;
            return imageCache[imageCount - 1];
        } else {
            return imageCache[cachedIndex];
        }
    }

    /**
     * Returns true when the named store holds at least one record. Opening with create set to true
     * leaves an empty store behind when none existed.
     */
    private boolean hasSavedRecords(String recordName) {
        RecordStore rs = null;

        try // open or create and open record store
        {
            rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() > 0) {
                rs.closeRecordStore();
                return true;
            } else {
                rs.closeRecordStore();
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Levels 0 to 2 are fixed; above that the need is derived from prevLevelExp, the need of the
     * previous level, with integer division. At level 3 with prevLevelExp 1000 the need is 1000 * 200
     * / 105 = 1904.
     */
    public int getLevelExp() {
        // The bands below join at level boundaries. With prevLevelExp 1904 at level 4, the need is
        // 1904 * 190 / 105 = 3445.
        int expNeed = 0;
        if (player.levelIndex == 0) {
            expNeed = 100;
        } else if (player.levelIndex == 1) {
            expNeed = 400;
        } else if (player.levelIndex == 2) {
            expNeed = 1000;
        } else if (player.levelIndex > 2 && player.levelIndex < 7) {
            expNeed = prevLevelExp * (200 - 10 * (player.levelIndex - 3)) / 105;
        } else if (player.levelIndex >= 7 && player.levelIndex <= 10) {
            expNeed = prevLevelExp * (170 - 8 * (player.levelIndex - 6)) / 105;
        } else if (player.levelIndex >= 11 && player.levelIndex < 20) {
            expNeed = prevLevelExp * (150 - 5 * (player.levelIndex - 10)) / 102;
        } else if (player.levelIndex >= 20 && player.levelIndex < 30) {
            expNeed = prevLevelExp * (130 - 2 * (player.levelIndex - 19)) / 105;
        } else {
            expNeed = prevLevelExp * 102 / 100;
        }
        return expNeed;
    }

    /**
     * Raises each maximum by a percentage with integer division and refills the gauge: maxHp 100
     * becomes 103, maxVigor 100 becomes 105. It adds 5 to attackCount, the pool of points that
     * attributeList spends, grants one skill point and saves the game.
     */
    public void levelUp() {
        // Must run before levelIndex is raised, so prevLevelExp holds the need of the level being
        // left.
        prevLevelExp = getLevelExp();
        player.maxHp = (player.maxHp * 103) / 100;
        player.currentHp = player.maxHp;
        player.maxMana = (player.maxMana * 103) / 100;
        player.mana = player.maxMana;
        player.maxVigor = (player.maxVigor * 105) / 100;
        player.vigor = player.maxVigor;
        player.attackCount = player.attackCount + 5;
        player.skillPoints++;   player.levelIndex++;
        if (player.range > 100) player.range = 100;

        saveGame();
    }

    /**
     * Shows the loading state for a level pack. Unless the path equals currentLevel, it drops
     * tiles, effects, actors and cached sheets and opens the new pack at once.
     */
    public void loadLevel(String level) {
        screenState = 13;  requestedLevel = level;
        // screenState and requestedLevel are set even when the level is already loaded, in which
        // case its resources are kept.
        if (currentLevel.compareTo(level) == 0) {
            return;
        }
        clearImageCache();
        clearCaches();
        resourceTable = null;
        System.gc();
        levelPackName = level;
        currentLevel = level;

        resourceTable = new ResourceTable(level, true);
    }

    // first map column under the view
    public final int getTileCol() {
        if (tileWidth <= 0) {
            return 0;
        }
        // An offsetX of -40 with 16 pixel tiles gives column 2. The guard covers the time before
        // loadMap sets the tile size.
        return Math.abs(offsetX) / tileWidth;
    }

    // first map row under the view
    public final int getTileRow() {
        if (tileHeight <= 0) {
            return 0;
        }
        return Math.abs(offsetY) / tileHeight;
    }

    // columns to draw, one more when the view is not aligned to a tile
    public final int getViewColCount() {
        // When the view ends exactly on the map's right edge, no partial column can show, so the
        // extra column is not drawn.
        if (mapWidth * tileWidth + offsetX == GameCanvas.screenWidth) {
            return visibleCols;
        }
        return visibleCols + 1;
    }

    // rows to draw, one more when the view is not aligned to a tile
    public final int getViewRowCount() {
        if (mapHeight * tileHeight + offsetY == GameCanvas.screenHeight) {
            return visibleRows;
        }
        return visibleRows + 1;
    }

    /**
     * Cells are stored row by row, so cell (x, y) is at index y * mapWidth + x.
     */
    public final byte getTileByLayer(int x, int y, int layer) {
        return cellValue(mapWidth * y + x, layer);
    }

    // cell data follows a 4 byte header, two bytes per cell
    public final byte cellValue(int index, int layer) {
        // Math.abs hides the sign bit that isWalkable treats as a blocking mark, so a blocked cell
        // still draws its picture. The value -128 stays -128 after the cast back to byte.
        return (byte) Math.abs(mapData[index * 2 + layer + 4]);
    }

    /**
     * This is a sequential cursor over mapData for loadMap. Bytes are signed, so header or count
     * values above 127 read as negative.
     */
    public byte readByte() {
        byte value = mapData[readPos];
        readPos++;
        return value;
    }

    /**
     * Replaces the current map. It resets scroll and actors (the player is added first and reset),
     * parses the header and event table, loads the tileset, and sizes mapBuffer and rowBuffer to
     * the view plus one tile. scriptState 4 holds the script during the load and 3 lets it
     * continue.
     */
    public boolean loadMap(String path, String tileImageName) {
        scriptState = 4;
        offsetY = 0;
        offsetX = 0;
        needsInit = true;
        sceneScript = currentScript;
        if (sceneList != null) sceneList = null;
        eventScripts = null;
        clearCaches();
        lastActorId = 0;
        actors.addElement(player);
        player.reset();
        // spawnSprite scales new actors by the levels gained since this point.
        mapEntryLevel = player.levelIndex;
        // map bytes
        readPos = 0;
        mapData = resourceTable.loadBytes(path);
        mapWidth = readByte();
        mapHeight = readByte();
        tileWidth = readByte();
        tileHeight = readByte();
        // Skips the cell data, which cellValue reads in place: with bytesPerTile 2, a 20 by 15 map
        // skips 600 bytes and lands on the event count.
        readPos += mapWidth * mapHeight * bytesPerTile;
        byte eventCount = readByte();
        eventScripts = new String[eventCount];
        eventPositions = new int[eventCount];
        for (int i = 0; i < eventCount; i++) {
            // The event position is a big-endian 16-bit cell index, and & 255 keeps the low byte
            // unsigned. Java evaluates the left readByte first, so the high byte is read before
            // the low one.
            int position = (readByte() << 8) | readByte() & 255;
            byte nameLength = readByte();
            eventPositions[i] = position;
            // Name bytes are decoded with the platform default encoding.
            String name = new String(mapData, readPos, nameLength);
            readPos += nameLength;
            eventScripts[i] = name;
        }
        emptyTile = readByte();
        loadTileImages(tileImageName);
        this.tileSetName = tileImageName;
        // This is the count of whole tiles on screen: a 176 px wide screen with 16 px tiles gives
        // 11.
        visibleCols = GameCanvas.screenWidth / tileWidth;
        visibleRows = GameCanvas.screenHeight / tileHeight;
        mapBuffer = Image.createImage((visibleCols + 1) * tileWidth, (visibleRows + 1) * tileHeight);
        rowBuffer = Image.createImage((visibleCols + 1) * tileWidth, tileHeight);
        scriptState = 3;
        return true;
    }

    public void clearImageCache() {
        effects.removeAllElements();
        tileImages = null;
        System.gc();
    }

    /**
     * Tile width and height must already be set by loadMap, because the sheet is cut by them.
     */
    public void loadTileImages(String path) {
        clearImageCache();
        tileImages = splitFrames(resourceTable.loadImage(path), tileWidth, tileHeight);
        path = null;
        System.gc();
    }

    /**
     * Returns the first event on the given cell whose script name is set, or -1.
     */
    public int findEventIndex(int tile)
    {
        int count = eventPositions.length;
        for (int i = 0; i < count; i++) {

            if (tile == eventPositions[i] && eventScripts[i] != null)
                return i;

        }
        return -1;
    }

    /**
     * Accepts codes -6 and -5 and KEY_NUM5, and rejects every other code.
     */
    public boolean isSelectKey(int keyCode) {
        if (keyCode != -6 &&
                keyCode != KEY_NUM5 &&
                keyCode != -5) {
            return false;
        }
        return true;
    }

    /**
     * This is the action key during play, and it does something only when the player's state is 0.
     * If something blocks the way and a valid touched actor exists, that actor's script runs and
     * nothing else happens. Otherwise the selected skill is used: effect type 1 heals by its value
     * when mana covers column 5, and the action starts with column 9, except for skill 0 at full
     * HP.
     */
    private void checkActions() {
        if (player.state == 0) {
            // canMove is called for its side effects as well. It fills touchedActorId, hitTile and
            // blockedByTile, which the checks below read.
            if (!canMove(player) && !showEffects && !blockedByTile) {
                Actor target = findSpriteById(touchedActorId);
                if (target != null && hitTile >= 0 && hitTile < mapWidth * mapHeight) {
                    if (target.scriptPath != null) {
                        loadScript(resourceTable, target.scriptPath);
                    }
                    scriptState = 3;
                    return;
                }
            }
            if (!showEffects && getSkillAttr(player.skillIndex, 1) != 0) {
                player.showMessage("这边不行", 500);
                return;
            }
            if (player.skillIndex >= 0) {
                if (getSkillAttr(player.skillIndex, 8) == 1 && player.mana >= getSkillAttr(player.skillIndex, 5)) {
                    addHp(getSkillValue(player.skillIndex));
                }
                if (player.skillIndex == 0 && player.currentHp >= player.maxHp) {
                    player.showMessage("生命值已满", 500);
                } else {
                    player.startAction((byte) 3, getSkillAttr(player.skillIndex, 9));
                }
            }
        }
    }

    /**
     * Applies the item with sign 1, taking the quality from bagQualities at the slot, and then
     * empties the slot. The icon is also cleared when the bag grid is open.
     */
    public void useBagItem(int slot)
    {
        applyItemStats(bagItems[slot], 1, slot);
        bagItems[slot] = -1;
        if (bagList != null) { bagList.icons[slot] = null; }
        bagQualities[slot] = 0;
    }

    /**
     * Builds systemMenu from a copy of gameMenuItems and enters state 18, where keyPressed passes
     * keys to it.
     */
    public void showSystemMenu()
    {
        int count = gameMenuItems.length;
        String[] items = new String[count];
        for (int i = 0; i < count; i++) {
            items[i] = gameMenuItems[i];
        }

        systemMenu = new GridView(null, items, 22, 12, count, 1, 53);
        systemMenu.centerVertically();
        systemMenu.activate();
        systemMenu.setVisible(true);
        screenState = 18;
    }

    // ================================================================
    // Key input, role list and combat
    // ================================================================

    // keyPressed dispatches every key on screenState; in most states the back keys (-7 or -11)
    // drop the current view and fall back to a parent state.

  public void keyPressed(int key)
  {
    // Every key is ignored from startScene until finishStep.
    if(sceneLoading)
      return;
    switch(screenState)
    {
    case 11:
      switch(key)
      {
      // The -7 key during play opens the icon menu. Its icons are cut again from /i.png each time
      // it opens.
      case -7:
      {
        openedFromMenu = true;
        Image[] images = splitFrames(commonPak.loadImage("/i.png"), 16, 16);
        mainMenu = new GridView(images, (screenWidth - 90) / 2, screenHeight - 75, 1, 5);
        mainMenu.reset();
        mainMenu.cellWidth = 18;
        mainMenu.cellHeight = 18;
        mainMenu.labels = mainMenuLabels;
        mainMenu.activate();
        screenState = 16;
        break;
      }

      case -6:
        showSystemMenu();
        break;

      case -5:
        checkActions();
        break;

      case -4:
        rightHeld = true;
        break;

      case -3:
        leftHeld = true;
        break;

      case -2:
        downHeld = true;
        break;

      case -1:
        upHeld = true;
        break;

      // This uses mpPotionSlot as cached, and the * key below uses hpPotionSlot. Both stay current
      // only because every bag change calls updatePotionSlots, which is called again here after
      // use.
      case KEY_POUND:
        if(findBagSlot(2, 3) > -1)
        {
          useBagItem(mpPotionSlot);
          updatePotionSlots();
        }
        break;

      case KEY_STAR:
        if(findBagSlot(0, 1) > -1)
        {
          useBagItem(hpPotionSlot);
          updatePotionSlots();
        }
        break;

      case KEY_NUM0:
        showMinimap = ! showMinimap;
        break;

      // keys 1-8 select the skill slot of the same number
      case KEY_NUM1:
      case KEY_NUM2:
      case KEY_NUM3:
      case KEY_NUM4:
      case KEY_NUM5:
      case KEY_NUM6:
      case KEY_NUM7:
      case KEY_NUM8:
      {
        // Keys '1' to '8' (49 to 56) map to slots 0 to 7, so skillLevels and skillIcons need at
        // least 8 entries.
        int slot = key - KEY_NUM1;
        if(skillLevels[slot] > 0)
        {
          player.skillIndex = slot;
          selectedSkillIcon = skillIcons[player.skillIndex];
          messageTimer = 0;
          checkActions();
        } else
        {
          player.showMessage("魔法不足", 500);
        }
        break;
      }

      // Key 9 reloads the pack for the current sceneIndex band (below 5, below 9, below 13, else
      // pack 4) and reruns sceneScript. loadLevel has already switched resourceTable, or kept it
      // when the pack was loaded.
      case KEY_NUM9:
        if(sceneIndex < 5)
          loadLevel("/1.pak");
        else
        if(sceneIndex < 9)
          loadLevel("/2.pak");
        else
        if(sceneIndex < 13)
          loadLevel("/3.pak");
        else
          loadLevel("/4.pak");
        loadScript(resourceTable, sceneScript);
        break;
      }
      break;

    // Select keys resend through rankingClient and go to mode 45. Back keys drop the score buttons and return to
    // the menu.
    case 40:
      if(key == -5 || key == -6)
      {
        rankingClient.resend();
        screenState = 45;
      }
      if(key == -7 || key == -11)
      {
        scoreButtons = null;
        screenState = 16;
        mainMenu.activate();
      }
      repaint();
      break;

    case 12:
      // Any key continues to play, with scriptState set to 3.
      scriptState = 3;
      screenState = 11;
      break;

    case 17:
      // visibleRows 3 is the collapsed view, where attributeList takes the keys. Key -6 toggles between
      // 3 and 7 rows and moves focus to match.
      if(statList.visibleRows == 3)
      {
        if(key == -1 || key == -2)
          attributeList.handleKey(key);
        if(key == -4 || key == -5 || key == KEY_NUM5)
          onMenuAction(attributeList, 0, attributeList.getSelectedIndex());
      }
      if(key == -6)
      {
        if(statList.visibleRows == 7)
        {
          statList.visibleRows = 3;
          statList.scrollRow = 7;
          attributeList.activate();
        } else
        {
          statList.visibleRows = 7;
          statList.scrollRow = 0;
          statList.activate();
        }
      }
      if(key == -7 || key == -11)
      {
        statList = null;
        attributeList = null;
        screenState = 16;
        mainMenu.activate();
      }
      break;

    case 16:
      mainMenu.handleKey(key);
      if(key == -7 || key == -11)
      {
        mainMenu = null;
        screenState = 11;
      }
      break;

    case 18:
      systemMenu.handleKey(key);
      if(key == -7 || key == -11)
      {
        systemMenu = null;
        screenState = 11;
      }
      break;

    case 38:
      roleList.handleKey(key);
      if(key == -7 || key == -11)
      {
        roleList = null;
        screenState = 104;
      }
      break;

    // Any key on the title screen builds titleMenu and enters state 104, where the menu takes
    // keys.
    case 101:
      String[] menuItems = new String[titleMenuItems.length];
      for(int i = 0; i < titleMenuItems.length; i++)
        menuItems[i] = titleMenuItems[i];

      titleMenu = new GridView(null, menuItems, 23, 101, titleMenuItems.length, 1, 60);
      titleMenu.labelAlign = 1;
      screenState = 104;
      break;

    case 104:
      titleMenu.handleKey(key);
      titleMenuIndex = titleMenu.getSelectedIndex();
      switch(key)
      {
      case -11:
      case -7:
        screenState = 101;
        break;

      case -6:
      case -5:
      case KEY_NUM5:
        switch(titleMenuIndex)
        {
        // Start lists the RLS labels in roleList before entering state 38.
        case 0:
          loadSaveSlots();
          screenState = 38;
          break;

        case 1:
        {
          int length = helpMenuItems.length;
          String[] items = new String[length];
          for(int i = 0; i < length; i++)
            items[i] = helpMenuItems[i];
          helpMenu = new GridView(null, items, 22, 100, length, 1, 53);
          helpMenu.centerVertically();
          helpMenu.activate();
          helpMenu.setVisible(true);
          screenState = 41;
          break;
        }

        case 2:
        {
          int length = optionMenuItems.length;
          String[] items = new String[length];
          for(int i = 0; i < length; i++)
            items[i] = optionMenuItems[i];
          settingsMenu = new GridView(null, items, 22, 100, length, 1, 63);
          updateSettingsLabels();
          settingsMenu.centerVertically();
          settingsMenu.activate();
          settingsMenu.setVisible(true);
          screenState = 48;
          break;
        }

        // killSound is closed before X.quit is called, and state -1 keeps run from repainting in
        // the meantime.
        case 3:
          screenState = -1;
          if(GameCanvas.killSound != null)
            GameCanvas.killSound.close();
          X.quit();
          return;
        }
        // Exiting returns above, so refresh is never run while shutting down.
        if(screenState != -1)
          refresh();
        break;
      }
      break;

    case 41:
      helpMenu.handleKey(key);
      if(key == -7 || key == -11)
      {
        helpMenu = null;
        System.gc();
        screenState = 104;
      }
      break;

    case 42:
      if(key == -7 || key == -11)
        screenState = 11;
      break;

    // State 48 is settings opened from the title and state 49 is settings opened from the system
    // menu during play. Back returns focus to the menu that opened them.
    case 48:
      settingsMenu.handleKey(key);
      if((key == -7 || key == -11) && settingsMenu != null)
      {
        settingsMenu = null;
        System.gc();
        screenState = 104;
        titleMenu.activate();
      }
      break;

    case 49:
      settingsMenu.handleKey(key);
      if((key == -7 || key == -11) && settingsMenu != null)
      {
        settingsMenu = null;
        System.gc();
        screenState = 18;
        systemMenu.activate();
      }
      break;

    // These are the actions for the chosen role. Back returns to roleList.
    case 50:
      roleMenu.handleKey(key);
      if(key == -7 || key == -11)
      {
        roleMenu = null;
        screenState = 38;
        roleList.activate();
      }
      break;

    case 47:
      if(key == -7 || key == -11)
        screenState = 40;
      break;

    case 43:
      sceneList.handleKey(key);
      if(key == -7 || key == -11)
      {
        sceneList = null;
        System.gc();
        screenState = 11;
      }
      break;

    case 46:
      if(key == -7 || key == -6 || key == -11)
        screenState = 40;
      break;

    case 102:
      if(pendingLevelUps == 2 || pendingLevelUps == 0)
      {
        textView.handleKey(key);
        if(key == -7 || key == -11)
        {
          textView = null;
          screenState = 41;
        }
      }
      repaint();
      serviceRepaints();
      break;

    // Back drops the four ranking images, which paint state 51 reloads on every frame, and returns
    // to the page menu.
    case 51:
      if(key == -7 || key == -11)
      {
        rankingHeader = null;
        borderImage = null;
        rankingTitleImage = null;
        digitImage = null;
        screenState = 44;
        rankingMenu.activate();
      }
      break;

    // Any select or back key closes the dialog before its delay runs out.
    case 14:
      if(key == -5 || key == -6 || key == -7 || key == -11)
        closeDialog();
      break;

    case 44:
      rankingMenu.handleKey(key);
      if(key == -7 || key == -11)
      {
        rankingMenu = null;
        screenState = 16;
        mainMenu.activate();
      }
      break;

    // Back from the help image returns to whichever menu opened it, checked in the order
    // systemMenu, mainMenu, helpMenu. With none open, the image came from the 'I' command, and
    // closing it turns the tips flag off and saves it.
    case 39:
      if(systemMenu != null)
      {
        if(key == -7 || key == -11)
        {
          helpImage = null;
          screenState = 18;
          systemMenu.activate();
        }
        break;
      }
      if(mainMenu != null)
      {
        if(key == -7 || key == -11)
        {
          helpImage = null;
          screenState = 16;
          mainMenu.activate();
        }
        break;
      }
      if(helpMenu != null)
      {
        if(key == -7 || key == -11)
        {
          helpImage = null;
          screenState = 41;
          helpMenu.activate();
        }
        break;
      }
      if(key == -7 || key == -11)
      {
        saveFlags[2] = 0;
        saveSettings();
        if(helpImage != null)
          helpImage = null;
        screenState = 11;
      }
      break;

    // Only -7 leaves the pause screen.
    case 52:
      if(key == -7)
        resumeGame();
      break;

    // With the detail box open, a select key spends a skill point when the first label compares
    // equal to the "can upgrade" entry. A level of -1 is raised twice so that it lands on 1.
    case 28:
      if(skillDetails != null)
      {
        if(isSelectKey(key) && player.skillPoints > 0 && skillDetails.labels[0].compareTo(upgradeLabels[0]) == 0)
        {
          player.skillPoints--;
          if(skillLevels[skillGrid.getSelectedIndex()] == -1)
            skillLevels[skillGrid.getSelectedIndex()]++;
          skillLevels[skillGrid.getSelectedIndex()]++;
          showSkillDetails();
        }
        // Back closes the details and rebuilds the grid, keeping the selected cell.
        if(key == -7 || key == -11)
        {
          skillDetails = null;
          int selected = skillGrid.getSelectedIndex();
          initSkillGrid();
          skillGrid.selected = selected;
          skillGrid.activate();
        }
        break;
      }
      skillGrid.handleKey(key);
      // position is the slotOrder index of the current cell. Left and right move it by one,
      // stopping at both ends.
      int position = 0;
      for(int j = 0; j < slotOrder.length; j++)
        if(slotOrder[j] == skillGrid.getSelectedIndex())
          position = j;

      if((key == -3 || key == KEY_NUM4) && position > 0)
        position--;
      if((key == -4 || key == KEY_NUM6) && position < slotOrder.length - 1)
        position++;
      // This overrides whatever selection skillGrid.handleKey made above.
      skillGrid.selected = slotOrder[position];
      if(key == -7 || key == -11)
      {
        skillGrid = null;
        skillBoardImage = null;
        lockedSkillImage = null;
        System.gc();
        screenState = 16;
        mainMenu.activate();
      }
      break;

    // An open itemDialog takes keys first. Back returns focus to the list it belongs to, found by
    // comparing its labels with the action arrays.
    case 24:
      if(itemDialog != null)
      {
        itemDialog.handleKey(key);
        if(key == -7 || key == -11)
        {
          if(itemDialog.labels.equals(itemActions))
          {
            bagList.activate();
          } else
          if(itemDialog.labels.equals(equipActions))
          {
            equipList.activate();
          } else
          if(itemDialog.labels.equals(buyOptions))
          {
            buyMenu.activate();
          } else
          if(itemDialog.labels.equals(saleActions))
            bagList.activate();
          itemDialog = null;
        }
        break;
      }
      // Outside the shop, -4 moves focus from the equip panel to the bag. In the shop, the buy
      // grid takes the keys while it is active.
      if(!buyMode)
      {
        if(equipList.isActive())
        {
          if(key == -4)
            bagList.activate();
          equipList.handleKey(key);
        }
      } else
      if(buyMenu.isActive())
        buyMenu.handleKey(key);
      if(bagList.isActive())
      {
        // Key 35 sorts the bag by id with a selection sort that carries qualities along. Empty
        // slots become 127 first so they sort last, and are turned back into -1 afterwards: [5,
        // -1, 2] becomes [2, 5, -1].
        if(key == 35)
        {
          // sort the bag by item id, empty slots (-1) last
          for(int i = 0; i < bagItems.length; i++)
            if(bagItems[i] == -1)
              bagItems[i] = 127;

          for(int i = 0; i < bagItems.length - 1; i++)
          {
            byte minId = bagItems[i];
            byte minCount = bagQualities[i];
            int minIndex = i;
            for(int j = i + 1; j < bagItems.length; j++)
              if(bagItems[j] < minId)
              {
                minId = bagItems[j];
                minIndex = j;
                minCount = bagQualities[j];
              }

            bagQualities[minIndex] = bagQualities[i];
            bagQualities[i] = minCount;
            bagItems[minIndex] = bagItems[i];
            bagItems[i] = minId;
          }

          for(int i = 0; i < bagItems.length; i++)
            if(bagItems[i] == 127)
              bagItems[i] = -1;

          // The grid is rebuilt so its icons follow the new order.
          bagList = buildMenuPanel(0);
          updatePotionSlots();
        }
        bagList.handleKey(key);
      }
      if(key == -7 || key == -11)
      {
        avatarImage = null;
        iconImage = null;
        moneyIcon = null;
        bagList = null;
        equipList = null;
        buyMenu = null;
        buyMode = false;
        System.gc();
        // Leaving the bag returns to play and drops the menu when openedFromMenu is false; otherwise it
        // returns to the menu in mode 16.
        if(mainMenu != null && !openedFromMenu)
        {
          screenState = 11;
          mainMenu = null;
        } else
        if(mainMenu != null && openedFromMenu)
        {
          screenState = 16;
          mainMenu.activate();
        }
        break;
      }
      break;

    default:
      break;
    }
  }

  /**
   * Builds roleList with row 0 as the new-role entry, followed by the RLS labels in reverse record
   * order, so the most recently added role comes first. At most five rows show at once.
   */
  private void loadSaveSlots()
  {
    String[] labels = new String[1];
    labels[0] = "新建角色";
    try
    {
      RecordStore rs = RecordStore.openRecordStore("RLS", true);
      if(rs.getNumRecords() > 0)
      {
        labels = new String[rs.getNumRecords() + 1];
        labels[0] = "新建角色";
        for(int i = 0; i < rs.getNumRecords(); i++)
        {
          byte[] record = rs.getRecord(i + 1);
          ByteArrayInputStream bin = new ByteArrayInputStream(record);
          DataInputStream din = new DataInputStream(bin);
          labels[i + 1] = din.readUTF();
          din.close();
          bin.close();
        }

      }
      rs.closeRecordStore();
    }
    catch(Exception e) { }
    // roleCount holds the entry count, including the "new character" entry.
    roleCount = labels.length;
    // reverse the saved names, keeping "new character" first
    int last = labels.length - 1;
    // This swaps i with last - i + 1 up to last / 2, which reverses entries 1..last. With four
    // names, 1 swaps with 4 and 2 with 3.
    for(int i = 1; i <= last / 2; i++)
    {
      String swap = labels[i];
      labels[i] = labels[(last - i) + 1];
      labels[(last - i) + 1] = swap;
    }

    int rows = labels.length;
    if(rows > 5)
      rows = 5;
    roleList = new GridView("选择角色", labels, 0, 0, rows, 1, screenWidth - 40);
    roleList.labelAlign = 1;
    roleList.centerVertically();
    roleList.activate();
  }

  /**
   * Any key release clears every held flag, so releasing one of two held directions stops both.
   */
  public void keyReleased(int key)
  {
    busy = false;
    rightHeld = false;
    leftHeld = false;
    downHeld = false;
    upHeld = false;
    actionPending = false;
  }

  /**
   * In Java, nextInt() % spread can be negative, so the offset runs from -(spread-1) to spread-1;
   * abs keeps the result non-negative. Example: power 20, percent 100, offset -3 gives 20*97/100 =
   * 19. A spread of 0 throws.
   */
  private int randomDamage(int power, int percent, int spread)
  {
    return Math.abs(power * (percent + random.nextInt() % spread) / 100);
  }

  /**
   * Resolves contact only when a probe with a doubled step is blocked and touchedActorId is above 0;
   * touchedActorId is used as the id for findSpriteById.
   */
  public void applyAttack(Actor target)
  {
    // A copy of the actor probes twice its step, so contact is found one step earlier than an
    // ordinary move would find it.
    Actor probe = new Actor(target);
    probe.moveStep *= 2;
    if(!canMove(probe) && touchedActorId > 0)
    {
      Actor opponent = findSpriteById(touchedActorId);
      // When the probe is on the player's side (team 1), the touched actor is hit. A roll of 1 to
      // 100 that is at most player.range deals player.power.
      if(probe.team == 1 && touchedActorId > 0)
      {
        if(opponent.power > 0)
          opponent.showHpBar();
        if(Math.abs(random.nextInt() % 100) + 1 <= player.range)
          opponent.currentHp -= player.power;
        // A kill passes the actor and its id to grantReward, which also removes it.
        if(opponent.currentHp <= 0)
          grantReward(opponent, touchedActorId);
      } else
      if(player.currentHp >= 0 && !blockedByTile)
      {
        // Otherwise the actor hits the player for power minus defense, or a third of power when
        // defense covers it: power 30 against defense 40 gives 10.
        int damage = opponent.power - player.defense;
        if(damage <= 0)
          damage = opponent.power / 3;
        // nextInt() % 2 can be -1, 0 or 1, so damage is skipped only on 1, about a quarter of the
        // time. With skill 1 the player takes a fifth, so 4 becomes 0.
        if(random.nextInt() % 2 == 1);
        else
        if(player.skillIndex == 1)
          player.currentHp -= damage / 5;
        else
          player.currentHp -= damage;
        checkGameOver();
      }
    }
  }

  /**
   * Triggers only below zero, so exactly 0 hp survives. player.money drops to two thirds with integer
   * division: 10 becomes 6.
   */
  public void checkGameOver()
  {
    if(player.currentHp < 0)
    {
      loadScript(commonPak, "/end.s");
      if(mainMenu != null)
        mainMenu = null;
      if(player.money > 0)
        player.money = (2 * player.money) / 3;
    }
  }

    // ================================================================
    // Monster drops, item and skill tables, status panels
    // ================================================================

    // The drop tables, the item and skill table readers and the stat panels, and the handling of
    // monster deaths.

    public static final String[] attributePointLabels = {"力量", "敏捷", "活力", "能量"};
    /**
     * getStatLines builds one line per entry, in this order.
     */
    public static final String[] characterStatLabels = {"等级", "经验", "下级", "生命", "魔法", "体力", "伤害", "防御", "命中率", "剩余点数"};

    // 按品质分组的掉落物品编号
    public byte[] commonItems = {7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32};
    /**
     * grantReward draws uniformly from one of these four lists, and every id in them must be a
     * valid itemNames index.
     */
    public byte[] uncommonItems = {11, 14, 18, 19, 24, 29, 33};
    public byte[] rareItems = {9, 12, 15, 20, 25, 30, 34};
    public byte[] epicItems = {21, 31};

    /**
     * This is the pickup text that paint shows while messageTimer is between 20 and 39.
     */
    String infoMsg = "";

    // 怪物死亡：按怪物级别掉落物品或金币，获得经验，经验足够时升级
    public void grantReward(Actor monster, int id) {
        // The tier depends on monster.attackRange: 13 and up may drop an epic item, 10 to 12 a
        // rare one, and lower values gold or an item. nextInt() % 100 lies in -99..99, so "greater
        // than 30" passes about 35% of the time.
        int quality = 0;
        if (monster.attackRange >= 13) {
            if (GameCanvas.random.nextInt() % 100 > 30) {
                byte item = epicItems[Math.abs(GameCanvas.random.nextInt() % epicItems.length)];
                if (GameCanvas.random.nextInt() % 100 < 40) {
                    quality = 4;
                }
                // A full bag returns -1, and addItem has already shown its own dialog. The pickup
                // message below is set either way.
                int slot = addItem(item, false);
                if (slot >= 0) {
                    bagQualities[slot] = (byte) quality;
                }
                messageTimer = 20;
                infoMsg = "得到:" + itemNames[item];
            }
        } else if (monster.attackRange >= 10) {
            if (GameCanvas.random.nextInt() % 100 > 50) {
                byte item = rareItems[Math.abs(GameCanvas.random.nextInt() % rareItems.length)];
                if (GameCanvas.random.nextInt() % 100 < 50) {
                    quality = 3;
                }
                int slot = addItem(item, false);
                if (slot >= 0) {
                    bagQualities[slot] = (byte) quality;
                }
                messageTimer = 20;
                infoMsg = "得到:" + itemNames[item];
            }
        } else {
            // For low tiers, a roll of 60 to 99 drops an item, 0 to 39 gives gold, and 40 to 59
            // gives nothing.
            int roll = Math.abs(GameCanvas.random.nextInt() % 100);
            if (roll >= 60) {
                // Within an item drop, below 60 gives a category-0 item, above 60 a tiered item,
                // and exactly 60 gives nothing.
                int dropRoll = Math.abs(GameCanvas.random.nextInt() % 100);
                if (dropRoll < 60) {
                    messageTimer = 20;
                    // Offset 0-5 reaches only the first six of the seven category-0 entries in
                    // itemCategorySizes.
                    int offset = Math.abs(GameCanvas.random.nextInt() % 6);
                    addItem((byte) itemIndexOf(0, offset), false);
                    infoMsg = "得到:" + itemNames[itemIndexOf(0, offset)];
                } else if (dropRoll > 60) {
                    int tierRoll = Math.abs(GameCanvas.random.nextInt() % 100);
                    byte item;
                    int dropQuality;
                    // 玩家等级越高，高品质物品的几率越大
                    if (player.levelIndex <= 10) {
                        if (tierRoll < 80) {
                            item = commonItems[Math.abs(GameCanvas.random.nextInt() % commonItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 1 : 0;
                        } else if (tierRoll < 92) {
                            item = uncommonItems[Math.abs(GameCanvas.random.nextInt() % uncommonItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 2 : 0;
                        } else if (tierRoll < 97) {
                            item = rareItems[Math.abs(GameCanvas.random.nextInt() % rareItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 3 : 0;
                        } else {
                            item = epicItems[Math.abs(GameCanvas.random.nextInt() % epicItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 4 : 0;
                        }
                    } else if (player.levelIndex <= 25) {
                        if (tierRoll < 65) {
                            item = commonItems[Math.abs(GameCanvas.random.nextInt() % commonItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 1 : 0;
                        } else if (tierRoll < 85) {
                            item = uncommonItems[Math.abs(GameCanvas.random.nextInt() % uncommonItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 2 : 0;
                        } else if (tierRoll < 95) {
                            item = rareItems[Math.abs(GameCanvas.random.nextInt() % rareItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 3 : 0;
                        } else {
                            item = epicItems[Math.abs(GameCanvas.random.nextInt() % epicItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 4 : 0;
                        }
                    } else if (player.levelIndex <= 45) {
                        if (tierRoll < 40) {
                            item = commonItems[Math.abs(GameCanvas.random.nextInt() % commonItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 1 : 0;
                        } else if (tierRoll < 70) {
                            item = uncommonItems[Math.abs(GameCanvas.random.nextInt() % uncommonItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 2 : 0;
                        } else if (tierRoll < 90) {
                            item = rareItems[Math.abs(GameCanvas.random.nextInt() % rareItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 3 : 0;
                        } else {
                            item = epicItems[Math.abs(GameCanvas.random.nextInt() % epicItems.length)];
                            dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 4 : 0;
                        }
                    } else if (tierRoll < 30) {
                        item = commonItems[Math.abs(GameCanvas.random.nextInt() % commonItems.length)];
                        dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 1 : 0;
                    } else if (tierRoll < 60) {
                        item = uncommonItems[Math.abs(GameCanvas.random.nextInt() % uncommonItems.length)];
                        dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 2 : 0;
                    } else if (tierRoll < 85) {
                        item = rareItems[Math.abs(GameCanvas.random.nextInt() % rareItems.length)];
                        dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 3 : 0;
                    } else {
                        item = epicItems[Math.abs(GameCanvas.random.nextInt() % epicItems.length)];
                        dropQuality = GameCanvas.random.nextInt() % 100 < 40 ? 4 : 0;
                    }
                    int slot = addItem(item, false);
                    if (slot >= 0) {
                        bagQualities[slot] = (byte) dropQuality;
                    }
                    messageTimer = 20;
                    infoMsg = "得到:" + itemNames[item];
                }
            } else if (roll < 40) {
                // Gold is monster power scaled by 31 to 89 percent, because randomDamage's offset
                // lies in -29..29: power 100 gives 31 to 89 coins.
                int gold = randomDamage(monster.power, 60, 30);
                player.money += gold;
                messageTimer = 20;
                infoMsg = "得到:" + gold + "金币";
            }
        }
        // Drop and kill sounds play only when saveFlags[0] is 1.
        if (saveFlags[0] == 1) {
            GameCanvas.bgMusic.stop();
            GameCanvas.attackSpellSound.stop();
            GameCanvas.killSound.play(false);
        }
        // Half of the monster's maxHp is added as exp before the level check below.
        player.exp += monster.maxHp / 2;
        if (monster != null) {
            loadScript(resourceTable, monster.scriptPath);
        }
        // skillIndex -1 marks the actor as dead, and an Effect of type 0 is placed at its centre
        // before it is removed from actors.
        monster.skillIndex = -1;
        Effect effect = new Effect((byte) 0, monster, this, monster.baseX + monster.width / 2, monster.baseY + monster.height / 2);
        effects.addElement(effect);
        player.actionActive = 0;
        removeMonster(id);
        // Only one level is gained per kill, even when the exp would cover more.
        if (player.exp >= getLevelExp()) {
            levelUp();
            showDialog("升级至:" + player.levelIndex, 500, false);
        }
    }

    // 物品分类的起始下标加上类内偏移
    private int itemIndexOf(int category, int offset) {
        // Category 0 with offset 3 gives id 3, and category 1 with offset 0 gives id 7.
        int index = 0;
        for (int k = 0; k < category; k++) {
            index += itemCategorySizes[k];
        }
        return index + offset;
    }

    // 读取主表数值，并按品质加成
    public int getItemAttr(int item, int column, int quality) {
        // Rows are itemRowCells * itemCellBytes = 20 bytes wide, and the extra cell skips the
        // first cell of the row: item 1, column 3 reads bytes 20 + 6 + 2 = 28 and 29.
        int offset = item * itemRowCells * itemCellBytes +
                column * itemCellBytes +
                1 * itemCellBytes;
        // This is a signed big-endian 16-bit value. Qualities 1 to 4 scale it by 110, 118, 130 and
        // 150 percent with integer division, so 45 at quality 3 gives 58.
        int raw = (armTable[offset] << 8) | (armTable[offset + 1] & 0xff);
        switch (quality) {
            case 1:
                return (raw * 110) / 100;
            case 2:
                return (raw * 118) / 100;
            case 3:
                return (raw * 130) / 100;
            case 4:
                return (raw * 150) / 100;
            default:
                return raw;
        }
    }

    // 读取副表数值
    public int getSkillAttr(int skill, int column) {
        // Same layout as the primary table, 10 two-byte cells per row starting one cell in: skill
        // 2, column 1 reads bytes 40 + 2 + 2 = 44 and 45.
        int offset = skill * skillRowCells * skillCellBytes + column * skillCellBytes + 1 * skillCellBytes;
        // The value is signed 16-bit, so column values above 32767 read as negative.
        return (skillTable[offset] << 8) | (skillTable[offset + 1] & 0xff);
    }

    /**
     * Builds the eight-cell skill grid over all skill icons, with blinking selection and no frame.
     */
    private void initSkillGrid() {
        Image[] icons = skillIcons;
        int count = 8;
        int size = 15;
        // Eight square 15x15 cells placed at skillSlotXs/skillSlotYs, which must hold at least eight
        // entries.
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            sizes[i] = size;
        }
        skillGrid = new GridView(icons, 0, 0, count, 1);
        skillGrid.setCellBounds(skillSlotXs, skillSlotYs, sizes, sizes);
        skillGrid.reset();
        skillGrid.drawFrame = false;
        skillGrid.blinkSelection = true;
        skillGrid.setVisible(true);
        skillGrid.activate();
    }

    /**
     * Builds ten lines in characterStatLabels order. Damage shows as 80 to 120 percent of power,
     * plus the skill value when the selected skill's column 1 is 2: power 50 with no bonus shows
     * 40-60.
     */
    private String[] getStatLines() {
        String[] lines = new String[characterStatLabels.length];
        lines[0] = characterStatLabels[0] + ":" + player.levelIndex;
        lines[1] = characterStatLabels[1] + ":" + player.exp;
        lines[2] = characterStatLabels[2] + ":" + getLevelExp();
        lines[3] = characterStatLabels[3] + ":" + player.currentHp + "/" + player.maxHp;
        lines[4] = characterStatLabels[4] + ":" + player.mana + "/" + player.maxMana;
        lines[5] = characterStatLabels[5] + ":" + player.vigor + "/" + player.maxVigor;
        int bonus = 0;
        if (getSkillAttr(player.skillIndex, 1) == 2) {
            bonus = getSkillValue(player.skillIndex);
        }
        lines[6] = characterStatLabels[6] + ":" + (player.power * 80 / 100 + bonus) + "-"
                + (player.power * 120 / 100 + bonus);
        lines[7] = characterStatLabels[7] + ":" + player.defense;
        lines[8] = characterStatLabels[8] + ":" + player.range + "%";
        lines[9] = characterStatLabels[9] + ":" + player.attackCount;
        return lines;
    }

    /**
     * Shows the four counters that attribute spending raises, in attributeList order.
     */
    private String[] getAttributeLines() {
        String[] lines = new String[attributePointLabels.length];
        lines[0] = attributePointLabels[0] + " - " + player.ammo;
        lines[1] = attributePointLabels[1] + " - " + player.luck;
        lines[2] = attributePointLabels[2] + " - " + player.cooldown;
        lines[3] = attributePointLabels[3] + " - " + player.stamina;
        return lines;
    }

    /**
     * Opens the bag in state 24. In the shop there is no avatar and no equip panel, and openShop
     * adds the buy grid afterwards.
     */
    private void initBagScreen() {
        if (!buyMode) {
            avatarImage = commonPak.loadImage("/p.png");
        }
        bagList = buildMenuPanel(0);
        if (!buyMode) {
            equipList = buildEquipPanel();
        }
        screenState = 24;
    }

    // ================================================================
    // Menu actions, equipment and skill details
    // ================================================================

    // Menu callbacks only set screenState and the views it shows; the numeric states are the only
    // link between a menu and the screen drawn next.

    public static final String[] roleMenuItems = {"进入游戏", "删除角色"};
    /**
     * These actions are offered for shop items. Index 0 buys at the unscaled column-2 price.
     */
    public static final String[] buyOptions = {"买进", "取消"};
    /**
     * This is the shop stock, one entry per buy-grid cell. Cells with -1 are empty, and
     * onMenuAction ignores them.
     */
    public static final byte[] shopItems = {0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1};
    public static boolean waiting;
    public int itemCount;
    public GridView itemDialog;
    public GridView bagList;
    public GridView equipList;
    public GridView textView;
    public GridView roleMenu;

    // 菜单选择回调
    public void onMenuAction(Object source, int key, int index) {
        // Picking a different scene resets every variable named s (in any case), loads the
        // matching pack and queues /<stage>.s. Picking the current scene does nothing.
        if (source == sceneList) {
            int stage = sceneList.getSelectedIndex() + 1;
            if (sceneIndex != stage) {
                for (int i = 0; i < sceneVars.size(); i++) {
                    SceneEntry entry = (SceneEntry) sceneVars.elementAt(i);
                    if (entry.name.toLowerCase().compareTo("s") == 0) {
                        entry.value = 0;
                    }
                }
                // Stages 1 to 4 use pack 1, 5 to 8 pack 2, 9 to 12 pack 3, and higher stages pack
                // 4, so scene 6 loads /2.pak and /6.s.
                if (stage <= 4) {
                    loadLevel("/1.pak");
                } else if (stage <= 8) {
                    loadLevel("/2.pak");
                } else if (stage <= 12) {
                    loadLevel("/3.pak");
                } else {
                    loadLevel("/4.pak");
                }
                loadScript(resourceTable, "/" + stage + ".s");
                return;
            }
        } else if (source == settingsMenu) {
            switch (index) {
                case 0:
                    // saveFlags follows optionMenuItems order: 0 music, 1 lighting, 2 help tips,
                    // with 1 meaning on. Each pick flips the flag.
                    if (saveFlags[0] == 1) {
                        setSoundEnabled(false);
                    } else {
                        setSoundEnabled(true);
                    }
                    updateSettingsLabels();
                    // titleMenu exists only on the title path, which is why it decides between
                    // state 48 and state 49.
                    if (titleMenu != null) {
                        screenState = 48;
                        break;
                    }
                    screenState = 49;
                    break;
                case 1:
                    if (saveFlags[1] == 1) {
                        setEffectsEnabled(false);
                    } else {
                        setEffectsEnabled(true);
                    }
                    updateSettingsLabels();
                    if (titleMenu != null) {
                        screenState = 48;
                        break;
                    }
                    screenState = 49;
                    break;
                case 2:
                    if (saveFlags[2] == 1) {
                        setHintsEnabled(false);
                    } else {
                        setHintsEnabled(true);
                    }
                    updateSettingsLabels();
                    if (titleMenu != null) {
                        screenState = 48;
                        break;
                    }
                    screenState = 49;
                    break;
                default:
                    break;
            }
        } else if (source == mainMenu) {
            switch (index) {
                case 0:
                    // statList shows the figures and is disabled, and attributeList holds the four
                    // attributes points can go into. Key -6 in state 17 moves focus between them.
                    statList = new GridView(null, getStatLines(), 30, 35, 7, 1, 120);
                    statList.setVisible(true);
                    statList.captionColor = 16777215;
                    statList.enabled = false;
                    statList.drawFrame = false;
                    attributeList = new GridView(null, getAttributeLines(), 25, 90, 4, 1, 60);
                    attributeList.setVisible(true);
                    attributeList.drawFrame = false;
                    screenState = 17;
                    break;
                case 1:
                    initBagScreen();
                    break;
                case 2:
                    skillBoardImage = commonPak.loadImage("/sk.png");
                    lockedSkillImage = commonPak.loadImage("/mk.png");
                    initSkillGrid();
                    screenState = 28;
                    break;
                case 3:
                    helpImage = commonPak.loadImage("/help.png");
                    screenState = 39;
                    break;
                case 4:
                    // scoreFigures is reused to carry a snapshot of exp, level and money into state
                    // 40.
                    scoreFigures[0] = player.exp;
                    scoreFigures[1] = player.levelIndex;
                    scoreFigures[2] = player.money;
                    screenState = 40;
                    break;
                default:
                    break;
            }
        } else if (source == rankingMenu) {
            // rankingPage picks which of the three reply sections state 51 draws.
            rankingPage = index;
            screenState = 51;
        } else if (source == systemMenu) {
            switch (index) {
                case 0:
                    systemMenu = null;
                    screenState = 11;
                    break;
                case 1:
                    helpImage = commonPak.loadImage("/help.png");
                    screenState = 39;
                    break;
                case 2:
                    {
                        int length = optionMenuItems.length;
                        String[] items = new String[length];
                        for (int i = 0; i < length; i++) {
                            items[i] = optionMenuItems[i];
                        }
                        settingsMenu = new GridView(null, items, 22, 12, length, 1, 60);
                        updateSettingsLabels();
                        settingsMenu.centerVertically();
                        settingsMenu.activate();
                        settingsMenu.setVisible(true);
                        screenState = 49;
                        break;
                    }
                case 3:
                    showDialog("正在保存数据...", 5000, false);
                    // Saving is skipped if screenState is -1 once the dialog has been shown.
                    // Resources are released and the game exits either way.
                    if (screenState != -1) {
                        saveGame();
                    }
                    stopSound();
                    X.quit();
                    break;
                default:
                    break;
            }
        } else if (source == helpMenu) {
            switch (index) {
                case 0:
                    {
                        String[] lines = wrapText(helpTexts[0], GameCanvas.screenWidth - 18);
                        textView = new GridView(null, lines, -2, 5, 12, 1, GameCanvas.screenWidth);
                        textView.enabled = false;
                        textView.captionColor = 16777215;
                        textView.drawFrame = false;
                        textView.clipToBounds = true;
                        screenState = 102;
                        break;
                    }
                case 1:
                    helpImage = commonPak.loadImage("/help.png");
                    screenState = 39;
                    break;
                case 2:
                    {
                        String[] lines = wrapText(helpTexts[1], GameCanvas.screenWidth - 18);
                        textView = new GridView(null, lines, -2, 5, 12, 1, GameCanvas.screenWidth);
                        textView.enabled = false;
                        textView.captionColor = 16777215;
                        textView.drawFrame = false;
                        textView.clipToBounds = true;
                        screenState = 102;
                        break;
                    }
                default:
                    break;
            }
        } else if (source == attributeList && player.attackCount > 0) {
            // Spending one point from attackCount raises power by 3%, or defense by 2% with range
            // +1 up to 100, or maxHp by 4% with a refill, or maxMana by 3%. Power 100 becomes 103.
            switch (attributeList.getSelectedIndex()) {
                case 0:
                    player.power = player.power * 103 / 100;
                    player.ammo++;
                    break;
                case 1:
                    player.defense = player.defense * 102 / 100;
                    if (player.range < 100) {
                        player.range++;
                    }
                    player.luck++;
                    break;
                case 2:
                    player.maxHp = player.maxHp * 104 / 100;
                    player.currentHp = player.maxHp;
                    player.cooldown++;
                    break;
                case 3:
                    player.maxMana = player.maxMana * 103 / 100;
                    player.stamina++;
                    break;
                default:
                    break;
            }
            player.attackCount--;
            // Both label sets are rebuilt so the change shows at once.
            statList.labels = getStatLines();
            attributeList.labels = getAttributeLines();
        } else if (source == roleMenu) {
            switch (index) {
                case 0:
                    // Menu images and views are dropped and a collection is requested before
                    // loadGame, so their memory can be reclaimed before the role data loads.
                    roleList = null;
                    titleImage = null;
                    titleMenu = null;
                    roleMenu = null;
                    flameImages = null;
                    menuButtonImage = null;
                    System.gc();
                    // hasSavedGame, set when the role was picked, decides between a new start and
                    // reading the ROLE record.
                    loadGame(hasSavedGame);
                    screenState = 99;
                    break;
                case 1:
                    // Removes the role's RLS label and both of its stores, then lists the
                    // remaining roles again.
                    deleteRoleRecords(roleName);
                    roleMenu = null;
                    loadSaveSlots();
                    screenState = 38;
                    break;
                default:
                    break;
            }
        } else if (source == roleList) {
            // Row 0 is the new-role entry. Any other row holds a role label whose token 1, split
            // on spaces, is the role id, and a "ROLE" record with that id decides hasSavedGame.
            if (roleList.getSelectedIndex() != 0) {
                roleLabel = roleList.labels[roleList.getSelectedIndex()];
                roleName = splitField(roleLabel, 1, " ");
                hasSavedGame = hasSavedRecords("ROLE" + roleName);
                String[] items = new String[roleMenuItems.length];
                for (int i = 0; i < roleMenuItems.length; i++) {
                    items[i] = roleMenuItems[i];
                }
                roleMenu = new GridView(null, items, 22, 12, roleMenuItems.length, 1, 52);
                roleMenu.centerVertically();
                roleMenu.activate();
                roleMenu.setVisible(true);
                screenState = 50;
                return;
            }
            // The new-role form replaces the canvas, and commandAction handles its two commands.
            Form form = new Form("新建角色");
            // Names are limited to 6 characters.
            inputField = new TextField("输入玩家名字:", "", 6, TextField.ANY);
            form.append(inputField);
            form.addCommand(okCommand);
            form.addCommand(backCommand);
            form.setCommandListener(this);
            X.display.setCurrent(form);
        } else if (source == buyMenu) {
            // Key -2 moves focus to the bag. A non-negative key opens the details of a stocked
            // cell.
            if (key == -2) {
                bagList.activate();
            } else if (key >= 0 && shopItems[buyMenu.getSelectedIndex()] >= 0) {
                showItemDetails(shopItems[buyMenu.getSelectedIndex()]);
            }
        } else if (source == bagList) {
            if (key == -1) {
                if (!buyMode) {
                    equipList.activate();
                } else {
                    buyMenu.activate();
                }
            } else if (key >= 0 && bagItems[bagList.getSelectedIndex()] >= 0) {
                showItemDetails(bagItems[bagList.getSelectedIndex()]);
            }
        } else if (source == equipList) {
            if (equippedItems[equipList.getSelectedIndex()] >= 0) {
                showItemDetails(equippedItems[equipList.getSelectedIndex()]);
            }
        } else if (source == skillGrid) {
            showSkillDetails();
        } else if (source == itemDialog) {
            switch (itemDialog.getSelectedIndex()) {
                case 0:
                    if (itemDialog.labels.equals(itemActions)) {
                        // Using a bag item consumes it when its category has no equip slot.
                        // Otherwise it is equipped if the player's level reaches column 3, and any
                        // previous item in that slot moves into the same bag cell.
                        int bagIndex = bagList.getSelectedIndex();
                        int slot = findEquipSlot(itemCategoryOf(bagItems[bagIndex]));
                        byte item = bagItems[bagIndex];
                        if (slot < 0) {
                            useBagItem(bagIndex);
                            updatePotionSlots();
                        } else if (player.levelIndex < getItemAttr(bagItems[bagIndex], 3, 0)) {
                            showDialog("等级未达到", 1000, false);
                        } else {
                            // 穿上装备，原有装备放回背包
                            byte oldItem = -1;
                            Image oldIcon = null;
                            byte oldQuality = 0;
                            // The old item's stats are removed first, using the quality stored for
                            // the equip slot.
                            if (equippedItems[slot] > 0) {
                                oldItem = equippedItems[slot];
                                oldIcon = equipList.icons[slot];
                                oldQuality = equippedQualities[slot];
                                applyItemStats(oldItem, -1, slot);
                            }
                            equippedItems[slot] = bagItems[bagIndex];
                            equipList.icons[slot] = bagList.icons[bagIndex];
                            equippedQualities[slot] = bagQualities[bagIndex];
                            // With sign 1, applyItemStats reads the quality from bagQualities at
                            // bagIndex, so it must run before that bag cell is overwritten below.
                            applyItemStats(bagItems[bagIndex], 1, bagIndex);
                            if (oldItem >= 0) {
                                bagItems[bagIndex] = oldItem;
                                bagQualities[bagIndex] = oldQuality;
                                bagList.icons[bagIndex] = oldIcon;
                            } else {
                                bagItems[bagIndex] = -1;
                                bagList.icons[bagIndex] = null;
                                bagQualities[bagIndex] = 0;
                            }
                        }
                        itemDialog = null;
                        bagList.activate();
                        // Category 5 items record the return point in tiles, as pixels divided by
                        // tile size: baseX 100 with tileWidth 16 gives column 6. They then send key
                        // -7 twice and run /start.s.
                        if (getItemAttr(item, 0, 0) == 5) {
                            returnStage = -1;
                            returnRow = -1;
                            returnCol = -1;
                            returnLevel = levelPackName;
                            returnScript = sceneScript;
                            if (returnCol == -1) {
                                returnCol = player.baseX / tileWidth;
                            }
                            if (returnRow == -1) {
                                returnRow = player.baseY / tileHeight;
                            }
                            keyPressed(-7);
                            keyPressed(-7);
                            loadScript(commonPak, "/start.s");
                            returnStage = 1;
                        }
                        if (getItemAttr(item, 0, 0) == 6) {
                            showMinimap = true;
                        }
                        break;
                    }
                    if (itemDialog.labels.equals(equipActions)) {
                        int equippedSlot = equipList.getSelectedIndex();
                        // addItem returns a negative value when there is no room. The item stays
                        // equipped then, and stats are not touched.
                        int bagSlot = addItem(equippedItems[equippedSlot], false);
                        if (bagSlot >= 0) {
                            applyItemStats(equippedItems[equippedSlot], -1, equippedSlot);
                            equippedItems[equippedSlot] = -1;
                            bagList.icons[bagSlot] = equipList.icons[equippedSlot];
                            equipList.icons[equippedSlot] = null;
                            bagQualities[bagSlot] = equippedQualities[equippedSlot];
                            equippedQualities[equippedSlot] = 0;
                        }
                        itemDialog = null;
                        equipList.activate();
                        break;
                    }
                    // The price is taken only when a bag slot was found. The grid icons are
                    // rebuilt from bagItems either way.
                    if (itemDialog.labels.equals(buyOptions)) {
                        byte item = shopItems[buyMenu.getSelectedIndex()];
                        if (player.money >= getItemAttr(item, 2, 0)) {
                            int bagSlot = addItem(item, false);
                            if (bagSlot >= 0) {
                                player.money -= getItemAttr(item, 2, 0);
                                bagQualities[bagSlot] = 0;
                            }
                            bagList.icons = mapImageArray(bagItems);
                        } else {
                            showDialog("金钱不足！", 500, false);
                        }
                        updatePotionSlots();
                        itemDialog = null;
                        buyMenu.activate();
                        break;
                    }
                    if (itemDialog.labels.equals(saleActions)) {
                        int bagIndex = bagList.getSelectedIndex();
                        // Selling pays half of the quality-scaled price: a price of 100 at quality
                        // 2 becomes 118, which pays 59.
                        player.money += getItemAttr(bagItems[bagIndex], 2, bagQualities[bagIndex]) / 2;
                        bagItems[bagIndex] = -1;
                        bagQualities[bagIndex] = 0;
                        bagList.icons[bagIndex] = null;
                        updatePotionSlots();
                        itemDialog = null;
                        bagList.activate();
                    }
                    break;
                case 1:
                    // Discarding a bag item empties its cell without touching stats. Discarding an
                    // equipped item removes its stats first.
                    if (itemDialog.labels.equals(itemActions)) {
                        bagItems[bagList.getSelectedIndex()] = -1;
                        bagQualities[bagList.getSelectedIndex()] = 0;
                        bagList.icons[bagList.getSelectedIndex()] = null;
                        bagList.activate();
                        updatePotionSlots();
                    } else if (itemDialog.labels.equals(equipActions)) {
                        applyItemStats(equippedItems[equipList.getSelectedIndex()], -1, equipList.getSelectedIndex());
                        equippedQualities[equipList.getSelectedIndex()] = 0;
                        equippedItems[equipList.getSelectedIndex()] = -1;
                        equipList.icons[equipList.getSelectedIndex()] = null;
                        equipList.activate();
                    } else if (itemDialog.labels.equals(buyOptions)) {
                        buyMenu.activate();
                    } else if (itemDialog.labels.equals(saleActions)) {
                        bagList.activate();
                    }
                    itemDialog = null;
                    break;
                default:
                    break;
            }
        }
    }

    // 根据物品类别查找装备栏位置
    private int findEquipSlot(int category) {
        for (int i = 0; i < equipCategories.length; i++) {
            if (category == equipCategories[i]) {
                return i;
            }
        }
        return -1;
    }

    // 穿上(sign=1)或卸下(sign=-1)物品时调整人物属性
    private void applyItemStats(int item, int sign, int slot) {
        // The quality is read from the bag cell when adding and from the equip cell when removing,
        // so slot must index the array that matches sign.
        byte quality = bagQualities[slot];
        if (sign < 0) {
            quality = equippedQualities[slot];
        }
        // Column 1 equal to 0 marks a consumable, whose columns 4, 5 and 9 refill HP, mana and
        // vigor up to their caps. For other items those columns change currentHp, maxMana and
        // maxHp directly, and removing the item takes back the same amounts.
        if (getItemAttr(item, 1, 0) == 0) {
            addHp(sign * getItemAttr(item, 4, quality));
            addMana(sign * getItemAttr(item, 5, quality));
            addVigor(sign * getItemAttr(item, 9, quality));
        } else {
            player.currentHp += sign * getItemAttr(item, 4, quality);
            player.maxMana += sign * getItemAttr(item, 5, quality);
            player.maxHp += sign * getItemAttr(item, 9, quality);
        }
        // Power, defense and range change for both kinds of item. Range is capped only from above,
        // at 100.
        player.power += sign * getItemAttr(item, 6, quality);
        player.defense += sign * getItemAttr(item, 7, quality);
        player.range += sign * getItemAttr(item, 8, quality);
        if (player.range > 100) {
            player.range = 100;
        }
    }

    /**
     * Checks in order whether the player's level is below column 3, whether the skill is already
     * at the column 4 maximum, and whether the prerequisite in column 2 is still locked, where 999
     * means no prerequisite.
     */
    private String getUpgradeState(int skill) {
        if (player.levelIndex < getSkillAttr(skill, 3)) {
            return upgradeLabels[2];
        }
        if (skillLevels[skill] >= getSkillAttr(skill, 4)) {
            return upgradeLabels[1];
        }
        int required = getSkillAttr(skill, 2);
        if (required != 999 && skillLevels[required] <= 0) {
            return upgradeLabels[2];
        }
        return upgradeLabels[0];
    }

    // 按技能等级逐级递增计算数值
    public int getSkillValue(int skill) {
        // Compounds column 7 percent for each level above 1: base 20 with 10% gives 20, 22 and 24
        // at levels 1 to 3.
        int value = getSkillAttr(skill, 6);
        for (int i = 1; i < skillLevels[skill]; i++) {
            value = value * (100 + getSkillAttr(skill, 7)) / 100;
        }
        return value;
    }

    /**
     * Builds the detail box for the selected cell. A description longer than one character
     * replaces the computed text. Otherwise the text lists the level or the requirement, the mana
     * cost, and the value line for its effect type. options[0] is always the upgrade state that
     * keyPressed checks before spending a point.
     */
    private void showSkillDetails() {
        int index = skillGrid.getSelectedIndex();
        String text = "";
        String[] options = new String[1];
        if (skillDescs[index].length() > 1) {
            text = text + skillDescs[index];
            options[0] = getUpgradeState(index);
        } else {
            if (skillLevels[index] > 0) {
                options[0] = getUpgradeState(index);
                text = text + skillLabels[1] + ":" + skillLevels[index] + "\n";
            } else {
                options = new String[2];
                options[0] = getUpgradeState(index);
                options[1] = skillLabels[0] + ":" + getSkillAttr(index, 3);
            }
            if (getSkillAttr(index, 5) > 0) {
                text = text + skillLabels[3] + ":" + getSkillAttr(index, 5);
            }
            int effectType = getSkillAttr(index, 8);
            if (effectType <= 0 && getSkillAttr(index, 6) > 0) {
                text = text + "\n" + skillLabels[4] + ":" + getSkillValue(index);
            } else if (effectType == 1 && getSkillAttr(index, 6) > 0) {
                text = text + "\n" + skillLabels[5] + ":" + getSkillValue(index);
            } else if (effectType == 2 && getSkillAttr(index, 6) > 0) {
                text = text + "\n" + skillLabels[6] + ":" + getSkillValue(index);
            } else if (effectType == 3 && getSkillAttr(index, 6) > 0) {
                text = text + "\n" + skillLabels[7] + ":" + getSkillValue(index);
            } else if (effectType == 4 && getSkillAttr(index, 6) > 0) {
                text = text + "\n" + skillLabels[8] + ":" + getSkillValue(index);
            }
        }
        skillDetails = new GridView(skillNames[index] + "\n" + text, options, 0, 0, options.length, 1, 100);
        skillDetails.captionColor = 16777215;
        skillDetails.setVisible(true);
        skillDetails.centerVertically();
        skillDetails.selected = -1;
        skillDetails.activate();
    }

    /**
     * Picks the action array from the focused list and the mode. In the bag it is use and discard,
     * or sale at half price in the shop; on the equip panel it is unequip and discard; otherwise
     * it is buy. It lists the positive attributes, falls back to armDescs when there are none, and
     * colours the caption by quality.
     */
    private void showItemDetails(int item) {
        byte quality = 0;
        int priceDivisor = 1;
        String[] options;
        if (bagList.isActive()) {
            if (!buyMode) {
                options = itemActions;
            } else {
                options = saleActions;
                priceDivisor = 2;
            }
            quality = bagQualities[bagList.getSelectedIndex()];
        } else if (!buyMode) {
            options = equipActions;
            quality = equippedQualities[equipList.getSelectedIndex()];
        } else {
            options = buyOptions;
        }
        String attributes = "";
        for (int i = 0; i < itemAttrColumns.length; i++) {
            int value;
            if (i == 0) {
                value = getItemAttr(item, itemAttrColumns[i], 0);
            } else {
                value = getItemAttr(item, itemAttrColumns[i], quality);
            }
            if (value > 0) {
                attributes = attributes + attributeLabels[itemAttrColumns[i] - 3] + ":" + value + "\n";
            }
        }
        String description;
        if (attributes.length() <= 1) {
            description = armDescs[item];
        } else {
            description = attributes.substring(0, attributes.length() - 1);
        }
        // Quality q from 1 to 4 picks entry q - 1, and quality 0 shows no quality line.
        String[] qualityNames = {"青铜装备", "水晶装备", "黄金装备", "暗金装备"};
        String text;
        if (!buyMode) {
            if (quality == 0) {
                text = itemNames[item] + '\n' + description;
            } else {
                text = itemNames[item] + '\n' + qualityNames[quality - 1] + '\n' + description;
            }
        } else if (quality == 0) {
            text = itemNames[item] + "\n" + "价格:" + (getItemAttr(item, 2, quality) / priceDivisor)
                    + "金币" + '\n' + description;
        } else {
            text = itemNames[item] + "\n" + qualityNames[quality - 1] + '\n' + "价格:"
                    + (getItemAttr(item, 2, quality) / priceDivisor) + "金币" + '\n' + description;
        }
        itemDialog = new GridView(text, options, 0, 3, 2, 1, 100);
        itemDialog.centerVertically();
        itemDialog.centerHorizontally();
        itemDialog.labelAlign = 1;
        itemDialog.captionColor = itemDialog.getStateColor(quality);
        itemDialog.activate();
    }

    // ================================================================
    // Player gauges, per-frame update and painting
    // ================================================================

    // paint draws the map, menus and score screens, choosing what to draw from the static
    // screenState.

   public static int rankingPage;

   /**
    * Adds the amount and caps the result at maxHp. A negative amount can push currentHp below 0.
    */
   public void addHp(int amount)
   {
      player.currentHp += amount;
      if(player.currentHp > player.maxHp)
      {
         player.currentHp = player.maxHp;
      }

   }

   public void addVigor(int amount)
   {
      player.vigor += amount;
      // vigor is capped by maxVigor.
      if(player.vigor > player.maxVigor)
      {
         player.vigor = player.maxVigor;
      }

   }

   public void addMana(int amount)
   {
      player.mana += amount;
      if(player.mana > player.maxMana)
      {
         player.mana = player.maxMana;
      }

   }

   /**
    * Requests a repaint and waits for it to finish, so the frame is drawn before the caller goes
    * on.
    */
   public void refresh()
   {
      repaint();
      serviceRepaints();
   }

   public void update()
   {
      // Input is applied only while scriptState is 5. Only one direction is handled per call, in
      // the order down, up, right, then left.
      if(scriptState != 5)
      {
         return;
      }
      else
      {
         if(downHeld)
         {
            handleDirection(3);
         }
         else if(upHeld)
         {
            this.handleDirection(1);
         }
         else if(rightHeld)
         {
            this.handleDirection(2);
         }
         else if(leftHeld)
         {
            this.handleDirection(4);
         }
         else if(actionPending)
         {
            ++this.attack;
            ++this.encounterCount;
         }

         player.update();
         return;
      }
   }

   /**
    * Runs one tick for an on-screen actor. Within 4 tiles on one axis it faces the player (x
    * first) and may start action 3; it moves when canMove allows and turns otherwise. It returns
    * true only in the contact case below, where touchedActorId is set.
    */
   public boolean stepActor(Actor actor)
   {
      actor.update();
      if(!actor.active)
      {
         return false;
      }
      int tilesX = Math.abs(actor.baseX - player.baseX) / this.tileWidth;
      int tilesY = Math.abs(actor.baseY - player.baseY) / this.tileHeight;
      byte savedDirection = actor.direction;
      // turn towards the player when close enough on one axis
      if(tilesX <= 4 && tilesX > 0)
      {
         if(actor.baseX > player.baseX)
         {
            actor.setDirection(2);
         }
         else if(actor.baseX < player.baseX)
         {
            actor.setDirection(4);
         }

         // On a third of ticks (% 3 == 1), an armed actor with at least 1000 HP starts action 3
         // with duration 2000 - 2 * power. Vertical alignment uses % 2 == 1 and 5000 HP instead.
         if(GameCanvas.random.nextInt() % 3 == 1 && actor.power > 0 && actor.currentHp >= 1000)
         {
            actor.startAction((byte)3, 2000 - actor.power * 2);
         }
      }
      else if(tilesY <= 4 && tilesY > 0)
      {
         if(actor.baseY > player.baseY)
         {
            actor.setDirection(3);
         }
         else if(actor.baseY < player.baseY)
         {
            actor.setDirection(1);
         }

         if(GameCanvas.random.nextInt() % 2 == 1 && actor.power > 0 && actor.currentHp >= 5000)
         {
            actor.startAction((byte)3, 2000 - actor.power * 2);
         }
      }

      // canMove refreshes blockedByTile, touchedPlayer and touchedActorId, which the branch below
      // reads.
      if(!this.canMove(actor))
      {
         if(!this.blockedByTile && this.touchedPlayer)
         {
            if(this.touchedActorId > 0)
            {
               if(GameCanvas.random.nextInt() % 3 == 1 && actor.power > 0)
               {
                  actor.startAction((byte)1, 200);
               }
               return true;
            }
            actor.direction = savedDirection;
            this.randomTurn(actor, 1);
            return false;
         }
         this.randomTurn(actor, 1);
         if(this.canMove(actor))
         {
            this.advanceAnimation(actor);
         }
      }
      else
      {
         this.advanceAnimation(actor);
      }

      // There is about a 1-in-30 chance each tick to turn at random, on top of the turns made when
      // blocked.
      if(actor.active)
      {
         this.randomTurn(actor, 30);
      }

      return false;
   }

   /**
    * Resumes the script in state 3 and returns to the screen that opened the dialog. If that
    * screen was the dialog state itself, play (state 11) is used instead.
    */
   private void closeDialog()
   {
      dialogElapsed = 0;
      dialog = null;
      scriptState = 3;
      if(screenState == previousScreenState)
      {
         screenState = 11;
      }
      else
      {
         screenState = previousScreenState;
      }

      this.refresh();
   }

   /**
    * Draws the frame for screenState. Play-type states draw the map, lights, actors and effects
    * and then any open menus. Most menu states draw the map under their panels, and title states
    * share drawTitleBackground. Several cases load images or build views while painting, so
    * painting changes state.
    */
   public void paint(Graphics graphics)
   {
      graphics.setFont(font);
      switch(screenState)
      {
      case 11:
      case 16:
      case 18:
      case 42:
      case 43:
      case 49:
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         // Nothing is drawn before loadMap has set a tile size.
         if(this.tileWidth != 0 && this.tileHeight != 0 && screenState != 13)
         {
            // scrollView brings mapBuffer up to date first, then drawMap copies it with the
            // sub-tile remainder.
            this.scrollView();
            this.drawMap(graphics);
            int effectCount = effects.size();
            int effectIndex = 0;

            // Light passes are drawn under the actors, and only when lighting is on.
            if(effectsEnabled)
            {
               for(; effectIndex < effectCount; ++effectIndex)
               {
                  Effect effect = (Effect)effects.elementAt(effectIndex);
                  if(!effect.finished)
                  {
                     effect.renderLights(graphics, this.offsetX, this.offsetY);
                  }
               }
            }

            int actorCount = actors.size();
            int[] sortKeys = new int[actorCount];
            int[] drawOrder = new int[actorCount];
            boolean firstPass = true;
            // Element 0 must exist here. Its key is preset, and the first outer pass fills the
            // rest.
            Actor firstActor = (Actor)actors.elementAt(0);
            sortKeys[0] = firstActor.baseY + firstActor.height;
            drawOrder[0] = 0;

            // selection sort by base line, so actors further down are drawn on top
            for(int current = 0; current < actorCount; ++current)
            {
               if(current < actorCount - 1)
               {
                  int minKey = sortKeys[current];
                  int minIndex = drawOrder[current];
                  int minPosition = current;

                  for(int other = current + 1; other < actorCount; ++other)
                  {
                     // Keys are filled lazily during the first outer iteration, because its inner
                     // loop visits every other actor exactly once.
                     if(firstPass)
                     {
                        Actor otherActor = (Actor)actors.elementAt(other);
                        sortKeys[other] = otherActor.baseY + otherActor.height;
                        drawOrder[other] = other;
                     }

                     if(sortKeys[other] < minKey)
                     {
                        minKey = sortKeys[other];
                        minIndex = drawOrder[other];
                        minPosition = other;
                     }
                  }

                  firstPass = false;
                  sortKeys[minPosition] = sortKeys[current];
                  sortKeys[current] = minKey;
                  drawOrder[minPosition] = drawOrder[current];
                  drawOrder[current] = minIndex;
               }

               Actor actor = (Actor)actors.elementAt(drawOrder[current]);
               if(actor.visible && this.isOnScreen(actor))
               {
                  actor.draw(graphics, this.offsetX, this.offsetY);
                  if(actor.isMessageVisible())
                  {
                     actor.drawMessage(graphics);
                  }
               }
            }

            // This pass runs after the actors, so it draws over them. It is not gated by
            // effectsEnabled, unlike the renderLights pass that draws under the actors.
            for(int index = 0; index < effectCount; ++index)
            {
               Effect effect = (Effect)effects.elementAt(index);
               if(!effect.finished)
               {
                  effect.render(graphics, this.offsetX, this.offsetY);
               }
            }
         }

         if(this.mainMenu != null && this.openedFromMenu)
         {
            this.mainMenu.paint(graphics);
         }

         if(this.systemMenu != null)
         {
            this.systemMenu.paint(graphics);
         }

         if(this.sceneList != null)
         {
            this.sceneList.paint(graphics);
         }

         if(this.settingsMenu != null)
         {
            this.settingsMenu.paint(graphics);
         }

         // Draws the scene name in red with a black outline at the top left.
         this.drawOutlinedString(graphics, this.currentMap, 2, 2, 0, 16711680);
         this.paintHud(graphics);
         // Below 20 the class title shows. From 20 to 39 infoMsg shows. From 40 up, infoMsg is
         // cleared.
         if(this.messageTimer < 20)
         {
            graphics.setColor(16777215);
            // The x value centres the text across the screen.
            graphics.drawString(this.skillNames[player.skillIndex], (screenWidth - font.stringWidth(this.skillNames[player.skillIndex])) / 2, screenHeight - this.barHeight - 4, Graphics.TOP | Graphics.LEFT);
         }
         else if(this.messageTimer >= 20 && this.messageTimer < 40)
         {
            this.drawOutlinedString(graphics, this.infoMsg, screenWidth - font.stringWidth(this.infoMsg) - 10, screenHeight - this.barHeight - 10, 0, 16777215);
         }
         else
         {
            this.infoMsg = "";
         }

         if(this.showMinimap)
         {
            // minimap: one dot per tile, the player as a red square
            int mapLeft = screenWidth / 2 - this.mapWidth + 45;
            int mapTop = screenHeight / 2 - this.mapHeight - 60;
            graphics.setColor(16777215);

            for(int row = 0; row < this.mapHeight; ++row)
            {
               for(int column = 0; column < this.mapWidth; ++column)
               {
                  if(this.getTileByLayer(column, row, 0) == this.emptyTile)
                  {
                     graphics.fillRect(column * 2 + mapLeft, row * 2 + mapTop, 1, 1);
                  }
               }
            }

            graphics.setColor(16711680);
            // Pixels are turned into tiles by dividing by 16. For example, player.baseX 80 gives
            // tile 5, which sits 10 px right of mapLeft.
            graphics.fillRect(player.baseX / 16 * 2 + mapLeft, player.baseY / 16 * 2 + mapTop, 3, 3);
         }

         return;
      case 13:
         if(this.loadingFrames == null)
         {
            // The loading frames are cut once and kept until the 'I' command drops them.
            this.loadingFrames = this.splitFrames(commonPak.loadImage("/m5.png"), 21, 22);
         }
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.setColor(16777215);
         String loadingText = "\u52a0\u8f7d\u4e2d...";
         int textX = (screenWidth - font.stringWidth(loadingText)) / 2;
         graphics.drawString(loadingText, textX - 10, screenHeight / 2 - 20, Graphics.TOP | Graphics.LEFT);
         // A loadingLineCount of 0 or less returns here, before it is used as a divisor below.
         if(this.loadingLineCount <= 0)
         {
            return;
         }
         else
         {
            // For example, scriptPos 5 and loadingLineCount 10 give 50%, and 5 * 138 / 10 = 69 px of bar
            // inside the 140 px outline.
            int percent = 100 * scriptPos / this.loadingLineCount;
            if(percent >= 100)
            {
               percent = 100;
            }
            graphics.drawString(percent + "%", textX + 35, screenHeight / 2 - 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawRect(18, 150, 140, 13);
            graphics.setColor(16711680);
            int barWidth = scriptPos * 138 / this.loadingLineCount;
            if(barWidth > 138)
            {
               barWidth = 138;
            }

            if(this.loadingLineCount > 5)
            {
               graphics.fillRect(19, 151, barWidth, 12);
               // The frame index scriptPos % 4 needs at least four frames from splitFrames.
               graphics.drawImage(this.loadingFrames[scriptPos % 4], barWidth - 4, 114, 0);
            }
            return;
         }
      case 14:
         if(this.dialog != null)
         {
            this.dialog.paint(graphics);
         }
         return;
      case 17:
         this.drawMap(graphics);
         if(this.mainMenu != null)
         {
            this.mainMenu.paint(graphics);
         }
         if(this.blinkFrame++ >= 3)
         {
            this.blinkFrame = 0;
         }
         this.drawFrame(graphics, 25, 28, 128, 138, false);
         this.statList.paint(graphics);
         if(this.statList.scrollRow == 7)
         {
            this.attributeList.paint(graphics);
         }
         if(this.adImage != null)
         {
            graphics.drawImage(this.adImage, 28, 149 + this.blinkFrame, Graphics.TOP | Graphics.LEFT);
         }
         this.paintHud(graphics);
         return;
      case 24:
         // These two icons are loaded again on every paint while the bag is open. keyPressed drops
         // them on exit.
         this.moneyIcon = commonPak.loadImage("/mn.png");
         this.iconImage = commonPak.loadImage("/tt.png");
         this.drawMap(graphics);
         if(this.mainMenu != null && this.openedFromMenu)
         {
            this.mainMenu.paint(graphics);
         }
         this.drawFrame(graphics, 25, 28, 64, 139, false);
         this.drawFrame(graphics, screenWidth / 2, 28, 64, 139, false);
         this.drawImageAt(graphics, this.avatarImage, 32, 38);
         graphics.setColor(16776960);
         graphics.drawImage(this.iconImage, screenWidth / 2 + 6, 130, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.moneyIcon, 32, 146, Graphics.TOP | Graphics.LEFT);
         graphics.drawString(String.valueOf(player.money), 48, 150, Graphics.TOP | Graphics.LEFT);
         this.bagList.paint(graphics);
         if(this.equipList != null)
         {
            this.equipList.paint(graphics);
         }
         if(this.buyMenu != null)
         {
            this.buyMenu.paint(graphics);
         }
         if(this.itemDialog != null)
         {
            this.itemDialog.paint(graphics);
         }
         this.paintHud(graphics);
         return;
      case 28:
         this.drawMap(graphics);
         if(this.mainMenu != null)
         {
            this.mainMenu.paint(graphics);
         }
         this.drawFrame(graphics, 25, 28, 128, 138, false);
         this.drawImageAt(graphics, this.skillBoardImage, screenWidth / 2 - 39, 37);
         graphics.setColor(16777215);
         graphics.drawString("\u6280\u80fd\u70b9:" + player.skillPoints, 35, 135, Graphics.TOP | Graphics.LEFT);
         this.skillGrid.paint(graphics);
         // skillLevels must not be longer than 8, the length of skillSlotXs and skillSlotYs. These
         // arrays give the icon's x and y here.
         for(int slot = 0; slot < skillLevels.length; ++slot)
         {
            if(skillLevels[slot] <= 0)
            {
               this.drawImageAt(graphics, this.lockedSkillImage, skillSlotXs[slot], skillSlotYs[slot]);
            }
         }
         if(this.skillDetails != null)
         {
            this.skillDetails.paint(graphics);
         }
         this.paintHud(graphics);
         return;
      case 38:
      case 41:
      case 48:
      case 50:
      case 104:
         this.drawTitleBackground(graphics);
         if(screenState == 104)
         {
            this.titleMenu.paint(graphics);
         }
         if(this.helpMenu != null)
         {
            this.helpMenu.paint(graphics);
         }
         if(this.settingsMenu != null)
         {
            this.settingsMenu.paint(graphics);
         }
         if(this.roleList != null)
         {
            this.roleList.paint(graphics);
         }
         if(this.roleMenu != null)
         {
            this.roleMenu.paint(graphics);
         }
         return;
      case 39:
         if(this.mainMenu == null && this.systemMenu == null)
         {
            if(this.helpMenu != null)
            {
               this.drawTitleBackground(graphics);
               this.drawHelpScreen(graphics, true);
            }
            else
            {
               this.drawMap(graphics);
               this.drawHelpScreen(graphics, true);
            }
         }
         else
         {
            this.drawMap(graphics);
            if(this.mainMenu != null)
            {
               this.mainMenu.paint(graphics);
            }
            if(this.systemMenu != null)
            {
               this.systemMenu.paint(graphics);
            }
            this.drawHelpScreen(graphics, true);
         }
         return;
      case 40:
         this.scoreButtons = this.splitFrames(commonPak.loadImage("/uc.png"), 27, 18);
         this.drawMap(graphics);
         if(this.mainMenu != null)
         {
            this.mainMenu.paint(graphics);
         }
         this.drawFrame(graphics, 25, 18, 128, 148, false);
         graphics.setColor(16711680);
         String scoreTitle = "\u7684\u5f97\u5206\u60c5\u51b5";
         // The role name is the first token of roleLabel, centred. The three figures below are the
         // snapshot taken when the score screen was chosen.
         graphics.drawString(this.splitField(roleLabel, 1, " "), (screenWidth - font.stringWidth(this.splitField(roleLabel, 1, " "))) / 2, 25, Graphics.TOP | Graphics.LEFT);
         graphics.drawString(scoreTitle, (screenWidth - font.stringWidth(scoreTitle)) / 2, 43, Graphics.TOP | Graphics.LEFT);
         graphics.drawLine(27, 62, 150, 62);
         graphics.setColor(16777215);

         // This loop reads scoreFigures 0 to 2, one per label in statLabels.
         for(int line = 0; line < 3; ++line)
         {
            graphics.drawString(statLabels[line], 33, 70 + line * 20, Graphics.TOP | Graphics.LEFT);
            graphics.drawString(Integer.toString(scoreFigures[line]), 100, 70 + line * 20, Graphics.TOP | Graphics.LEFT);
         }

         graphics.drawImage(this.scoreButtons[0], 33, 142, Graphics.TOP | Graphics.LEFT);
         graphics.drawImage(this.scoreButtons[1], 120, 142, Graphics.TOP | Graphics.LEFT);
         this.paintHud(graphics);
         return;
      case 44:
         this.drawMap(graphics);
         if(this.mainMenu != null)
         {
            this.mainMenu.paint(graphics);
         }
         if(this.rankingMenu != null)
         {
            this.rankingMenu.paint(graphics);
         }
         this.paintHud(graphics);
         return;
      case 45:
         // The repaint at the end keeps frames coming while the request is pending.
         String connectingText = "\u7f51\u7edc\u8fde\u63a5\u4e2d...";
         this.drawFrame(graphics, 0, 0, screenWidth, screenHeight, false);
         graphics.setColor(16777215);
         graphics.drawString(connectingText, (screenWidth - font.stringWidth(connectingText)) / 2, screenHeight / 2, Graphics.TOP | Graphics.LEFT);
         this.repaint();
         return;
      case 46:
         this.drawFrame(graphics, 0, 0, screenWidth, screenHeight, false);
         String failedText = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff01";
         graphics.setColor(16777215);
         graphics.drawString(failedText, (screenWidth - font.stringWidth(failedText)) / 2, screenHeight / 2, Graphics.TOP | Graphics.LEFT);
         this.repaint();
         return;
      case 47:
         this.drawFrame(graphics, 0, 0, screenWidth, screenHeight, false);
         int length = statLabels.length;
         String[] items = new String[length];

         for(int index = 0; index < length; ++index)
         {
            items[index] = statLabels[index];
         }

         // State 47 builds the page menu while painting and switches to 44 at once, so it lasts a
         // single frame.
         this.rankingMenu = new GridView("\u8bf7\u9009\u62e9", items, 22, 25, length, 1, 42);
         this.rankingMenu.centerHorizontally();
         this.rankingMenu.activate();
         this.rankingMenu.setVisible(true);
         screenState = 44;
         return;
      case 51:
         // All four ranking images are loaded on every paint in state 51.
         this.rankingHeader = commonPak.loadImage("/scte.png");
         this.borderImage = commonPak.loadImage("/scli.png");
         this.rankingTitleImage = commonPak.loadImage("/scre.png");
         this.digitImage = commonPak.loadImage("/num.png");
         this.drawFrame(graphics, 0, 0, screenWidth, screenHeight, false);
         graphics.drawImage(this.rankingTitleImage, (screenWidth - this.rankingTitleImage.getWidth()) / 2, 10, Graphics.TOP | Graphics.LEFT);
         int borderWidth = this.borderImage.getWidth();
         // Border tiles repeat across the screen with a 2 px gap, above and below the table.
         int borderCount = screenWidth / borderWidth;

         for(int tile = 0; tile < borderCount; ++tile)
         {
            this.drawImageAt(graphics, this.borderImage, 2 + tile * (borderWidth + 2), 24);
         }

         graphics.drawImage(this.rankingHeader, 18, 28, Graphics.TOP | Graphics.LEFT);

         for(int rank = 0; rank < 10; ++rank)
         {
            // Rank, name and score are drawn per row, 14 px apart, all through the digit strip.
            this.drawNumberString(graphics, this.digitImage, Integer.toString(rank + 1), 23, 42 + rank * 14, 6, 0);
            this.drawNumberString(graphics, this.digitImage, this.rankingNames[rankingPage][rank], 50, 42 + rank * 14, 6, 0);
            this.drawNumberString(graphics, this.digitImage, this.rankingScores[rankingPage][rank], 125, 42 + rank * 14, 6, 0);
         }

         for(int tile = 0; tile < borderCount; ++tile)
         {
            this.drawImageAt(graphics, this.borderImage, 2 + tile * (borderWidth + 2), 178);
         }

         graphics.setColor(16777215);
         graphics.drawString(this.roleName + "   \u7b2c" + this.playerRanks[rankingPage] + "\u540d", 23, 186, Graphics.TOP | Graphics.LEFT);
         return;
      case 52:
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         // The pause text is wrapped to the full screen width and each line is drawn centred in
         // black with a yellow outline.
         String[] lines = wrapText("\u6e38\u620f\u6682\u505c\u6309\u53f3\u8f6f\u952e\u8fd4\u56de\n\n\n\u5982\u679c\u60a8\u5728\u6253\u7535\u8bdd\uff0c\u8bf7\u5728\n\u6302\u65ad\u7535\u8bdd\u540e\u8fd4\u56de\u6e38\u620f\uff01\n", screenWidth);
         graphics.setFont(font);

         for(int line = 0; line < lines.length; ++line)
         {
            this.drawOutlinedString(graphics, lines[line], (screenWidth - font.stringWidth(lines[line])) / 2, 80 + line * 15, 16776960, 0);
         }

         return;
      case 100:
         // The background is white for the first 36 boot frames and black afterwards, matching the
         // splash stages in run.
         if(this.animFrame < 36)
         {
            graphics.setColor(16777215);
         }
         else
         {
            graphics.setColor(0);
         }

         graphics.fillRect(0, 0, screenWidth, screenHeight);
         if(this.splashImage != null)
         {
            // The image is centred on the screen midpoint.
            graphics.drawImage(this.splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
         }
         return;
      case 101:
         this.drawTitleBackground(graphics);
         if(this.blinkFrame++ >= 3)
         {
            this.blinkFrame = 0;
         }
         if(this.adImage != null)
         {
            graphics.drawImage(this.adImage, screenWidth - 10, screenHeight + this.blinkFrame - 18, Graphics.TOP | Graphics.LEFT);
         }
         graphics.setColor(16777215);
         graphics.setFont(font);
         String startText = "\u6309\u4efb\u610f\u952e\u5f00\u59cb\uff01";
         if(this.blinkFrame >= 1)
         {
            graphics.drawString(startText, (screenWidth - font.stringWidth(startText)) / 2, 120, Graphics.TOP | Graphics.LEFT);
         }
         return;
      case 102:
         if(this.pendingLevelUps == 0 || this.pendingLevelUps == 2)
         {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            this.textView.paint(graphics);
         }
         // This requests another frame right away so the help text keeps animating.
         this.repaint();
         return;
      default:
      }
   }

    // ================================================================
    // Light-tinted sprites, HUD, movement and collision
    // ================================================================


	/**
	 * Tints the pixels of a region under the light mask of the given effect and
	 * either draws them or returns them as an image.
	 *
	 * @param graphics   paint context
	 * @param image      image the pixels are read from
	 * @param overlay    not read
	 * @param x          target x
	 * @param y          target y
	 * @param srcOffsetX x offset into the source image
	 * @param srcOffsetY y offset into the source image
	 * @param tint       tint scheme passed to blendColor
	 * @param effect     index into the mask and buffer tables
	 * @param asImage    return an image instead of drawing
	 * @return the tinted image when asImage is set, otherwise null
	 */
	public Image drawTintedSprite(Graphics graphics, Image image, Image overlay,
			int x, int y, int srcOffsetX, int srcOffsetY, int tint, int effect, boolean asImage) {
		// Works only when the whole mask-sized block fits inside the screen with one pixel to
		// spare. Otherwise nothing is drawn and null is returned.
		if (x >= 0 && y >= 0
				&& x <= GameCanvas.screenWidth - lightMaskWidths[effect] - 1
				&& y <= GameCanvas.screenHeight - lightMaskHeights[effect] - 1) {
			int[] pixels = lightBuffers[effect];
			image.getRGB(pixels, 0, lightMaskWidths[effect],
					x + srcOffsetX, y + srcOffsetY,
					lightMaskWidths[effect], lightMaskHeights[effect]);
			int[] mask = lightMasks[effect];
			// The pixel count is rounded down to a multiple of 10 for the ten-way unrolled loop,
			// so up to nine trailing pixels keep their copied colour without a tint.
			int count = (lightMaskWidths[effect] * lightMaskHeights[effect] / 10) * 10;

			for (int i = 0; i < count; i += 10) {
				// A mask entry equal to GameCanvas.frameCounter makes the pixel transparent. Any
				// other entry passes mask >> 16 to blendColor, whose & 255 keeps the red channel
				// as the strength.
				if (mask[i + 0] != GameCanvas.frameCounter) {
					pixels[i + 0] = this.blendColor(pixels[i + 0], tint, mask[i + 0] >> 16);
				} else {
					pixels[i + 0] = 0;
				}

				if (mask[i + 1] != GameCanvas.frameCounter) {
					pixels[i + 1] = this.blendColor(pixels[i + 1], tint, mask[i + 1] >> 16);
				} else {
					pixels[i + 1] = 0;
				}

				if (mask[i + 2] != GameCanvas.frameCounter) {
					pixels[i + 2] = this.blendColor(pixels[i + 2], tint, mask[i + 2] >> 16);
				} else {
					pixels[i + 2] = 0;
				}

				if (mask[i + 3] != GameCanvas.frameCounter) {
					pixels[i + 3] = this.blendColor(pixels[i + 3], tint, mask[i + 3] >> 16);
				} else {
					pixels[i + 3] = 0;
				}

				if (mask[i + 4] != GameCanvas.frameCounter) {
					pixels[i + 4] = this.blendColor(pixels[i + 4], tint, mask[i + 4] >> 16);
				} else {
					pixels[i + 4] = 0;
				}

				if (mask[i + 5] != GameCanvas.frameCounter) {
					pixels[i + 5] = this.blendColor(pixels[i + 5], tint, mask[i + 5] >> 16);
				} else {
					pixels[i + 5] = 0;
				}

				if (mask[i + 6] != GameCanvas.frameCounter) {
					pixels[i + 6] = this.blendColor(pixels[i + 6], tint, mask[i + 6] >> 16);
				} else {
					pixels[i + 6] = 0;
				}

				if (mask[i + 7] != GameCanvas.frameCounter) {
					pixels[i + 7] = this.blendColor(pixels[i + 7], tint, mask[i + 7] >> 16);
				} else {
					pixels[i + 7] = 0;
				}

				if (mask[i + 8] != GameCanvas.frameCounter) {
					pixels[i + 8] = this.blendColor(pixels[i + 8], tint, mask[i + 8] >> 16);
				} else {
					pixels[i + 8] = 0;
				}

				if (mask[i + 9] != GameCanvas.frameCounter) {
					pixels[i + 9] = this.blendColor(pixels[i + 9], tint, mask[i + 9] >> 16);
				} else {
					pixels[i + 9] = 0;
				}
			}

			if (asImage) {
				// createRGBImage builds its own image from the pixels, so reusing the buffer later
				// does not change the returned image.
				return Image.createRGBImage(pixels, lightMaskWidths[effect], lightMaskHeights[effect], true);
			} else {
				graphics.drawRGB(pixels, 0, lightMaskWidths[effect], x, y,
						lightMaskWidths[effect], lightMaskHeights[effect], true);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * The source offset is the display's offset plus its whole-tile part, negated: offsetX -70
	 * with 16 px tiles gives -(-70 + 64) = 6.
	 */
	public void drawSpriteAtCamera(Graphics graphics, Image image, Image overlay, int x, int y, int tint, int effect, boolean draw) {
		if (draw) {
			int cameraX = -1 * (X.startGameDisplay.offsetX + Math.abs(
					X.startGameDisplay.offsetX / X.startGameDisplay.tileWidth * X.startGameDisplay.tileWidth));
			int cameraY = -1 * (X.startGameDisplay.offsetY + Math.abs(
					X.startGameDisplay.offsetY / X.startGameDisplay.tileHeight * X.startGameDisplay.tileHeight));
			this.drawTintedSprite(graphics, image, overlay, x, y, cameraX, cameraY, tint, effect, false);
		}
	}

	/**
	 * This is the static twin of drawSpriteAtCamera, without the draw flag, computing the same
	 * offset.
	 */
	public static void drawSprite(Graphics graphics, Image image, Image overlay, int x, int y, int tint, int effect) {
		int cameraX = -1 * (X.startGameDisplay.offsetX + Math.abs(
				X.startGameDisplay.offsetX / X.startGameDisplay.tileWidth * X.startGameDisplay.tileWidth));
		int cameraY = -1 * (X.startGameDisplay.offsetY + Math.abs(
				X.startGameDisplay.offsetY / X.startGameDisplay.tileHeight * X.startGameDisplay.tileHeight));
		drawTintedSpriteStatic(graphics, image, overlay, x, y, cameraX, cameraY, tint, effect, false, false);
	}

	/**
	 * Static form of drawTintedSprite; the tint is computed by the running game display.
	 * The last flag is not read.
	 */
	public static Image drawTintedSpriteStatic(Graphics graphics, Image image, Image overlay,
			int x, int y, int srcOffsetX, int srcOffsetY, int tint, int effect, boolean asImage, boolean unusedFlag) {
		if (x >= 0 && y >= 0
				&& x <= GameCanvas.screenWidth - lightMaskWidths[effect] - 1
				&& y <= GameCanvas.screenHeight - lightMaskHeights[effect] - 1) {
			// This is the same per-effect buffer that drawTintedSprite fills.
			// X.startGameDisplay must be set before this is called.
			int[] pixels = lightBuffers[effect];
			image.getRGB(pixels, 0, lightMaskWidths[effect],
					x + srcOffsetX, y + srcOffsetY,
					lightMaskWidths[effect], lightMaskHeights[effect]);
			int[] mask = lightMasks[effect];
			int count = (lightMaskWidths[effect] * lightMaskHeights[effect] / 10) * 10;

			for (int i = 0; i < count; i += 10) {
				if (mask[i + 0] != GameCanvas.frameCounter) {
					pixels[i + 0] = X.startGameDisplay
							.blendColor(pixels[i + 0], tint, mask[i + 0] >> 16);
				} else {
					pixels[i + 0] = 0;
				}

				if (mask[i + 1] != GameCanvas.frameCounter) {
					pixels[i + 1] = X.startGameDisplay
							.blendColor(pixels[i + 1], tint, mask[i + 1] >> 16);
				} else {
					pixels[i + 1] = 0;
				}

				if (mask[i + 2] != GameCanvas.frameCounter) {
					pixels[i + 2] = X.startGameDisplay
							.blendColor(pixels[i + 2], tint, mask[i + 2] >> 16);
				} else {
					pixels[i + 2] = 0;
				}

				if (mask[i + 3] != GameCanvas.frameCounter) {
					pixels[i + 3] = X.startGameDisplay
							.blendColor(pixels[i + 3], tint, mask[i + 3] >> 16);
				} else {
					pixels[i + 3] = 0;
				}

				if (mask[i + 4] != GameCanvas.frameCounter) {
					pixels[i + 4] = X.startGameDisplay
							.blendColor(pixels[i + 4], tint, mask[i + 4] >> 16);
				} else {
					pixels[i + 4] = 0;
				}

				if (mask[i + 5] != GameCanvas.frameCounter) {
					pixels[i + 5] = X.startGameDisplay
							.blendColor(pixels[i + 5], tint, mask[i + 5] >> 16);
				} else {
					pixels[i + 5] = 0;
				}

				if (mask[i + 6] != GameCanvas.frameCounter) {
					pixels[i + 6] = X.startGameDisplay
							.blendColor(pixels[i + 6], tint, mask[i + 6] >> 16);
				} else {
					pixels[i + 6] = 0;
				}

				if (mask[i + 7] != GameCanvas.frameCounter) {
					pixels[i + 7] = X.startGameDisplay
							.blendColor(pixels[i + 7], tint, mask[i + 7] >> 16);
				} else {
					pixels[i + 7] = 0;
				}

				if (mask[i + 8] != GameCanvas.frameCounter) {
					pixels[i + 8] = X.startGameDisplay
							.blendColor(pixels[i + 8], tint, mask[i + 8] >> 16);
				} else {
					pixels[i + 8] = 0;
				}

				if (mask[i + 9] != GameCanvas.frameCounter) {
					pixels[i + 9] = X.startGameDisplay
							.blendColor(pixels[i + 9], tint, mask[i + 9] >> 16);
				} else {
					pixels[i + 9] = 0;
				}
			}

			if (asImage) {
				return Image.createRGBImage(pixels, lightMaskWidths[effect], lightMaskHeights[effect], true);
			} else {
				graphics.drawRGB(pixels, 0, lightMaskWidths[effect], x, y, lightMaskWidths[effect], lightMaskHeights[effect], true);
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Color tinting
	 * <p>
	 * Brightens the pixel's channels by the given scheme and blends the result with the
	 * original by the mask strength; masks below 5 give a transparent pixel.
	 *
	 * @param rgb    current RGB pixel value
	 * @param scheme tint scheme (0-3)
	 * @param alpha  mask strength, low byte used
	 * @return the opaque tinted pixel, or 0
	 */
	public int blendColor(int rgb, int scheme, int alpha) {
		int red = (rgb >> 16) & 255;
		int green = (rgb >> 8) & 255;
		int blue = rgb & 255;
		int tintRed = 0;
		int tintGreen = 0;
		int tintBlue = 0;
		alpha &= 255;
		if (alpha < 5) {
			return 0;
		} else {
			// An unknown scheme leaves all three tints at 0, so the pixel darkens toward black as
			// the strength rises.
			switch (scheme) {
			case 0:
				tintRed = red + 5;
				tintGreen = green + 100;
				tintBlue = blue + 10;
				break;
			case 1:
				tintRed = red + 5;
				tintGreen = green + 80;
				tintBlue = blue + 5;
				break;
			case 2:
				tintRed = red + 5;
				tintGreen = green + 5;
				tintBlue = blue + 80;
				break;
			case 3:
				tintRed = red + 30;
				tintGreen = green + 10;
				tintBlue = blue + 140;
			}

			if (tintRed > 255) {
				tintRed = 255;
			}

			if (tintGreen > 255) {
				tintGreen = 255;
			}

			if (tintBlue > 255) {
				tintBlue = 255;
			}

			// This is a linear mix, where strength 255 gives the full tint: red 100 under scheme 3
			// (+30) at strength 255 becomes 130, and at strength 128 about 115.
			tintRed = (tintRed * alpha + red * (255 - alpha)) / 255;
			tintGreen = (tintGreen * alpha + green * (255 - alpha)) / 255;
			tintBlue = (tintBlue * alpha + blue * (255 - alpha)) / 255;
			return 255 << 24 | tintRed << 16 | tintGreen << 8 | tintBlue;
		}
	}

	/**
	 * Draws the bottom HUD: the bar strip, potion icons for the cached slots, an exp fill up to 36
	 * px, the HP and mana gauges, and the selected skill icon.
	 */
	public void paintHud(Graphics graphics) {
		this.drawImageAt(graphics, this.barImage, 0, GameCanvas.screenHeight - this.barHeight);

		// Equipped item icons
		if (this.hpPotionSlot >= 0 && bagItems[this.hpPotionSlot] >= 0) {
			graphics.drawImage(this.itemIcons[bagItems[this.hpPotionSlot]], 99,
					GameCanvas.screenHeight - this.barHeight / 2, Graphics.TOP | Graphics.LEFT);
		}

		if (this.mpPotionSlot >= 0 && bagItems[this.mpPotionSlot] >= 0) {
			graphics.drawImage(this.itemIcons[bagItems[this.mpPotionSlot]], 118,
					GameCanvas.screenHeight - this.barHeight / 2, Graphics.TOP | Graphics.LEFT);
		}

		// 50 of 100 exp gives 50 percent, which fills 18 of the 36 px.
		int percent = 100 * player.exp / this.getLevelExp();
		if (percent >= 100) {
			percent = 100;
		}

		int fill = 36 * percent / 100;
		if (fill < 0) {
			fill = 0;
		}

		// EXP bar
		graphics.setColor(16700015);
		graphics.fillRect(42, GameCanvas.screenHeight - 14, fill, 7);

		// HP gauge
		int height = this.barImages[0].getHeight();
		// maxHp and maxMana must be nonzero.
		this.drawBar(graphics, this.barImages[0], height * player.currentHp / player.maxHp, 13);

		this.drawBar(graphics, this.barImages[1], height * player.mana / player.maxMana,
				GameCanvas.screenWidth - this.barImages[1].getWidth() - 13);

		graphics.drawImage(this.selectedSkillIcon, 81, GameCanvas.screenHeight - this.selectedSkillIcon.getHeight() - 4, Graphics.TOP | Graphics.LEFT);
	}

	// Vertical gauge: the frame, then the image clipped to the filled height from the bottom
	private void drawBar(Graphics graphics, Image image, int fill, int x) {
		int height = image.getHeight();
		this.drawImageAt(graphics, this.barImages[2], x, GameCanvas.screenHeight - height);
		// The clip starts fill pixels above the bottom, so only the lower part of the image shows:
		// a fill of 14 on a 28 px image shows its bottom half.
		graphics.setClip(x, GameCanvas.screenHeight - fill, image.getWidth(), height);
		this.drawImageAt(graphics, image, x, GameCanvas.screenHeight - height);
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	}

	/**
	 * Moves the player one step. It turns the player, fires the event script of the tile under the
	 * hitbox centre when that tile changed, spends vigor, and moves when canMove allows. update
	 * passes 3, 1, 2 and 4 for the down, up, right and left flags.
	 */
	public void handleDirection(int direction) {
		player.faceOpposite(direction);
		// The tile is taken from the position reached by the previous step, before this step moves
		// the player.
		int tile = this.tileIndex(player.baseX + player.hitOffsetX + player.hitWidth / 2,
				player.baseY + player.hitOffsetY + player.hitHeight / 2);

		// Stepping onto a tile with a script runs that script once
		int script = this.findEventIndex(tile);
		// The script runs only when the tile changes and scriptState is 5. Setting scriptState
		// to 3 stops further scripts from starting until it returns to 5.
		if (script != -1 && this.lastTile != tile) {
			if (scriptState == 5) {
				loadScript(resourceTable, "/" + this.eventScripts[script]);
				scriptState = 3;
			}
		}

		this.lastTile = tile;

		// In screen state 11, every step at speed 6 uses up one vigor. Once vigor is at or below
		// maxVigor / 5, the step drops to 4; with maxVigor 100 the switch happens at 20.
		if (screenState == 11) {
			if (player.vigor > 0 && player.moveStep == 6) {
				--player.vigor;
			}
			if (player.vigor > player.maxVigor / 5) {
				player.moveStep = 6;
			} else {
				player.moveStep = 4;
			}
		}

		// Directions above 4 are diagonals. Each entry of player.diagonalDirs is tried as its own
		// direction, so one blocked axis does not stop the other, and the diagonal facing is
		// restored afterwards.
		if (direction > 4) {
			player.moveDir = direction;
			int count = player.diagonalDirs.length;

			for (int i = 0; i < count; ++i) {
				player.faceOpposite(player.diagonalDirs[i]);
				if (this.canMove(player)) {
					moveInDirection(player.diagonalDirs[i]);
				}
			}

			player.setDirection(player.moveDir);
		} else {
			player.moveDir = direction;
			if (this.canMove(player)) {
				moveInDirection(direction);
			}
		}
	}

	/**
	 * Tests whether the actor can step one moveStep in its current direction. The sprite must stay
	 * inside the map, then nine tile probes must pass, then no actor with another row id may
	 * overlap within one tile. It sets hitTile, blockedByTile, touchedPlayer and touchedActorId
	 * and may load a contact script. An exception during the actor scan counts as free.
	 */
	public boolean canMove(Actor actor) {
		this.hitTile = -1;
		this.blockedByTile = false;
		this.touchedPlayer = false;
		boolean free = true;
		int hitX = actor.baseX + actor.hitOffsetX;
		int hitY = actor.baseY + actor.hitOffsetY;
		int x = actor.baseX;
		int y = actor.baseY;
		int step = actor.moveStep;

		int tile;
		// Diagonal moves halve only the vertical step; horizontal moves always use the full
		// moveStep, as in tryScroll.
		if (actor.moveDir > 4) {
			step /= 2;
		}

		switch (actor.direction) {
		case 1:
			hitY += step;
			y += step;
			break;
		case 2:
			hitX -= actor.moveStep;
			x -= actor.moveStep;
			break;
		case 3:
			hitY -= step;
			y -= step;
			break;
		case 4:
			hitX += actor.moveStep;
			x += actor.moveStep;
		}

		// The bounds test uses the shifted base position and the full sprite size, so the whole
		// sprite must stay strictly inside the map's pixels.
		if (x >= 0 && y >= 0
				&& x + actor.width < this.mapWidth * this.tileWidth
				&& y + actor.height < this.mapHeight * this.tileHeight) {
			// Nine probes cover the edge midpoints, corners and center of the hit box. The first
			// blocked probe ends the check, leaves its tile in hitTile and sets blockedByTile.
			tile = this.tileIndex(hitX + actor.hitWidth / 2, hitY);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.blockedByTile = true;
				return false;
			}

			tile = this.tileIndex(hitX + actor.hitWidth / 2, hitY + actor.hitHeight);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.blockedByTile = true;
				return false;
			}

			tile = this.tileIndex(hitX, hitY + actor.hitHeight / 2);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.blockedByTile = true;
				return false;
			}

			tile = this.tileIndex(hitX + actor.hitWidth, hitY + actor.hitHeight / 2);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.blockedByTile = true;
				return false;
			}

			tile = this.tileIndex(hitX, hitY);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.blockedByTile = true;
				return false;
			}

			tile = this.tileIndex(hitX + actor.hitWidth, hitY);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.blockedByTile = true;
				return false;
			}

			tile = this.tileIndex(hitX + actor.hitWidth, hitY + actor.hitHeight);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.blockedByTile = true;
				return false;
			}

			tile = this.tileIndex(hitX, hitY + actor.hitHeight);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.blockedByTile = true;
				return false;
			}

			tile = this.tileIndex(hitX + actor.hitWidth / 2, hitY + actor.hitHeight / 2);
			this.hitTile = tile;
			if (!this.isWalkable(tile)) {
				this.blockedByTile = true;
				return false;
			}

			try {
				int count = actors.size();

				for (int i = 0; i < count; ++i) {
					Actor other = (Actor) actors.elementAt(i);
					int dx = Math.abs(other.baseX - actor.baseX) / this.tileWidth;
					int dy = Math.abs(other.baseY - actor.baseY) / this.tileHeight;
					// row serves as the actor id, so an actor never blocks itself. dx and dy are
					// in whole tiles and limit the scan to near neighbours.
					if (other.row != actor.row && dx < 2 && dy < 2) {
						if (other.isInsideHitBox(hitX, hitY)) {
							free = false;
						} else if (other.isInsideHitBox(hitX + actor.hitWidth, hitY)) {
							free = false;
						} else if (other.isInsideHitBox(hitX, hitY + actor.hitHeight)) {
							free = false;
						} else if (other.isInsideHitBox(hitX + actor.hitWidth, hitY + actor.hitHeight)) {
							free = false;
						} else if (other.isInsideHitBox(hitX + actor.hitWidth / 2, hitY + actor.hitHeight / 2)) {
							free = false;
						}

						if (!free) {
							// A non-player actor with a contact script that bumps into element 0
							// runs its script while input is live, and then scriptState 3 holds
							// further contacts.
							if (actor.team != 1 && i == 0 && actor.hasContactScript && actor.currentHp > 0) {
								if (scriptState == 5) {
									this.touchedPlayer = true;
									this.touchedActorId = actor.row;
									if (player.currentHp > 0) {
										loadScript(resourceTable, actor.scriptPath);
									}

									scriptState = 3;
								}
							}

							// When the player bumps an actor with a contact script, that actor
							// turns through faceOpposite of the player's direction and its script
							// loads.
							if (actor.team == 1) {
								this.touchedActorId = other.row;
								Actor target = findSpriteById(this.touchedActorId);
								if (target != null && scriptState == 5 && target.hasContactScript) {
									target.faceOpposite(player.direction);
									if (player.currentHp > 0) {
										loadScript(resourceTable, target.scriptPath);
									}

									scriptState = 3;
								}
							}

							return false;
						}
					}
				}
			} catch (Exception e) {
				return true;
			}
		} else {
			// Only the actor with row 0 sets touchedActorId to -1 when a move would leave the map.
			if (actor.row == 0) {
				this.touchedActorId = -1;
			}

			return false;
		}

		return free;
	}

	/**
	 * Rewrites the three settings labels in place, each showing its on or off label according to
	 * its flag.
	 */
	public void updateSettingsLabels() {
		String label = onOffLabels[0]; // "开"
		if (saveFlags[0] == 0) {
			label = onOffLabels[1]; // "关"
		}

		this.settingsMenu.labels[0] = optionMenuItems[0] + label;
		label = onOffLabels[0];
		if (saveFlags[1] == 0) {
			label = onOffLabels[1];
		}

		this.settingsMenu.labels[1] = optionMenuItems[1] + label;
		label = onOffLabels[0];
		if (saveFlags[2] == 0) {
			label = onOffLabels[1];
		}

		this.settingsMenu.labels[2] = optionMenuItems[2] + label;
	}

	// Turns the actor to a random direction when a random number is divisible by chance
	public void randomTurn(Actor actor, int chance) {
		int direction = 0;
		// A chance of 1 always passes. The new direction is then 1 to 4, each about equally
		// likely.
		if (GameCanvas.random.nextInt() % chance == 0) {
			direction = Math.abs(GameCanvas.random.nextInt() % 4) + 1;
		}

		switch (direction) {
		case 1:
			actor.setDirection(1);
			break;
		case 2:
			actor.setDirection(2);
			break;
		case 3:
			actor.setDirection(3);
			break;
		case 4:
			actor.setDirection(4);
		}
	}

	/**
	 * Moves the actor one moveStep along its direction, using the same axes as canMove, and
	 * advances its frame, wrapping at frameCount. A disabled or inactive actor stays where it is.
	 */
	public void advanceAnimation(Actor actor) {
		if (actor.enabled && actor.active) {
			switch (actor.direction) {
			case 1:
				actor.baseY += actor.moveStep;
				break;
			case 2:
				actor.baseX -= actor.moveStep;
				break;
			case 3:
				actor.baseY -= actor.moveStep;
				break;
			case 4:
				actor.baseX += actor.moveStep;
			}

			++actor.frameIndex;
			if (actor.frameIndex >= actor.frameCount) {
				actor.frameIndex = 0;
			}
		}
	}

	/**
	 * A tile blocks when its first layer byte is 0 or either layer byte is negative. An index
	 * outside mapData, including -1, also blocks through the caught exception.
	 */
	public boolean isWalkable(int tile) {
		try {
			if (this.mapData[tile * 2 + 4] == 0) {
				return false;
			}

			for (int i = 0; i < this.bytesPerTile; ++i) {
				if (this.mapData[tile * 2 + i + 4] < 0) {
					return false;
				}
			}

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Converts pixels to a row-major cell: (40, 35) with 16 px tiles and mapWidth 20 gives 2 * 20
	 * + 2 = 42.
	 */
	public int tileIndex(int x, int y) {
		return y / this.tileHeight * this.mapWidth + x / this.tileWidth;
	}

	/**
	 * Compares world coordinates with the window that starts at -offset. A sprite that only
	 * touches an edge counts as off screen.
	 */
	public boolean isOnScreen(Actor actor) {
		int left = Math.abs(this.offsetX);
		int top = Math.abs(this.offsetY);
		return actor.baseX + actor.width > left && actor.baseY + actor.height > top
				&& actor.baseX < left + GameCanvas.screenWidth
				&& actor.baseY < top + GameCanvas.screenHeight;
	}

	/**
	 * Returns false when the player's screen centre (posX, posY) already lies on the given side of
	 * the screen centre: left of it for 2, right for 4, above for 3, below for 1. moveInDirection
	 * then moves the sprite instead of scrolling.
	 */
	public boolean isFacingCenter(int direction) {
		int centerX = player.posX + player.width / 2;
		int centerY = player.posY + player.height / 2;
		int screenCenterX = GameCanvas.screenWidth / 2;
		int screenCenterY = GameCanvas.screenHeight / 2;
		if (direction == 2) {
			if (centerX < screenCenterX) {
				return false;
			}
		} else if (direction == 4) {
			if (centerX > screenCenterX) {
				return false;
			}
		} else if (direction == 3) {
			if (centerY < screenCenterY) {
				return false;
			}
		} else if (direction == 1 && centerY > screenCenterY) {
			return false;
		}

		return true;
	}

	/**
	 * Any failure, including an unknown id whose index is -1, gives null.
	 */
	public Actor findSpriteById(int id) {
		try {
			int index = this.indexOfSprite(id);
			return (Actor) actors.elementAt(index);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the list index of the actor whose row equals id, or -1.
	 */
	public int indexOfSprite(int id) {
		int count = actors.size();

		for (int i = 0; i < count; ++i) {
			if (((Actor) actors.elementAt(i)).row == id) {
				return i;
			}
		}

		return -1;
	}

	/** Scrolls the map by one step in the given direction if it can still scroll that way
	 */
	public boolean tryScroll(int direction, int step) {
		// Only vertical scrolling is halved for diagonal moves, matching canMove. A direction
		// outside 1 to 4 reports success without scrolling.
		int scaled = step;
		if (player.moveDir > 4) {
			scaled = step / 2;
		}

		switch (direction) {
		case 1:
			if (this.offsetY < 0) {
				this.offsetY += scaled;
				return true;
			}
			break;
		case 2:
			if (this.offsetX > GameCanvas.screenWidth - this.mapWidth * this.tileWidth) {
				this.offsetX -= step;
				return true;
			}
			break;
		case 3:
			if (this.offsetY > GameCanvas.screenHeight - this.mapHeight * this.tileHeight) {
				this.offsetY -= scaled;
				return true;
			}
			break;
		case 4:
			if (this.offsetX < 0) {
				this.offsetX += step;
				return true;
			}
			break;
		default:
			return true;
		}

		return false;
	}

	/**
	 * Scrolls the map when the player is placed for it and the map can still scroll; otherwise the
	 * sprite moves within the screen rectangle.
	 */
	private void moveInDirection(int direction) {
		if (this.isFacingCenter(direction)) {
			if (this.tryScroll(direction, player.moveStep)) {
				player.move(direction);
			} else {
				player.moveIfAllowed(direction, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			}
		} else {
			player.moveIfAllowed(direction, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		}
	}

	/**
	 * Places the hero on a tile by resetting the view and replaying whole-tile steps through
	 * moveInDirection, so the map scrolls exactly as it would by walking. Three columns with 16 px
	 * tiles become three steps of 16.
	 */
	public void placeHero(int tilesX, int tilesY) {
		// scriptState 4 during placement keeps tile scripts, which need 5, from firing. moveDir
		// 1 keeps tryScroll from halving the step.
		scriptState = 4;
		this.offsetY = 0;
		this.offsetX = 0;
		player.reset();
		player.moveDir = 1;
		int savedStep = player.moveStep;
		player.moveStep = this.tileWidth;
		int distanceX = tilesX * this.tileWidth;
		int distanceY = tilesY * this.tileHeight;

		for (int moved = 0; moved < distanceX; moved += player.moveStep) {
			this.moveInDirection(2);
		}

		player.moveStep = this.tileHeight;

		for (int moved = 0; moved < distanceY; moved += player.moveStep) {
			this.moveInDirection(3);
		}

		player.moveStep = savedStep;
		scriptState = 3;
	}

	/**
	 * Shows wrapped text in state 14 for delay ms and holds the script in state 4 until
	 * closeDialog runs. At most four rows show, while the vertical position uses the full line
	 * count. The interrupted state is stored for the return.
	 */
	public void showDialog(String text, int delay, boolean clip) {
		this.dialogDelay = delay;
		dialogLines = wrapText(text, GameCanvas.screenWidth - 40);
		int rows = dialogLines.length;
		if (rows >= 5) {
			rows = 4;
		}

		this.dialog = new GridView(null, dialogLines, 8,
				(GameCanvas.screenHeight - dialogLines.length * 17) / 2, rows, 1, GameCanvas.screenWidth - 26);
		this.dialog.enabled = false;
		this.dialog.clipToBounds = clip;
		this.dialog.setVisible(true);
		this.dialog.centerVertically();
		this.previousScreenState = screenState;
		screenState = 14;
		scriptState = 4;
	}

    // ================================================================
    // Spawning, items and the scene-script interpreter
    // ================================================================

    public void clearState() {
        // Tears down the play session after command '2' has saved. Effects, level, map, buffers
        // and HUD images are dropped, the drawn tile origin is reset, and initMenu returns to the
        // title.
        effects.removeAllElements();
        this.currentLevel = " ";
        this.tileSetName = null;
        this.tileImages = null;
        this.eventScripts = null;
        // Drops image references and calls gc before initMenu, so old and new images are not
        // held in memory at the same time.
        this.clearCaches();
        this.mapData = null;
        this.systemMenu = null;
        rowBuffer = null;
        mapBuffer = null;
        this.barImages = null;
        this.barImage = null;
        this.selectedSkillIcon = null;
        System.gc();
        drawnCol = 0;
        drawnRow = 0;
        this.initMenu();
    }

    /**
     * Spawns count actors of one type at random spots where two stacked cells are open floor,
     * walkable and unoccupied. The map needs at least one such spot, because the search repeats
     * until it finds one.
     */
    public void spawnRandomly(int spriteType, int count) {
        // Records at most maxSkillSlots - 1 requests (4 of 5 slots). Later ones still spawn, but are
        // not recorded.
        if (this.prevMenu + 1 < this.maxSkillSlots) {
            this.pendingX[this.prevMenu] = spriteType;
            this.pendingCount[this.prevMenu] = count;
            ++this.prevMenu;
        }

        int col = 0;
        int row = 0;
        boolean found = false;
        for (int i = 0; i < count; ++i) {
            // Pick random free, walkable two-tile-high spots until one is found
            while (!found) {
                // abs of a remainder keeps values in 0..n-1. row is in 1..mapHeight-3, so row+1
                // stays inside the map; for mapHeight 10, row is 1..7. mapHeight must exceed 3 or
                // the modulo divides by zero.
                col = Math.abs(GameCanvas.random.nextInt() % this.mapWidth);
                row = Math.abs(GameCanvas.random.nextInt() % (this.mapHeight - 3)) + 1;
                if (this.getTileByLayer(col, row, 0) != this.emptyTile || this.getTileByLayer(col, row + 1, 0) != this.emptyTile || !this.isWalkable(row * this.mapWidth + col) || !this.isWalkable((row + 1) * this.mapWidth + col) || this.isOccupied(col, row))
                    continue;
                found = true;
            }
            this.spawnSprite(spriteType, Math.abs(GameCanvas.random.nextInt() % 4) + 1, col, row);
            found = false;
        }
    }

    /**
     * Returns true when any actor's base tile is the given cell or the cell below it.
     */
    private boolean isOccupied(int col, int row) {
        Actor actor = null;
        int size = actors.size();
        for (int i = 0; i < size; ++i) {
            actor = (Actor)actors.elementAt(i);
            if (actor.baseX / this.tileWidth == col && actor.baseY / this.tileHeight == row) {
                return true;
            }
            if (actor.baseX / this.tileWidth != col || actor.baseY / this.tileHeight != row + 1) continue;
            return true;
        }
        return false;
    }

    /**
     * Creates an actor, scales a fighter for the levels the player gained since entering the map,
     * places it on the tile, moves it off blocked or occupied spots, and adds it to actors.
     */
    public Actor spawnSprite(int type, int direction, int col, int row) {
        // lastActorId serves as a running id for new actors, so ids are never reused within a
        // session.
        this.lastActorId++;
        scriptState = 4;
        Actor actor = new Actor(type, this.lastActorId);
        int levelDiff = player.levelIndex - this.mapEntryLevel;
        // Scale a fighter's stats up when the player outlevels the area; NPCs (no power) keep
        // the 30000 HP the NPC test below looks for.
        if (actor.visible && levelDiff > 0 && actor.power != 0) {
            // A gain of 1 to 3 levels adds 2%, 4 to 5 adds 5%, and more adds 10%, so 200 HP at a
            // gain of 4 becomes 210.
            if (levelDiff <= 3) {
                actor.currentHp = 102 * actor.currentHp / 100;
                actor.power = 102 * actor.power / 100;
                actor.defense = 102 * actor.defense / 100;
            } else if (levelDiff <= 5) {
                actor.currentHp = 105 * actor.currentHp / 100;
                actor.power = 105 * actor.power / 100;
                actor.defense = 105 * actor.defense / 100;
            } else {
                actor.currentHp = 110 * actor.currentHp / 100;
                actor.power = 110 * actor.power / 100;
                actor.defense = 110 * actor.defense / 100;
            }
        }
        actor.setDirection(direction);
        actor.baseX = col * this.tileWidth;
        actor.baseY = row * this.tileHeight;
        // These actors are placed beside the actor whose id is held in touchedActorId, or beside their own
        // spot when there is none. The order tried is below, above, right, then left, and the last
        // position is kept even if canMove still fails.
        if (actor.currentHp == 30000 && actor.power == 0) {
            if (!this.canMove(actor)) {
                Actor anchor = this.findSpriteById(this.touchedActorId);
                if (anchor != null) {
                    actor.baseY = anchor.baseY + actor.hitHeight;
                    if (!this.canMove(actor)) {
                        actor.baseY = anchor.baseY - actor.hitHeight;
                    }
                    if (!this.canMove(actor)) {
                        actor.baseX = anchor.baseX + actor.hitWidth;
                        actor.baseY = anchor.baseY;
                    }
                    if (!this.canMove(actor)) {
                        actor.baseX = anchor.baseX - actor.hitWidth;
                        actor.baseY = anchor.baseY;
                    }
                } else {
                    int savedX = actor.baseX;
                    int savedY = actor.baseY;
                    actor.baseY = savedY + actor.hitHeight;
                    if (!this.canMove(actor)) {
                        actor.baseY = savedY - actor.hitHeight;
                    }
                    if (!this.canMove(actor)) {
                        actor.baseX = savedX + actor.hitWidth;
                        actor.baseY = savedY;
                    }
                    if (!this.canMove(actor)) {
                        actor.baseX = savedX - actor.hitWidth;
                        actor.baseY = savedY;
                    }
                }
            }
        } else if (actor.team != 1) {
            // Tests the four corners of the player's hitbox at the position held in
            // savedBaseX/savedBaseY, the same pair finishStep restores into player.baseX/baseY.
            int px = this.savedBaseX + player.hitOffsetX;
            int py = this.savedBaseY + player.hitOffsetY;
            if (actor.isInsideHitBox(px, py) || actor.isInsideHitBox(px, py + player.hitHeight) || actor.isInsideHitBox(px + player.hitWidth, py + player.hitHeight) || actor.isInsideHitBox(px + player.hitWidth, py)) {
                actor.baseY += this.tileHeight;
                if (!this.canMove(actor)) {
                    actor.baseY -= this.tileHeight * 2;
                }
                if (!this.canMove(actor)) {
                    actor.baseX += this.tileWidth;
                    actor.baseY = player.baseY;
                }
                if (!this.canMove(actor)) {
                    actor.baseX -= this.tileWidth * 2;
                    actor.baseY = player.baseY;
                }
            }
        }
        actors.addElement(actor);
        // scriptState is 4 while the actor is built and returns to 3 afterwards, so stepScript
        // resumes once the spawn is done.
        scriptState = 3;
        return actor;
    }

    /**
     * Clears touchedActorId and removes the actor with the given id. The id must be present,
     * because index -1 throws.
     */
    public void removeMonster(int id) {
        this.touchedActorId = -1;
        actors.removeElementAt(this.indexOfSprite(id));
    }

    /**
     * Opens the bag as a shop from a script. A placeholder mainMenu at index 1 routes through
     * onMenuAction to initBagScreen with buyMode set, and then the buy grid is added.
     * openedFromMenu false sends the player straight back to play on exit.
     */
    public void openShop() {
        this.mainMenu = new GridView(null, null, 1, 1, 1, 1, 0);
        this.mainMenu.selected = 1;
        this.buyMode = true;
        this.onMenuAction(this.mainMenu, 0, 1);
        this.buyMenu = this.buildMenuPanel(1);
        this.openedFromMenu = false;
    }

    /**
     * Puts the id into the first empty slot and returns that slot, or returns -1 after a full-bag
     * dialog. The caller sets the quality.
     */
    public int addItem(byte itemId, boolean notify) {
        int slot = -1;
        for (int i = 0; i < bagItems.length; ++i) {
            if (bagItems[i] != -1) continue;
            slot = i;
            break;
        }
        if (slot >= 0) {
            bagItems[slot] = itemId;
            if (notify) {
                this.showDialog("\u5f97\u5230:" + this.itemNames[itemId], 1000, false);
            }
        } else {
            this.showDialog("\u7269\u54c1\u7bb1\u5df2\u6ee1", 1000, false);
        }
        this.updatePotionSlots();
        return slot;
    }

    public void updatePotionSlots() {
        this.hpPotionSlot = this.findBagSlot(0, 1);
        this.mpPotionSlot = this.findBagSlot(2, 3);
    }

    /**
     * Enters the loading state for a scene titled sceneName. It resets animFrame and blocks keys
     * and input until finishStep.
     */
    public void startScene(String sceneName) {
        this.currentMap = sceneName;
        this.animFrame = 0;
        screenState = 13;
        sceneLoading = true;
        showEffects = true;
        this.inputReady = false;
    }

    /**
     * Ends a scene load for the 'I' command. It applies any pending saved position, advances the
     * return-point stages, clamps HP at 0, saves, and enters play.
     */
    public void finishStep() {
        // Restores the map offset and player position, facing and coordinates saved while hasSavedGame
        // was set.
        if (this.hasSavedGame) {
            this.hasSavedGame = false;
            this.offsetX = this.savedOffsetX;
            this.offsetY = this.savedOffsetY;
            player.baseX = this.savedBaseX;
            player.baseY = this.savedBaseY;
            player.posX = this.savedPosX;
            player.posY = this.savedPosY;
            player.direction = this.savedPlayerDirection;
        }
        // Reaching the marked script again while in stage 0 marks the return point again.
        if (this.returnStage == 0 && this.sceneScript.compareTo(this.returnScript) == 0) {
            this.markReturnPoint();
        }
        if (this.returnStage == 1) {
            this.returnStage = 2;
        }
        // In the detour's first script, a disabled type-4 actor is placed one tile left of the
        // hero.
        if (this.returnStage == 2 && this.sceneScript.compareTo("/1.s") == 0) {
            this.spawnSprite(4, 1, player.baseX / this.tileWidth - 1, player.baseY / this.tileHeight).enabled = false;
        }
        // Puts the hero back on the saved tile. The -1 values let markReturnPoint pick a new tile
        // next time.
        if (this.returnStage == 3) {
            this.placeHero(this.returnCol, this.returnRow);
            this.returnStage = -1;
            this.returnCol = -1;
            this.returnRow = -1;
        }
        if (player.currentHp < 0) {
            player.currentHp = 0;
        }
        this.saveGame();
        screenState = 11;
        this.inputReady = true;
        sceneLoading = false;
    }

    /**
     * Runs /var.s to completion on the calling thread, stepping until the end or a ';' sets state
     * 5, while run stays out of the way. Fresh sceneVars and scriptLines are created here, so each
     * game start declares its variables again.
     */
    public void runScript() {
        this.runningScript = true;
        sceneVars = new Vector();
        scriptLines = new Vector();
        this.loadScript(resourceTable, "/var.s");
        scriptState = 3;
        while (scriptState != 5) {
            this.stepScript();
        }
        this.runningScript = false;
    }

    private void addScriptLine(String line) {
        scriptLines.addElement(line);
    }

    /**
     * Loads a script from table, or from commonPak when the table lacks it, splits it at carriage
     * returns into trimmed non-empty lines, and rewinds to the first line. It returns false only
     * for a null name. Lines are split only at '\r', so '\n' alone does not start a new line.
     */
    private boolean loadScript(ResourceTable table, String scriptName) {
        this.loadingLineCount = 0;
        if (scriptName == null) {
            return false;
        }
        // Names absent from the given table are read from commonPak instead.
        if (table.indexOf(scriptName) < 0) {
            table = commonPak;
        }
        scriptState = 4;
        this.currentScript = scriptName;
        String text = table.loadText(scriptName) + '\r';
        boolean labelFound = false;
        int start = 0;
        scriptPos = 0;
        scriptLines.removeAllElements();
        int length = text.length();
        String line = null;
        // Split the script into trimmed, non-empty lines
        for (int i = 0; i < length; ++i) {
            if (text.charAt(i) != '\r') continue;
            // start is set to the '\r' itself, and trim removes it, together with any following
            // '\n', from the next line.
            line = new String(text.substring(start, i).trim());
            start = i;
            if (line.trim().length() <= 0) continue;
            char first = line.charAt(0);
            // loadingLineCount records where the first '4' or 'I' command sits. With none, it equals the
            // line count.
            if ((first == '4' || first == 'I') && !labelFound) {
                this.loadingLineCount = scriptLines.size();
                labelFound = true;
            }
            scriptLines.addElement(line);
        }
        if (!labelFound) {
            this.loadingLineCount = scriptLines.size();
        }
        System.gc();
        scriptState = 3;
        return true;
    }

    /**
     * Jumps to another script and commits requestedLevel as levelPackName. The state 5 set here is
     * replaced by loadScript, which ends in state 3.
     */
    private void gotoScript(String label) {
        this.levelPackName = this.requestedLevel;
        scriptState = 5;
        this.loadScript(resourceTable, label);
        // loadScript resets scriptPos to 0, but the caller's stepScript still adds 1 after this
        // returns. Starting from -1 makes the new script's first line run next.
        scriptPos = -1;
    }

    // Runs one script line; its first character selects the command
    public final boolean executeCommand(String command) {
        // A trailing ':' marks a label line, which does nothing. Otherwise the first character
        // selects the command, and the rest is a comma-separated list read by getStringArg.
        // Unknown characters do nothing, and the result is always true.
        if (command.charAt(command.length() - 1) == ':') {
            return true;
        }
        SceneEntry entry = new SceneEntry();
        switch (command.charAt(0)) {
            case '0': {
                // '0 col,row' places the hero on a tile.
                this.placeHero(this.getIntArg(command, 1), this.getIntArg(command, 2));
                break;
            }
            // '2' saves and returns to the title screen.
            case '2': {
                this.saveGame();
                this.clearState();
                break;
            }
            // '3 map,tileset' loads a map file and its tile sheet.
            case '3': {
                this.loadMap(this.getStringArg(command, 1), this.getStringArg(command, 2));
                break;
            }
            // '4 text,delay,clip' shows a dialog, and a missing or non-positive delay becomes 1000
            // ms.
            case '4': {
                int delay = this.getIntArg(command, 2);
                if (delay <= 0) {
                    delay = 1000;
                }
                this.showDialog(this.getStringArg(command, 1), delay, this.getBoolArg(command, 3));
                break;
            }
            case '6': {
                this.gotoScript(this.getStringArg(command, 1));
                break;
            }
            // '7 name,value' declares a variable. A repeated name is appended again, and lookups
            // find the first one.
            case '7': {
                String name = this.getStringArg(command, 1);
                int value = this.getIntArg(command, 2);
                entry.name = name;
                entry.value = value;
                sceneVars.addElement(entry);
                break;
            }
            // '8 name,value' sets a variable and makes the value the current scene index. A
            // positive index marks scene index - 1 in the SCENE record. An existing record is
            // written back only when the index is at least the number of marked scenes.
            case '8': {
                SceneEntry variable = (SceneEntry)sceneVars.elementAt(this.findVariableIndex(this.getStringArg(command, 1)));
                variable.value = this.getIntArg(command, 2);
                this.sceneIndex = variable.value;
                if (this.sceneIndex > 0) {
                    try {
                        RecordStore store = RecordStore.openRecordStore("SCENE" + this.roleName, true);
                        if (store.getNumRecords() <= 0) {
                            for (int index = 0; index < 15; ++index) {
                                // sceneFlags is static and shared, so it is zeroed before each
                                // first-time write.
                                sceneFlags[index] = 0;
                            }
                            sceneFlags[this.sceneIndex - 1] = 1;
                            store.addRecord(sceneFlags, 0, sceneFlags.length);
                        } else {
                            byte[] record = store.getRecord(1);
                            record[this.sceneIndex - 1] = 1;
                            int count = 0;
                            for (int k = 0; k < record.length; ++k) {
                                if (record[k] != 1) continue;
                                ++count;
                            }
                            if (this.sceneIndex >= count) {
                                store.setRecord(1, record, 0, record.length);
                            }
                        }
                        store.closeRecordStore();
                    }
                    catch (Exception e) {}
                }
                break;
            }
            case '9': {
                if (this.evaluateCondition(this.getStringArg(command, 1))) break;
                int size = scriptLines.size();
                // Skips a failed condition's block: scriptPos first passes the '9' line itself,
                // then stops on the first line that is exactly "a". The ++ in stepScript then
                // resumes after the "a", so blocks cannot nest; an inner "a" ends the outer block
                // too.
                for (int idx = scriptPos; idx < size && ((String)scriptLines.elementAt(idx)).compareTo("a") != 0; ++idx) {
                    ++scriptPos;
                }
                break;
            }
            case ';': {
                scriptState = 5;
                // Sets scriptPos to the end so stepScript stops without running further lines.
                // scriptState 5 also ends runScript's loop.
                scriptPos = scriptLines.size();
                break;
            }
            // '< type,dir,col,row' spawns an actor, and directionCode matches the direction word
            // by its first letter.
            case '<': {
                this.spawnSprite(this.getIntArg(command, 1), this.directionCode(this.getStringArg(command, 2).toLowerCase()), this.getIntArg(command, 3), this.getIntArg(command, 4));
                break;
            }
            case '>': {
                player.setDirection(this.directionCode(this.getStringArg(command, 1).toLowerCase()));
                break;
            }
            // 'C id,flag' enables or disables an actor by id, and the id must exist.
            case 'C': {
                this.findSpriteById(this.getIntArg(command, 1)).enabled = this.getBoolArg(command, 2);
                break;
            }
            case 'G': {
                this.openShop();
                break;
            }
            case 'H': {
                this.startScene(this.getStringArg(command, 1));
                break;
            }
            case 'I': {
                this.finishStep();
                // saveFlags[2] set sends the finished step to the help screen, loading its image
                // only once.
                if (saveFlags[2] == 1) {
                    this.refresh();
                    if (this.helpImage == null) {
                        this.helpImage = commonPak.loadImage("/help.png");
                    }
                    screenState = 39;
                }
                if (this.loadingFrames == null) break;
                this.loadingFrames = null;
                System.gc();
                break;
            }
            // 'M pack' switches the level pack.
            case 'M': {
                this.loadLevel(this.getStringArg(command, 1));
                break;
            }
            // 'O id,notify' adds an item, showing a pickup dialog when notify is true.
            case 'O': {
                byte itemId = (byte)this.getIntArg(command, 1);
                boolean notify = this.getBoolArg(command, 2);
                this.addItem(itemId, notify);
                break;
            }
            // 'V' refills HP, mana and vigor.
            case 'V': {
                this.addHp(player.maxHp);
                this.addMana(player.maxMana);
                this.addVigor(player.maxVigor);
                break;
            }
            // ']' grants a level without checking exp.
            case ']': {
                this.levelUp();
                break;
            }
            // 'd type,count' spawns actors at random spots.
            case 'd': {
                this.spawnRandomly(this.getIntArg(command, 1), this.getIntArg(command, 2));
                break;
            }
            case 'f': {
                showEffects = false;
                break;
            }
            case 'g': {
                // returnStage steps 0→1→2 here and in finishStep for the "/start.s" detour, and 3
                // for the return. The return reloads the level saved in returnLevel and jumps back
                // to the script saved in returnScript.
                if (this.returnStage == 0) {
                    this.gotoScript("/start.s");
                    this.returnStage = 1;
                    break;
                }
                this.loadLevel(this.returnLevel);
                this.gotoScript(this.returnScript);
                this.returnStage = 3;
                break;
            }
            // 'i' opens the scene select list.
            case 'i': {
                this.showSceneSelect();
            }
        }
        return true;
    }

    /**
     * Lists the first N landNames in state 43, where N is the number of bytes equal to 1 in the
     * SCENE record. With no record, nothing opens.
     */
    public void showSceneSelect() {
        RecordStore store;
        int count;
        try {
            store = RecordStore.openRecordStore("SCENE" + this.roleName, true);
            if (store.getNumRecords() <= 0) {
                store.closeRecordStore();
                return;
            }
            byte[] record = store.getRecord(1);
            count = 0;
            for (int k = 0; k < record.length; ++k) {
                if (record[k] != 1) continue;
                ++count;
            }
            store.closeRecordStore();
            String[] menuItems = new String[count];
            for (int k = 0; k < count; ++k) {
                menuItems[k] = landNames[k];
            }
            this.sceneList = new GridView("\u9009\u62e9\u573a\u666f", menuItems, 22, 12, 6, 1, 66);
            this.sceneList.centerVertically();
            this.sceneList.activate();
            this.sceneList.setVisible(true);
            this.sceneList.animate();
            screenState = 43;
        }
        catch (Exception e) {}
    }

    private void markReturnPoint() {
        // Saves the level name and script to come back to. levelPackName was set from requestedLevel in
        // gotoScript.
        this.returnLevel = this.levelPackName;
        this.returnScript = this.sceneScript;
        // Column and row are kept if already set; otherwise they come from the player's base
        // position in tiles.
        if (this.returnCol == -1) {
            this.returnCol = player.baseX / this.tileWidth;
        }
        if (this.returnRow == -1) {
            this.returnRow = player.baseY / this.tileHeight;
        }
        this.returnStage = 0;
        // A disabled type-4 actor marks the spot.
        this.spawnSprite(4, 1, this.returnCol, this.returnRow).enabled = false;
    }

    /**
     * Maps 'l' to 2, 'r' to 4, 'u' to 3, and anything else, 'd' included, to 1, by the first
     * character only. An empty string throws.
     */
    public int directionCode(String name) {
        char first = name.charAt(0);
        if (first == 'l') {
            return 2;
        }
        if (first == 'r') {
            return 4;
        }
        if (first == 'u') {
            return 3;
        }
        return 1;
    }

    /**
     * Parses name, operator, number, using the first operator found in the order < = > !. So
     * "hp>5" compares variable hp with 5. An unknown variable or a bad number reads 0, and text
     * with no operator is false.
     */
    public final boolean evaluateCondition(String expr) {
        String[] operators = new String[] { "<", "=", ">", "!" };
        int opIndex = 0;
        int opPos = 0;
        int count = operators.length;
        for (int k = 0; k < count; ++k) {
            opPos = expr.indexOf(operators[k]);
            if (opPos < 0) continue;
            opIndex = k;
            break;
        }
        if (opPos < 0) {
            return false;
        }
        int leftValue = this.getVariableValue(expr.substring(0, opPos));
        int rightValue = this.parseIntSafe(expr.substring(opPos + 1, expr.length()));
        switch (opIndex) {
            case 0: {
                return leftValue < rightValue;
            }
            case 1: {
                return leftValue == rightValue;
            }
            case 2: {
                return leftValue > rightValue;
            }
            case 3: {
                return leftValue != rightValue;
            }
        }
        return true;
    }

    /**
     * Searches case-insensitively and returns -1 when the name is absent.
     */
    public final int findVariableIndex(String name) {
        int size = sceneVars.size();
        for (int i = 0; i < size; ++i) {
            if (((SceneEntry)sceneVars.elementAt(i)).name.toLowerCase().compareTo(name.toLowerCase()) != 0) continue;
            return i;
        }
        return -1;
    }

    /**
     * Returns the first matching variable's value, ignoring case, or 0 for an unknown name.
     */
    public final int getVariableValue(String name) {
        int size = sceneVars.size();
        for (int i = 0; i < size; ++i) {
            SceneEntry variable = (SceneEntry)sceneVars.elementAt(i);
            if (variable.name.toLowerCase().compareTo(name.toLowerCase()) != 0) continue;
            return variable.value;
        }
        return 0;
    }

    /**
     * Drops the command character, trims, and returns the 1-based comma field: for "3
     * /m.map,/t.png", index 2 is "/t.png". The field right after the last one comes back empty,
     * and any later one is null.
     */
    public final String getStringArg(String line, int index) {
        try {
            String trimmed = new String(line.substring(1, line.length()).trim());
            return this.splitField(trimmed + ",", index, ",");
        }
        catch (Exception exception) {
            return null;
        }
    }

    /**
     * Returns true only for "true" in any case. Missing arguments give false.
     */
    public final boolean getBoolArg(String line, int index) {
        try {
            if (this.getStringArg(line, index).toLowerCase().compareTo("true") == 0) {
                return true;
            }
        }
        catch (Exception exception) {
        }
        return false;
    }

    /**
     * Missing or malformed numbers give 0.
     */
    public final int getIntArg(String line, int index) {
        try {
            return this.parseIntSafe(this.getStringArg(line, index));
        }
        catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Runs the line at scriptPos and advances, only in state 3. At the end it sets state 5 and
     * clears the lines. A command that changes scriptState holds further lines until the state is
     * 3 again.
     */
    public final void stepScript() {
        if (scriptState == 3) {
            if (scriptPos < scriptLines.size()) {
                this.executeCommand((String)scriptLines.elementAt(scriptPos));
                ++scriptPos;
            } else {
                scriptState = 5;
                scriptLines.removeAllElements();
                this.loadingLineCount = 0;
            }
        }
    }

    /**
     * Draws a panel with a tiled border. Unpatterned panels are solid 0x790000, and patterned ones
     * fill semi-transparent black inside a 3 px margin and are at least 8 by 16.
     */
    public void drawFrame(Graphics graphics, int x, int y, int w, int h, boolean patterned) {
        if (!patterned) {
            graphics.setColor(7929856);
            graphics.fillRect(x, y, w, h);
        }
        if (!patterned) {
            graphics.setColor(7929856);
            graphics.fillRect(x + 3, y + 3, w - 6, h - 6);
        }
        if (patterned) {
            if (w < 8) {
                w = 8;
            }
            if (h < 16) {
                h = 16;
            }
            fillColor = -2063597568;
            this.fillColorRect(graphics, fillColor, x + 3, y + 3, w - 6, h - 6);
        }
        // Edges are tiled under clips so the last piece is cut at the panel: top and bottom start
        // at x + 4, the sides at y.
        graphics.setClip(x - 3, y, w - 4, h);
        for (int k = 0; k < w / this.borderPieces[1].getWidth() + 1; ++k) {
            this.drawImageAt(graphics, this.borderPieces[1], x + this.borderPieces[1].getWidth() * k + 4, y);
            this.drawImageAt(graphics, this.borderPieces[7], x + this.borderPieces[1].getWidth() * k + 4, y + h - this.borderPieces[7].getHeight());
        }
        graphics.setClip(x, y + 3, w, h - 6);
        for (int k = 0; k < h / this.borderPieces[3].getHeight() + 1; ++k) {
            this.drawImageAt(graphics, this.borderPieces[3], x, y + this.borderPieces[3].getHeight() * k);
            this.drawImageAt(graphics, this.borderPieces[5], x + w - this.borderPieces[5].getWidth(), y + this.borderPieces[5].getHeight() * k);
        }
        // The clip is reset before drawing the corners, which lie outside the edge clips.
        // borderPieces is a 3x3 grid: 0, 2, 6, 8 are corners, 1 and 7 the top and bottom edges, 3
        // and 5 the sides.
        graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        this.drawImageAt(graphics, this.borderPieces[0], x, y);
        this.drawImageAt(graphics, this.borderPieces[2], x + w - this.borderPieces[2].getWidth(), y);
        this.drawImageAt(graphics, this.borderPieces[6], x, y + h - this.borderPieces[6].getHeight());
        this.drawImageAt(graphics, this.borderPieces[8], x + w - this.borderPieces[8].getWidth(), y + h - this.borderPieces[8].getHeight());
    }

    /**
     * Builds a width by height array of one ARGB colour on each call and draws it with alpha
     * processing.
     */
    public void fillColorRect(Graphics graphics, int color, int x, int y, int width, int height) {
        int total = width * height;
        int[] pixels = new int[total];
        for (int k = 0; k < total; ++k) {
            pixels[k] = color;
        }
        graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
    }

    /**
     * Returns the 1-based field between separators: splitField("ab cd", 1, " ") is "ab", field 2
     * is "cd", and field 3 is null.
     */
    public String splitField(String text, int index, String sep) {
        int pos = this.indexOfNth(text, index, sep);
        if (pos == -1) {
            return null;
        }
        return new String(text.substring(pos, this.indexOfOccurrence(text, index, sep)));
    }

    // ================================================================
    // Field splitting, map scrolling and the ranking callback
    // ================================================================

    public String[] playerRanks = new String[3];
    /**
     * onRankingResult fills three pages of ten names here, with "***" for empty or "null" names.
     */
    public String rankingNames[][] = new String[3][10];

    // Returns the start index of the n-th field separated by sep, or -1 if there are fewer fields.
    public int indexOfNth(String text, int n, String sep) {
        if (n == 1) {
            return 0;
        }

        int pos = 0;
        int field = 1;

        do {
            int next = text.indexOf(sep, pos);
            field++;
            if (next == -1) {
                return -1;
            }
            pos = next + sep.length();
        } while (field != n);

        return pos;
    }

    // Returns the index of the n-th occurrence of sep, or the string length if there is none.
    public int indexOfOccurrence(String text, int n, String sep) {
        int pos = 0;
        int count = 0;

        for (;;) {
            int next = text.indexOf(sep, pos);
            count++;
            if (next == -1) {
                return text.length();
            }
            if (count == n) {
                return next;
            }
            pos = next + sep.length();
        }
    }

    /**
     * Returns 0 for text that is not a decimal int, null included, because parsing throws
     * NumberFormatException for it.
     */
    public int parseIntSafe(String text) {
        int value = 0;
        try {
            value = Integer.valueOf(text);
        } catch (NumberFormatException e) {
        }
        return value;
    }

    /**
     * Keeps mapBuffer matching the tile window. The first call after loadMap draws it all.
     * Afterwards a changed top-left tile shifts the buffer by one tile and draws only the newly
     * exposed column or row, one axis per call with horizontal first, so the view must move at
     * most one tile between calls.
     */
    public void scrollView() {
        if (needsInit) {
            renderFullMap();
            needsInit = false;
            return;
        }

        int col = getTileCol();
        int row = getTileRow();
        int colCount = getViewColCount();
        int rowCount = getViewRowCount();

        if (drawnCol != col || drawnRow != row) {
            Graphics mapGfx = mapBuffer.getGraphics();
            Graphics bandGfx = rowBuffer.getGraphics();
            int bandWidth = rowBuffer.getWidth();
            int bandHeight = rowBuffer.getHeight();
            bandGfx.setColor(0);
            // endRow and endCol are one past the last visible row and column.
            int endRow = row + rowCount;
            int endCol = col + colCount;
            int lastRow = endRow - 1;
            int lastCol = endCol - 1;

            if (drawnCol < col) {
                // The content moves one tile left, and the new right-hand column is drawn.
                drawImageAt(mapGfx, mapBuffer, -tileWidth, 0);
                for (int tileRow = endRow - 1; tileRow >= row; tileRow--) {
                    drawTile(mapGfx, lastCol, tileRow, col, row);
                }
                drawnCol = col;
                return;
            } else if (drawnCol > col) {
                // A shift right or down would read pixels the same copy has already overwritten.
                // So bands go through rowBuffer, bottom band first, and rowBuffer is cleared to
                // black before each band.
                for (int i = visibleRows; i >= 0; i--) {
                    bandGfx.fillRect(0, 0, bandWidth, bandHeight);
                    drawImageAt(bandGfx, mapBuffer, 0, (-1) * i * tileHeight);
                    drawImageAt(mapGfx, rowBuffer, tileWidth, 0 + (i * tileHeight));
                }
                for (int tileRow = endRow - 1; tileRow >= row; tileRow--) {
                    drawTile(mapGfx, col, tileRow, col, row);
                }
                drawnCol = col;
                return;
            }

            if (drawnRow < row) {
                drawImageAt(mapGfx, mapBuffer, 0, -tileHeight);
                for (int tileCol = endCol - 1; tileCol >= col; tileCol--) {
                    drawTile(mapGfx, tileCol, lastRow, col, row);
                }
                drawnRow = row;
                return;
            } else if (drawnRow > row) {
                for (int i = visibleRows; i >= 0; i--) {
                    bandGfx.fillRect(0, 0, bandWidth, bandHeight);
                    drawImageAt(bandGfx, mapBuffer, 0, (-1) * i * tileHeight);
                    drawImageAt(mapGfx, rowBuffer, 0, 0 + (i + 1) * tileHeight);
                }
                for (int tileCol = endCol - 1; tileCol >= col; tileCol--) {
                    drawTile(mapGfx, tileCol, row, col, row);
                }
                drawnRow = row;
                return;
            }
        }
    }

    /**
     * Clears the cell to black, then draws layer 0 and then layer 1 over it, each using its value
     * minus 1 as the tileImages index. Layer 0 draws when its value is non-zero, and layer 1 only
     * when positive.
     */
    public void drawTile(Graphics g, int col, int row, int firstCol, int firstRow) {
        if (col >= mapWidth || row >= mapHeight || col < 0 || row < 0) {
            return;
        }

        int x = (col - firstCol) * tileWidth;
        int y = (row - firstRow) * tileHeight;

        g.setColor(0);
        g.fillRect(x, y, tileWidth, tileHeight);
        if (getTileByLayer(col, row, 0) != 0) {
            drawImageAt(g, tileImages[getTileByLayer(col, row, 0) - 1], x, y);
        }
        if (getTileByLayer(col, row, 1) > 0) {
            drawImageAt(g, tileImages[getTileByLayer(col, row, 1) - 1], x, y);
        }
    }

    /**
     * Redraws every visible cell into mapBuffer and records the tile origin used.
     */
    public void renderFullMap() {
        Graphics g = mapBuffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, mapBuffer.getWidth(), mapBuffer.getHeight());

        int firstCol = getTileCol();
        int firstRow = getTileRow();
        int colCount = getViewColCount();
        int rowCount = getViewRowCount();
        int endRow = firstRow + rowCount;
        int endCol = firstCol + colCount;

        for (int row = endRow - 1; row >= firstRow; row--) {
            for (int col = endCol - 1; col >= firstCol; col--) {
                drawTile(g, col, row, firstCol, firstRow);
            }
        }
        drawnCol = firstCol;
        drawnRow = firstRow;
    }

    /**
     * Whole tiles of the scroll are already baked into mapBuffer, so only the remainder is
     * applied. Example: offsetX=-70 with tileWidth 16 gives wholeTilesX=64 and x=-6.
     */
    public void drawMap(Graphics g) {
        int wholeTilesX = Math.abs(offsetX) / tileWidth * tileWidth;
        int wholeTilesY = Math.abs(offsetY) / tileHeight * tileHeight;
        int x = offsetX + wholeTilesX;
        int y = offsetY + wholeTilesY;
        drawImageAt(g, mapBuffer, x, y);
    }

    /**
     * Only the first 30 entries are searched, so bagItems must hold at least 30. Returns -1
     * when neither id is found.
     */
    public int findBagSlot(int id, int otherId) {
        for (int i = 0; i < 30; i++) {
            if (bagItems[i] == id || bagItems[i] == otherId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * image is a strip of glyphs, each glyphWidth pixels wide, for '0' to '9' followed by '*'.
     * Each character is clipped to one cell while the strip is drawn shifted left by its index.
     * The caller's clip is restored at the end.
     */
    public void drawNumberString(Graphics g, Image image, String number, int x, int y, int glyphWidth, int spacing) {
        int charCode = 0;
        int glyph = 0;
        int height = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < number.length(); i++) {
            // For a one-character string, hashCode equals the char code. Example: '7' gives 55, so
            // glyph=7.
            charCode = number.substring(i, i + 1).hashCode();
            int dx = i * (glyphWidth + spacing) + x;
            height = image.getHeight();
            if (charCode == '*') {// '*' uses the glyph after '9'
                charCode = '9' + 1;
            }
            glyph = charCode - '0';

            g.setClip(dx, y, glyphWidth, height);
            drawImageAt(g, image, dx - glyph * glyphWidth, y);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws the title picture plus a flame frame that alternates with the parity of animFrame,
     * centred 3 px right of the middle.
     */
    public void drawTitleBackground(Graphics graphics) {
        graphics.drawImage(titleImage, 0, 0, Graphics.LEFT | Graphics.TOP);

        int clockWidth = flameImages[0].getWidth();
        graphics.drawImage(flameImages[animFrame % 2], (GameCanvas.screenWidth - clockWidth) / 2 + 3, 1, Graphics.LEFT | Graphics.TOP);

    }

    /**
     * Draws a full-screen frame, a sample HUD with item icons 1 and 3, and then the help image
     * over it at the top left.
     */
    public void drawHelpScreen(Graphics g, boolean patterned) {
        int barImageHeight = barImage.getHeight();
        int barImagesHeight = barImages[0].getHeight();

        drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, patterned);
        g.drawImage(barImage, 0, GameCanvas.screenHeight - barImageHeight, Graphics.LEFT | Graphics.TOP);
        g.drawImage(barImages[0], 13, GameCanvas.screenHeight - barImagesHeight, Graphics.LEFT | Graphics.TOP);
        g.drawImage(barImages[1], GameCanvas.screenWidth - barImages[1].getWidth() - 13, GameCanvas.screenHeight - barImagesHeight,
                Graphics.LEFT | Graphics.TOP);
        g.drawImage(itemIcons[1], 99, (GameCanvas.screenHeight - barImageHeight / 2), Graphics.LEFT | Graphics.TOP);
        g.drawImage(itemIcons[3], 118, (GameCanvas.screenHeight - barImageHeight / 2), Graphics.LEFT | Graphics.TOP);
        g.drawImage(helpImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * This is the ranking callback: 0 shows the waiting screen, 1 parses the reply and 3 or 101
     * sends the request once. The reply is ';'-separated, where fields 2 to 4 are the three pages,
     * each "count,name,score,...", and field 5 holds the player's three ranks separated by commas.
     */
    public void onRankingResult(int outcome, int cur) {

        switch (outcome) {
        case 0:
            screenState = 45;
            repaint();
            break;
        case 1:
            String replyText = new String(rankingClient.reply, 0, rankingClient.reply.length).trim();
            String[] sections = new String[3];
            for (int i = 0; i < 3; i++) {
                /**
                 * 在gameData 内分别放置了３组数据，从左至右分别取出字段２，３，４的值　
                 */
                sections[i] = splitField(replyText, i + 2, ";");

                for (int j = 0; j < 10; j++) {
                    // Pages are reset to placeholders before parsing, so short lists show "***"
                    // and 0.
                    rankingNames[i][j] = "***";
                    rankingScores[i][j] = "0";
                }
                int entryCount = Integer.valueOf(splitField(sections[i], 1, ",")).intValue();
                System.out.println("sx=" + entryCount);

                if (entryCount > 10) {
                    entryCount = 10;
                }

                for (int j = 0; j < entryCount; j++) {
                    // Entry j's name is field 2 + 2j and its score the field after it, so entry 0
                    // reads fields 2 and 3.
                    rankingNames[i][j] = splitField(sections[i], 2 + (j * 2), ",");
                    if (rankingNames[i][j] != null && rankingNames[i][j].compareTo("null") == 0) {
                        rankingNames[i][j] = "***";
                    }
                    rankingScores[i][j] = splitField(sections[i], 2 + (j * 2) + 1, ",");
                }
                // This sits inside the page loop, so it is parsed three times with the same
                // result.
                String rankText = splitField(replyText, 5, ";");
                System.out.println("myStr=" + rankText);
                playerRanks[0] = splitField(rankText, 1, ",");
                playerRanks[1] = splitField(rankText, 2, ",");
                playerRanks[2] = splitField(rankText, 3, ",");
            }
            screenState = 47;
            break;
        case 3:
        case 101:
            // The flag is set before send, so only the first request loads. Later requests switch
            // to state 46.
            if (!GameSave.requested) {
                GameSave.requested = true;
                rankingClient.send();
            } else {
                screenState = 46;
            }
            break;
        }

    }
}
