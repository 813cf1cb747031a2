/*
 * Turns image blocks into Images. A block that already starts with a PNG signature is decoded as
 * is; otherwise its PNG is reassembled from its own bytes, a header template block fetched once
 * and cached, and a palette block. readHeader must run before the assembly, because it leaves the
 * palette fields in static state that buildImageBytes consumes and then drops.
 */
import javax.microedition.lcdui.Image;

public final class ImageLoader
{
    private static byte[] headerTemplate;
    private static int flagBits;
    private static int paletteSize;
    private static int dataLength;
    private static byte[] paletteBytes;

    // Rebuilds a complete PNG from stripped image data, a header template block and a palette block
    public static final byte[] buildImageBytes (byte[] raw, short paletteBlockId)
    {
        if (headerTemplate == null) {
            headerTemplate = BlockFileReader.getBlock ((short) -8473);
        }
        readHeader (paletteBlockId);
        if ((raw[0] & 0x03) != 0x03) {
            return null;
        }
        // The first 18 bytes of stripped data form a header and the rest is image data. Sizes:
        // signature plus IHDR 33, PLTE 12 plus the palette, an optional 13-byte chunk, IDAT 12
        // plus data plus 4, IEND 12. So 16 colours and 100 data bytes give 33+60+116+12 = 221.
        int compLen = raw.length - 18;
        byte[] result = new byte[33 + (12 + paletteSize * 3) + 13 * (flagBits & 0x01) + (12 + compLen + 4) + 12];
        int pos = 0;
        System.arraycopy (headerTemplate, 0, result, 0, 29);
        // Raw bytes 2-5 become the low halves of the IHDR width and height, and bytes 6-9 become
        // its CRC.
        result[18] = raw[2];
        result[19] = raw[3];
        result[22] = raw[4];
        result[23] = raw[5];
        result[29] = raw[6];
        result[30] = raw[7];
        result[31] = raw[8];
        result[32] = raw[9];
        System.arraycopy (toBigEndian (paletteSize * 3), 0, result, 33, 4);
        result[37] = headerTemplate[42];
        result[38] = headerTemplate[43];
        result[39] = headerTemplate[44];
        result[40] = headerTemplate[45];
        System.arraycopy (paletteBytes, 0, result, 41, paletteBytes.length);
        pos += (41 + paletteBytes.length);
        // The palette block's int is written where PNG puts the PLTE CRC.
        System.arraycopy (toBigEndian (dataLength), 0, result, pos, 4);
        pos += 4;
        if ((flagBits & 0x01) == 1) {
            System.arraycopy (headerTemplate, 29, result, pos, 13);
            pos += 13;
        }
        System.arraycopy (toBigEndian (compLen + 4), 0, result, pos, 4);
        System.arraycopy (headerTemplate, 46, result, pos + 4, 4);
        System.arraycopy (raw, 18, result, pos + 8, compLen);
        // Raw bytes 14-17 end the IDAT data, which is why its length is compLen plus 4, and bytes
        // 10-13 become the IDAT CRC.
        System.arraycopy (raw, 14, result, pos + 8 + compLen, 4);
        System.arraycopy (raw, 10, result, pos + 8 + compLen + 4, 4);
        System.arraycopy (headerTemplate, 52, result, pos + 8 + compLen + 8, 12);
        paletteBytes = null;
        return result;
    }

    public static final byte[] toBigEndian (int val)
    {
        byte[] tmp = new byte[4];
        tmp[0] = (byte) ((val >> 24) & 0xFF);
        tmp[1] = (byte) ((val >> 16) & 0xFF);
        tmp[2] = (byte) ((val >> 8) & 0xFF);
        tmp[3] = (byte) (val & 0xFF);
        return tmp;
    }

    public static final void readHeader (short blockId)
    {
        BlockFileReader.selectBlock (blockId);
        flagBits = BlockFileReader.readByte();
        paletteSize = BlockFileReader.readUByte() + 1;
        dataLength = BlockFileReader.readInt();
        paletteBytes = new byte[paletteSize * 3];
        BlockFileReader.readBytes (paletteBytes, 0, paletteBytes.length);
    }

    public static final Image loadImageNamed (String imagePath, String palettePath)
    {
        return loadImageRecord (BlockFileReader.crc16 (imagePath), BlockFileReader.crc16 (palettePath));
    }

    public static final Image loadImageRecord (short imageBlockId, short paletteBlockId)
    {
        byte[] rawData;
        if ((rawData = BlockFileReader.getBlock (imageBlockId)) == null) {
            return null;
        }
        // Data without a PNG signature is rebuilt first
        if (rawData[0] != -119 || rawData[1] != 'P') {
            if ((rawData = buildImageBytes (rawData, paletteBlockId)) == null) {
                return null;
            }
        }
        return Image.createImage (rawData, 0, rawData.length);
    }
}
