/*
 * Checks the binary data formatter on a fixed 26-bit layout. Field values are encoded into a bit
 * buffer and decoded back to the same values. A value too wide for its field, a single flipped bit
 * or a buffer of the wrong length is refused with a DataFormatterException. Encoding goes through
 * DataFormatter.forDataFormat and decoding through BinaryFormatter.forDataFormat, and both are
 * given the same format object.
 */
package z9.drivers.access.dataformat.binary

import java.math.BigInteger
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import z9.drivers.access.dataformat.BitBuffer
import z9.drivers.access.dataformat.DataFormatter
import z9.drivers.access.dataformat.DataFormatterException
import z9.drivers.access.dataformat.DecodedRead
import z9.drivers.access.dataformat.DecodedReadElement
import z9.om.cred.dataformat.DataFormatField
import z9.om.cred.dataformat.binary.BinaryElementType
import z9.om.cred.dataformat.binary.BinaryFormat
import z9.om.cred.dataformat.binary.FieldBinaryElement
import z9.om.cred.dataformat.binary.ParityBinaryElement

class BinaryFormatterTest {

    /**
     * Builds a one-bit parity element that checks the range of bit indexes starting at start,
     * length bits long.
     */
    private fun parity(type: BinaryElementType, start: Int, length: Int) =
        ParityBinaryElement(type).apply { numBits = 1; rangeStart = start; rangeNumBits = length }

    /**
     * Builds a field element that carries the given field's value in the next bits of the layout.
     */
    private fun field(field: DataFormatField, bits: Int) =
        FieldBinaryElement().apply { this.field = field; numBits = bits }

    /** 26 bits: even parity over bits 1-12, facility code (8), cred number (16), odd parity over bits 13-24. */
    private fun format26() = BinaryFormat().apply {
        // minBits and maxBits are equal, so the format only accepts reads of exactly 26 bits.
        minBits = 26
        maxBits = 26
        // Elements are laid out in the order they are added: the parity bit at index 0, facility
        // at 1-8, cred number at 9-24 and the odd parity bit at 25.
        elements.add(parity(BinaryElementType.EVEN_PARITY, 1, 12))
        elements.add(field(DataFormatField.FACILITY_CODE, 8))
        elements.add(field(DataFormatField.CRED_NUM, 16))
        elements.add(parity(BinaryElementType.ODD_PARITY, 13, 12))
    }

    /**
     * The read holds the cred number first and the facility code second, so the encoder must place
     * each value by its field and not by its position in the read.
     */
    private fun encode(format: BinaryFormat, facilityCode: Long, credNum: Long): BitBuffer {
        val read = DecodedRead(arrayOf(DecodedReadElement(DataFormatField.CRED_NUM, BigInteger.valueOf(credNum))))
        read.elements.add(DecodedReadElement(DataFormatField.FACILITY_CODE, BigInteger.valueOf(facilityCode)))
        // Both size arguments are the format's 26 bits, so the encoder fills the buffer exactly.
        val bb = BitBuffer(format.maxBits, format.maxBits)
        DataFormatter.forDataFormat(format).encode(bb, read)
        return bb
    }

    /**
     * single() fails the test if the decode gives the field no value or more than one value.
     */
    private fun DecodedRead.value(field: DataFormatField) = getElementsMatchingField(field).single().value

    @Test
    fun decodeOfEncodedReadGivesSameFields() {
        val format = format26()
        // Facility 1, number 1: one 1 in each half, so the even parity bit is 1 and the odd one 0.
        assertEquals("10000000100000000000000010", encode(format, 1, 1).toBinaryString())

        // 123 fits the 8-bit facility field and 45678 fits the 16-bit cred field; 256 needs 9
        // bits, which is why it is refused below.
        val bb = encode(format, 123, 45678)
        // 26 bits round up to 4 whole bytes, and only 2 bits of the last byte are used.
        assertEquals(4, bb.getBytes().size)
        // As a lock hands the bits back: whole bytes and a bit count.
        val read = BinaryFormatter.forDataFormat(format).decode(BitBuffer(bb.getBytes(), 26))
        assertEquals(BigInteger.valueOf(123), read.value(DataFormatField.FACILITY_CODE))
        assertEquals(BigInteger.valueOf(45678), read.value(DataFormatField.CRED_NUM))

        // A value too wide for its field is refused:
        assertThrows(DataFormatterException::class.java) { encode(format, 256, 1) }
    }

    @Test
    fun parityErrorIsRefused() {
        val format = format26()
        val formatter = BinaryFormatter.forDataFormat(format)
        val good = encode(format, 123, 45678)

        // Any single flip leaves exactly one of the two parity checks unmet, either through its
        // covered range or through the parity bit itself.
        for (flipped in listOf(0, 5, 20, 25)) { // each parity bit, and a bit of each half
            val bits = good.toBinaryString().toCharArray()
            bits[flipped] = if (bits[flipped] == '0') '1' else '0'
            // A fresh 26-bit buffer is rebuilt from the edited string one bit at a time, index i
            // taking character i.
            val bad = BitBuffer(26, 26)
            bits.forEachIndexed { i, c -> bad.setBit(i, c == '1') }
            // The message names the flipped index, so a failure shows which bit got through.
            assertThrows(DataFormatterException::class.java, { formatter.decode(bad) }, "bit $flipped flipped")
        }
        // A read of the wrong length is refused too:
        assertThrows(DataFormatterException::class.java) { formatter.decode(BitBuffer(good.getBytes())) }
    }
}
