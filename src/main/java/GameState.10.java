import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameState extends GameCanvas implements Runnable, CommandListener {

    public String[] infoParts = new String[3];
    public String applyItemEffect[][] = new String[3][10];

    // Returns the start index of the n-th field separated by sep, or -1 if there are fewer fields.
    public int indexOfNth(String s, int n, String sep) {
        if (n == 1) {
            return 0;
        }

        int i = 0;
        int sumCount = 1;

        do {
            int j = s.indexOf(sep, i);
            sumCount++;
            if (j == -1) {
                return -1;
            }
            i = j + sep.length();
        } while (sumCount != n);

        return i;
    }

    // Returns the index of the n-th occurrence of sep, or the string length if there is none.
    public int indexOfOccurrence(String s, int n, String sep) {
        int i = 0;
        int sumCount = 0;

        for (;;) {
            int j = s.indexOf(sep, i);
            sumCount++;
            if (j == -1) {
                return s.length();
            }
            if (sumCount == n) {
                return j;
            }
            i = j + sep.length();
        }
    }

    /**
     * Returns 0 for malformed input, so 0 also stands for a failed parse.
     */
    public int parseIntSafe(String str) {
        int rc = 0;
        try {
            rc = Integer.valueOf(str);
        } catch (NumberFormatException e) {
        }
        return rc;
    }

    /**
     * The first call draws the whole view. Later calls redraw only when the top-left tile changed,
     * and each call handles a single axis: a diagonal move catches up over two calls. Each step
     * shifts the buffer by exactly one tile.
     */
    public void scrollView() {
        if (needsInit) {
            renderFullMap();
            needsInit = false;
            return;
        }

        int c = getTileCol();
        int r = getTileRow();
        int copyWidth = getViewEndCol();
        int copyHeight = getViewEndRow();

        if (lastX != c || lastKey != r) {
            Graphics shadowGfx = shadowImage.getGraphics();
            Graphics fontCGfx = fontImageC.getGraphics();
            int maxwidth = fontImageC.getWidth();
            int maxheight = fontImageC.getHeight();
            fontCGfx.setColor(0);
            // Despite the names, right is the end row and bottom is the end column. rx is the last
            // visible row and rb the last visible column.
            int right = r + copyHeight;
            int bottom = c + copyWidth;
            int rx = right - 1;
            int rb = bottom - 1;

            if (lastX < c) {
                drawImageAt(shadowGfx, shadowImage, -tileWidth, 0);
                for (int key = right - 1; key >= r; key--) {
                    drawTile(shadowGfx, rb, key, c, r);
                }
                lastX = c;
                return;
            } else if (lastX > c) {
                // A shift right or down would read pixels the same copy has already overwritten.
                // So bands go through fontImageC, bottom band first, and fontImageC is cleared to
                // black before each band.
                for (int i = visibleRows; i >= 0; i--) {
                    fontCGfx.fillRect(0, 0, maxwidth, maxheight);
                    drawImageAt(fontCGfx, shadowImage, 0, (-1) * i * tileHeight);
                    drawImageAt(shadowGfx, fontImageC, tileWidth, 0 + (i * tileHeight));
                }
                for (int key = right - 1; key >= r; key--) {
                    drawTile(shadowGfx, c, key, c, r);
                }
                lastX = c;
                return;
            }

            if (lastKey < r) {
                drawImageAt(shadowGfx, shadowImage, 0, -tileHeight);
                for (int j = bottom - 1; j >= c; j--) {
                    drawTile(shadowGfx, j, rx, c, r);
                }
                lastKey = r;
                return;
            } else if (lastKey > r) {
                for (int i = visibleRows; i >= 0; i--) {
                    fontCGfx.fillRect(0, 0, maxwidth, maxheight);
                    drawImageAt(fontCGfx, shadowImage, 0, (-1) * i * tileHeight);
                    drawImageAt(shadowGfx, fontImageC, 0, 0 + (i + 1) * tileHeight);
                }
                for (int j = bottom - 1; j >= c; j--) {
                    drawTile(shadowGfx, j, r, c, r);
                }
                lastKey = r;
                return;
            }
        }
    }

    /**
     * Tile values are 1-based indices into tileImages, and 0 means empty. Layer 1 is painted over
     * layer 0. Cells outside the map are left untouched.
     */
    public void drawTile(Graphics g, int tx, int ty, int cs, int rs) {
        if (tx >= mapWidth || ty >= mapHeight || tx < 0 || ty < 0) {
            return;
        }

        int x = (tx - cs) * tileWidth;
        int y = (ty - rs) * tileHeight;

        g.setColor(0);
        g.fillRect(x, y, tileWidth, tileHeight);
        if (getTileByLayer(tx, ty, 0) != 0) {
            drawImageAt(g, tileImages[getTileByLayer(tx, ty, 0) - 1], x, y);
        }
        if (getTileByLayer(tx, ty, 1) > 0) {
            drawImageAt(g, tileImages[getTileByLayer(tx, ty, 1) - 1], x, y);
        }
    }

    public void renderFullMap() {
        Graphics g = shadowImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, shadowImage.getWidth(), shadowImage.getHeight());

        int tx = getTileCol();
        int ty = getTileRow();
        int copyWidth = getViewEndCol();
        int copyHeight = getViewEndRow();
        int ey = ty + copyHeight;
        int ex = tx + copyWidth;

        for (int i = ey - 1; i >= ty; i--) {
            for (int j = ex - 1; j >= tx; j--) {
                drawTile(g, j, i, tx, ty);
            }
        }
        lastX = tx;
        lastKey = ty;
    }

    /**
     * Whole tiles of the scroll are already baked into shadowImage, so only the remainder is
     * applied. Example: offsetX=-70 with tileWidth 16 gives modx=64 and x=-6.
     */
    public void drawMap(Graphics g) {
        int modx = Math.abs(offsetX) / tileWidth * tileWidth;
        int mody = Math.abs(offsetY) / tileHeight * tileHeight;
        int x = offsetX + modx;
        int y = offsetY + mody;
        drawImageAt(g, shadowImage, x, y);
    }

    /**
     * Only the first 30 entries are searched, so equipItemIds must hold at least 30. Returns -1
     * when neither id is found.
     */
    public int findKeyIndex(int item, int item1) {
        for (int i = 0; i < 30; i++) {
            if (equipItemIds[i] == item || equipItemIds[i] == item1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * image is a strip of glyphs, each size pixels wide, for '0' to '9' followed by '*'. Each
     * character is clipped to one cell while the strip is drawn shifted left by its index. The
     * caller's clip is restored at the end.
     */
    public void drawNumberString(Graphics g, Image image, String number, int x, int y, int size, int intervals) {
        int c = 0;
        int w = 0;
        int h = 0;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < number.length(); i++) {
            // For a one-character string, hashCode equals the char code. Example: '7' gives 55, so
            // w=7.
            c = number.substring(i, i + 1).hashCode();
            int dx = i * (size + intervals) + x;
            h = image.getHeight();
            if (c == 42) {// '*' uses the glyph after '9'
                c = 58;
            }
            w = c - 48;

            g.setClip(dx, y, size, h);
            drawImageAt(g, image, dx - w * size, y);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void drawHeader(Graphics pg) {
        pg.drawImage(backgroundImage2, 0, 0, Graphics.LEFT | Graphics.TOP);

        int tw = clockImages[0].getWidth();
        pg.drawImage(clockImages[animFrame % 2], (GameCanvas.screenWidth - tw) / 2 + 3, 1, Graphics.LEFT | Graphics.TOP);

    }

    public void drawBottomBar(Graphics g, boolean undo) {
        int barImageHeight = barImage.getHeight();
        int barImagesHeight = barImages[0].getHeight();

        drawFrame(g, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, undo);
        g.drawImage(barImage, 0, GameCanvas.screenHeight - barImageHeight, Graphics.LEFT | Graphics.TOP);
        g.drawImage(barImages[0], 13, GameCanvas.screenHeight - barImagesHeight, Graphics.LEFT | Graphics.TOP);
        g.drawImage(barImages[1], GameCanvas.screenWidth - barImages[1].getWidth() - 13, GameCanvas.screenHeight - barImagesHeight,
                Graphics.LEFT | Graphics.TOP);
        g.drawImage(cursorFrames[1], 99, (GameCanvas.screenHeight - barImageHeight / 2), Graphics.LEFT | Graphics.TOP);
        g.drawImage(cursorFrames[3], 118, (GameCanvas.screenHeight - barImageHeight / 2), Graphics.LEFT | Graphics.TOP);
        g.drawImage(helpImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    public void handleStateChange(int opt, int cur) {

        switch (opt) {
        case 0:
            screenState = 45;
            repaint();
            break;
        case 1:
            // The save text is split on ';'. Fields 2 to 4 each start with an entry count,
            // followed by name,value pairs. Example: "2,Sword,5,Shield,3" fills two rows.
            String myStr = new String(gameData.saveData, 0, gameData.saveData.length).trim();
            String str[] = new String[3];
            for (int i = 0; i < 3; i++) {
                /**
                 * 在gameData 内分别放置了３组数据，从左至右分别取出字段２，３，４的值　
                 */
                str[i] = splitField(myStr, i + 2, ";");

                for (int j = 0; j < 10; j++) {
                    applyItemEffect[i][j] = "***";
                    attributeTable[i][j] = "0";
                }
                int sx = Integer.valueOf(splitField(str[i], 1, ",")).intValue();
                System.out.println("sx=" + sx);

                // The tables are 10 wide, so any larger count is cut to 10.
                if (sx > 10) {
                    sx = 10;
                }

                for (int j = 0; j < sx; j++) {
                    applyItemEffect[i][j] = splitField(str[i], 2 + (j * 2), ",");
                    // The literal text "null" is shown as an empty slot.
                    if (applyItemEffect[i][j] != null && applyItemEffect[i][j].compareTo("null") == 0) {
                        applyItemEffect[i][j] = "***";
                    }
                    attributeTable[i][j] = splitField(str[i], 2 + (j * 2) + 1, ",");
                }
                String infoStr = splitField(myStr, 5, ";");
                System.out.println("myStr=" + infoStr);
                infoParts[0] = splitField(infoStr, 1, ",");
                infoParts[1] = splitField(infoStr, 2, ",");
                infoParts[2] = splitField(infoStr, 3, ",");
            }
            screenState = 47;
            break;
        case 3:
        case 101:
            // The flag is set before load, so only the first request loads. Later requests switch
            // to state 46.
            if (GameSave.loaded == false) {
                GameSave.loaded = true;
                gameData.load();
            } else {
                screenState = 46;
            }
            break;
        }

    }

}
