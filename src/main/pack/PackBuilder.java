/*
 * Compiles the text sources listed in pack.txt into an indexed binary pack. main reads pack.txt
 * line by line and turns each language, script, font and picture line into byte blocks. Each block
 * is stored under a 16-bit id in the shared blocks map. Sound lines are written straight to the
 * output folder, and slot rows are collected so one table per slots id can be built after the
 * loop. Last come head.bfc, giving each block's id, offset and size in insertion order, and 0.bfc,
 * the blocks laid end to end.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

// Builds the game's resource pack from the plain text sources in src/main/pack:
// java PackBuilder.java <source folder> <classes folder>
// writes /head.bfc (the index), /0.bfc (the data) and the silent sounds.
public final class PackBuilder
{
    /**
     * Blocks in the order they were put, keyed by id; that order is also their order in 0.bfc.
     */
    private static final Map<Short, byte[]> blocks = new LinkedHashMap<>();
    /**
     * The folder lines reads every source file from; it is set once at the start of main.
     */
    private static File source;

    public static void main (String[] args) throws IOException
    {
        source = new File (args[0]);
        File out = new File (args[1]);
        out.mkdirs();
        List<int[]> slots = new ArrayList<>();
        int[] slotIds = null;
        // Words are split on whitespace, so no name or file name here can hold a space.
        for (String line : lines ("pack.txt")) {
            String[] w = line.split ("\\s+");
            switch (w[0]) {
                case "language":
                    put (id (w[1]), languageTable (w[2]));
                    break;
                case "script":
                    put (id (w[1]), script (w[2]));
                    break;
                case "font":
                    font (w);
                    break;
                case "slots":
                    // A later slots line replaces an earlier one, so only the last list of ids is
                    // used.
                    slotIds = new int[w.length - 1];
                    for (int i = 1; i < w.length; i++) {
                        slotIds[i - 1] = id (w[i]);
                    }
                    break;
                case "slot":
                    // Each slot line is one row whose t-th number goes into the table of the t-th
                    // slots id, so it needs a number for every id.
                    int[] levels = new int[w.length - 1];
                    for (int i = 1; i < w.length; i++) {
                        levels[i - 1] = Integer.parseInt (w[i]);
                    }
                    slots.add (levels);
                    break;
                case "picture":
                    // picture id width height colour makes a solid image in one hex RGB colour,
                    // e.g. picture x 8 4 ff0000 gives an 8x4 red PNG.
                    BufferedImage img = new BufferedImage (Integer.parseInt (w[2]), Integer.parseInt (w[3]), BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = img.createGraphics();
                    g.setColor (new Color (Integer.parseInt (w[4], 16)));
                    g.fillRect (0, 0, img.getWidth(), img.getHeight());
                    g.dispose();
                    put (id (w[1]), png (img));
                    break;
                case "sound":
                    // Sounds become files in the classes folder rather than blocks; a name not
                    // ending in .wav gets the MIDI data.
                    Files.write (new File (out, w[1]).toPath(), w[1].endsWith (".wav") ? silentWav() : silentMidi());
                    break;
                default:
                    throw new IOException ("pack.txt: unknown line: " + line);
            }
        }
        // the slot tables: one s32 a driver in each, and a byte a driver for the sprite group
        for (int t = 0; t < slotIds.length; t++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream (bytes);
            for (int[] levels : slots) {
                // Every table but the last holds one s32 per slot line, and the last holds one
                // byte per line. For example, slots a b c with rows 5 7 2 and 6 8 3 gives a =
                // {5,6} and b = {7,8} as ints and c = {2,3} as bytes.
                if (t < slotIds.length - 1) {
                    data.writeInt (levels[t]);
                }
                else {
                    data.writeByte (levels[t]);
                }
            }
            put ((short) slotIds[t], bytes.toByteArray());
        }
        // head.bfc: u16 count; a block: u16 id, s8 flags, u24 offset, u8 file, u24 size
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream index = new DataOutputStream (head);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // writeShort keeps only the low 16 bits, so a count above 65535 would wrap.
        index.writeShort (blocks.size());
        for (Map.Entry<Short, byte[]> block : blocks.entrySet()) {
            index.writeShort (block.getKey());
            // Flags and the file number are always 0, so every block lives in 0.bfc.
            index.writeByte (0);
            // The offset is the data size so far, so each block starts where the previous one
            // ended.
            writeU24 (index, data.size());
            index.writeByte (0);
            writeU24 (index, block.getValue().length);
            data.write (block.getValue());
        }
        Files.write (new File (out, "head.bfc").toPath(), head.toByteArray());
        Files.write (new File (out, "0.bfc").toPath(), data.toByteArray());
    }

    /**
     * Returns the trimmed lines of a UTF-8 source file, leaving out blank lines and lines starting
     * with #.
     */
    private static List<String> lines (String name) throws IOException
    {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines (new File (source, name).toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.length() > 0 && !line.startsWith ("#")) {
                result.add (line);
            }
        }
        return result;
    }

    private static void put (short id, byte[] data) throws IOException
    {
        // An id already taken stops the build, whether it comes from a repeated number or two
        // names with the same CRC.
        if (blocks.put (id, data) != null) {
            throw new IOException ("two blocks with the id " + id);
        }
    }

    // A number, or a name whose id is BlockFileReader.crc16 of it
    private static short id (String word)
    {
        // A plain number, possibly negative, is the id itself cut to 16 bits: 70000 becomes 4464.
        if (word.matches ("-?\\d+")) {
            return (short) Integer.parseInt (word);
        }
        // Otherwise the id is a CRC-16 with polynomial 0x1021 and start value 0xffff, run over
        // each char as two bytes, high byte first.
        int crc = 0xffff;
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt (i);
            crc = crcStep (crc, (c >> 8) & 0xff);
            crc = crcStep (crc, c & 0xff);
        }
        return (short) crc;
    }

    private static int crcStep (int crc, int b)
    {
        crc ^= b << 8;
        for (int j = 0; j < 8; j++) {
            crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        // Masking keeps the running value in 16 bits between steps, since the shifts above push
        // bits past bit 15.
        return crc & 0xffff;
    }

    private static void writeU24 (DataOutputStream out, int v) throws IOException
    {
        // Offsets and sizes are 24 bits wide, so a value over 0xffffff stops the build.
        if (v > 0xffffff) {
            throw new IOException ("the pack is larger than 16 MB");
        }
        // High byte first, then the low 16 bits: 0x012345 is written as 01 23 45.
        out.writeByte (v >> 16);
        out.writeShort (v);
    }

    // u8 1, u8 blockCount, u16 offset of each block; a block: u16 n, n x (u16 length+1, u16 offset), the strings
    private static byte[] languageTable (String file) throws IOException
    {
        // Keys are block.index, and sorted maps give blocks and strings in numeric order with any
        // gaps easy to fill.
        TreeMap<Integer, TreeMap<Integer, String>> table = new TreeMap<>();
        for (String line : lines (file)) {
            int space = line.indexOf (' ');
            String key = space < 0 ? line : line.substring (0, space);
            // A line with no space is a key with empty text.
            String text = space < 0 ? "" : line.substring (space + 1);
            String[] bi = key.split ("\\.");
            table.computeIfAbsent (Integer.parseInt (bi[0]), b -> new TreeMap<>()).put (Integer.parseInt (bi[1]), text);
        }
        // Blocks run from 0 to the highest number used, and a missing block is written with no
        // strings.
        int blockCount = table.lastKey() + 1;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] offsets = new int[blockCount];
        for (int b = 0; b < blockCount; b++) {
            offsets[b] = body.size();
            TreeMap<Integer, String> strings = table.getOrDefault (b, new TreeMap<>());
            // Indexes run up to the highest one used, with gaps written as empty strings: keys 2.0
            // and 2.3 give n = 4, with 2.1 and 2.2 empty.
            int n = strings.isEmpty() ? 0 : strings.lastKey() + 1;
            ByteArrayOutputStream entries = new ByteArrayOutputStream();
            ByteArrayOutputStream texts = new ByteArrayOutputStream();
            DataOutputStream entryOut = new DataOutputStream (entries);
            for (int i = 0; i < n; i++) {
                byte[] chars = strings.getOrDefault (i, "").getBytes (StandardCharsets.ISO_8859_1);
                // Encoding a character outside Latin-1 yields a replacement byte, so a round trip
                // that changes the text means it can't be stored.
                if (!new String (chars, StandardCharsets.ISO_8859_1).equals (strings.getOrDefault (i, ""))) {
                    throw new IOException (file + ": " + b + "." + i + " is not Latin-1");
                }
                // The length counts the 0 byte written before the characters, and the offset is
                // from the start of the block's texts, so "Hi" then "Yes" gives entries (3,0) and
                // (4,3).
                entryOut.writeShort (chars.length + 1);
                entryOut.writeShort (texts.size());
                texts.write (0);
                texts.write (chars);
            }
            DataOutputStream blockOut = new DataOutputStream (body);
            blockOut.writeShort (n);
            blockOut.write (entries.toByteArray());
            blockOut.write (texts.toByteArray());
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream (result);
        out.writeByte (1);
        // Block count is one byte and offsets are u16, so more than 255 blocks or 64 KB of body
        // would wrap.
        out.writeByte (blockCount);
        for (int offset : offsets) {
            // Offsets are measured from the start of the body, which follows this header.
            out.writeShort (offset);
        }
        out.write (body.toByteArray());
        return result.toByteArray();
    }

    // u8 scene count; a scene: u8 frames, u8 looping, u8 type, s32 size, u8, entry cues, exit cues;
    // a frame: s32 label, s8 left, s8 right, cues; cues: u8 n, n x s32
    private static byte[] script (String file) throws IOException
    {
        // Scene and frame lines are kept as their |-separated fields, and each frame joins the
        // most recent scene.
        List<String[]> scenes = new ArrayList<>();
        List<List<String[]>> frames = new ArrayList<>();
        for (String line : lines (file)) {
            String[] w = line.split ("\\s+", 5);
            if (w[0].equals ("scene")) {
                // Scenes must be numbered 0, 1, 2 in file order, since the output stores no scene
                // number.
                if (Integer.parseInt (w[1]) != scenes.size()) {
                    throw new IOException (file + ": scene " + w[1] + " out of order");
                }
                scenes.add (line.split ("\\|", -1));
                frames.add (new ArrayList<>());
            }
            else {
                frames.get (frames.size() - 1).add (line.split ("\\|", -1));
            }
        }
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream (result);
        out.writeByte (scenes.size());
        for (int s = 0; s < scenes.size(); s++) {
            // Field 0 of a scene line holds its words, and fields 1 and 2 hold the entry and exit
            // cues; the fourth word is written first as looping, then the third as type.
            String[] head = scenes.get (s)[0].trim().split ("\\s+");
            out.writeByte (frames.get (s).size());
            out.writeByte (Integer.parseInt (head[3]));
            out.writeByte (Integer.parseInt (head[2]));
            // Size and the byte after it are always written as 0.
            out.writeInt (0);
            out.writeByte (0);
            cues (out, scenes.get (s)[1]);
            cues (out, scenes.get (s)[2]);
            for (String[] frame : frames.get (s)) {
                String[] w = frame[0].trim().split ("\\s+");
                String[] label = w[1].split ("\\.");
                // Label a.b packs a into the high 16 bits and b into the low 16 bits: 3.7 becomes
                // 0x00030007.
                out.writeInt (Integer.parseInt (label[0]) << 16 | Integer.parseInt (label[1]));
                out.writeByte (Integer.parseInt (w[2]));
                out.writeByte (Integer.parseInt (w[3]));
                cues (out, frame[1]);
            }
        }
        return result.toByteArray();
    }

    private static void cues (DataOutputStream out, String list) throws IOException
    {
        // A blank list writes a count of 0, and more than 255 cues would wrap the u8 count.
        String[] cues = list.trim().isEmpty() ? new String[0] : list.trim().split ("\\s+");
        out.writeByte (cues.length);
        for (String cue : cues) {
            // A cue needs at least two parts: with /0 appended, 5/2 splits to 5, 2, 0 and packs as
            // 0x00050200, while a third part takes the place of the 0.
            String[] p = (cue + "/0").split ("/");
            out.writeInt (Integer.parseInt (p[0]) << 16 | (Integer.parseInt (p[1]) & 0xff) << 8 | (Integer.parseInt (p[2]) & 0xff));
        }
    }

    // A strip of glyphs side by side, a block of u8 advances and one of s16 character codes
    private static void font (String[] w) throws IOException
    {
        // Words 1 to 3 are the block ids, 4 the size, 5 bold or not, 6 the outline hex colour or
        // -, and 7 the fill hex colour.
        Font font = new Font (Font.SANS_SERIF, w[5].equals ("bold") ? Font.BOLD : Font.PLAIN, Integer.parseInt (w[4]));
        boolean outline = !w[6].equals ("-");
        // An outline adds one pixel on each side of a glyph, so the outline drawn one pixel around
        // it stays inside its cell.
        int pad = outline ? 1 : 0;
        FontMetrics metrics = new BufferedImage (1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics (font);
        List<Character> chars = new ArrayList<>();
        // Characters 32 to 126 and 160 to 255, 191 in all, taken in this order by every block.
        for (char c = 32; c < 256; c++) {
            if (c < 127 || c >= 160) {
                chars.add (c);
            }
        }
        int width = 0;
        byte[] advances = new byte[chars.size()];
        ByteArrayOutputStream codes = new ByteArrayOutputStream();
        DataOutputStream codeOut = new DataOutputStream (codes);
        for (int i = 0; i < chars.size(); i++) {
            // Glyphs sit side by side, so each glyph's x is the sum of the advances before it, and
            // the strip width is the sum of all of them.
            advances[i] = (byte) (metrics.charWidth (chars.get (i)) + 2 * pad);
            width += advances[i];
            codeOut.writeShort (chars.get (i));
        }
        int height = metrics.getAscent() + metrics.getDescent() + 2 * pad;
        BufferedImage strip = new BufferedImage (width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        g.setFont (font);
        int x = 0;
        for (int i = 0; i < chars.size(); i++) {
            String s = String.valueOf (chars.get (i));
            int baseline = pad + metrics.getAscent();
            // The outline is the glyph drawn at the nine offsets around its spot, with the fill
            // then drawn on top at the centre.
            if (outline) {
                g.setColor (new Color (Integer.parseInt (w[6], 16)));
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        g.drawString (s, x + pad + dx, baseline + dy);
                    }
                }
            }
            g.setColor (new Color (Integer.parseInt (w[7], 16)));
            g.drawString (s, x + pad, baseline);
            x += advances[i];
        }
        g.dispose();
        // The three blocks share one character order, so entry i of the advances and of the codes
        // describes the i-th cell of the strip.
        put (id (w[1]), png (strip));
        put (id (w[2]), advances);
        put (id (w[3]), codes.toByteArray());
    }

    private static byte[] png (BufferedImage img) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write (img, "png", out);
        return out.toByteArray();
    }

    // A tenth of a second of silence: 8 kHz, 8 bit, mono
    private static byte[] silentWav() throws IOException
    {
        // 800 samples at 8000 a second is a tenth of a second, and at one byte a sample the data
        // is 800 bytes.
        int samples = 800;
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream (result);
        out.writeBytes ("RIFF");
        // DataOutputStream writes big-endian but WAV numbers are little-endian, hence
        // reverseBytes; the RIFF size is the 36 header bytes after it plus the data.
        out.writeInt (Integer.reverseBytes (36 + samples));
        out.writeBytes ("WAVEfmt ");
        out.writeInt (Integer.reverseBytes (16));
        out.writeShort (Short.reverseBytes ((short) 1));
        out.writeShort (Short.reverseBytes ((short) 1));
        out.writeInt (Integer.reverseBytes (8000));
        // Byte rate equals the sample rate because each sample is one byte.
        out.writeInt (Integer.reverseBytes (8000));
        out.writeShort (Short.reverseBytes ((short) 1));
        out.writeShort (Short.reverseBytes ((short) 8));
        out.writeBytes ("data");
        out.writeInt (Integer.reverseBytes (samples));
        for (int i = 0; i < samples; i++) {
            // 0x80 is the midpoint of unsigned 8-bit PCM, so every sample is silence.
            out.writeByte (0x80);
        }
        return result.toByteArray();
    }

    // A MIDI file with one track that holds a tempo and no note
    private static byte[] silentMidi() throws IOException
    {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream (result);
        out.writeBytes ("MThd");
        // MIDI numbers are big-endian and written as they are: header length 6, format 0, one
        // track, 96 ticks a quarter note.
        out.writeInt (6);
        out.writeShort (0);
        out.writeShort (1);
        out.writeShort (96);
        byte[] track = { 0, (byte) 0xff, 0x51, 3, 0x07, (byte) 0xa1, 0x20, 96, (byte) 0xff, 0x2f, 0 };
        out.writeBytes ("MTrk");
        // The chunk length comes from the array, so it stays right if the track bytes change.
        out.writeInt (track.length);
        out.write (track);
        return result.toByteArray();
    }
}
