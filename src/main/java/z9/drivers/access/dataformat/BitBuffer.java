/*
 * Stores a fixed number of bits in a byte array for the data formatters, with bit 0 at the top of
 * byte 0. Single bits are read and written through masks. getBits and setBits build wider unsigned
 * values from them, most significant bit first, and every access is checked against numBits.
 */
package z9.drivers.access.dataformat;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * A run of bits, bit 0 being the most significant bit of the first byte (the first bit read from
 * a card). Unused bits of the last byte are zero.
 */
public class BitBuffer {

    private final byte[] bytes;

    private final int numBits;

    /** All the bits of bytes. */
    public BitBuffer(byte[] bytes) {
        this(bytes, bytes.length * 8);
    }

    /** The first numBits bits of bytes. */
    public BitBuffer(byte[] bytes, int numBits) {
        // Capacity equals numBits here, so the array has exactly (numBits + 7) / 8 bytes, and the
        // copy below takes only that many source bytes.
        this(numBits, numBits);
        if (numBits > bytes.length * 8) {
            throw new IllegalArgumentException("numBits " + numBits + " exceeds " + bytes.length + " bytes");
        }
        System.arraycopy(bytes, 0, this.bytes, 0, this.bytes.length);
        // Example: 26 bits taken from 4 bytes keep bits 0 to 25 and zero bits 26 to 31 of the
        // copy.
        clearUnusedBits();
    }

    /** numBits zero bits, in a buffer sized for capacityBits (at least numBits). */
    public BitBuffer(int numBits, int capacityBits) {
        if (numBits < 0 || capacityBits < numBits) {
            throw new IllegalArgumentException("numBits=" + numBits + " capacityBits=" + capacityBits);
        }
        this.numBits = numBits;
        // Rounds up to whole bytes: a capacity of 26 gives 4 bytes, and a capacity of 0 gives an
        // empty array.
        this.bytes = new byte[(capacityBits + 7) / 8];
    }

    public int getNumBits() {
        return numBits;
    }

    /** The bytes holding the bits: numBits rounded up to whole bytes. */
    public byte[] getBytes() {
        // Returns a copy, so changes to the returned array never reach the buffer; any capacity
        // beyond numBits is left out.
        return Arrays.copyOf(bytes, (numBits + 7) / 8);
    }

    public boolean getBit(int index) {
        checkRange(index, 1);
        // Bit 10 lives in byte 1 under the mask 0x80 >>> 2, which is 0x20.
        return (bytes[index / 8] & (0x80 >>> (index % 8))) != 0;
    }

    public void setBit(int index, boolean value) {
        checkRange(index, 1);
        if (value) {
            bytes[index / 8] |= (byte) (0x80 >>> (index % 8));
        } else {
            bytes[index / 8] &= (byte) ~(0x80 >>> (index % 8));
        }
    }

    /** The length bits from start as an unsigned number, the first bit most significant. */
    public BigInteger getBits(int start, int length) {
        checkRange(start, length);
        BigInteger value = BigInteger.ZERO;
        // Bits 1, 0, 1 give 5; a length of 0 gives zero.
        for (int i = 0; i < length; i++) {
            value = value.shiftLeft(1);
            if (getBit(start + i)) {
                value = value.setBit(0);
            }
        }
        return value;
    }

    /** Writes value, which must be non-negative and fit, into the length bits from start. */
    public void setBits(int start, int length, BigInteger value) {
        checkRange(start, length);
        if (value.signum() < 0 || value.bitLength() > length) {
            throw new IllegalArgumentException("value " + value + " does not fit in " + length + " bits");
        }
        for (int i = 0; i < length; i++) {
            // Value 5 written into 4 bits takes its bits 3 down to 0 in turn, giving 0101.
            setBit(start + i, value.testBit(length - 1 - i));
        }
    }

    /** The bits as '0' and '1' characters, bit 0 first. */
    public String toBinaryString() {
        StringBuilder sb = new StringBuilder(numBits);
        for (int i = 0; i < numBits; i++) {
            sb.append(getBit(i) ? '1' : '0');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "BitBuffer[" + numBits + "]: " + toBinaryString();
    }

    private void checkRange(int start, int length) {
        // A range of length 0 starting at numBits passes, so an empty read at the end is allowed.
        if (start < 0 || length < 0 || start + length > numBits) {
            throw new IndexOutOfBoundsException("bits " + start + ".." + (start + length) + " of " + numBits);
        }
    }

    private void clearUnusedBits() {
        for (int i = numBits; i < bytes.length * 8; i++) {
            bytes[i / 8] &= (byte) ~(0x80 >>> (i % 8));
        }
    }
}
