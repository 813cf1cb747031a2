/*
 * Tracks which soft-key label images to draw this frame and detects soft-key presses. pickKey or
 * pickKeyFlagged records the left and right image indices; drawSoftKeys draws them at the bottom
 * corners and resets both to -1, so a label shows only in frames where a pick call ran before
 * drawing. initSoftKeys must run before setImage or drawing has any effect.
 */
import javax.microedition.lcdui.Image;

public final class SoftKeys
{
    private static int leftIndex;
    private static int rightIndex;
    public static int[] imageWidths;
    public static int[] imageHeights;
    public static Image[] images;

    public static final int pickKey (int leftKey, int rightKey)
    {
        leftIndex = leftKey;
        rightIndex = rightKey;
        // A press counts only in the frame its bit is in keysPressed but not keysHeld; left is
        // tested first, so it wins when both fire.
        if ((MainCanvas.keysPressed & 0x800) > 0 && (MainCanvas.keysHeld & 0x800) == 0) {
            return leftKey;
        }
        if ((MainCanvas.keysPressed & 0x1000) > 0 && (MainCanvas.keysHeld & 0x1000) == 0) {
            return rightKey;
        }
        return -1;
    }

    public static final int pickKeyFlagged (int leftKey, int rightKey, boolean flagActive)
    {
        leftIndex = leftKey;
        rightIndex = rightKey;
        if ((MainCanvas.keysPressed & 0x800) > 0 && (MainCanvas.keysHeld & 0x800) == 0) {
            return leftKey;
        }
        if ((MainCanvas.keysPressed & 0x1000) > 0 && (MainCanvas.keysHeld & 0x1000) == 0) {
            return rightKey;
        }
        // Bit 0x1 is an extra trigger for the left key, only when flagged and the left index is
        // not negative.
        if (flagActive && leftKey >= 0 && (MainCanvas.keysPressed & 0x1) > 0 && (MainCanvas.keysHeld & 0x1) == 0) {
            return leftKey;
        }
        return -1;
    }

    public static final void drawSoftKeys()
    {
        if (images == null) {
            return;
        }
        if (leftIndex > -1) {
            Graphics.drawImage (images[leftIndex], 3, 317 - imageHeights[leftIndex], 0);
            leftIndex = -1;
        }
        if (rightIndex > -1) {
            // The right label is right-aligned to x 237, and both labels sit on a bottom edge of y
            // 317.
            Graphics.drawImage (images[rightIndex], 237 - imageWidths[rightIndex], 317 - imageHeights[rightIndex], 0);
            rightIndex = -1;
        }
    }

    public static final void initSoftKeys()
    {
        clearSoftKeys();
        images = new Image[3];
        imageWidths = new int[3];
        imageHeights = new int[3];
        leftIndex = -1;
        rightIndex = -1;
    }

    public static final void setImage (int idx, Image img)
    {
        if (images == null) {
            return;
        }
        if (idx < 0 || idx >= images.length) {
            return;
        }
        images[idx] = img;
        imageWidths[idx] = img.getWidth();
        imageHeights[idx] = img.getHeight();
    }

    public static final void clearSoftKeys()
    {
        images = null;
        imageWidths = null;
        imageHeights = null;
    }
}
