/*
 * Reads entries from a ZIP archive held in a byte array and inflates deflate-compressed ones. The
 * public constructor scans the central directory into parallel arrays indexed by entry, and
 * getEntrySize and openEntry look names up there. openEntry returns either a ByteArrayInputStream
 * over stored bytes or a second ZipReader made by the private constructor. That second instance
 * acts as a stream: read parses block headers and Huffman tables, inflateBlock fills a 32 KiB
 * circular window, and read copies window bytes to the caller. Bits are pulled least significant
 * first through needBits into bitBuffer, which every decoding step shares.
 */
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class ZipReader extends InputStream {
    /**
     * Holds the whole archive; an entry stream keeps it too, but reads only between dataPos and
     * dataEnd.
     */
    private byte[] zipData;

    //Arrays - Информация о сжатых файлах
    private int[] compressedSizes;        //Размеры сжатых файлов
    private int[] uncompressedSizes;   //Размеры распакованных фалов
    private String[] entryNames;          //Имена файлов
    private int[] localOffsets;          //Смещения локальных заголовков файлов

    //Помощник при получении битов
    private int dataPos;         //текущая позиция в zipData
    /**
     * Marks one past the entry's last compressed byte; needBits throws EOFException rather than
     * read beyond it.
     */
    private int dataEnd;         //конец блока zipData
    /**
     * Holds unconsumed bits with the next bit in bit 0; after each consume step fewer than 8
     * remain in bitCount, all from the last byte loaded.
     */
    private int bitBuffer;
    private int bitCount;                // количество бит в помощнике

    private byte[] window;               // в этом буфере последние 32кб выходных данных,
                                         //в котором всегда сохраняются LZ77

    private int writePos;                // позиция в окне
    /**
     * readPos and writePos count all bytes ever read and written and are masked with 32767 only on
     * array access, so writePos - readPos is the number of unread bytes in window.
     */
    private int readPos;                 // текущая позиция чтения в окне
    private boolean lastBlock;
    /**
     * True when the next read must parse a block header; it starts true, so the first read does.
     */
    private boolean blockDone;
    /**
     * Takes 0 for stored, 1 for fixed codes and 2 for dynamic codes; 3 is rejected when the header
     * is read.
     */
    private int blockType;

    // Для записи ненапакованных блоков
    private int storedEnd;

    //Эти переменные в начале используются для хранения таблицы Хаффмана ...
    private int[] litSymbols;
    /**
     * The symbols arrays hold the canonical code of each symbol, and the counts arrays hold, per
     * length, one past the last code, as built by buildHuffmanTable for the current dynamic block.
     */
    private int[] distSymbols;
    /**
     * One-element arrays, so buildHuffmanTable can hand back the longest code length in use.
     */
    private int[] litMaxBits;
    private int[] litCounts;
    private int[] distMaxBits;
    private int[] distCounts;

    /**
     * Buffer for read(), which goes through the array form.
     */
    private byte[] oneByte;

    // Константы формата deflate

    private static final int[] LENGTH_EXTRA_BITS =
            {
                0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2,
                3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 0
            };

    /**
     * Distance code d gives DIST_BASE[d] plus DIST_EXTRA_BITS[d] extra bits; example: code 4 gives
     * 5 or 6, and code 29 reaches 24577 + 8191 = 32768, the window size.
     */
    private static final int[] DIST_EXTRA_BITS =
            {
                0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6,
                7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13
           };

    /**
     * Length symbol s uses index s - 257 here and in LENGTH_EXTRA_BITS; example: 266 gives index
     * 9, base 13 and one extra bit, so 13 or 14, while 285 gives 258 with no extra bits.
     */
    private static final int[] LENGTH_BASE =
            {
                3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 15, 17, 19, 23, 27, 31,
                35, 43, 51, 59, 67, 83, 99, 115, 131, 163, 195, 227, 258
            };

    private static final int[] DIST_BASE =
            {
               1, 2, 3, 4, 5, 7, 9, 13, 17, 25, 33, 49, 65, 97, 129, 193,
               257, 385, 513, 769, 1025, 1537, 2049, 3073, 4097, 6145,
               8193, 12289, 16385, 24577
            };

    /**
     * Gives the order in which a dynamic header sends the 3-bit lengths of the code-length
     * alphabet; entries not sent stay 0.
     */
    private static final byte[] CODE_LENGTH_ORDER =
            { 16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15 };

    //Таблица литералии/длина + распределения кодов для блоков
    //с фиксированными длинами кода битов
    private static int[] FIXED_LIT_SYMBOLS = new int[288];           //Код HuffTable
    private static int[] FIXED_LIT_COUNTS = new int[17];
    private static int[] FIXED_DIST_SYMBOLS = new int[32];//32 дистанции кода 5 бит каждый

    static {
        // Sets fixed code lengths for all 288 literal/length symbols, built once when the class
        // loads and shared by every stream. maxBits 16 is passed and no longest length is kept, so
        // inflateBlock is later given 16 for fixed blocks.
        int[] lengths = new int[FIXED_LIT_SYMBOLS.length];

        // От RFC 1951:
        /*
        * Коды для 0 - 143 длиной 8 бит
        * Коды для 144 - 255 длиной 9 бит
        * Код для 256 - 279 длиной 7 бит
        * Коды для 280 - 287 длиной 8 бит
        */

        int i = 0;
        while (i < 144)           //Длина для 0...143 - 8 бит
            lengths[i++] = 8;
        while (i < 256)   // Длина для 144...255 - 9 бит
            lengths[i++] = 9;
        while (i < 280)   // Длина для 256...279 - 7 бит
            lengths[i++] = 7;
        while (i < 288)   // Длина для 280...287 - 8 бит
            lengths[i++] = 8;

        // Создание таблицы Хаффмана для 288 символов

        buildHuffmanTable(lengths, FIXED_LIT_COUNTS.length - 1, FIXED_LIT_SYMBOLS, FIXED_LIT_COUNTS, null);

        // Создать простой FIXED_DIST_SYMBOLS длиной 32

        for (i = 0; i < FIXED_DIST_SYMBOLS.length; i++)
            FIXED_DIST_SYMBOLS[i] = i;
    }


    /**
     * Parses the directory at once, so a malformed archive fails here with
     * IllegalArgumentException.
     */
    public ZipReader(byte[] zipData) {
        this.zipData = zipData;
        this.readCentralDirectory();
    }

    private void readCentralDirectory() {
        int eocdPos = 0;    //End of central directory record - Конец центральной записи каталога
        int centralDir;
        int entry;
        // The end record is 22 bytes plus a comment of at most 65535 bytes, so it lies in the last
        // 65557 bytes. Example: for 100000 bytes the search starts at 34443.
        int searchPos = (zipData.length < 65557)
                           ? 0 : zipData.length - 65557;

        // A signature match may lie inside data or a comment, so each candidate is checked and the
        // search resumes one byte later. A candidate is skipped unless the directory offset at +16
        // points at a 'P','K',1,2 record, the disk numbers at +4 and +6 match, and the entry
        // counts at +8 and +10 match, which rules out archives split over disks.
        do {
			//Поиск записи конца центрального каталога
            eocdPos = searchPos;
            while (eocdPos <= zipData.length - 22
                   && ((zipData[eocdPos] & 255) != 'P'
                   || (zipData[eocdPos + 1] & 255) != 'K'
                   || (zipData[eocdPos + 2] & 255) != 5
                   || (zipData[eocdPos + 3] & 255) != 6))
                eocdPos++;
            // No candidate left within the last 22 bytes means there is no usable end record.
            if (eocdPos > zipData.length - 22)
                throw new IllegalArgumentException(
                        "Bad signature in ZIP format.");
            searchPos = eocdPos + 1;

			//Смещение центрального каталога
            centralDir = (zipData[eocdPos + 16] & 255) +
                               ((zipData[eocdPos + 17] & 255) << 8) +
                               ((zipData[eocdPos + 18] & 255) << 16) +
                               ((zipData[eocdPos + 19] & 255) << 24);

        } while (centralDir < 0 || centralDir > zipData.length - 46
                   || (zipData[centralDir] & 255) != 'P' 
                   || (zipData[centralDir + 1] & 255) != 'K' 
                   || (zipData[centralDir + 2] & 255) != 1 
                   || (zipData[centralDir + 3] & 255) != 2
                   || zipData[eocdPos + 4] != zipData[eocdPos + 6] 
                   || zipData[eocdPos + 5] != zipData[eocdPos + 7]
                   || zipData[eocdPos + 8] != zipData[eocdPos + 10] 
                   || zipData[eocdPos + 9] != zipData[eocdPos + 11]);

        //Общее число записей в центральном каталоге
        int totalRecords = (zipData[eocdPos + 8] & 255) +
                              ((zipData[eocdPos + 9] & 255) << 8);
        // Each central record is at least 46 bytes, so the count cannot exceed what fits; example:
        // 460 bytes after the directory allow at most 10 entries.
        if (totalRecords > (zipData.length - centralDir) / 46)
            throw new IllegalArgumentException(
                    "Not acceptable ZIP data.");
        entry = centralDir;

        int nameLen, extraLen, commentLen;

		// Заполните массивы с информацией, которая существует в центральном каталоге.
        compressedSizes = new int[totalRecords];
        uncompressedSizes = new int[totalRecords];
        entryNames = new String[totalRecords];
        localOffsets = new int[totalRecords];

        int i = 0;
        // Each record yields fixed fields at offsets 10 (method), 20 and 24 (sizes), 28, 30 and 32
        // (name, extra and comment lengths) and 42 (local header offset), then the name at 46,
        // after which the loop skips to the next record.
        while (i < totalRecords) {
            if (entry < 0 || entry > zipData.length - 46)
                throw new IllegalArgumentException(
                        "Not acceptable ZIP data.");
			//читать запись в центральном каталоге, первое поле-сигнатура
			if ((zipData[entry] & 255) != 'P' 
                    || (zipData[entry + 1] & 255) != 'K' 
                    || (zipData[entry + 2] & 255) != 1 
                    || (zipData[entry + 3] & 255) != 2)
				throw new IllegalArgumentException(
                        "Bad signature in ZIP format.");

			//Поле метод сжатия может быть 0 для сохраненного или для 8 deflated
			//Другие значения для compressionMethods не поддерживаются или могут быть
			//Недопустимыми

            entry += 10;
			int compressionMethod = (zipData[entry] & 255) +
                                          ((zipData[entry + 1] & 255) << 8);
			if (compressionMethod != 0 && compressionMethod != 8)
				throw new IllegalArgumentException(
                        "Not acceptable ZIP data.");

            entry += 10;
			// size of compressed entry:
			compressedSizes[i] = (zipData[entry] & 255) +
								 ((zipData[entry + 1] & 255) << 8) +
								 ((zipData[entry + 2] & 255) << 16) +
								 ((zipData[entry + 3] & 255) << 24);
			entry += 4;
			// Like the compressed size, this is read as a signed int, so values of 2^31 or more
			// become negative; openEntry rejects a negative compressed size.
			uncompressedSizes[i] = (zipData[entry] & 255) +
								  ((zipData[entry + 1] & 255) << 8) +
								  ((zipData[entry + 2] & 255) << 16) +
								  ((zipData[entry + 3] & 255) << 24);
			entry += 4;
			nameLen = (zipData[entry] & 255) +
					  ((zipData[entry + 1] & 255) << 8);
			entry += 2;
			extraLen = (zipData[entry] & 255) +
					   ((zipData[entry + 1] & 255) << 8);
			entry += 2;
			commentLen = (zipData[entry] & 255) +
						 ((zipData[entry + 1] & 255) << 8);
            entry += 10;
			localOffsets[i] = (zipData[entry] & 255) +
							  ((zipData[entry + 1] & 255) << 8) +
							  ((zipData[entry + 2] & 255) << 16) +
							  ((zipData[entry + 3] & 255) << 24);
			entry += 4;
			// The name is decoded with the platform's default charset, and later lookups compare
			// it with equals.
			entryNames[i] = new String(zipData, entry, nameLen);
			entry += nameLen + extraLen + commentLen;

            i++;
        }
    }

    /**
     * Returns the uncompressed size of the first entry with exactly that name, or -1 if none
     * matches.
     */
    public final int getEntrySize(String name) {
        for (int i = 0; i < entryNames.length; i++) {
            if (entryNames [i].equals(name)) {
                return uncompressedSizes[i];
            }
        }
        return -1;
    }

    /**
     * Finds the first entry with that name and returns null if none exists. The local header is
     * read again because its name and extra lengths, which place the data, can differ from those
     * in the central record.
     */
    public final InputStream openEntry(String name)
                       throws IOException {
        int localpos;

        for (int i = 0; i < entryNames.length; i++) {
            if (entryNames [i].equals(name)) {
                localpos = localOffsets[i];
                if (localpos < 0 || localpos > zipData.length - 30)
                    throw new IOException(
                        "Bad local file header signature in ZIP format.");
                if ((zipData[localpos] & 255) != 'P'
                    || (zipData[localpos + 1] & 255) != 'K'
                    || (zipData[localpos + 2] & 255) != 3
                    || (zipData[localpos + 3] & 255) != 4)
                    throw new IOException(
                        "Bad local file header signature in ZIP format.");
                int compressionMethod = (zipData[localpos + 8] & 255) +
                                       ((zipData[localpos + 9] & 255) << 8);
                int filenameLen = (zipData[localpos + 26] & 255) +
                                  ((zipData[localpos + 27] & 255) << 8);
                int extraLen = (zipData[localpos + 28] & 255) +
                               ((zipData[localpos + 29] & 255) << 8);
                int startPos = localpos + 30 + filenameLen + extraLen;
                // Written as startPos > length - size so that startPos + size cannot overflow int.
                if (compressedSizes[i] < 0
                    || startPos > zipData.length - compressedSizes[i])
                    throw new IOException("Error in compressed data.");
                // Only the local header's method is checked here; any value other than 0 is
                // inflated.
                if (compressionMethod == 0) { // just not compressed
                    return new ByteArrayInputStream(zipData,
                                                    startPos, compressedSizes[i]);
                } else {
                    return new ZipReader(zipData, startPos, compressedSizes[i]);
                }
            }
        }
        return null;
    }

    /**
     * Sets up an inflating stream over compSize bytes at start; blockDone is true, so the first
     * read parses a block header, and the window starts empty.
     */
    private ZipReader(byte[] inData, int start, int compSize) {
        this.oneByte = new byte[1];
        this.window = new byte[32768];
        this.zipData = inData;
        this.dataPos = start;
        this.readPos = 0;
        this.writePos = 0;
        this.dataEnd = start + compSize;
        this.blockDone = true;
        this.distMaxBits = new int[1];
        this.litMaxBits = new int[1];
    }

    public final int read() throws IOException {
        int ret;
        // Returns the byte as 0..255, or -1 at the end of the data.
        if ((ret = read(oneByte, 0, 1)) != -1)
            ret = oneByte[0] & 0xff;
        return ret;
    }

    /**
     * Fills outbuf[off..off+len) by draining unread window bytes, parsing a new block header once
     * the current block is done, and producing more output, repeating until len bytes are copied
     * or the last block ends. Returns the count, 0 for len 0, or -1 when nothing is left.
     */
    public final int read(byte[] outbuf, int off, int len)
                      throws IOException {
        int count = 0;
        int ntot = off + len;

        while (true) {
            if (readPos < writePos) {
                if (writePos - readPos > 32768)
                    throw new IOException("Bug!");
                int start = readPos & 32767;
                // Example: readPos 32760 and writePos 32780 give start 32760 and a write index of
                // 12, so 8 bytes come from the end of window here and the other 12 from index 0
                // below.
                if (start >= (writePos & 32767)) {  //данные доходят до конца окна
                    int n = 32768 - start;
                    if (n > ntot - off)
                        n = ntot - off;
                    System.arraycopy(window, start, outbuf, off, n);
                    off += n;
                    readPos += n;
                    count += n;
                }

                int n;
                if (off < ntot) {
                    if (ntot - off >= writePos - readPos) {
                        n = writePos - readPos;
                    } else {
                        n = ntot - off;
                    }
                } else
                    n = 0;
                System.arraycopy(window, readPos & 32767, outbuf, off, n);
                off += n;
                readPos += n;
                count += n;
            }
            if (off == ntot)
                return count;

            if (blockDone) {
                // At the end of the last block, -1 is returned only if nothing was copied in this
                // call.
                if (lastBlock)
                    return (count > 0) ? count : -1;
                blockDone = false;

                needBits(1);
                lastBlock = (bitBuffer & 1) != 0;
                bitBuffer >>>= 1; bitCount--;

                needBits(2);
                blockType = bitBuffer & 3;
                bitBuffer >>>= 2; bitCount -= 2;
                if (blockType == 0) {
                    // Stored data starts at a byte boundary; since fewer than 8 bits are ever
                    // buffered, dropping them leaves dataPos on the next byte.
                    bitBuffer >>>= bitCount;
                    bitCount = 0;

                    if (dataEnd - dataPos < 4)
                        throw new EOFException("End of archive.");
                    int storedLen = ((zipData[dataPos] & 255) +
                                ((zipData[dataPos + 1] & 255) << 8));
                    int nlen = ((zipData[dataPos + 2] & 255) +
                                ((zipData[dataPos + 3] & 255) << 8));
                    // NLEN must be the one's complement of LEN; example: LEN 5 needs NLEN 0xFFFA.
                    if (storedLen != (~nlen & 0xffff))
                        throw new IOException("Illegal Stored block.");
                    dataPos += 4;
                    if (storedLen > dataEnd - dataPos)
                        throw new IOException("Illegal Stored block.");
                    // Stored bytes are copied straight from zipData to outbuf below, not through
                    // window.
                    storedEnd = dataPos + storedLen;
                } else if (blockType == 2) {
                    // HLIT, HDIST and HCLEN give 257..288 literal/length lengths, 1..32 distance
                    // lengths and 4..19 code-length lengths.
                    needBits(5);
                    int lit = (bitBuffer & 31) + 257;
                    bitBuffer >>>= 5; bitCount -= 5;
                    needBits(5);
                    int dist = (bitBuffer & 31) + 1;
                    bitBuffer >>>= 5; bitCount -= 5;
                    needBits(4);
                    int bitLen = (bitBuffer & 15) + 4;
                    bitBuffer >>>= 4; bitCount -= 4;

                    int[] bitLengths = new int[19];
                    for (int i = 0; i < bitLen; i++) {
                        needBits(3);
                        bitLengths[CODE_LENGTH_ORDER[i]] = bitBuffer & 7;
                        bitBuffer >>>= 3; bitCount -= 3;
                    }
                    int[] bitSymbols = new int[19];
                    int[] bitCounts = new int[9];
                    int[] lastBits = new int[1];
                    // Builds canonical codes for the 19 code-length symbols, whose lengths are at
                    // most 7, so 8 counts suffice; lastBits bounds how many bits a code may take.
                    buildHuffmanTable(bitLengths, bitCounts.length - 1,
                                      bitSymbols, bitCounts, lastBits);
                    // Literal/length and distance lengths are decoded into one array, so a repeat
                    // run may cross from one part into the other; each run is checked against the
                    // total size.
                    int[] lengths = new int[lit + dist];
                    int prevLen = 0;
                    int numLengths = 0;
                    while (numLengths < lit + dist) {
                        int bits = 0;
                        int code = 0;
                        // Reads bits most significant first and stops at the first length whose
                        // end value exceeds the code. With canonical codes from valid lengths,
                        // longer codes are numerically above all shorter ones, so the value alone
                        // identifies the symbol. Example: lengths {2, 1, 3, 3} give codes 2, 0, 6
                        // and 7; bits 1 then 0 pass counts[1] = 1 and stop at counts[2] = 3 with
                        // code 2, symbol 0.
                        do {
                            code <<= 1;
                            needBits(1);
                            code |= bitBuffer & 1;
                            bitBuffer >>>= 1; bitCount--;
                        } while (bitCounts[++bits] <= code && bits < lastBits[0]);

                        int k = 0;
                        for (; k < bitSymbols.length; k++) {
                            if (bitSymbols[k] == code) {
                                break;
                            }
                        }
                        if (k == bitSymbols.length) {
                            throw new IOException("No code found.");
                        }

                        int rep;
                        switch (k) {
                        // 16 repeats the previous length 3 to 6 times; at the start, or after a
                        // zero run, that length is 0.
                        case 16:
                            needBits(2);
                            rep = (bitBuffer & 3) + 3;
                            bitBuffer >>>= 2; bitCount -= 2;
                            if (numLengths + rep > lengths.length)
                                throw new IOException("Error in compressed data.");
                            while (rep-- > 0)
                                lengths[numLengths++] = prevLen;
                            break;
                        // 17 writes 3 to 10 zeros and 18 (below) writes 11 to 138; example: 18
                        // with extra bits 127 gives 138.
                        case 17:
                            needBits(3);
                            rep = (bitBuffer & 7) + 3;
                            bitBuffer >>>= 3; bitCount -= 3;
                            if (numLengths + rep > lengths.length)
                                throw new IOException("Error in compressed data.");
                            prevLen = 0;
                            while (rep-- > 0)
                                lengths[numLengths++] = 0;
                            break;
                        case 18:
                            needBits(7);
                            rep = (bitBuffer & 127) + 11;
                            bitBuffer >>>= 7; bitCount -= 7;
                            if (numLengths + rep > lengths.length)
                                throw new IOException("Error in compressed data.");
                            prevLen = 0;
                            while (rep-- > 0)
                                lengths[numLengths++] = 0;
                            break;
                        default:
                            if (k >= 16)
                                throw new IOException("Bug!");
                            prevLen = k;
                            lengths[numLengths++] = k;
                        }
                    }

                    //Во-первых подготавливает литеральные дистанции всех битов
                    //Чтобы создать таблицу Хаффмана
                    litSymbols = new int[287];
                    // lit above 287 is rejected because litSymbols has 287 slots.
                    if (lit > litSymbols.length)
                        throw new IOException("Error in compressed data.");
                    litCounts = new int[17];
                    int[] sym = new int[lit];
                    System.arraycopy(lengths, 0, sym, 0, lit);
                    buildHuffmanTable(sym, litCounts.length - 1,
                                      litSymbols, litCounts, litMaxBits);

                    //Теперь создать коды распределения HuffTable
                    distSymbols = new int[32];
                    // Distance lengths come from the code-length alphabet, so they are at most 15
                    // and fit maxBits 16.
                    distCounts = new int[33];
                    sym = new int[dist];
                    System.arraycopy(lengths, lit, sym, 0, dist);
                    buildHuffmanTable(sym, 16,
                                      distSymbols, distCounts, distMaxBits);

                } else if (blockType == 3) {
                    throw new IOException("Error in compressed data.");
                }
            }

            // For a stored block, copies as much of the remaining block as fits and marks the
            // block done when storedEnd is reached.
            if (blockType == 0) {
                int n;
                if (storedEnd - dataPos >= ntot - off)
                    n = ntot - off;
                else
                    n = storedEnd - dataPos;
                System.arraycopy(zipData, dataPos, outbuf, off, n);
                dataPos += n;
                off += n;
                count += n;
                if (dataPos == storedEnd)
                    blockDone = true;
                continue;
            }
            // Fixed codes use the shared tables built at class load; every distance code is 5
            // bits, which FIXED_DIST_COUNTS[5] = 32 enforces in the decode loop.
            if (blockType == 1) {
                inflateBlock(FIXED_LIT_SYMBOLS, FIXED_DIST_SYMBOLS,
                             FIXED_LIT_COUNTS, FIXED_DIST_COUNTS,
                             16, 5);
                continue;
            }
            if (blockType != 2)
                break;
            // inflateBlock returns either at the end of the block or once 512 unread bytes wait,
            // and the loop then drains them.
            inflateBlock(litSymbols, distSymbols,
                         litCounts, distCounts,
                         litMaxBits[0], distMaxBits[0]);
        }
        throw new IOException("Error in compressed data.");
    }

    /**
     * Close the input stream.
     */
    public final void close() {
        // After close the stream cannot be read again; read would reach the released arrays and
        // throw NullPointerException.
        oneByte = null;
        window = null;
        zipData = null;
        distCounts = null;
        distMaxBits = null;
        litMaxBits = null;
        distSymbols = null;
        litSymbols = null;
    }

    /**
     * Adds whole bytes above the buffered bits until n are present; since fewer than 8 remain
     * before each call and n is at most 13, the buffer never holds more than 20 bits.
     */
    private void needBits(int n) throws EOFException {
        while (bitCount < n) {
            if (dataPos >= dataEnd) {
                throw new EOFException("End of archive.");
            }
            bitBuffer |= (zipData[dataPos++] & 255) << bitCount;
            bitCount += 8;
        }
    }

    // Построение канонической таблицы Хаффмана по длинам кодов.
    // symbols[i] - код символа i (-1, если длина 0),
    // counts[len] - следующий код после последнего кода длины len.

    private static void buildHuffmanTable(int[] bitLengths,
                                          int maxBits, 
                                          int[] symbols,
                                          int[] counts, 
                                          int[] maxBitsUsed) {
        // lengthCounts[i] - количество кодов длины i

        int[] lengthCounts = new int[maxBits + 1];

        // Each length must be within 0..maxBits, or lengthCounts is indexed out of range.
        for (int i = bitLengths.length - 1; i >= 0; i--)
            lengthCounts[bitLengths[i]]++;

        // With all lengths 0 nothing is written, and symbols, counts and maxBitsUsed stay as
        // they were.
        if (lengthCounts[0] == bitLengths.length)	//все длины нулевые
            return;

        // Первый код для каждой длины

        int code = 0;
        lengthCounts[0] = 0;
        for (int bits = 1; bits <= maxBits; bits++) {
            // Parsed as (code + lengthCounts[bits - 1]) << 1, the first code of each length.
            // Example: lengths {2, 1, 3, 3} give first codes 0, 2 and 6 for lengths 1, 2 and 3.
            code = code + lengthCounts[bits - 1] << 1;
            // counts[bits] starts as the first code of that length and is raised past each code
            // handed out below.
            counts[bits] = code;
        }

        //Обновить maxBitsUsed

        if (maxBitsUsed != null) {
            // maxBitsUsed receives the longest length in use, which bounds how many bits the
            // decoder reads.
            while (maxBits > 0 && lengthCounts[maxBits] <= 0)
                --maxBits;
            maxBitsUsed[0] = maxBits;
        }

        //Вычисление символов

        for (int i = 0; i < bitLengths.length; i++) {
            // Symbols of one length get consecutive codes in symbol order, which makes the code
            // canonical; symbols needs at least bitLengths.length slots.
            int len = bitLengths[i];
            if (len != 0) {
                symbols[i] = counts[len];
                counts[len]++;
            } else
                //длина 0 означает, что символ не может быть
                symbols[i] = -1;
        }
    }

    // Таблица распределения кодов дистанций для блоков с фиксированными кодами
    private static final int[] FIXED_DIST_COUNTS = { 0, 0, 0, 0, 0, 32 };

    // Распаковка символов блока в окно, пока в окне меньше 512 непрочитанных байт
    private void inflateBlock(int[] litSymbols,
                              int[] distSymbols,
                              int[] litCounts,
                              int[] distCounts,
                              int litMaxbits,
                              int distMaxbits)
                  throws IOException {
        // Stops once 512 or more unread bytes wait; one match adds at most 258, so unread data
        // stays below 770 bytes and is never overwritten in the 32768-byte window.
        while (writePos - readPos < 512) {
            int bits = 0;
            int code = 0;
            do {
                code <<= 1;
                needBits(1);
                code |= bitBuffer & 1;
                bitBuffer >>>= 1; bitCount--;
            } while (litCounts[++bits] <= code && bits < litMaxbits);
                    
            int sym;
            // A code with no symbol leaves sym at litSymbols.length, which the length check below
            // rejects as an illegal code.
            for (sym = 0; sym < litSymbols.length && litSymbols[sym] != code; sym++) {
            }

            if (sym < 256) {
                window[writePos++ & 32767] = (byte) sym;
            } else if (sym == 256) {
                // конец блока
                blockDone = true;
                return;
            } else {
                // разобраться поиск дистанции и длины
                sym -= 257;
                if (sym >= LENGTH_EXTRA_BITS.length) {
                    throw new IOException("Illegal code.");
                }
                int bit = LENGTH_EXTRA_BITS[sym];
                needBits(bit);
                // Extra bits are read least significant first and added to the base.
                int length = LENGTH_BASE[sym] + (bitBuffer & ((1 << bit) - 1));
                bitBuffer >>>= bit;
                bitCount -= bit;

                bits = 0;
                code = 0;
                do {
                    code <<= 1;
                    needBits(1);
                    code |= bitBuffer & 1;
                    bitBuffer >>>= 1;
                    bitCount--;
                } while (distCounts[++bits] <= code && bits < distMaxbits);

                // As for literals, an unmatched code leaves sym at 32, which is rejected below.
                for (sym = 0; sym < distSymbols.length && distSymbols[sym] != code; sym++) {
                }

                if (sym >= DIST_EXTRA_BITS.length) {
                    throw new IOException("Illegal code.");
                }
                bit = DIST_EXTRA_BITS [sym];
                needBits(bit);
                int dist = (DIST_BASE[sym] + (bitBuffer & ((1 << bit) - 1)));
                bitBuffer >>>= bit;
                bitCount -= bit;

                // Copies byte by byte, so a distance shorter than the length repeats recent
                // output; example: distance 1 and length 5 write the last byte five more times.
                length += writePos;
                while (writePos < length) {
                    window[writePos & 32767]
                        = window[writePos - dist & 32767];
                    writePos++;
                }
            } // end sym < 256 ... sym == 256 ... else
        } // end while (free window space)
    }
}
