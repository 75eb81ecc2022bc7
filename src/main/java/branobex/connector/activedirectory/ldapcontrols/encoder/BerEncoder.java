package branobex.connector.activedirectory.ldapcontrols.encoder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Minimal BER encoder for the values of LDAP request controls. Elements are written one after the
 * other into a growing buffer; a sequence opened with beginSeq gets its length filled in by the
 * matching endSeq, so sequences may nest.
 */
public class BerEncoder {

    private static final int TAG_INTEGER = 0x02;

    private byte[] buf;
    private int offset;
    /** Start offsets of the contents of the sequences still open, innermost first. */
    private final Deque<Integer> openSeqs = new ArrayDeque<>();

    public BerEncoder(int initialSize) {
        this.buf = new byte[Math.max(initialSize, 16)];
        this.offset = 0;
    }

    /**
     * Opens a constructed element with the given tag, e.g. 0x30 for a universal SEQUENCE.
     */
    public void beginSeq(int tag) {
        writeByte(tag);
        openSeqs.push(offset);
    }

    /**
     * Closes the innermost open sequence by inserting its length in front of its contents.
     */
    public void endSeq() throws IOException {
        if (openSeqs.isEmpty()) {
            throw new IOException("endSeq without a matching beginSeq");
        }
        int start = openSeqs.pop();
        byte[] length = encodeLength(offset - start);
        ensureFree(length.length);
        System.arraycopy(buf, start, buf, start + length.length, offset - start);
        System.arraycopy(length, 0, buf, start, length.length);
        offset += length.length;
    }

    /**
     * Writes an INTEGER in the shortest two's-complement form, so 0x80000000 takes four bytes.
     */
    public void encodeInt(int value) {
        int size = 4;
        // drop leading bytes that only repeat the sign of the next byte
        while (size > 1) {
            int top9 = value >> ((size - 1) * 8 - 1);
            if (top9 != 0 && top9 != -1) {
                break;
            }
            size--;
        }
        writeByte(TAG_INTEGER);
        writeBytes(encodeLength(size));
        for (int i = size - 1; i >= 0; i--) {
            writeByte(value >> (i * 8));
        }
    }

    /**
     * Writes a string with the given tag, as UTF-8 bytes when utf8 is true, else as ISO-8859-1.
     */
    public void encodeString(String value, int tag, boolean utf8) {
        byte[] bytes = value == null ? new byte[0]
                : value.getBytes(utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        encodeOctetString(bytes, tag);
    }

    /**
     * Writes the bytes as a primitive element with the given tag; null is written as empty.
     */
    public void encodeOctetString(byte[] value, int tag) {
        byte[] bytes = value == null ? new byte[0] : value;
        writeByte(tag);
        writeBytes(encodeLength(bytes.length));
        writeBytes(bytes);
    }

    /**
     * Returns a copy of the bytes written so far.
     */
    public byte[] getTrimmedBuf() {
        return Arrays.copyOf(buf, offset);
    }

    private static byte[] encodeLength(int length) {
        if (length < 0x80) {
            return new byte[] {(byte) length};
        }
        int size = 1;
        while (size < 4 && (length >>> (size * 8)) != 0) {
            size++;
        }
        byte[] encoded = new byte[size + 1];
        encoded[0] = (byte) (0x80 | size);
        for (int i = 0; i < size; i++) {
            encoded[size - i] = (byte) (length >>> (i * 8));
        }
        return encoded;
    }

    private void writeByte(int b) {
        ensureFree(1);
        buf[offset++] = (byte) b;
    }

    private void writeBytes(byte[] bytes) {
        ensureFree(bytes.length);
        System.arraycopy(bytes, 0, buf, offset, bytes.length);
        offset += bytes.length;
    }

    private void ensureFree(int needed) {
        if (offset + needed > buf.length) {
            buf = Arrays.copyOf(buf, Math.max(buf.length * 2, offset + needed));
        }
    }
}
