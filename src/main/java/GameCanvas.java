/*
 * Full-screen canvas that keeps process-wide settings in static fields: default screen size, the
 * transparency key colour, a shared font, a random source and four sound players, which stopSound
 * halts when set. Its two image helpers turn sheets into frames with transparency: cropImage cuts
 * one rectangle and splitFrames cuts a grid of equal frames in row order. Both read the pixels
 * back as ARGB, replace every pixel equal to transparentColor with fully transparent 0 and build a
 * new alpha image. paint draws nothing.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Compared with ARGB values from getRGB, where -1 is 0xFFFFFFFF, opaque white.
     */
    public static int transparentColor = -1;
    public static int frameCounter = 0;
    public static boolean effectsEnabled = true;
    public static final Font font;

    static {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
    public static Random random = new Random();
    public static SoundPlayer supportSpellSound;
    public static SoundPlayer attackSpellSound;
    public static SoundPlayer killSound;
    public static SoundPlayer bgMusic;

    public GameCanvas() {
        setFullScreenMode(true);
    }

    /**
     * Each player is checked for null, so this can run before any sound is created.
     */
    public void stopSound() {
        if (bgMusic != null) {
            bgMusic.stop();
        }
        if (supportSpellSound != null) {
            supportSpellSound.stop();
        }
        if (attackSpellSound != null) {
            attackSpellSound.stop();
        }
        if (killSound != null) {
            killSound.stop();
        }
    }

    public void paint(Graphics graphics) {
    }

    public Image cropImage(Image image, int top_x, int top_y, int out_image_width, int out_image_height) {
        // A new mutable image starts filled with white, so any part of the crop outside the source
        // also matches the default transparentColor.
        Image out_image = Image.createImage(out_image_width, out_image_height);
        Graphics g = out_image.getGraphics();
        g.drawImage(image, top_x * -1, top_y * -1,
                Graphics.LEFT | Graphics.TOP);

        int[] data = new int[out_image_width * out_image_height];
        out_image.getRGB(data, 0, out_image_width, 0, 0, out_image_width, out_image_height);


        //clear pixels
        {
            // The scan is unrolled by 10 over the largest multiple of 10 not above the length, and
            // the second loop covers the rest, e.g. a 16 by 39 crop has 624 pixels: 620 in the
            // unrolled loop and 4 after.
            int len = data.length / 10 * 10;
            for (int i = len - 1; i >= 0;) {
                if (data[i] == transparentColor) {
                    data[i] = 0x00000000;
                } i--;
                if (data[i] == transparentColor) {
                    data[i] = 0x00000000;
                } i--;
                if (data[i] == transparentColor) {
                    data[i] = 0x00000000;
                } i--;
                if (data[i] == transparentColor) {
                    data[i] = 0x00000000;
                } i--;
                if (data[i] == transparentColor) {
                    data[i] = 0x00000000;
                } i--;
                if (data[i] == transparentColor) {
                    data[i] = 0x00000000;
                } i--;
                if (data[i] == transparentColor) {
                    data[i] = 0x00000000;
                } i--;
                if (data[i] == transparentColor) {
                    data[i] = 0x00000000;
                } i--;
                if (data[i] == transparentColor) {
                    data[i] = 0x00000000;
                } i--;
                if (data[i] == transparentColor) {
                    data[i] = 0x00000000;
                } i--;
            }
            for (int i = data.length - 1; i >= len; i--) {
                if (data[i] == transparentColor) {
                    data[i] = 0x00000000;
                }
            }
        }

        // Passing true for alpha keeps the zeroed pixels transparent.
        out_image = Image.createRGBImage(data, out_image_width, out_image_height, true);
        return out_image;
    }

    public Image[] splitFrames(Image image, int out_image_width, int out_image_height) {

        // A null source yields null rather than an empty array.
        if (image == null) {
            return null;
        }
        Image[] retImages = null;
        int top_x = 0;

        int image_width = image.getWidth();
        int image_height = image.getHeight();

        // Only whole frames count, e.g. a 100 by 90 image cut into 45 by 45 gives 2 * 2 = 4. When
        // row_width is 0, frames is 0 too, so the loop never divides by it.
        int frames = (image_width / out_image_width) * (image_height / out_image_height);
        retImages = new Image[frames];


        int[] rgb_array = new int[out_image_width * out_image_height];
        Image tmpImage = Image.createImage(out_image_width, out_image_height);
        // One buffer image and pixel array serve every frame; each pass refills white before
        // drawing, so areas the source does not cover also match the default transparentColor.
        Graphics g = tmpImage.getGraphics();
        g.setColor(16777215);//white
        int len = rgb_array.length / 10 * 10;
        // Only whole columns are walked, so a leftover strip on the right is never cut.
        int row_width = image_width / out_image_width * out_image_width;

        for (int i = 0; i < frames; i++) {
            // top_x goes 0, -w, -2w, and so on. Java % and / keep the sign, so the walk goes row
            // by row over the whole columns only. E.g. a 100-wide image with w = 45 draws frame 1
            // at (-45, 0) and frame 2 at (0, -h).
            int top_positionx = top_x % row_width;
            int top_positiony = (top_x / row_width) * out_image_height;
            g.fillRect(0, 0, out_image_width, out_image_height);
            g.drawImage(image, top_positionx, top_positiony, Graphics.LEFT | Graphics.TOP);
            tmpImage.getRGB(rgb_array, 0, out_image_width, 0, 0, out_image_width, out_image_height);

            for (int j = len - 1; j >= 0;) {
                if (rgb_array[j] == transparentColor) {
                    rgb_array[j] = 0x00000000;
                }
                j--;
                if (rgb_array[j] == transparentColor) {
                    rgb_array[j] = 0x00000000;
                }
                j--;
                if (rgb_array[j] == transparentColor) {
                    rgb_array[j] = 0x00000000;
                }
                j--;
                if (rgb_array[j] == transparentColor) {
                    rgb_array[j] = 0x00000000;
                }
                j--;
                if (rgb_array[j] == transparentColor) {
                    rgb_array[j] = 0x00000000;
                }
                j--;
                if (rgb_array[j] == transparentColor) {
                    rgb_array[j] = 0x00000000;
                }
                j--;
                if (rgb_array[j] == transparentColor) {
                    rgb_array[j] = 0x00000000;
                }
                j--;
                if (rgb_array[j] == transparentColor) {
                    rgb_array[j] = 0x00000000;
                }
                j--;
                if (rgb_array[j] == transparentColor) {
                    rgb_array[j] = 0x00000000;
                }
                j--;
                if (rgb_array[j] == transparentColor) {
                    rgb_array[j] = 0x00000000;
                }
                j--;
            }
            for (int j = rgb_array.length - 1; j >= len; j--) {
                if (rgb_array[j] == transparentColor) {
                    rgb_array[j] = 0x00000000;
                }
            }
            retImages[i] = Image.createRGBImage(rgb_array, out_image_width, out_image_height, true);

            top_x -= out_image_width;
        }
        return retImages;
    }
}
