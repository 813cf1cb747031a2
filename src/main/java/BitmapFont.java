/*
 * Keeps bitmap fonts in parallel static arrays indexed by font number, each font being one glyph
 * image plus 256-entry character tables. allocateFonts must run first to size every array;
 * loadFont then fills one slot from block data, and the measuring methods read it. When a slot's
 * advance table is null, measureWidth and fitCharsWidth use fixed-width arithmetic from
 * glyphWidths and spacings.
 */
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    public static int[] spacings;
    public static int[] glyphWidths;
    public static int[] glyphHeights;
    public static Image[] glyphImages;
    public static int[] ascents;
    public static short[][] glyphOffsets;
    public static byte[][] glyphAdvances;
    public static short[][] charToGlyph;

    public static final void allocateFonts (int i)
    {
        charToGlyph = new short[i][];
        glyphWidths = new int[i];
        glyphHeights = new int[i];
        spacings = new int[i];
        glyphImages = new Image[i];
        ascents = new int[i];
        glyphOffsets = new short[i][];
        glyphAdvances = new byte[i][];
    }

    public static final void loadFont (int idx, short imgId, short imgPaletteId, short advBlockId, byte defAdv, short charBlockId, int spacing, int ascent)
    {
        charToGlyph[idx] = new short[256];
        glyphAdvances[idx] = new byte[256];
        byte[] advances = BlockFileReader.readBlock (advBlockId);
        short[] charIds = BlockFileReader.readShortBlock (charBlockId);
        int glyphCount = charIds.length;
        glyphImages[idx] = ImageLoader.loadImageRecord (imgId, imgPaletteId);
        glyphOffsets[idx] = new short[glyphCount];
        int curOffset = 0;
        int rowHeight = 1;
        // Characters not in the font map to no glyph and the default advance;
        // characters above 255 are read as code 0, which no font holds
        for (short ch = 0; ch < 256; ch++) {
            charToGlyph[idx][ch] = -1;
            glyphAdvances[idx][ch] = defAdv;
        }
        // Character ids must lie in 0..255, and a repeated id keeps the later glyph. Offsets are
        // running sums of advances: advances 4, 5, 3 give offsets 0, 4, 9.
        for (short i = 0; i < glyphCount; i++) {
            short c = charIds[i];
            charToGlyph[idx][c] = i;
            glyphAdvances[idx][c] = advances[i];
            glyphOffsets[idx][i] = (short) (curOffset);
            curOffset += advances[i];
        }
        glyphHeights[idx] = glyphImages[idx].getHeight() / rowHeight;
        // With rowHeight 1 the height is the whole image height, and the cell width treats the
        // image as one row of equal glyphs: 120 pixels and 20 glyphs give 6.
        glyphWidths[idx] = glyphImages[idx].getWidth() / glyphCount;
        spacings[idx] = spacing;
        ascents[idx] = ascent;
    }

    public static final int measureWidth (String str, int idx)
    {
        if (glyphAdvances[idx] == null) {
            // Fixed-width case: n cells of width plus spacing, minus the spacing after the last; 3
            // characters at width 6, spacing 1 give 20.
            return str.length() * (glyphWidths[idx] + spacings[idx]) - spacings[idx];
        }
        int totalWidth = 0;
        int length = str.length();
        for (int i = 0; i < length; i++) {
            char ch = str.charAt (i);
            totalWidth += glyphAdvances[idx][ch < 256 ? ch : 0];
        }
        totalWidth += (length - 1) * spacings[idx];
        return totalWidth;
    }

    public static final int columnAt (int pixelX, int idx)
    {
        // Adding one spacing lets the last cell fit without a trailing gap: width 7, spacing 1 and
        // 15 pixels give (15+1)/8 = 2.
        return (pixelX + spacings[idx]) / (glyphWidths[idx] + spacings[idx]);
    }

    // Counts how many characters from startCol fit into maxWidth pixels
    public static final int fitCharsWidth (int maxWidth, int idx, String text, int startCol)
    {
        if (glyphAdvances[idx] == null) {
            return columnAt (maxWidth, idx);
        }
        int length = text.length();
        int col;
        int remaining = maxWidth;
        // Each advance is charged before the check and spacing after it. With 10 pixels, advances
        // 4 and spacing 1, the remainder runs 6, 5, 1, 0, then -4, so the result is 2.
        for (col = startCol; col < length; col++) {
            char ch = text.charAt (col);
            if (ch < 0) {
                return col - startCol + 1;
            }
            remaining -= glyphAdvances[idx][ch < 256 ? ch : 0];
            if (remaining < 0) {
                break;
            }
            remaining -= spacings[idx];
        }
        return col - startCol;
    }
}
