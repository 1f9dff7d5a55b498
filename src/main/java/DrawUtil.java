/*
 * Stateless drawing helpers over the MIDP Graphics API; each sets the color it needs or saves and
 * restores the clip around its work. The clipped variants cut one cell out of a larger image by
 * narrowing the clip to the destination and shifting the whole image so the wanted cell lands
 * there. The transformed variants pass a one-byte code through transformFor into drawRegion, and
 * drawNumber repeats drawImageClipped once per digit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing helpers for lines, rectangles, text and images
public final class DrawUtil {

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2,
            int color) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    public static void drawRect(Graphics g, int x, int y, int width, int height,
            int color) {
        g.setColor(color);
        g.drawRect(x, y, width, height);
    }

    public static void fillRect(Graphics g, int x, int y, int width, int height,
            int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static void drawText(Graphics g, String str, int x, int y, int color,
            int anchor) {
        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Four copies offset one pixel left, right, down and up in the outline color come first, so
     * the fill-color copy drawn last sits on top of them.
     */
    public static void drawOutlinedText(Graphics g, String str, int x, int y,
            int fillColor, int outlineColor, int anchor) {
        g.setColor(outlineColor);
        g.drawString(str, x + 1, y, anchor);
        g.drawString(str, x - 1, y, anchor);
        g.drawString(str, x, y + 1, anchor);
        g.drawString(str, x, y - 1, anchor);
        g.setColor(fillColor);
        g.drawString(str, x, y, anchor);
    }

    public static void drawImage(Graphics g, Image img, int x, int y) {
        if (img != null) {
            // MIDP treats anchor 0 as TOP|LEFT.
            g.drawImage(img, x, y, 0);
        }
    }

    public static void drawImageClipped(Graphics g, Image img, int dstX,
            int dstY, int sx, int sy, int sw, int sh) {
        if (img != null && sw > 0 && sh > 0) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // setClip replaces rather than intersects the current clip, and the saved clip is put
            // back right after the draw. Drawing cell sx=20, sy=0 at (50,10) places the image at
            // (30,10), so image column 20 falls on x=50 and the clip hides the rest.
            g.setClip(dstX, dstY, sw, sh);
            g.drawImage(img, dstX - sx, dstY - sy, 0);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Maps codes 1 to 7 onto drawRegion transform values, a permutation of 1 to 7; any other code,
     * including 0, gives 0, which drawRegion treats as no transform.
     */
    private static int transformFor(int which) {
        switch (which) {
            case 1:
                return 5;
            case 2:
                return 3;
            case 3:
                return 6;
            case 4:
                return 2;
            case 5:
                return 4;
            case 6:
                return 1;
            case 7:
                return 7;
        }
        return 0;
    }

    public static void drawImageTransformed(Graphics g, Image img, int dstX,
            int dstY, byte transform) {
        if (img != null) {
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                    transformFor(transform), dstX, dstY, 0);
        }
    }

    public static void drawImageClippedTransformed(Graphics g, Image img,
            int dstX, int dstY, int sx, int sy, int sw, int sh, byte transform) {
        if (img != null && sw > 0 && sh > 0) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            int srcX = 0;
            int srcY = 0;
            // Picks the source rectangle for each code; cases 1 and 3 swap sw and sh so the clip
            // matches the rotated output size. For code 2 with image width 100, sx 20 and sw 30,
            // srcX is 100 - 30 - 20 = 50, the mirrored position of that cell.
            switch (transform) {
                case 2:
                    srcX = img.getWidth() - sw - sx;
                    srcY = img.getHeight() - sh;
                    break;
                case 4:
                    srcX = img.getWidth() - sw - sx;
                    srcY = 0;
                    break;
                case 1:
                    srcY = img.getHeight() - sw;
                    int t = sh;
                    sh = sw;
                    sw = t;
                    break;
                case 3:
                    srcX = img.getWidth() - sh;
                    srcY = img.getHeight() - sw;
                    int t2 = sw;
                    sw = sh;
                    sh = t2;
                    break;
                case 5:
                    srcY = sx;
                    break;
                case 6:
                    srcX = sx;
                    srcY = img.getHeight() - sh;
                    break;
                case 7:
                    srcX = img.getHeight() - sh;
                    srcY = img.getWidth() - sw - sx;
                    break;
            }
            g.setClip(dstX, dstY, sw, sh);
            g.drawRegion(img, srcX, srcY, sw, sh, transformFor(transform), dstX,
                    dstY, 0);
            g.setClip(clipX, clipY, clipW, clipH);
        }
    }

    // Draws the digits of |value| from a horizontal digit strip, left to right
    public static void drawNumber(Graphics g, Image img, int value, int x,
            int y, int digitWidth, int digitHeight, int spacing,
            boolean alignLeft, int altSpacing) {
        // Math.abs drops the sign; for 305 the digit 3 is cut from x = 3 * digitWidth of the
        // strip, and x moves right by digitWidth + spacing after each digit.
        String digits = Integer.toString(Math.abs(value));
        for (int i = 0; i < digits.length(); i++) {
            drawImageClipped(g, img, x, y, (digits.charAt(i) - '0') * digitWidth,
                    0, digitWidth, digitHeight);
            x += digitWidth + spacing;
        }
    }

}
