/*
 * Reads data blocks listed in the head.bfc index from numbered .bfc resources, either from a
 * forward-only stream or from arrays cached in blockData. init loads the index and must run first.
 * selectBlock, or openResource, which also accepts a plain resource name, then positions the
 * reader on one block, and the read methods consume it in order. All state is static and shared:
 * inMemory decides whether reads come from blockData[currentIndex] at blockPos or from input, and
 * streamPos tracks the file position so a later block in the same file is reached by skipping
 * rather than reopening.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class BlockFileReader {

	/**
	 * Index of the selected entry, or -1 after closeStream or a failed lookup; in-memory reads
	 * index blockData with it.
	 */
	public static int currentIndex = -1;
	/**
	 * Read cursor into blockData[currentIndex], used only while inMemory is true.
	 */
	public static int blockPos = 0;
	public static DataInputStream input = null;
	public static boolean initPending = false;
	public static int count;
	/**
	 * Number of the .bfc file that input is open on, or -1 when none, so selectBlock knows whether
	 * it can reuse the stream.
	 */
	public static int currentFile = -1;
	/**
	 * Byte length of the selected block; readBlock, loadBlock and the typed block readers size
	 * their results from it.
	 */
	public static int currentSize;
	/**
	 * A non-negative flag makes selectBlock load the whole block into blockData; a negative one
	 * leaves it to be read from the stream.
	 */
	public static byte[] flags;
	public static int[] offsets;
	public static short[] ids;
	public static byte[] files;
	public static int[] sizes;
	/**
	 * Per-entry cache; entries that point at the same file and offset share one array.
	 */
	public static byte[][] blockData;
	public static boolean inMemory;
	/**
	 * Bytes consumed from the current file, advanced by every stream read and skip.
	 */
	public static int streamPos = -1;
	private static int[] crcTable = new int[256];
	private static int crcPoly = 0x1021;

	/**
	 * Linear search, so the first entry with a duplicate id wins; returns -1 if there is none.
	 */
	public static final int indexOfId(short id) {
		for (int i = 0; i < count; i++)
			if (ids[i] == id)
				return i;
		return -1;
	}

	/**
	 * Drops every cached block and switches reads to the stream.
	 */
	public static final void allocateBlocks(int count) {
		blockData = new byte[count][];
		inMemory = false;
	}

	/**
	 * Reads currentSize bytes from the current stream position into a new array, looping because
	 * read may return fewer bytes than asked, and leaves the reader on that cached copy at
	 * position 0. Any exception is swallowed, which can leave a partly filled array.
	 */
	public static final void loadBlock(int index) {
		try {
			currentIndex = index;
			inMemory = true;
			blockPos = 0;
			blockData[index] = new byte[currentSize];
			int bytesRead = 0;
			int offset = 0;
			for (int length = currentSize; length > 0; offset += bytesRead) {
				bytesRead = input.read(blockData[index], offset, length);
				length -= bytesRead;
			}

			// blocks stored at the same place in the same file share the data
			for (int i = 0; i < count; i++)
				if (i != index && offsets[i] == offsets[index]
						&& files[i] == files[index])
					blockData[i] = blockData[index];

			// Keeps streamPos in step with the bytes just consumed, so the next selectBlock can
			// choose between skipping and reopening.
			streamPos += currentSize;
		} catch (Exception exception) {
		}
	}

	public static final void init() {
		currentFile = -1;
		streamPos = 0;
		buildCrcTable();
		try {
			// The leading slash resolves from the classpath root, so the class used here only
			// supplies the loader.
			String hName = "/head.bfc";
			Class hClass = hName.getClass();
			input = new DataInputStream(hClass.getResourceAsStream(hName));
			// Index layout: an unsigned 16-bit entry count, then 9 bytes per entry (16-bit id,
			// flag byte, 24-bit big-endian offset, file number byte, 24-bit size); offset bytes 01
			// 02 03 give 66051.
			count = input.readUnsignedShort();
			ids = new short[count];
			flags = new byte[count];
			offsets = new int[count];
			files = new byte[count];
			sizes = new int[count];
			for (int i = 0; i < count; i++) {
				ids[i] = (short) input.readUnsignedShort();
				flags[i] = input.readByte();
				offsets[i] = (input.readUnsignedByte() << 16)
						| (input.readUnsignedByte() << 8)
						| (input.readUnsignedByte());
				files[i] = (byte) input.readUnsignedByte();
				sizes[i] = currentSize = (input.readUnsignedByte() << 16)
						| (input.readUnsignedByte() << 8)
						| (input.readUnsignedByte());
			}
		} catch (Exception e) {
		}
		// Runs even when reading failed, sizing the cache by whatever count was read.
		allocateBlocks(count);
	}

	/**
	 * Fills the 256-entry table for an MSB-first CRC-16 with polynomial crcPoly: each entry is the
	 * register after shifting one byte value through eight steps, masked to 16 bits each step.
	 */
	public static final void buildCrcTable() {
		int b = 0;
		int v;
		int i;
		while (b <= 255) {
			v = 0;
			i = (b << 8);
			int j = 0;
			while (j < 8) {
				if (((v ^ i) & 0x8000) != 0)
					v = (v << 1) ^ crcPoly;
				else
					v <<= 1;
				i <<= 1;
				v = (v & 0xffff);
				j++;
			}
			crcTable[b] = v;
			b++;
		}
	}

	// CRC-16 over the high and low byte of every character
	public static final short crc16(String str) {
		// The register starts at 65535; openResource compares the result with index ids, so a name
		// maps to a block only if its CRC was stored as that id.
		int crc = 65535;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			byte hi = (byte) (c >> 8);
			byte lo = (byte) (c & 255);
			int t = ((crc >> 8) ^ hi);
			crc = (crc << 8) ^ crcTable[(t & 255)];
			crc = (crc & 65535);
			t = ((crc >> 8) ^ lo);
			crc = crc << 8;
			crc = crc ^ crcTable[(t & 255)];
			crc = (crc & 65535);
		}

		return (short) (crc & '\uFFFF');
	}

	public static final byte[] readBlock(short id) {
		if (!selectBlock(id))
			return null;
		// Returns a fresh array even when the block is cached, so callers can modify it; null if
		// the id is not in the index.
		byte[] result = new byte[currentSize];
		readBytes(result, 0, currentSize);
		return result;
	}

	public static final byte[] getBlock(short id) {
		int index;
		if ((index = indexOfId(id)) < 0)
			return null;
		// Returns the cached array itself, shared with blockData, not a copy.
		if (blockData[index] != null)
			return blockData[index];
		return readBlock(id);
	}

	public static final short[] readShortBlock(short id) {
		if (!selectBlock(id))
			return null;
		// Halving drops an odd trailing byte: a 7-byte block yields 3 big-endian shorts.
		short[] result = new short[currentSize / 2];
		for (int i = 0; i < result.length; i++)
			result[i] = readShort();
		return result;
	}

	public static final int[] readIntBlock(short id) {
		if (!selectBlock(id))
			return null;
		// Likewise, a 10-byte block yields 2 ints.
		int[] result = new int[currentSize / 4];
		for (int i = 0; i < result.length; i++)
			result[i] = readInt();
		return result;
	}

	public static final boolean openResource(String file) {
		boolean result;
		short id;
		// A name whose CRC matches an index id opens that block; otherwise the name is opened as a
		// raw resource and the read methods use it directly, because the failed lookup left
		// inMemory false.
		if ((result = selectBlock(id = crc16(file))) == true)
			return true;
		else
			try {
				InputStream stream = null;
				Class clazz = file.getClass();
				stream = clazz.getResourceAsStream("/" + file);
				if (stream == null)
					return false;
				input = new DataInputStream(stream);
				return true;
			} catch (Exception e) {
				return false;
			}
	}

	public static final boolean selectBlock(short id) {
		int index;
		// While initPending is set, every selection first calls MainMenu.drawSpinner.
		if (initPending)
			MainMenu.drawSpinner();
		currentIndex = index = indexOfId(id);
		blockPos = 0;
		// Cleared first so that skipBytes below moves the stream, not blockPos.
		inMemory = false;
		if ((index < 0) || blockData[index] == null) {
			if (index != -1) {
				currentSize = sizes[index];
				// reopen the file unless the stream can simply skip forward
				if ((currentFile != files[index])
						|| (streamPos > offsets[index])) {
					try {
						if (input != null) {
							closeStream();
						}
						Class clazz = Graphics.instance.getClass();
						// Block files are named by number, so file 3 opens /3.bfc.
						input = new DataInputStream(
								clazz.getResourceAsStream("/" + files[index]
										+ ".bfc"));
						// A reopened stream starts at byte 0, so the full offset is skipped and
						// streamPos is then set to it.
						skipBytes(offsets[index]);
						currentFile = files[index];
						streamPos = offsets[index];
						if (flags[index] >= 0 && blockData[index] == null) {
							loadBlock(index);
						}
						return true;
					} catch (Exception e) {
						return false;
					}
				}
				// Same file and not yet past the block, so only the gap is skipped: streamPos 100
				// and offset 250 skip 150 bytes.
				skipBytes(offsets[index] - streamPos);
				// A preloaded block leaves the reader on the cached copy; otherwise reads continue
				// from the stream at the block start.
				if (flags[index] >= 0 && blockData[index] == null) {
					loadBlock(index);
				}
				return true;
			}
			return false;
		}
		// Already cached, so reads come from the array starting at 0.
		currentSize = sizes[index];
		inMemory = true;
		return true;
	}

	/**
	 * Moves whichever cursor is active; the stream loop repeats because skip may skip fewer bytes
	 * than asked.
	 */
	public static final void skipBytes(int count) {
		if (inMemory) {
			blockPos += count;
		} else {
			streamPos += count;
			try {
				while (count > 0)
					count -= input.skip(count);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Copies from the cached block or reads fully from the stream and returns data, or null if the
	 * stream throws.
	 */
	public static final byte[] readBytes(byte[] data, int offset, int length) {
		if (inMemory) {
			System.arraycopy(blockData[currentIndex], blockPos, data, offset,
					length);
			blockPos += length;
			return data;
		}
		streamPos += length;
		int bytesRead = 0;
		try {
			while (length > 0) {
				bytesRead = input.read(data, offset, length);
				length -= bytesRead;
				offset += bytesRead;
			}
			return data;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Big-endian like the other readers; when the stream throws, it returns -1 and streamPos has
	 * still advanced.
	 */
	public static final int readUShort() {
		int result;
		if (inMemory) {
			result = (blockData[currentIndex][blockPos] & 0xff) << 8
					| blockData[currentIndex][(blockPos + 1)] & 0xff;
			blockPos += 2;
			return result;
		}
		streamPos += 2;
		try {
			return input.readUnsignedShort();
		} catch (Exception e) {
		}
		return -1;
	}

	public static final short readShort() {
		short result;
		if (inMemory) {
			// The high byte needs no mask because the cast to short keeps only 16 bits: bytes FF
			// FE give -2.
			result = (short) (blockData[currentIndex][blockPos] << 8
					| blockData[currentIndex][(blockPos + 1)] & 0xff);
			blockPos += 2;
			return result;
		}
		streamPos += 2;
		try {
			return input.readShort();
		} catch (Exception e) {
		}
		return -1;
	}

	public static final int readUByte() {
		int result;
		if (inMemory) {
			result = blockData[currentIndex][blockPos] & 0xff;
			blockPos += 1;
			return result;
		}
		streamPos += 1;
		try {
			return input.readUnsignedByte();
		} catch (Exception e) {
		}
		return -1;
	}

	public static final byte readByte() {
		byte result;
		if (inMemory) {
			result = blockData[currentIndex][blockPos];
			blockPos += 1;
			return result;
		}
		streamPos += 1;
		try {
			return input.readByte();
		} catch (Exception e) {
		}
		return -1;
	}

	public static final int readInt() {
		int result;
		if (inMemory) {
			// Assembles four bytes big-endian: 00 00 01 00 gives 256.
			result = (blockData[currentIndex][blockPos] & 0xff) << 24
					| (blockData[currentIndex][(blockPos + 1)] & 0xff) << 16
					| (blockData[currentIndex][(blockPos + 2)] & 0xff) << 8
					| blockData[currentIndex][(blockPos + 3)] & 0xff;
			blockPos += 4;
			return result;
		}
		streamPos += 4;
		try {
			return input.readInt();
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Resetting currentFile forces the next selectBlock to reopen a file; input is set to null
	 * even if close throws.
	 */
	public static final void closeStream() {
		try {
			input.close();
			currentIndex = -1;
			currentFile = -1;
		} catch (Exception e) {
		}
		input = null;
	}
}
