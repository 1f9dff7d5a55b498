import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Animated sprite read from a .sprite resource: one line per action,
// "anchorX anchorY width height" then "x,y" of each frame cut from the image;
// draw(g, x, y) puts the frame's anchor point at x, y
public final class Sprite {
    public int posX;
    public int posY;
    // Index of the action's last frame, where play() stops
    public int frameCount;
    private Image image;
    private int[][] actions;
    private int action;
    private int frame;
    private int mode;

    public Sprite(String resource, Image image) {
        this.image = image;
        Vector lines = new Vector();
        Vector numbers = new Vector();
        try {
            InputStream is = getClass().getResourceAsStream(resource);
            int value = -1;
            int c;
            do {
                c = is.read();
                if (c >= '0' && c <= '9') {
                    value = (value < 0 ? 0 : value * 10) + c - '0';
                } else {
                    if (value >= 0) {
                        numbers.addElement(new Integer(value));
                    }
                    value = -1;
                    if ((c == '\n' || c < 0) && numbers.size() > 0) {
                        int[] line = new int[numbers.size()];
                        for (int i = 0; i < line.length; i++) {
                            line[i] = ((Integer) numbers.elementAt(i)).intValue();
                        }
                        lines.addElement(line);
                        numbers.removeAllElements();
                    }
                }
            } while (c >= 0);
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        actions = new int[lines.size()][];
        lines.copyInto(actions);
        setAction(0);
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    // mode is a transform of lcdui.game.Sprite: 2 draws the frame mirrored, leftwards of x
    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void draw(Graphics g, int x, int y) {
        int[] a = actions[action];
        g.drawRegion(image, a[4 + frame * 2], a[5 + frame * 2], a[2], a[3], mode,
                mode == 0 ? x - a[0] : x + a[0] - a[2], y - a[1], Graphics.TOP | Graphics.LEFT);
    }

    public final void setAction(int n) {
        action = n;
        frame = 0;
        frameCount = (actions[n].length - 4) / 2 - 1;
    }

    public final int getAction() {
        return action;
    }

    public final void setFrame(int n) {
        frame = n;
    }

    public final int getFrame() {
        return frame;
    }

    public final void nextFrame() {
        frame = frame < frameCount ? frame + 1 : 0;
    }

    public final void play() {
        if (frame < frameCount) {
            frame++;
        }
    }

    public final void stop() {
        if (frame > 0) {
            frame--;
        }
    }
}
