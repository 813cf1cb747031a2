/*
 * Turns key events into bit masks and draws an off-screen 240x320 image full screen. Key callbacks
 * set and clear bits in static fields under the class lock, and latchKeys turns those bits into a
 * snapshot that holds until the next latch. init must come first: it publishes the canvas and
 * surface through Graphics, then starts the game thread.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// The full-screen canvas: it shows Graphics.surface and keeps the key bits.
public final class MainCanvas
extends Canvas
implements Runnable
{
    public static int keyState;
    public static int keysPressed;
    public static int keysHeld;
    // keys pressed since the last latch, so that a tap shorter than a frame still counts
    private static int keysTapped;
    private PMMIDlet midlet;

    public MainCanvas()
    {
        setFullScreenMode (true);
    }

    public final void init (PMMIDlet m) throws IOException
    {
        midlet = m;
        Graphics.instance = this;
        Graphics.surface = Image.createImage (240, 320);
        new Thread (this).start();
    }

    public final void run()
    {
        MainMenu.startGame();
        midlet.exitApp();
    }

    static final synchronized void latchKeys()
    {
        keysHeld = keysPressed;
        // A key pressed and released between latches is gone from keyState but still in
        // keysTapped, so it shows in keysPressed for one latch; keysHeld keeps the previous
        // latch's value.
        keysPressed = keyState | keysTapped;
        keysTapped = 0;
    }

    private final int keyMask (int keyCode)
    {
        switch (keyCode) {
            case -6:
                return 0x800;
            case -7:
                // Sets the 0x4 bit that -8 also sets, plus one bit of its own.
                return 0x1000 | 0x4;
            case -8:
                return 0x4;
            case KEY_NUM5:
                return 0x1;
            case KEY_NUM4:
                return 0x8;
            case KEY_NUM6:
                return 0x10;
            case KEY_NUM2:
                return 0x20;
            case KEY_NUM8:
                return 0x40;
        }
        int action;
        try {
            // Codes not listed above fall back to the game action; an invalid code throws and maps
            // to no bit.
            action = getGameAction (keyCode);
        }
        catch (Exception e) {
            return 0;
        }
        switch (action) {
            case FIRE:
                return 0x1;
            case LEFT:
                return 0x8;
            case RIGHT:
                return 0x10;
            case UP:
                return 0x20;
            case DOWN:
                return 0x40;
        }
        return 0;
    }

    protected final void keyPressed (int keyCode)
    {
        int mask = keyMask (keyCode);
        synchronized (MainCanvas.class) {
            keyState |= mask;
            keysTapped |= mask;
        }
    }

    protected final void keyReleased (int keyCode)
    {
        int mask = keyMask (keyCode);
        synchronized (MainCanvas.class) {
            // keysTapped is left alone so a press shorter than a frame still counts at the next
            // latch.
            keyState &= ~mask;
        }
    }

    protected final void paint (javax.microedition.lcdui.Graphics g)
    {
        Busy.active = true;
        g.drawImage (Graphics.surface, 0, 0, 0);
        Busy.active = false;
    }
}
