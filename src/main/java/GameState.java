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

/**
 * Main canvas and game loop. It also handles commands from the role-name TextField and keeps
 * settings and role data in the record stores "ST", "RLS", "SCENE<name>" and "ROLE<name>".
 */
public class GameState extends GameCanvas implements Runnable, CommandListener {

    // ---- Commands ----
    public TextField inputField;
    /**
     * Command type 2 is Command.BACK and type 4 is Command.OK in MIDP. Both have priority 0.
     * commandAction tests only for okCommand, so any other command just returns to this canvas.
     */
    public Command backCommand = new Command("\u8fd4\u56de", 2, 0);
    public Command okCommand   = new Command("\u786e\u5b9a", 4, 0);

    // ---- String table ----
    public static final String[] storyTexts = {
        "\n\n           \u9ed1\u6697\u7834\u574f\u795eII\n\n      \u9b54\u754c\u4e4b\u738b\u9ed1\u6697\u7834\u574f\u795e\u4e00\u5fc3\u60f3\u4ee5\u9ed1\u6697\u7edf\u6cbb\u4e16\u754c\uff0c\u6b64\u65f6\u4eba\u7c7b\u5f00\u59cb\u89c9\u9192\uff0c\u4e3a\u4e86\u4e16\u754c\u7684\u5149\u660e\u4e0e\u9b54\u754c\u5c55\u5f00\u4e86\u60ca\u5fc3\u52a8\u9b44\u7684\u8840\u6218\uff01\n\n           - \u6e38\u620f\u8bf4\u660e -\n\n     \u6e38\u620f\u4e2d\u88c5\u5907\u5206\u4e3a4\u79cd\u5c5e\u6027\u9752\u94dc\u3001\u6c34\u6676\u3001\u9ec4\u91d1\u3001\u6697\u91d1\uff0c\u5206\u522b\u4ee54\u79cd\u989c\u8272\u6765\u8868\u793a\u7eff\u8272\u3001\u84dd\u8272\u3001\u9ec4\u8272\u3001\u6697\u7ea2\uff0c\u8fd94\u79cd\u6709\u8272\u88c5\u5907\u5404\u63d0\u53475%\u300110%\u300120%\u300150%\u7684\u80fd\u529b\u3002\n\n           - \u6309\u952e\u8bf4\u660e -\n\n*\u952e:\u589e\u52a0\u751f\u547d\u503c\n#\u952e:\u589e\u52a0\u9b54\u6cd5\u503c\n0\u952e:\u663e\u793a\u7f29\u5fae\u5730\u56fe\n1-8\u6570\u5b57\u952e:\u53d1\u9b54\u6cd5\n9\u6570\u5b57\u952e:\u91cd\u65b0\u52a0\u8f7d\u5f53\u524d\u573a\u666f\n\u65b9\u5411\u952e:4\u65b9\u5411\u884c\u8d70\n\u5de6\u8f6f\u952e:\u7cfb\u7edf\u83dc\u5355\n\u53f3\u8f6f\u952e:\u6e38\u620f\u83dc\u5355\n",
        "\n\n           \u9ed1\u6697\u7834\u574f\u795eII\n\n\u7248\u672c\u53f7\uff1a1.0.0\nExamplePub\u4ee3\u7406\u53d1\u884c\n\u53d1\u884c\u5546\u7f51\u7ad9\uff1a\nhttp://publisher.example\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n\u5ba2\u670demail\uff1a\nsupport@publisher.example\n\nExampleStudio\nExampleStudio\u7248\u6743\u6240\u6709\n\u516c\u53f8\u7f51\u5740\uff1a\nwww.studio.example\n"
    };
    public static final String[] mainMenuItems = {
        "\u5f00\u59cb\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f",
        "\u6e38\u620f\u8bbe\u7f6e", "\u9000\u51fa\u6e38\u620f"
    };
    public static final String[] onOffLabels = {
        "\u5f00", "\u5173"
    };
    public static final String[] mainMenuItems2 = {
        "\u4eba\u7269", "\u88c5\u5907", "\u6280\u80fd",
        "\u5e2e\u52a9", "\u9ed1\u6697\u6218\u7f51"
    };
    public static final String[] statLabels = {
        "\u7ecf\u9a8c", "\u7b49\u7ea7", "\u91d1\u94b1"
    };
    public static final String[] attributeNames2 = {
        "\u529b\u91cf", "\u654f\u6377", "\u6d3b\u529b", "\u80fd\u91cf"
    };
    public static final String[] attributeNames = {
        "\u7b49\u7ea7", "\u7ecf\u9a8c", "\u4e0b\u7ea7", "\u751f\u547d", "\u9b54\u6cd5",
        "\u4f53\u529b", "\u4f24\u5bb3", "\u9632\u5fa1", "\u547d\u4e2d\u7387", "\u5269\u4f59\u70b9\u6570"
    };
    public static final String[] gameMenuItems = {
        "\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9",
        "\u6e38\u620f\u8bbe\u7f6e", "\u4fdd\u5b58\u9000\u51fa"
    };
    public static final String[] helpMenuItems = {
        "\u6e38\u620f\u5e2e\u52a9", "\u6309\u952e\u64cd\u4f5c", "\u6e38\u620f\u5173\u4e8e"
    };
    public static final String[] optionMenuItems = {
        "\u97f3\u4e50\u97f3\u6548", "\u5149\u5f71\u6548\u679c", "\u5e2e\u52a9\u63d0\u793a"
    };
    public static final String[] startMenuItems = {
        "\u8fdb\u5165\u6e38\u620f", "\u5220\u9664\u89d2\u8272"
    };
    public static final String[] itemActions = {
        "\u4f7f\u7528", "\u4e22\u5f03"
    };
    public static final String[] equipActions = {
        "\u5378\u4e0b", "\u4e22\u5f03"
    };
    public static final String[] buyActions = {
        "\u4e70\u8fdb", "\u53d6\u6d88"
    };
    public static final String[] saleActions = {
        "\u5356\u51fa", "\u53d6\u6d88"
    };
    public static final String[] upgradeLabels = {
        "\u53ef\u4ee5\u5347\u7ea7", "\u6700\u9ad8\u7ea7\u522b", "\u6682\u65f6\u4e0d\u80fd\u5347\u7ea7"
    };
    public static final String[] levelRequireTexts = {
        "\u7b49\u7ea7\u8981\u6c42", "\u589e\u52a0\u751f\u547d", "\u589e\u52a0\u6cd5\u529b",
        "\u589e\u52a0\u653b\u51fb", "\u589e\u52a0\u9632\u5fa1", "\u589e\u52a0\u547d\u4e2d\u7387", "\u589e\u52a0\u8010\u529b"
    };
    public static final String[] skillTexts = {
        "\u8981\u6c42\u7b49\u7ea7", "\u6280\u80fd\u7b49\u7ea7", "\u6700\u9ad8",
        "\u6d88\u8017\u6cd5\u529b", "\u653b\u51fb\u4f24\u5bb3", "\u6062\u590d\u751f\u547d",
        "\u6062\u590d\u9b54\u6cd5", "\u6062\u590d\u4f53\u529b", "\u6062\u590d\u6240\u6709"
    };
    public static final int[] levelExpTable  = {3, 4, 5, 6, 7, 8, 9};
    public static final int[] frameWidths     = {7, 3, 3, 3, 6, 4, 6, 3};
    public static final int[] frameHeights    = {12, 14, 12, 13, 12, 16, 13, 13};
    public static final int[] skillDelayValues = {12, 14, 8, 10, 16, 16, 16, 16};
    public static final int[] slotOrder       = {2, 0, 3, 5, 1, 4, 6, 7};
    public static final int[] buttonXs         = {32, 48, 67, 32, 47, 65, 48};
    public static final int[] buttonYs         = {48, 37, 46, 81, 61, 82, 115};
    public static final int[] buttonWidths     = {13, 15, 14, 14, 17, 16, 15};
    public static final int[] buttonHeights    = {13, 15, 14, 19, 19, 16, 15};
    public static final int[] itemPrices        = {50, 50, 99, 86, 86, 112, 112, 112};
    public static final int[] frameY            = {67, 93, 37, 66, 93, 66, 93, 120};
    public static final byte[] passableTileIds = { 0, 1, 2, 3, 4, 5, 6, 7, 10, 13, 16, 17, 22, 26, 27, 32, -1, -1 };
    public static final byte[] actionIds       = { 3, 1, 2, 4, 5, 6, 7 };
    public byte[] commonItemIds = { 7, 8, 10, 13, 16, 17, 22, 23, 26, 27, 28, 32 };
    public byte[] blockTileIds  = { 11, 14, 18, 19, 24, 29, 33 };
    public byte[] edgeTileIds   = { 9, 12, 15, 20, 25, 30, 34 };
    public byte[] doorTileIds   = { 21, 31 };
    public static byte[] emptyBuffer = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public static final String[] landNames = {
        "\u6cd5\u5e08\u8425\u5730", "\u8352\u829c\u5927\u5730", "\u7a7a\u65f7\u5927\u5730",
        "\u8840\u8165\u5927\u5730", "\u5730\u4e4b\u9634\u5f71", "\u6697\u9ed1\u6d1e\u7a74",
        "\u7fa4\u9b54\u4e71\u821e", "\u6050\u6016\u4e4b\u6e90", "\u9ec4\u6c99\u5e73\u539f",
        "\u4e18\u9675\u9ad8\u5730", "\u5bc2\u9759\u4e4b\u5cad", "\u9ad8\u539f\u4e4b\u5dc5",
        "\u7a7a\u65f7\u5927\u5385", "\u98ce\u66b4\u5927\u5385", "\u90aa\u6076\u738b\u5ea7"
    };

    // ---- Game layout data ----
    public int cursorIndex;
    public static int[] pageSizes = new int[3];
    public static int frameCounter3;
    public String[] slotNames = new String[3];
    public String[][] nameTable     = new String[3][10];
    public String[][] slotTexts     = new String[3][10];
    public String[][] attributeTable = new String[3][10];

    // ---- Game state ----
    public static GameSave gameData = new GameSave();
    public static byte screenState;
    public byte previousScreenState;
    public byte savedState;
    public static boolean movingLeft;
    public static boolean movingDown;
    public static boolean keyLock;
    public static boolean movingUp;
    public static boolean dialogOpen;
    public static boolean actionPending;
    public static boolean busy;
    private Thread gameThread;
    public static int tickLength;
    public static ResourceTable resourceTable;
    public static ResourceTable resourceLoader;
    public static ResourceTable battlePak;

    // ---- Image resources ----
    public Image[] playerFrames;
    public Image backgroundImage;
    public Image avatarImage;
    public Image skillIcon;
    public Image magicIcon;
    public Image[] frameImages;
    public Image[] attackFrames;
    public Image[] barImages;
    public Image[] effectFrames;
    public Image[]  fireImages;
    public Image helpImage;
    public Image barImage;
    public Image moneyIcon;
    public Image iconImage;
    public Image scoreHeaderLeft;
    public Image borderImage;
    public Image boxImage;
    public Image arrowImage;
    public Image battleBackground;
    public Image backgroundImage2;
    public Image adImage;
    public static Image cachedImage;
    public static Image shadowImage;
    public static Image fontImageC;
    public int barHeight;

    // ---- Layout / animation / effects ----
    public static int[][] layoutGrid     = new int[3][1];
    public static int[][] effectIndexTable = new int[3][1];
    public static int[] spriteWidths = new int[3];
    public static int[] frameCounts  = new int[3];
    public static int[] directionTable = { 2, 1, 3, 0, 1, 3, 1, 1, 0 };
    public int animPhase;
    public int blinkFrame;
    public int pendingLevelUps;
    public static byte[] saveFlags = { 0, 0, 0, 0 };
    public static int fillColor = -2063597568; // 0x85000000
    public byte[] mapData;
    public static byte[] dataBytes;
    public static byte unitScale = 44;
    public Image[] tileImages;
    public static Actor player;
    public static Vector actors  = new Vector();
    public static Vector effects = new Vector();
    public byte bytesPerTile = 2;
    public int offsetX;
    public int offsetY;
    public String currentLabel;
    public String[] mapNames;
    public int[] playerAttrs;
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    public int rowCount;
    public int eventIndex;
    public static byte dialogState;
    public static byte maxLevel = 20;
    /**
     * maxLevel is declared above these arrays, so it is already 20 when they are created. If it
     * were declared after them, static initialisation order would size them 0.
     */
    public static String[] imageKeys           = new String[maxLevel];
    public static Image[][] imageCache         = new Image[maxLevel][1];

    // ---- Battle state ----
    public int hp;
    public int hitTile;
    public boolean inBattle;
    public boolean battleEnabled;
    public int dataPos;
    public int animFrame;
    public int messageTimer;
    public int attack;
    public String currentMessage = null;
    public int lastTile;
    public String currentSpeaker;
    public String heroName;
    public String currentLevel = " ";
    public int mapTileX;
    public boolean hasRole;
    public int baseKillCount;
    public int kills;
    public int deaths;
    public int cursorX;
    public int accuracy;
    public int dodge;
    public int lastDefense;
    public byte lastLevel;
    public int maxSkillSlots = 5;
    /**
     * maxSkillSlots is initialised before these fields, so both arrays get 5 slots. Moving the
     * declaration below them would make them empty.
     */
    public int[] pendingX    = new int[maxSkillSlots];
    public int[] pendingCount = new int[maxSkillSlots];
    public int prevMenu;
    public int emptyTile;
    public static byte[] armTable;
    public static byte mapSecondaryRows     = 10;
    public static byte mapSecondaryCellSize = 2;
    public static byte hpRegen              = 10;
    public static byte mapPrimaryCellSize   = 2;
    public String[] itemNames;
    public String[] armDescs;
    public static byte[] bufferData;
    public String[] classTitles;
    public String[] itemSuffixes;
    public Image[]  cursorFrames;
    public static int gameMode;
    public String dialogText;
    public String[] lines;
    public boolean buyMode;
    public static boolean showEffects;
    public boolean canAct        = true;
    public boolean gameOver      = false;
    public String guildName      = " ";
    public String blankStr       = " ";
    public int cursorX2;
    public int cursorY;
    public int equipIndex        = -1;
    public String emptyStr       = "";
    public int encounterCount;
    public static byte[] equipItemIds;
    public static byte[] equipCounts;
    public static byte itemSlotCount = 7;
    /**
     * Both bag arrays are sized by itemSlotCount (7), which must stay declared first.
     */
    public static byte[] bagItemIds    = new byte[itemSlotCount];
    public static byte[] bagItemCounts = new byte[itemSlotCount];
    public int baseValue;
    public static byte[] effectTiming;
    public static String playerKey = "player";
    public int deathCount;
    public int attackSlot;
    public int bossPhase;

    // ---- Menus ----
    public GridView mainMenu;
    public GridView mainMenu2;
    public GridView gameMenu;
    public GridView equipMenu;
    public GridView dialog;
    public GridView actionMenu2;
    public GridView detailsForm;
    public GridView buttonSprite;
    public GridView actionMenu;
    public GridView buyMenu;
    public GridView cursorSprite;
    public GridView dialogMenu;
    public GridView bagPanel;
    public GridView commandPanel;
    public GridView confirmDeleteMenu;
    public GridView currentMapList;
    public GridView saveMenu;
    public GridView helpList;
    public GridView nameMenu;

    // ---- Misc ----
    public int dialogDelay;
    public int meterValue;
    public static String[] dialogLines;
    public boolean inputReady    = true;
    public String currentMap;
    private static int lastTick;
    public int labelIndex;
    private static Vector messageBuffer;
    public static Vector actorList;
    public static int pendingState;
    public String currentScript;
    public boolean needsInit     = true;
    public boolean hintShown;
    public boolean firstRun      = true;
    public int lastX;
    public int lastKey;


    // ================================================================
    // Constructor
    // ================================================================

    public GameState() {
        try {
            // "ST" holds a single record of four flag bytes. setSoundEnabled, setEffectsEnabled
            // and setHintsEnabled use indexes 0, 1 and 2.
            RecordStore st = RecordStore.openRecordStore("ST", true);
            if (st.getNumRecords() > 0) {
                // The stored record replaces the array, so the array's length now comes from what
                // was saved.
                saveFlags = st.getRecord(1);
            } else {
                // On first run every flag is set to 1 (on). This is the first record added to a
                // new store, so it gets id 1, which getRecord and saveSettings rely on.
                saveFlags[0] = saveFlags[1] = saveFlags[2] = saveFlags[3] = 1;
                st.addRecord(saveFlags, 0, saveFlags.length);
            }
            st.closeRecordStore();
        } catch (Exception ex) {}

        resourceLoader = new ResourceTable("/co.pak", true);
        resourceTable  = new ResourceTable("/au.pak", true);
        GameCanvas.sprites4 = new SoundPlayer("/bg.mid",  "audio/midi");
        GameCanvas.sprites = new SoundPlayer("/m1.wav",  "audio/x-wav");
        GameCanvas.sprites2 = new SoundPlayer("/m3.wav",  "audio/x-wav");
        GameCanvas.sprites3 = new SoundPlayer("/de.wav",  "audio/x-wav");

        // From here on resourceTable refers to oe.pak and every image below is loaded from it. The
        // effect patterns are loaded through resourceLoader (co.pak).
        resourceTable = new ResourceTable("/oe.pak", true);
        backgroundImage2 = resourceTable.loadImage("/m.png");
        fireImages       = new Image[2];
        fireImages[0]    = resourceTable.loadImage("/fire1.png");
        fireImages[1]    = resourceTable.loadImage("/fire2.png");
        cursorFrames     = splitFrames(resourceTable.loadImage("/a.png"), 16, 16);
        barImages        = splitFrames(resourceTable.loadImage("/q.png"), 28, 28);
        barImage         = resourceTable.loadImage("/bar.png");
        // The bar height is cached once so later layout does not query the image again.
        barHeight        = barImage.getHeight();

        // Pattern slots 0–3 and 5 are filled here; slot 4 is left as it is. The fifth argument is
        // false only for m4.png.
        Effect.patternImages[0] = loadImages(resourceLoader, "/m2.png", Effect.spawnDelays[0], Effect.offsets[0], true,  false);
        Effect.patternImages[1] = loadImages(resourceLoader, "/m3.png", Effect.spawnDelays[1], Effect.offsets[1], true,  false);
        Effect.patternImages[2] = loadImages(resourceLoader, "/m4.png", Effect.spawnDelays[2], Effect.offsets[2], false, false);
        Effect.patternImages[3] = loadImages(resourceLoader, "/m5.png", Effect.spawnDelays[3], Effect.offsets[3], true,  false);
        Effect.patternImages[5] = loadImages(resourceLoader, "/m7.png", Effect.spawnDelays[5], Effect.offsets[5], true,  false);

        // Both values are set before the thread starts, so its first tick sees them rather than
        // the defaults.
        screenState = 100;
        tickLength  = 80;
        // gameThread is always null at this point, so exactly one game thread is started per
        // instance, with this object's run() as its body.
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    // ================================================================
    // Settings (stored in the "ST" record store)
    // ================================================================

    public void setSoundEnabled(boolean enabled) {
        // Flag 0 tracks background music. Turning it off also stops any sound that is playing.
        if (enabled) {
            saveFlags[0] = 1;
            GameCanvas.sprites4.setVisible(true);
        } else {
            saveFlags[0] = 0;
            stopSound();
        }
        // The whole four-byte array is rewritten on every toggle.
        saveSettings();
    }

    public void setEffectsEnabled(boolean enabled) {
        if (enabled) { saveFlags[1] = 1; GameCanvas.soundEnabled = true; }
        else         { saveFlags[1] = 0; GameCanvas.soundEnabled = false; }
        saveSettings();
    }

    public void setHintsEnabled(boolean enabled) {
        if (enabled) { saveFlags[2] = 1; }
        else         { saveFlags[2] = 0; }
        saveSettings();
    }

    /**
     * Overwrites record 1, which the constructor created on first run. Failures are ignored, so
     * the in-memory flags may differ from what is stored.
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
        // While dialogMenu is open, hiding the canvas changes no state and saves nothing.
        if (dialogMenu != null) return;
        // State 52 is never saved. This keeps resumeGame from returning into the state this method
        // may switch to below.
        if (screenState != 52) savedState = screenState;
        // Clears the held-key and movement flags so input that was active when the canvas was
        // hidden does not keep acting after it returns.
        actionPending = false; movingUp = false; keyLock = false;
        movingDown = false; movingLeft = false;
        // showMainMenu runs before the check below, so the state it leaves behind is the one
        // tested there.
        if (screenState == 11) showMainMenu();
        // Switches to state 52 when in state 101 or 104, or when a map list is open. resumeGame
        // later leaves state 52 through savedState.
        if (screenState == 101 || screenState == 104 || currentMapList != null)
            screenState = 52;
        stopSound();
        refresh();
    }

    public void showNotify() {
        refresh();
    }

    public void resumeGame() {
        // Restores the state captured by hideNotify. Music resumes only if flag 0 is on.
        screenState = savedState;
        if (saveFlags[0] == 1) GameCanvas.sprites4.setVisible(true);
        refresh();
    }

    // ================================================================
    // Command handler (new role name entered in the TextField)
    // ================================================================

    public void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            String name = inputField.getString();
            // Blank or all-space names are ignored. The method returns before setCurrent, so the
            // text entry stays on screen.
            if (name.trim().length() <= 0) return;
            try {
                byte[] record;
                ByteArrayInputStream bin = null;
                DataInputStream din      = null;
                RecordStore rs = RecordStore.openRecordStore("RLS", true);
                // Record ids are read as the continuous range 1..n. deleteRoleRecords keeps this
                // true by rebuilding "RLS" from scratch.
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
            // Adds a new entry that holds only the typed name, then reloads the slot list.
            saveRecord(name, false, 0);
            loadSaveSlots();
        }
        // The back command and a successful save both return to this canvas.
        X.display.setCurrent(this);
    }

    // ================================================================
    // Role record helpers ("RLS", "SCENE<name>", "ROLE<name>" stores)
    // ================================================================

    public void updateRecordName(String newName, String oldName) {
        try {
            byte[] record;
            RecordStore rs = RecordStore.openRecordStore("RLS", true);
            if (rs.getNumRecords() > 0) {
                String[] names = new String[rs.getNumRecords()];
                int i = 0;
                DataInputStream in2 = null;
                ByteArrayInputStream in3 = null;
                while (i < names.length) {
                    // Entries are loaded from ids 1..n into names[0..n-1], so names[i] belongs to
                    // id i + 1.
                    record = rs.getRecord(i + 1);
                    in3 = new ByteArrayInputStream(record);
                    in2 = new DataInputStream(in3);
                    names[i++] = in2.readUTF();
                }
                in2.close(); in3.close();
                ByteArrayOutputStream bout = null;
                DataOutputStream out2 = null;
                for (i = 0; i < names.length; i++) {
                    // Every entry whose field 1 equals oldName is replaced. The whole entry
                    // becomes newName, so the caller must pass the complete entry string, not only
                    // the name.
                    if (splitField(names[i], 1, " ").equals(oldName)) {
                        bout = new ByteArrayOutputStream();
                        out2 = new DataOutputStream(bout);
                        out2.writeUTF(newName);
                        byte[] data = bout.toByteArray();
                        rs.setRecord(i + 1, data, 0, data.length);
                    }
                }
                out2.close(); bout.close();
            }
            rs.closeRecordStore();
        } catch (Exception ex) {}
    }

    /**
     * With update false a new record is appended and recordId is ignored. With update true, record
     * recordId is overwritten and must already exist.
     */
    public void saveRecord(String data, boolean update, int recordId) {
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out       = new DataOutputStream(bout);
            RecordStore rs             = RecordStore.openRecordStore("RLS", true);
            out.writeUTF(data);
            byte[] bytes = bout.toByteArray();
            if (!update) rs.addRecord(bytes, 0, bytes.length);
            else         rs.setRecord(recordId, bytes, 0, bytes.length);
            rs.closeRecordStore();
            out.close(); bout.close();
        } catch (Exception ex) {}
    }

    public void deleteRoleRecords(String name) {
        try {
            byte[] record = null;
            RecordStore rs = RecordStore.openRecordStore("RLS", true);
            int n = rs.getNumRecords();
            if (n <= 0) { rs.closeRecordStore(); return; }
            // Sized for exactly one entry being removed, so name must appear once in "RLS".
            lines = new String[n - 1];
            int j = 0;
            ByteArrayInputStream bin = null;
            DataInputStream din      = null;
            for (int i = 0; i < n; i++) {
                record = rs.getRecord(i + 1);
                bin = new ByteArrayInputStream(record);
                din = new DataInputStream(bin);
                String entry = din.readUTF();
                din.close(); bin.close();
                // Entries that remain keep their original order.
                if (!splitField(entry, 1, " ").equals(name)) lines[j++] = entry;
            }
            rs.closeRecordStore();
            // The whole store is deleted rather than single records, so the rebuilt store numbers
            // its ids again from 1 with no gaps.
            RecordStore.deleteRecordStore("RLS");
        } catch (Exception ex) {}

        try {
            // The per-role scene store is emptied and then removed when it has a record. Opening
            // it with create=true means a missing store does not throw here.
            RecordStore rs = RecordStore.openRecordStore(new StringBuffer().append("SCENE").append(name).toString(), true);
            if (rs.getNumRecords() <= 0) { rs.closeRecordStore(); }
            else {
                rs.deleteRecord(1); rs.closeRecordStore();
                RecordStore.deleteRecordStore(new StringBuffer().append("SCENE").append(name).toString());
            }
        } catch (Exception ex) {}

        try {
            // Opening with create=true makes sure the store exists, and it is closed first because
            // an open store cannot be deleted.
            RecordStore rs = RecordStore.openRecordStore(new StringBuffer().append("ROLE").append(name).toString(), true);
            rs.closeRecordStore();
            RecordStore.deleteRecordStore(new StringBuffer().append("ROLE").append(name).toString());
        } catch (Exception ex) {}

        // rebuild "RLS" with the remaining role names
        try {
            byte[] data;
            // Appends the kept entries into the new "RLS" store, so they get ids 1..n-1 in their
            // old order.
            RecordStore rs = RecordStore.openRecordStore("RLS", true);
            for (int i = 0; i < lines.length; i++) {
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                DataOutputStream out       = new DataOutputStream(bout);
                out.writeUTF(lines[i]);
                data = bout.toByteArray();
                rs.addRecord(data, 0, data.length);
                out.close(); bout.close();
            }
            rs.closeRecordStore();
        } catch (Exception ex) {}
    }

}
