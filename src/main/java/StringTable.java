/**
 * Reads localised strings from the block whose id is languageId. That block holds several string
 * sub-blocks: loading a whole one fills strings and stringFlags and records it in cachedBlock,
 * while a single-entry read returns a one-element array and leaves the cache alone. Packed ids
 * hold the sub-block in the high 16 bits and the index in the low 16, so 0x00030007 is entry 7 of
 * sub-block 3. setLanguage empties the cache so the next lookup reloads.
 */
public final class StringTable
{
    public static String[] strings;
    public static byte[] stringFlags;
    public static int cachedBlock = -1;
    public static short languageId;

    public static final void setLanguage (short langId)
    {
        clearCache();
        languageId = langId;
    }

    public static final void clearCache()
    {
        strings = null;
        cachedBlock = -1;
    }

    // Loads a whole string block (subIdx < 0) or reads a single entry of it
    public static final String[] loadBlock (int blockId, int subIdx)
    {
        if (subIdx < 0 && blockId == cachedBlock) {
            return strings;
        }
        // selectBlock runs with initPending cleared, and the flag is restored afterwards.
        boolean wasInit = BlockFileReader.initPending;
        BlockFileReader.initPending = false;
        if (!BlockFileReader.selectBlock (languageId)) {
            strings = null;
            stringFlags = null;
        }
        BlockFileReader.initPending = wasInit;
        // Type 1 stores the flag and each character as one byte; any other type uses two.
        int dataType = BlockFileReader.readUByte();
        int totalBlocks = BlockFileReader.readUByte();
        if (blockId >= totalBlocks) {
            return strings;
        }
        BlockFileReader.skipBytes (blockId * 2);
        // The sub-block table has 2-byte entries, each an offset counted from the table's end:
        // skip to this entry, then past the offset plus the entries after it.
        BlockFileReader.skipBytes (BlockFileReader.readUShort() + (totalBlocks - blockId - 1) * 2);
        int totalStrings = BlockFileReader.readUShort();
        int[] lengths = new int[totalStrings];
        if (subIdx < 0) {
            strings = new String[totalStrings];
            stringFlags = new byte[totalStrings];
            cachedBlock = blockId;
            for (int i = 0; i < totalStrings; i++) {
                lengths[i] = BlockFileReader.readUShort();
                BlockFileReader.readUShort();
            }
        }
        else {
            if (subIdx >= totalStrings) {
                return strings;
            }
            BlockFileReader.skipBytes (subIdx * 4);
            lengths[0] = BlockFileReader.readUShort();
            // Each string entry is a length and an offset, 4 bytes in all, and the offset counts
            // from the end of the entry table.
            BlockFileReader.skipBytes (BlockFileReader.readUShort() + (totalStrings - subIdx - 1) * 4);
        }
        for (int i = 0; i < totalStrings; i++) {
            String str;
            // Stored lengths include the flag, so 6 means a flag and 5 characters.
            lengths[i]--;
            char[] chars = new char[lengths[i]];
            byte flags;
            if (dataType == 1) {
                flags = (byte) BlockFileReader.readUByte();
                for (int j = 0; j < lengths[i]; j++) {
                    chars[j] = (char) BlockFileReader.readUByte();
                }
            }
            else {
                flags = (byte) BlockFileReader.readUShort();
                for (int j = 0; j < lengths[i]; j++) {
                    chars[j] = (char) BlockFileReader.readUShort();
                }
            }
            str = String.valueOf (chars);
            if (subIdx >= 0) {
                return new String[] { str };
            }
            stringFlags[i] = flags;
            strings[i] = str;
        }
        return strings;
    }

    public static final String getString (int packed)
    {
        int blockId = packed >> 16;
        if (cachedBlock != blockId) {
            loadBlock (blockId, -1);
        }
        return strings[packed & 0xffff];
    }

    public static final String getRandomString (int packed)
    {
        if (cachedBlock != packed) {
            loadBlock (packed, -1);
        }
        return strings[SeededRandom.nextByte() % strings.length];
    }
}
