/*
 * Checks that the lock protocol input stream rebuilds whole LockPackets from a source that hands
 * out one byte per read call, so every read of the stream under test has to gather a packet from
 * many partial reads. bytesOf serializes a packet into a buffer and trims it to the written
 * length, and stream feeds those bytes through OneByteAtATime. Back-to-back packets must come out
 * one per read with null after the last, a damaged header must throw SerializerException, and
 * empty input must give null.
 */
package z9.lock.virtual.streams

import java.io.InputStream
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.drivers.z9lockio.protocol.LockDbChangeResp
import z9.drivers.z9lockio.protocol.LockOpaqueContent
import z9.drivers.z9lockio.protocol.LockPacket
import z9.drivers.z9lockio.protocol.LockPacketContent
import z9.protocol_kotlin.BasicSerializer
import z9.protocol_kotlin.SerializerException

@OptIn(ExperimentalUnsignedTypes::class)
class Z9LockIOProtocolInputStreamImplTest {

    /** Hands out one byte per read call, whichever read method is used. */
    private class OneByteAtATime(private val bytes: ByteArray) : InputStream() {
        private var pos = 0
        /**
         * The 0xFF mask returns bytes 0x80 to 0xFF as 128 to 255; without it a byte such as 0xA0
         * would come back as -96, which callers would treat as a negative result instead of a data
         * byte.
         */
        override fun read(): Int = if (pos < bytes.size) bytes[pos++].toInt() and 0xFF else -1
        /**
         * Copies at most one byte however large len is, so the stream under test never gets a
         * whole packet from one call.
         */
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // A zero-length request returns 0 without consuming a byte, as the InputStream
            // contract requires.
            if (len == 0) return 0
            val c = read()
            if (c < 0) return -1
            b[off] = c.toByte()
            return 1
        }
    }

    private fun bytesOf(content: LockPacketContent): ByteArray {
        // The buffer is sized to the largest packet that can be serialized, so any content fits.
        val buf = ByteArray(LockPacket.MAX_SERIALIZED_LEN)
        val serializer = BasicSerializer(buf, 0, buf.size)
        LockPacket(content = content).serialize(serializer)
        // Flushed before curPos is read, so the position counts every written byte.
        serializer.flush()
        // Only the written prefix is kept: a packet of n bytes gives an array of exactly n.
        return buf.copyOf(serializer.curPos)
    }

    private fun stream(bytes: ByteArray) = Z9LockIOProtocolInputStreamImpl(OneByteAtATime(bytes), "test ")

    /**
     * Opaque bytes 0xA0 to 0xA4 all have the high bit set, so they pass through the byte mask
     * above.
     */
    private val opaque = LockOpaqueContent(numOpaqueBytes = 5).apply { for (i in 0 until 5) opaqueBytes[i] = (0xA0 + i).toUByte() }
    /**
     * A request id with eight different bytes shows any byte-order mix-up, and the negative error
     * code checks that the sign survives.
     */
    private val resp = LockDbChangeResp(requestId = 0x0102030405060708L, errorCode = -7)

    @Test
    fun packetFedOneByteAtATimeComesBackWhole() {
        val packet = stream(bytesOf(opaque)).read()!!
        val content = packet.content as LockOpaqueContent
        // bytecount must equal the whole serialized length that bytesOf produced.
        assertEquals(bytesOf(opaque).size.toShort(), packet.bytecount)
        assertEquals(5.toShort(), content.numOpaqueBytes)
        assertArrayEquals(opaque.opaqueBytes.toByteArray(), content.opaqueBytes.toByteArray())
    }

    @Test
    fun twoPacketsInARowComeBackOnePerCallThenNull() {
        // The stream must stop at the end of the first packet and leave the second packet's bytes
        // for the next read.
        val input = stream(bytesOf(opaque) + bytesOf(resp))
        val first = input.read()!!.content as LockOpaqueContent
        assertArrayEquals(opaque.opaqueBytes.toByteArray(), first.opaqueBytes.toByteArray())
        val second = input.read()!!.content as LockDbChangeResp
        assertEquals(resp.requestId, second.requestId)
        assertEquals(resp.errorCode, second.errorCode)
        assertNull(input.read())
    }

    @Test
    fun bytesNotStartingWithThePacketHeaderMakeReadThrow() {
        // The first two bytes are replaced with values that do not form the packet header.
        val bytes = bytesOf(resp).also { it[0] = 0x12; it[1] = 0x34 }
        assertThrows<SerializerException> { stream(bytes).read() }
    }

    @Test
    fun endOfInputGivesNull() {
        assertNull(stream(ByteArray(0)).read())
    }
}
