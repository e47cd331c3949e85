import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class GameState extends GameCanvas implements Runnable, CommandListener
{
    public TextField inputField;
    public Command backCommand = new Command("返回", 2, 0);
    public Command okCommand = new Command("确定", 4, 0);

    public static final String[] statLabels = { "经验", "等级", "金钱" };

    public static final String[] gameMenuItems = {"返回游戏", "游戏帮助", "游戏设置", "保存退出"};
    public static final String[] helpMenuItems = {"游戏帮助", "按键操作", "游戏关于"};
    public static final String[] settingsMenuItems = {"音乐音效", "光影效果", "帮助提示"};

    public static final String[] menuItem = {
            "进入游戏", "删除角色"
    };

    public static final String[] upgradeLabels = {
            "可以升级", "最高级别", "暂时不能升级"
    };

    public static final int[] levelIncrements = { 3, 4, 5, 6, 7, 8, 9 };

    public static final int[] frameY =
    {
            48, 37, 46, 81, 61, 82, 115
    };

    public static final int[] frameX_Y =
    {
            67, 93, 37, 66, 93, 66, 93, 120
    };

    public byte[] levelInfo = {7,8,10,13,16,17,22,23,26,27,28,32};
    public byte[] itemId1 = {21,31};   //  useItemID

    public String[][] menuTexts = new String[3][10];

    public static byte gameState;
    public static ResourceTable spriteTable;
    public static Image backgroundBuffer;
    public static Image rowBuffer;
    public static int[][] statTable = new int[3][1];

    public byte[] mapData;
    public Image[] images;

    public static Actor player;
    public static Vector actors = new Vector();
    public static Vector sprites = new Vector();

    // bytes stored per map cell
    public byte pagePos = 2;

    public int scrollX;
    public int scrollY;
    public String mapName;
    public String[] eventNames;
    public int[] eventPositions;
    public int mapWidth;
    public int mapHeight;
    public int tileWidth;
    public int tileHeight;
    public int visibleCols;
    public int visibleRows;

    public static byte imageCount;
    public static String[] imageNames = new String[maxImages];
    public static Image[][] imageCache = new Image[maxImages][1];

    public int targetId;
    public int targetTile;
    public boolean inBattle;
    public int readPos;
    public String requestedLevel = null;
    public String tileImageName;
    public String lastLevel;
    public String currentLevel = new String(" ");
    public int eventCounter;
    public int startLevel;
    public int mapType;
    public static boolean blocked;
    public static byte[] equipItemIds;
    public static byte[] equipCounts;
    public int baseValue;
    public GridView equipMenu;
    public GridView buttonSprite;
    public GridView dialogView;
    public static int mapState;
    public String nextMapName;
    public boolean redrawAll = true;

    public Image[] loadImages(ResourceTable rT, String name, int frameWidth, int frameHeight,
                              boolean flag, boolean flag1) {
        int pos = -1;
        for (int i = 0; i < imageCount; i++) {
            // The cache is keyed by name only, so a later call with other frame sizes or flags
            // gets the frames built by the first call.
            if (name.compareTo(imageNames[i]) == 0) {
                pos = i;
                break;
            }
        }

        if (pos == -1) {
            imageNames[imageCount] = name;
            Image img = rT.loadImage(name);
            imageCache[imageCount] = splitFrames(img, frameWidth, frameHeight);
            img = null;

            // Rotation wins over mirroring when both flags are set. Frame j of block k ends up at
            // j + k * length, so 4 frames give 16 images and the 180 degree copy of frame 1 sits
            // at 9.
            if (flag) {
                Image aimage[] = new Image[imageCache[imageCount].length * 4];
                int length = imageCache[imageCount].length;
                for (int j = 0; j < length; j++) {
                    aimage[j] = imageCache[imageCount][j];
                    aimage[j + length] = Image.createImage(aimage[j], 0, 0, frameWidth, frameHeight, 6);// 旋转270度
                    aimage[j + length * 2] = Image.createImage(aimage[j], 0, 0, frameWidth, frameHeight, 3);// 旋转180度
                    aimage[j + length * 3] = Image.createImage(aimage[j], 0, 0, frameWidth, frameHeight, 5);// 旋转90度
                }

                imageCache[imageCount] = aimage;
                aimage = null;
            } else if (flag1) {
                Image aimage1[] = new Image[imageCache[imageCount].length * 2];
                int i1 = imageCache[imageCount].length;
                for (int l1 = 0; l1 < i1; l1++) {
                    aimage1[l1] = imageCache[imageCount][l1];
                    aimage1[i1 + l1] = Image.createImage(aimage1[l1], 0, 0, frameWidth, frameHeight, 2);// 镜像
                }

                imageCache[imageCount] = aimage1;
                aimage1 = null;
            }
            imageCount++;
            return imageCache[imageCount - 1];
        } else {
            return imageCache[pos];
        }
    }

    private boolean hasSavedRecords(String recordName) {
        RecordStore rs = null;

        try // open or create and open record store
        {
            // Passing true creates an empty store when none exists, so checking for saves leaves a
            // store behind.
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
     * Levels 0 to 2 are fixed; above that the need is derived from baseValue, the need of the
     * previous level, with integer division. At level 3 with baseValue 1000 the need is 1000 * 200
     * / 105 = 1904.
     */
    public int getLevelExp() {
        int expNeed = 0;
        if ((player.levelIndex) == 0) {
            expNeed = 100;
        } else if ((player.levelIndex) == 1) {
            expNeed = 400;
        } else if ((player.levelIndex) == 2) {
            expNeed = 1000;
        } else if ((player.levelIndex) > 2 && player.levelIndex < 7) {
            expNeed = (baseValue * (200 - 10 * ((player.levelIndex)-3)) / 105);
        } else if ((player.levelIndex) >= 7 && player.levelIndex <= 10) {
            expNeed = (baseValue * (170 - 8 * ((player.levelIndex)-6)) / 105);
        } else if ((player.levelIndex) >= 11 && player.levelIndex < 20) {
            expNeed = (baseValue * (150 - 5 * ((player.levelIndex)-10)) / 102);
        } else if ((player.levelIndex) >= 20&& player.levelIndex < 30) {
            expNeed = (baseValue * (130 - 2 * ((player.levelIndex)-19)) / 105);
        } else {
            expNeed = (baseValue * 102 / 100);
        }
        return expNeed;
    }

    public void levelUp() {
        // Must run before levelIndex is raised, so baseValue holds the need of the level being
        // left.
        baseValue = getLevelExp();
        // Integer scaling drops small gains: a maxHp of 30 stays 30.
        player.maxHp = (player.maxHp * 103) / 100;
        player.currentHp = player.maxHp;
        player.speedB = (player.speedB * 103) / 100;
        player.speedA = player.speedB;
        player.speedCBase = (player.speedCBase * 105) / 100;
        player.speedC = player.speedCBase;
        player.attackCount = (player.attackCount + 5);
        player.level++;   player.levelIndex++;
        if (player.range > 100) player.range = 100;

        saveGame();
    }

    public void loadLevel(String level) {
        gameState = 13;  requestedLevel = level;
        // gameState and requestedLevel are set even when the level is already loaded, in which
        // case its resources are kept.
        if (currentLevel.compareTo(level) == 0) {
            return;
        }
        clearImageCache();
        clearCaches();
        // The old table is dropped before the new one is built so both are not held at once.
        spriteTable = null;
        System.gc();
        lastLevel = level;
        currentLevel = level;

        spriteTable = new ResourceTable(level, true);
    }

    // first map column under the view
    public final int firstVisibleColumn() {
        if (tileWidth <= 0) {
            return 0;
        }
        // A scrollX of -40 with 16 pixel tiles gives column 2. The guard covers the time before
        // loadMap sets the tile size.
        return Math.abs(scrollX) / tileWidth;
    }

    // first map row under the view
    public final int firstVisibleRow() {
        if (tileHeight <= 0) {
            return 0;
        }
        return Math.abs(scrollY) / tileHeight;
    }

    // columns to draw, one more when the view is not aligned to a tile
    public final int drawColumns() {
        // Only when the map's right edge meets the screen edge is no partial column left over.
        if (mapWidth * tileWidth + scrollX == GameCanvas.screenWidth) {
            return visibleCols;
        }
        return visibleCols + 1;
    }

    // rows to draw, one more when the view is not aligned to a tile
    public final int drawRows() {
        if (mapHeight * tileHeight + scrollY == GameCanvas.screenHeight) {
            return visibleRows;
        }
        return visibleRows + 1;
    }

    public final byte cellValue(int x, int y, int layer) {
        return cellValue(mapWidth * y + x, layer);
    }

    // cell data follows a 4 byte header, two bytes per cell
    public final byte cellValue(int index, int layer) {
        // The cast back to byte means a stored -128 stays -128, since its absolute value 128 does
        // not fit; every other negative value comes back positive.
        return (byte) Math.abs(mapData[index * 2 + layer + 4]);
    }

    public byte readByte() {
        byte b1 = mapData[readPos];
        readPos++;
        return b1;
    }

    public boolean loadMap(String level, String tileImageName) {
        mapState = 4;
        scrollY = 0;
        scrollX = 0;
        redrawAll = true;
        mapName = nextMapName;
        if (dialogView != null) dialogView = null;
        eventNames = null;
        clearCaches();
        eventCounter = 0;
        actors.addElement(player);
        player.reset();
        startLevel = player.levelIndex;
        // map bytes
        readPos = 0;
        mapData = spriteTable.loadBytes(level);
        // Width, height and tile size are signed bytes, so each must be 1 to 127; a zero tile size
        // makes the divisions below throw.
        mapWidth = readByte();
        mapHeight = readByte();
        tileWidth = readByte();
        tileHeight = readByte();
        // Skips the cell data, which cellValue reads in place: with pagePos 2, a 20 by 15 map
        // skips 600 bytes and lands on the event count.
        readPos += mapWidth * mapHeight * pagePos;
        byte b0 = readByte();
        eventNames = new String[b0];
        eventPositions = new int[b0];
        int i = 0;
        for (int l = 0; l < b0; l++) {
            // The left readByte runs first, so the high byte comes first. Only the low byte is
            // masked; a high byte of 0x80 or more sign-extends and gives a negative position.
            // Bytes 0x01 0x2C give 300.
            int mP = (readByte() << 8) | readByte() & 255;
            byte b1 = readByte();
            eventPositions[i] = mP;
            // The name is decoded with the platform default encoding.
            String str = new String(mapData, readPos, b1);
            readPos += b1;
            eventNames[i] = str;
            i++;
        }
        mapType = readByte();
        loadTileImages(tileImageName);
        this.tileImageName = tileImageName;
        visibleCols = GameCanvas.screenWidth / tileWidth;
        visibleRows = GameCanvas.screenHeight / tileHeight;
        // One extra tile in each direction covers a partly scrolled edge: a 176 wide screen with
        // 16 pixel tiles gives 11 columns and a 192 pixel buffer.
        backgroundBuffer = Image.createImage((visibleCols + 1) * tileWidth, (visibleRows + 1) * tileHeight);
        rowBuffer = Image.createImage((visibleCols + 1) * tileWidth, tileHeight);
        mapState = 3;
        return true;
    }

    public void clearImageCache() {
        sprites.removeAllElements();
        images = null;
        System.gc();
    }

    public void loadTileImages(String path) {
        clearImageCache();
        images = splitFrames(spriteTable.loadImage(path), tileWidth, tileHeight);
        path = null;
        System.gc();
    }

    public int findTileIndex(int value)
    {
        int count = eventPositions.length;
        for (int i = 0; i < count; i++) {

            // Returns the first event at that position that still has a name, or -1.
            if (value == eventPositions[i] && eventNames[i] != null)
                return i;

        }
        return -1;
    }

    /**
     * True only for these three key codes.
     */
    public boolean isExitKey(int keyCode) {
        if (keyCode != -6 &&
                keyCode != 53 &&
                keyCode != -5) {
            return false;
        }
        return true;
    }

    private void checkActions() {
        boolean flag = false;
        if (player.animMode == 0) {
            if (!canMove(player) && !blocked && !inBattle) {
                // Facing a blocked target ends the check here, with or without a script.
                Actor s = findSpriteById(targetId);
                if (s != null && targetTile >= 0 && targetTile < mapWidth * mapHeight) {
                    if (s.script != null) {
                        loadScript(spriteTable, s.script);
                    }
                    mapState = 3;
                    return;
                }
            }
            if (!blocked && secondaryValueAt(player.frame, 1) != 0) {
                player.showMessage("这边不行", 500);
                return;
            }
            if (!flag && player.frame >= 0) {
                if (secondaryValueAt(player.frame, 8) == 1 && player.speedA >= secondaryValueAt(player.frame, 5)) {
                    addEnergy(getLevelCost(player.frame));
                }
                if (player.frame == 0 && player.currentHp >= player.maxHp) {
                    player.showMessage("生命值已满", 500);
                } else {
                    player.startAction((byte) 3, secondaryValueAt(player.frame, 9));
                }
            }
        }
    }

    public void clearSlot(int i)
    {
        // Uses the old id before the slot is cleared to -1.
        applyItemEffect(equipItemIds[i], 1, i);
        equipItemIds[i] = -1;      if (buttonSprite != null) { buttonSprite.icons[i] = null; }

        equipCounts[i] = 0;
    }

    public void showMainMenu()
    {
        int k = gameMenuItems.length;
        String f[] = new String[k];
        for (int i = 0; i < k; i++) {
            f[i] = gameMenuItems[i];
        }

        equipMenu = new GridView(null, f, 22, 12, k, 1, 53);
        equipMenu.centerVertically();    equipMenu.activate();
        equipMenu.setVisible(true);    gameState= 18;
    }
}
