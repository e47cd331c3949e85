import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

public class GameState extends GameCanvas implements Runnable, CommandListener
{

    public int[] eventPositions;
    public int visibleCols;
    public int visibleRows;

    public static byte imageCount;

    public int readPos;

    public Image[] loadImages(ResourceTable rT, String name, int frameWidth, int frameHeight,
                              boolean flag, boolean flag1) {
        int pos = -1;
        for (int i = 0; i < imageCount; i++) {
            // The cache is keyed by name only, so a later call with other frame sizes or flags
            // gets the frames built by the first call.
            if (name.compareTo(imageKeys[i]) == 0) {
                pos = i;
                break;
            }
        }

        if (pos == -1) {
            imageKeys[imageCount] = name;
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
        if ((player.spawnX) == 0) {
            expNeed = 100;
        } else if ((player.spawnX) == 1) {
            expNeed = 400;
        } else if ((player.spawnX) == 2) {
            expNeed = 1000;
        } else if ((player.spawnX) > 2 && player.spawnX < 7) {
            expNeed = (baseValue * (200 - 10 * ((player.spawnX)-3)) / 105);
        } else if ((player.spawnX) >= 7 && player.spawnX <= 10) {
            expNeed = (baseValue * (170 - 8 * ((player.spawnX)-6)) / 105);
        } else if ((player.spawnX) >= 11 && player.spawnX < 20) {
            expNeed = (baseValue * (150 - 5 * ((player.spawnX)-10)) / 102);
        } else if ((player.spawnX) >= 20&& player.spawnX < 30) {
            expNeed = (baseValue * (130 - 2 * ((player.spawnX)-19)) / 105);
        } else {
            expNeed = (baseValue * 102 / 100);
        }
        return expNeed;
    }

    public void levelUp() {
        // Must run before spawnX is raised, so baseValue holds the need of the level being
        // left.
        baseValue = getLevelExp();
        // Integer scaling drops small gains: a maxHp of 30 stays 30.
        player.maxHp = (player.maxHp * 103) / 100;
        player.currentHp = player.maxHp;
        player.speedB = (player.speedB * 103) / 100;
        player.speedA = player.speedB;
        player.speedD = (player.speedD * 105) / 100;
        player.speedC = player.speedD;
        player.attackCount = (player.attackCount + 5);
        player.level++;   player.spawnX++;
        if (player.range > 100) player.range = 100;

        saveGame();
    }

    public void loadLevel(String level) {
        screenState = 13;  currentMessage = level;
        // screenState and currentMessage are set even when the level is already loaded, in which
        // case its resources are kept.
        if (currentLevel.compareTo(level) == 0) {
            return;
        }
        clearImageCache();
        clearCaches();
        // The old table is dropped before the new one is built so both are not held at once.
        resourceTable = null;
        System.gc();
        heroName = level;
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
    public final int getViewEndCol() {
        // Only when the map's right edge meets the screen edge is no partial column left over.
        if (mapWidth * tileWidth + offsetX == GameCanvas.screenWidth) {
            return visibleCols;
        }
        return visibleCols + 1;
    }

    // rows to draw, one more when the view is not aligned to a tile
    public final int getViewEndRow() {
        if (mapHeight * tileHeight + offsetY == GameCanvas.screenHeight) {
            return visibleRows;
        }
        return visibleRows + 1;
    }

    public final byte getTileByLayer(int x, int y, int layer) {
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
        pendingState = 4;
        offsetY = 0;
        offsetX = 0;
        needsInit = true;
        currentLabel = currentScript;
        if (commandPanel != null) commandPanel = null;
        mapNames = null;
        clearCaches();
        mapTileX = 0;
        actors.addElement(player);
        player.reset();
        baseKillCount = player.spawnX;
        // map bytes
        readPos = 0;
        mapData = resourceTable.loadBytes(level);
        // Width, height and tile size are signed bytes, so each must be 1 to 127; a zero tile size
        // makes the divisions below throw.
        mapWidth = readByte();
        mapHeight = readByte();
        tileWidth = readByte();
        tileHeight = readByte();
        // Skips the cell data, which cellValue reads in place: with bytesPerTile 2, a 20 by 15 map
        // skips 600 bytes and lands on the event count.
        readPos += mapWidth * mapHeight * bytesPerTile;
        byte b0 = readByte();
        mapNames = new String[b0];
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
            mapNames[i] = str;
            i++;
        }
        emptyTile = readByte();
        loadTileImages(tileImageName);
        this.currentSpeaker = tileImageName;
        visibleCols = GameCanvas.screenWidth / tileWidth;
        visibleRows = GameCanvas.screenHeight / tileHeight;
        // One extra tile in each direction covers a partly scrolled edge: a 176 wide screen with
        // 16 pixel tiles gives 11 columns and a 192 pixel buffer.
        shadowImage = Image.createImage((visibleCols + 1) * tileWidth, (visibleRows + 1) * tileHeight);
        fontImageC = Image.createImage((visibleCols + 1) * tileWidth, tileHeight);
        pendingState = 3;
        return true;
    }

    public void clearImageCache() {
        effects.removeAllElements();
        tileImages = null;
        System.gc();
    }

    public void loadTileImages(String path) {
        clearImageCache();
        tileImages = splitFrames(resourceTable.loadImage(path), tileWidth, tileHeight);
        path = null;
        System.gc();
    }

    public int findTileIndex(int value)
    {
        int count = eventPositions.length;
        for (int i = 0; i < count; i++) {

            // Returns the first event at that position that still has a name, or -1.
            if (value == eventPositions[i] && mapNames[i] != null)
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
        if (player.state == 0) {
            if (!canMove(player) && !showEffects && !inBattle) {
                // Facing a blocked target ends the check here, with or without a script.
                Actor s = findSpriteById(hp);
                if (s != null && hitTile >= 0 && hitTile < mapWidth * mapHeight) {
                    if (s.spritePath2 != null) {
                        loadScript(resourceTable, s.spritePath2);
                    }
                    pendingState = 3;
                    return;
                }
            }
            if (!showEffects && getSkillAttr(player.frame, 1) != 0) {
                player.showMessage("这边不行", 500);
                return;
            }
            if (!flag && player.frame >= 0) {
                if (getSkillAttr(player.frame, 8) == 1 && player.speedA >= getSkillAttr(player.frame, 5)) {
                    addEnergy(getSkillValue(player.frame));
                }
                if (player.frame == 0 && player.currentHp >= player.maxHp) {
                    player.showMessage("生命值已满", 500);
                } else {
                    player.startAction((byte) 3, getSkillAttr(player.frame, 9));
                }
            }
        }
    }

    public void clearSlot(int i)
    {
        // Uses the old id before the slot is cleared to -1.
        applyItemStats(equipItemIds[i], 1, i);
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
        equipMenu.setVisible(true);    screenState= 18;
    }
}
