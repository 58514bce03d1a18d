/*
 * Tests ZipReader on its own, with in-memory zips made by Phone.zip. read fetches an entry and
 * stops at the size that getEntrySize reports. firstBlockType checks the local header to confirm
 * which kind of deflate block the Deflater wrote, so each inflate path gets used. The tests also
 * check lookup of a missing name and rejection of data that is not a zip or uses an unsupported
 * method.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;

import org.junit.Test;

/** The ZipReader rules that the folder number rests on. */
public class ZipReaderTest {
    static final String NAME = "META-INF/MANIFEST.MF";
    /**
     * The manifest text is plain ASCII, so the default charset gives the same bytes as UTF-8.
     */
    static final byte[] SHORT = FolderMIDletIT.MANIFEST.getBytes();

    /** A manifest of about 60 KB, past deflate's 32 KB window, with lines that vary. */
    static byte[] longManifest() {
        StringBuilder s = new StringBuilder("Manifest-Version: 1.0\r\n");
        // 2000 lines of about 30 bytes each.
        for (int i = 0; i < 2000; i++)
            s.append("MIDlet-").append(i).append(": Game ").append(i * 7919 % 1013).append(", , Class").append(i % 37).append("\r\n");
        return s.toString().getBytes();
    }

    /** Reads the entry as FolderNumberForm does: up to the size the central directory gives. */
    static byte[] read(byte[] zip, String name) throws Exception {
        ZipReader reader = new ZipReader(zip);
        InputStream in = reader.openEntry(name);
        int size = reader.getEntrySize(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int r;
        // Asks only for the bytes still missing up to size, and also stops if the stream ends
        // first.
        while (out.size() < size && (r = in.read(chunk, 0, Math.min(chunk.length, size - out.size()))) != -1)
            out.write(chunk, 0, r);
        return out.toByteArray();
    }

    /** The type of the first deflate block of the zip's only entry: 0 stored, 1 fixed, 2 dynamic. */
    static int firstBlockType(byte[] zip) {
        // A local header is 30 fixed bytes, followed by the name and the extra field, whose
        // little-endian lengths sit at offsets 26 and 28; the entry data starts right after them.
        int data = 30 + (zip[26] & 255) + ((zip[27] & 255) << 8) + (zip[28] & 255) + ((zip[29] & 255) << 8);
        // Bit 0 of a deflate block's first byte is the final-block flag, and bits 1 and 2 give the
        // block type.
        return (zip[data] >> 1) & 3;
    }

    @Test
    public void readsStoredAndDeflatedManifest() throws Exception {
        assertArrayEquals(SHORT, read(Phone.zip(NAME, SHORT, ZipEntry.STORED, 0), NAME));
        assertArrayEquals(SHORT, read(Phone.zip(NAME, SHORT, ZipEntry.DEFLATED, 6), NAME));
    }

    @Test
    public void inflatesFixedDynamicAndStoredBlocks() throws Exception {
        // Default compression of the short text gives a fixed block (1), best compression of the
        // long text a dynamic one (2), and no compression stored blocks (0), even though the
        // method is still DEFLATED.
        Object[][] cases = {
            {SHORT, Deflater.DEFAULT_COMPRESSION, 1},
            {longManifest(), Deflater.BEST_COMPRESSION, 2},
            {longManifest(), Deflater.NO_COMPRESSION, 0}};
        for (Object[] c : cases) {
            byte[] zip = Phone.zip(NAME, (byte[]) c[0], ZipEntry.DEFLATED, (Integer) c[1]);
            assertEquals(c[2], firstBlockType(zip));
            assertArrayEquals((byte[]) c[0], read(zip, NAME));
        }
    }

    @Test
    public void nameNotInArchiveHasNoEntry() throws Exception {
        ZipReader reader = new ZipReader(Phone.zip(NAME, SHORT, ZipEntry.DEFLATED, 6));
        // Lookup is case-sensitive: the lower-case name finds nothing, which gives null and -1.
        assertNull(reader.openEntry("META-INF/manifest.mf"));
        assertEquals(-1, reader.getEntrySize("META-INF/manifest.mf"));
    }

    @Test
    public void rejectsDataThatIsNotZipAndUnsupportedMethod() throws Exception {
        byte[] zip = Phone.zip(NAME, SHORT, ZipEntry.DEFLATED, 6);
        int central = 0;
        // Scans for the central directory header signature "PK", 1, 2.
        while (zip[central] != 'P' || zip[central + 1] != 'K' || zip[central + 2] != 1 || zip[central + 3] != 2)
            central++;
        // Offset 10 of that header holds the compression method. The local header still says
        // deflated, so the rejection comes from the central directory's value.
        zip[central + 10] = 12; // bzip2
        Object[][] cases = {
            {SHORT, "Bad signature in ZIP format."},
            {zip, "Not acceptable ZIP data."}};
        for (Object[] c : cases) {
            try {
                new ZipReader((byte[]) c[0]);
                fail((String) c[1]);
            } catch (IllegalArgumentException e) {
                assertEquals(c[1], e.getMessage());
            }
        }
    }
}
