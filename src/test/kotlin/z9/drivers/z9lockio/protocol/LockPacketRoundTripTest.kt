/*
 * Round-trips every lock packet content type. Each content is filled by reflection with distinct
 * non-default values, wrapped in a LockPacket, serialized, and then deserialized, compared field
 * by field and serialized again. Any discriminator byte not used by these contents must be
 * rejected, and a negative count must be rejected as out of bounds. The serializer must also write
 * correctly at an offset, and the deserializer's peeks must not use up input. fill and the shared
 * seq counter make the values; assertSameFields compares them by walking fields and arrays through
 * reflection.
 */
package z9.drivers.z9lockio.protocol

import java.lang.reflect.Modifier
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.protocol_kotlin.BasicDeserializer
import z9.protocol_kotlin.BasicSerializer
import z9.protocol_kotlin.SerializerException

/**
 * Needed for the unsigned array types used by the protocol classes.
 */
@OptIn(ExperimentalUnsignedTypes::class)
class LockPacketRoundTripTest {

    @Test
    fun everyContentTypeRoundTripsThroughLockPacket() {
        // Failures are collected instead of thrown, so one run reports every failing content type.
        val failures = mutableListOf<String>()
        for (content in allContents()) {
            val name = content.javaClass.simpleName
            try {
                val packet = LockPacket(content = content)
                val bytes = serialize(packet)
                // The bytecount field the packet writes must equal the number of bytes actually
                // written.
                assertEquals(bytes.size, packet.bytecount.toInt(), "$name: bytecount")
                val back = LockPacket()
                back.deserialize(BasicDeserializer(bytes, 0, bytes.size))
                // Compares the whole packet, header and content, against the decoded one.
                assertSameFields(packet, back, name)
                // Writing the decoded packet must give the same bytes again, so no field is lost
                // or changed on the way.
                assertArrayEquals(bytes, serialize(back), "$name: re-serialized bytes")
            } catch (e: Throwable) {
                failures += "$name: $e"
            }
        }
        // Every discriminator LockPacket.deserialize knows is covered above; any other byte is rejected.
        val known = allContents().map { it.contentType }.toSet()
        // Goes through all 256 byte values, skipping the discriminators that are in use.
        for (b in Byte.MIN_VALUE..Byte.MAX_VALUE) {
            if (b.toByte() in known) continue
            // A five-byte buffer whose last byte is taken as the content discriminator.
            val header = byteArrayOf(0x7A, 0x39, 0, 5, b.toByte())
            val e = assertThrows<SerializerException> { LockPacket().deserialize(BasicDeserializer(header, 0, header.size)) }
            // The exception message is the code that is compared.
            assertEquals("UNKNOWN_DISCRIMINATOR", e.message, "discriminator $b")
        }
        if (failures.isNotEmpty()) fail<Unit>(failures.joinToString("\n"))
    }

    @Test
    fun aNegativeCountIsRefusedAsOutOfBounds() {
        // A count byte or short of 0x80 and above reads back negative.
        val contents = listOf(
            LockMobileBleChallengeNonce().apply { numNonceBytes = -1 },
            LockCredAuthorization().apply { numSharedSecretBytes = -1 },
            LockOpaqueContent().apply { numOpaqueBytes = -1 },
            LockDbChange_Sched().apply { numSched = 1u; sched = arrayOf(LockSched().apply { numElements = -1 }) },
            LockPullFileChunkResp().apply { bytesCount = -1 },
            LockPushFileChunkReq().apply { bytesCount = -1 },
            LockDbChange_Config().apply { updateConfigPresent = -1 },
            LockDbQueryResp_Config().apply { configPresent = -1 },
        )
        for (content in contents) {
            val bytes = serialize(LockPacket(content = content))
            // Serializing the negative count succeeds; only reading it back fails.
            val e = assertThrows<SerializerException>(content.javaClass.simpleName) { LockPacket().deserialize(BasicDeserializer(bytes, 0, bytes.size)) }
            assertEquals("DYNAMIC_ARRAY_LEN_OUT_OF_BOUNDS", e.message)
        }
    }

    @Test
    fun serializerAtAnOffsetAndUnsignedReadsAfterAPeek() {
        // Written at offset 3, the packet, length included, leaves the bytes before it alone.
        val packet = LockPacket(content = fill(LockGetTimeResp()))
        val bytes = serialize(packet)
        val buf = ByteArray(3 + bytes.size) { 0x55 }
        // The serializer is limited to offset 3 and the packet's length, so its writes stay inside
        // that range.
        val serializer = BasicSerializer(buf, 3, bytes.size)
        packet.serialize(serializer)
        // flush is called before the buffer is read, since written bytes are only checked after
        // it.
        serializer.flush()
        assertArrayEquals(byteArrayOf(0x55, 0x55, 0x55) + bytes, buf)

        // Seven 0xFF bytes: 1 + 2 + 4 bytes are read below, so reading ends exactly at the end of
        // the buffer.
        val deserializer = BasicDeserializer(ByteArray(7) { -1 }, 0, 7)
        // A peek reads the signed byte −1 and does not advance, so the next read sees the same
        // byte as unsigned 255.
        assertEquals((-1).toByte(), deserializer.peekByte())
        assertEquals(255.toUByte(), deserializer.readUByte())
        // Each peek is followed by a read of the same width at the same position, which checks
        // that the peek used up nothing.
        deserializer.peekShort()
        assertEquals(65535.toUShort(), deserializer.readUShort())
        deserializer.peekInt()
        assertEquals(UInt.MAX_VALUE, deserializer.readUInt())
    }

    private fun serialize(packet: LockPacket): ByteArray {
        // MAX_SERIALIZED_LEN bytes is enough for any packet, so the copy below can cut the buffer
        // to curPos, the count of written bytes.
        val buf = ByteArray(LockPacket.MAX_SERIALIZED_LEN)
        val serializer = BasicSerializer(buf, 0, buf.size)
        packet.serialize(serializer)
        serializer.flush()
        return buf.copyOf(serializer.curPos)
    }

    // Dynamic arrays are filled to capacity (or given two entries) so no unsent tail is left to differ.
    private fun cred() = fill(LockCred()).apply { numCredBytes = 16u }
    private fun config() = fill(LockConfig()).apply { numEvtPolicy = 2u; evtPolicies = arrayOf(fill(LockEvtPolicy()), fill(LockEvtPolicy())) }
    private fun sched() = fill(LockSched()).apply { numElements = 2; elements = arrayOf(fill(LockSchedElement()), fill(LockSchedElement())) }
    private fun schedPolicy() = fill(LockSchedPolicy()).apply { numElements = 2; elements = arrayOf(fill(LockSchedElementPolicy()), fill(LockSchedElementPolicy())) }
    /**
     * fill leaves object fields such as content alone only when they are arrays, so the event
     * content is set after filling.
     */
    private fun evt(content: LockEvtContent) = fill(LockEvt()).apply { this.content = content }

    /**
     * One fresh instance of each content type; the ones built without fill are passed as they are.
     */
    private fun allContents(): List<LockPacketContent> = listOf(
        fill(LockIdentification()),
        fill(LockIdentificationResult()),
        fill(LockDbChange_Config()).apply { updateConfigPresent = 1; updateConfig = arrayOf(config()) },
        fill(LockDbChangeResp()),
        fill(LockEvtControl()),
        fill(LockEvtBatch()).apply {
            evt = arrayOf(
                evt(LockEvtContent_None()), evt(fill(LockEvtContent_CredUnid())), evt(fill(LockEvtContent_SchedOid())),
                evt(fill(LockEvtContent_BatteryLevel())), evt(fill(LockEvtContent_SoftwareVersion())),
                evt(fill(LockEvtContent_UnknownCred()).apply { numCredBytes = 4u }),
            )
            // The count is taken from the array, 6 here, so the two always agree.
            evtCount = evt.size.toUByte()
        },
        LockDevStateRecordControl(),
        fill(LockDevStateRecord()),
        LockGetTimeReq(),
        fill(LockGetTimeResp()),
        fill(LockSetTimeReq()),
        fill(LockSetTimeResp()),
        fill(LockPushFileChunkReq()).apply { bytesCount = 800 },
        fill(LockPushFileChunkResp()),
        fill(LockPullFileChunkReq()),
        fill(LockPullFileChunkResp()).apply { bytesCount = 800 },
        fill(LockUpgradeReq()),
        fill(LockUpgradeResp()),
        fill(LockDbQuery()),
        fill(LockDbQueryResp_Config()).apply { configPresent = 1; config = arrayOf(config()) },
        fill(LockHostGrantReq()).apply { rawCred = cred() },
        fill(LockHostGrantResp()).apply { dbCred = cred() },
        fill(LockDevActionReq()),
        fill(LockDevActionResp()),
        fill(LockPolicyAssertionReq()),
        fill(LockPolicyAssertionResp()),
        LockConnectionTermination(),
        fill(LockDbChange_Hol()).apply { numHol = 2u; hol = arrayOf(fill(LockHol()), fill(LockHol())) },
        fill(LockDbChange_Sched()).apply { numSched = 2u; sched = arrayOf(sched(), sched()) },
        fill(LockDbChange_SchedPolicy()).apply { numSchedPolicy = 2u; schedPolicy = arrayOf(schedPolicy(), schedPolicy()) },
        fill(LockDbChange_Cred()).apply { numUpsertOrDeleteCred = 2u; upsertOrDeleteCred = arrayOf(cred(), cred()) },
        fill(LockDbQueryResp_Hol()).apply { numHol = 2u; hol = arrayOf(fill(LockHol()), fill(LockHol())) },
        fill(LockDbQueryResp_Sched()).apply { numSched = 2u; sched = arrayOf(sched(), sched()) },
        fill(LockDbQueryResp_SchedPolicy()).apply { numSchedPolicy = 2u; schedPolicy = arrayOf(schedPolicy(), schedPolicy()) },
        fill(LockDbQueryResp_Cred()).apply { numCred = 2u; cred = arrayOf(cred(), cred()) },
        fill(LockCredAuthorization()).apply { cred = cred(); numSchedUnids = 15u; numSharedSecretBytes = 16 },
        fill(LockAccessReq()),
        fill(LockAccessResp()),
        fill(LockBundleHeader()),
        fill(LockPublicKeyExchange()).apply { numPublicKeyBytes = 65 },
        fill(LockOpaqueContent()).apply { numOpaqueBytes = 1023 },
        fill(LockMobileBleChallengeNonce()).apply { numNonceBytes = 16 },
        LockGetAdminInfoReq(),
        fill(LockGetAdminInfoResp()),
        LockFactoryResetReq(),
        fill(LockFactoryResetResp()),
        fill(LockFileAvailableReq()),
        fill(LockFileAvailableResp()),
    )

    /**
     * Shared by every fill call in a test, so no two fields get the same number.
     */
    private var seq = 0

    /**
     * Sets every field, up the class hierarchy, to a value that is not its default and differs from
     * its neighbours: true, distinct non-zero numbers, a non-first enum entry, non-zero array
     * elements; nested objects are filled in turn. Object arrays and the counts that size them are
     * left to the caller. The content-type tag is left alone.
     */
    private fun <T : Any> fill(obj: T): T {
        var k: Class<*>? = obj.javaClass
        while (k != null && k != Any::class.java) {
            for (f in k.declaredFields) {
                // contentType is skipped because it chooses the discriminator and must keep its
                // class's value.
                if (Modifier.isStatic(f.modifiers) || f.name == "contentType") continue
                f.isAccessible = true
                // seq goes up once for each field that is filled, counted before its type is
                // checked.
                val n = ++seq
                val t = f.type
                when {
                    t == java.lang.Boolean.TYPE -> f.setBoolean(obj, true)
                    // n % 100 + 1 stays between 1 and 100: non-zero, and never negative when read
                    // as a count.
                    t == java.lang.Byte.TYPE -> f.setByte(obj, (n % 100 + 1).toByte())
                    t == java.lang.Short.TYPE -> f.setShort(obj, (0x1200 + n).toShort())
                    t == java.lang.Integer.TYPE -> f.setInt(obj, 0x12345600 + n)
                    t == java.lang.Long.TYPE -> f.setLong(obj, 0x123456789ABCD00L + n)
                    // The index 1 + n % (size − 1) runs from 1 to size − 1, so entry 0 is never
                    // picked; this needs an enum with at least two entries.
                    t.isEnum -> t.enumConstants.let { f.set(obj, it[1 + n % (it.size - 1)]) }
                    // Element i gets i % 255 + 1, so 0 gives 1, 254 gives 255 (byte −1) and 255
                    // gives 1 again, and no element is 0.
                    t == ByteArray::class.java -> (f.get(obj) as ByteArray).let { a -> a.indices.forEach { a[it] = (it % 255 + 1).toByte() } }
                    t == IntArray::class.java -> (f.get(obj) as IntArray).let { a -> a.indices.forEach { a[it] = 0x10203000 + it + 1 } }
                    // Object arrays are left for the caller to build together with their counts.
                    t.isArray -> {}
                    else -> fill(f.get(obj))
                }
            }
            // Fields of superclasses are filled too, stopping at Any.
            k = k.superclass
        }
        return obj
    }

    /** Compares two objects field by field up the class hierarchy; arrays and lists elementwise. */
    private fun assertSameFields(expected: Any?, actual: Any?, path: String) {
        // When either value is null the assert passes only if both are null.
        if (expected == null || actual == null) return assertEquals(expected, actual, path)
        assertEquals(expected.javaClass, actual.javaClass, "$path: class")
        when {
            // java.lang.reflect.Array handles primitive arrays as well, boxing each element.
            expected.javaClass.isArray -> {
                val len = java.lang.reflect.Array.getLength(expected)
                assertEquals(len, java.lang.reflect.Array.getLength(actual), "$path: length")
                for (i in 0 until len) {
                    assertSameFields(java.lang.reflect.Array.get(expected, i), java.lang.reflect.Array.get(actual, i), "$path[$i]")
                }
            }
            expected is List<*> -> {
                actual as List<*>
                assertEquals(expected.size, actual.size, "$path: size")
                expected.indices.forEach { assertSameFields(expected[it], actual[it], "$path[$it]") }
            }
            // Leaf values are compared with equals and are not walked any further.
            expected is Number || expected is Boolean || expected is Char || expected is String || expected is Enum<*> ->
                assertEquals(expected, actual, path)
            else -> {
                // Other objects are compared field by field up the class hierarchy, with the path
                // growing by each field name so a failure names the exact field.
                var k: Class<*>? = expected.javaClass
                while (k != null && k != Any::class.java) {
                    for (f in k.declaredFields) {
                        if (Modifier.isStatic(f.modifiers)) continue
                        f.isAccessible = true
                        assertSameFields(f.get(expected), f.get(actual), "$path.${f.name}")
                    }
                    k = k.superclass
                }
            }
        }
    }
}
