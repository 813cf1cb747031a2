/**
 * Loads a table of sequences from a block and runs a cursor over the entries of the selected one.
 * Each entry carries a packed string id, two soft-key image indices, an int array of packed cues
 * and an enabled flag; the cursor and the index-based accessors skip disabled entries and count
 * only enabled ones. selectSequence must run before the cursor and accessors are used, since they
 * all read currentSequence. Packed cues hold a channel in bits 16-23, an event in bits 8-15 and a
 * signed argument in bits 0-7.
 */
public final class SpriteSequences
{
    /**
     * The last sequence selected, so reselecting it keeps the cursor where it was.
     */
    public static int lastSequence;
    public static int currentSequence;
    public static int frameCursor;
    public static int[][][] frameParts;
    public static int[][][] sceneCues;
    public static int[][] frameIds;
    public static boolean[][] frameEnabled;
    public static byte[][] frameX;
    public static byte[][] frameY;
    public static int[] sequenceTypes;
    public static int[] sequenceSizes;
    public static boolean[] sequenceLooping;

    /**
     * Returns the raw index of the n-th enabled entry, counting from 0, or -1 when there are
     * fewer: with flags true, false, true, true, n = 1 gives 2.
     */
    public static final int findEnabledFrame (int n)
    {
        int k = 0;
        int l = frameEnabled[currentSequence].length;
        for (int i = 0; i < l; i++) {
            if (frameEnabled[currentSequence][i]) {
                if (k >= n) {
                    return i;
                }
                k++;
            }
        }
        return -1;
    }

    /**
     * Inverse of findEnabledFrame: counts enabled entries below maxIdx, so with the same flags,
     * maxIdx 3 gives 2.
     */
    public static final int countEnabledBefore (int maxIdx)
    {
        int cnt = 0;
        for (int k = 0; k < maxIdx; k++) {
            if (frameEnabled[currentSequence][k]) {
                cnt++;
            }
        }
        return cnt;
    }

    public static final int[] getEntryCues (int seqIdx)
    {
        return sceneCues[seqIdx][0];
    }

    public static final int[] getExitCues (int seqIdx)
    {
        return sceneCues[seqIdx][1];
    }

    public static final void selectSequence (int seqIdx)
    {
        currentSequence = seqIdx;
        if (lastSequence != currentSequence) {
            frameCursor = findEnabledFrame (0);
        }
        lastSequence = currentSequence;
        // Preloads the string block named in the high 16 bits of the first entry's id.
        StringTable.loadBlock (frameIds[currentSequence][0] >> 16, -1);
    }

    // Moves the cursor on key presses and returns the data of the chosen entry, or null
    public static final int[] getKeyFrame()
    {
        if ((MainCanvas.keysPressed & 0x40) > 0 && (MainCanvas.keysHeld & 0x40) == 0) {
            int old = frameCursor;
            do {
                frameCursor++;
                // Stepping past either end restores the starting position, so the cursor stops
                // there instead of wrapping.
                if (frameCursor >= frameIds[currentSequence].length) {
                    frameCursor = old;
                }
            }
            while (!frameEnabled[currentSequence][frameCursor]);
        }
        if ((MainCanvas.keysPressed & 0x20) > 0 && (MainCanvas.keysHeld & 0x20) == 0) {
            int old = frameCursor;
            do {
                frameCursor--;
                if (frameCursor < 0) {
                    frameCursor = old;
                }
            }
            while (!frameEnabled[currentSequence][frameCursor]);
        }
        byte xVal = frameX[currentSequence][frameCursor];
        byte yVal = frameY[currentSequence][frameCursor];
        int key = SoftKeys.pickKeyFlagged (xVal, yVal, true);
        if (key == xVal && key != -1) {
            return frameParts[currentSequence][frameCursor];
        }
        if (key == yVal && key != -1) {
            // The right key yields one cue with channel 1, the sequence type as event and argument
            // 0; type 3 gives 66304.
            return new int[] { 65536 + (sequenceTypes[currentSequence] << 8) };
        }
        if ((MainCanvas.keysPressed & 0x10) > 0 && (MainCanvas.keysHeld & 0x10) == 0) {
            for (int k = 0; k < frameParts[currentSequence][frameCursor].length; k++) {
                // 131072 is channel 2: the first such cue is returned with its argument set to 1,
                // so 0x020500 becomes 0x020501.
                if ((frameParts[currentSequence][frameCursor][k] & 0xff0000) == 131072) {
                    return new int[] { (frameParts[currentSequence][frameCursor][k] & 0xffff00) + 1 };
                }
            }
        }
        if ((MainCanvas.keysPressed & 0x8) > 0 && (MainCanvas.keysHeld & 0x8) == 0) {
            for (int k = 0; k < frameParts[currentSequence][frameCursor].length; k++) {
                if ((frameParts[currentSequence][frameCursor][k] & 0xff0000) == 131072) {
                    // Same search, but with argument 255, which cueArg reads as -1.
                    return new int[] { (frameParts[currentSequence][frameCursor][k] & 0xffff00) + 255 };
                }
            }
        }
        return null;
    }

    public static final boolean isLooping()
    {
        return sequenceLooping[currentSequence];
    }

    public static final int getCurrentIndex()
    {
        return countEnabledBefore (frameCursor);
    }

    public static final void setCursor (int idx)
    {
        frameCursor = findEnabledFrame (idx);
    }

    public static final int getFrameCount()
    {
        return countEnabledBefore (frameIds[currentSequence].length);
    }

    public static final String getLabel (int idx)
    {
        int adjusted = findEnabledFrame (idx);
        // An index with no matching enabled entry gives an empty label.
        if (adjusted < 0 || adjusted >= frameIds[currentSequence].length) {
            return "";
        }
        return StringTable.getString (frameIds[currentSequence][adjusted]);
    }

    public static final int[] getFrameData (int idx)
    {
        int adjusted = findEnabledFrame (idx);
        return frameParts[currentSequence][adjusted];
    }

    public static final int cueChannel (int cue)
    {
        return (cue & 0xff0000) >> 16;
    }

    public static final int cueEvent (int cue)
    {
        return (cue & 0xff00) >> 8;
    }

    public static final int cueArg (int cue)
    {
        int val = cue & 0xff;
        // Arguments above 127 fold to 254 minus the value: 255 gives -1, 200 gives 54.
        if (val > 127) {
            val = 254 - val;
        }
        return val;
    }

    /**
     * Block layout is a count byte followed by each sequence in order, so counts stay within 255.
     */
    public static final void loadSequences (short blockId)
    {
        BlockFileReader.selectBlock (blockId);
        int count = BlockFileReader.readUByte();
        frameParts = new int[count][][];
        sceneCues = new int[count][][];
        frameIds = new int[count][];
        frameX = new byte[count][];
        frameY = new byte[count][];
        sequenceTypes = new int[count];
        sequenceSizes = new int[count];
        sequenceLooping = new boolean[count];
        frameEnabled = new boolean[count][];
        for (int i = 0; i < count; i++) {
            loadSequence (i);
        }
    }

    private static void loadSequence (int idx)
    {
        // Per sequence: entry count, looping flag (1 means true), type, an int size, one ignored
        // byte, entry and exit cue arrays, then for each entry its id, two signed index bytes and
        // its cue array. Every entry starts enabled.
        int numFrames = BlockFileReader.readUByte();
        frameParts[idx] = new int[numFrames][];
        frameIds[idx] = new int[numFrames];
        frameX[idx] = new byte[numFrames];
        frameY[idx] = new byte[numFrames];
        frameEnabled[idx] = new boolean[numFrames];
        sequenceLooping[idx] = BlockFileReader.readUByte() == 1;
        sequenceTypes[idx] = BlockFileReader.readUByte();
        sequenceSizes[idx] = BlockFileReader.readInt();
        BlockFileReader.readUByte();
        sceneCues[idx] = new int[2][];
        sceneCues[idx][0] = readIntArray();
        sceneCues[idx][1] = readIntArray();
        for (int i = 0; i < numFrames; i++) {
            frameIds[idx][i] = BlockFileReader.readInt();
            frameX[idx][i] = BlockFileReader.readByte();
            frameY[idx][i] = BlockFileReader.readByte();
            frameParts[idx][i] = readIntArray();
            frameEnabled[idx][i] = true;
        }
    }

    private static int[] readIntArray()
    {
        // Each array carries an unsigned byte length followed by that many ints.
        int len = BlockFileReader.readUByte();
        int[] arr = new int[len];
        for (int i = 0; i < len; i++) {
            arr[i] = BlockFileReader.readInt();
        }
        return arr;
    }
}
