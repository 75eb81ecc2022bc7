package branobex.connector.activedirectory.ldapcontrols.encoder;

import java.io.IOException;
import java.util.Arrays;

/**
 * Minimal BER decoder for the values of LDAP response controls. It reads the elements of a buffer
 * in order; each parse method checks the tag it expects and throws an IOException when the data
 * does not match or runs short.
 */
public class BerDecoder {

    private static final int TAG_SEQUENCE = 0x30;
    private static final int TAG_INTEGER = 0x02;
    private static final int TAG_ENUMERATED = 0x0A;

    private final byte[] buf;
    private final int end;
    private int offset;

    public BerDecoder(byte[] buf, int offset, int bufsize) {
        this.buf = buf;
        this.offset = offset;
        this.end = offset + bufsize;
    }

    /**
     * Enters a SEQUENCE: reads its tag and length and leaves the position on its first element.
     * The length of the contents goes into rlen[0] when rlen is given. Returns the tag.
     */
    public int parseSeq(int[] rlen) throws IOException {
        int tag = readTag(TAG_SEQUENCE);
        int length = readLength();
        if (rlen != null) {
            rlen[0] = length;
        }
        return tag;
    }

    public int parseInt() throws IOException {
        return parseIntWithTag(TAG_INTEGER);
    }

    public int parseEnumeration() throws IOException {
        return parseIntWithTag(TAG_ENUMERATED);
    }

    /**
     * Reads a primitive element with the given tag and returns its contents. The length of the
     * contents goes into rlen[0] when rlen is given.
     */
    public byte[] parseOctetString(int tag, int[] rlen) throws IOException {
        readTag(tag);
        int length = readLength();
        need(length);
        byte[] value = Arrays.copyOfRange(buf, offset, offset + length);
        offset += length;
        if (rlen != null) {
            rlen[0] = length;
        }
        return value;
    }

    /**
     * Returns the next byte (usually the next tag) without moving past it.
     */
    public int peekByte() throws IOException {
        need(1);
        return buf[offset] & 0xFF;
    }

    public int bytesLeft() {
        return end - offset;
    }

    private int parseIntWithTag(int tag) throws IOException {
        readTag(tag);
        int length = readLength();
        // a positive 32-bit value may take a fifth, leading zero byte
        if (length < 1 || length > 5) {
            throw new IOException("Invalid integer length " + length);
        }
        need(length);
        long value = buf[offset] < 0 ? -1 : 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (buf[offset + i] & 0xFF);
        }
        offset += length;
        return (int) value;
    }

    private int readTag(int expected) throws IOException {
        need(1);
        int tag = buf[offset] & 0xFF;
        if (tag != expected) {
            throw new IOException("Encountered tag 0x" + Integer.toHexString(tag) + " where 0x"
                    + Integer.toHexString(expected) + " was expected");
        }
        offset++;
        return tag;
    }

    private int readLength() throws IOException {
        need(1);
        int first = buf[offset++] & 0xFF;
        if ((first & 0x80) == 0) {
            return first;
        }
        int size = first & 0x7F;
        if (size == 0 || size > 4) {
            throw new IOException("Unsupported length encoding 0x" + Integer.toHexString(first));
        }
        need(size);
        int length = 0;
        for (int i = 0; i < size; i++) {
            length = (length << 8) | (buf[offset++] & 0xFF);
        }
        if (length < 0) {
            throw new IOException("Invalid length " + length);
        }
        return length;
    }

    private void need(int count) throws IOException {
        if (count > end - offset) {
            throw new IOException("Insufficient data: " + count + " bytes needed, " + (end - offset) + " left");
        }
    }
}
