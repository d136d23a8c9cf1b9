/*
 * Turns a byte stream into LockPacket objects by reading one byte at a time and trying to
 * deserialize the whole buffer after each byte. An EOFSerializerException means the packet is not
 * complete yet, so reading continues. Any other deserialization error on a lone first byte drops
 * that byte, so the next byte starts a new packet; an error later in a packet is logged with a hex
 * dump and rethrown. End of stream yields null.
 */
package z9.lock.virtual.streams

import java.io.InputStream

import org.apache.logging.log4j.LogManager

import z9.drivers.z9lockio.protocol.LockPacket
import z9.protocol.ProtocolInputStream
import z9.protocol_kotlin.BasicDeserializer
import z9.protocol_kotlin.EOFSerializerException
import z9.protocol_kotlin.SerializerException
import z9.util.Bytes

class Z9LockIOProtocolInputStreamImpl(
  private val input: InputStream,
  private val logPrefix: String
) : ProtocolInputStream<LockPacket> {
  private val logger = LogManager.getLogger(Z9LockIOProtocolInputStreamImpl::class.java)
  /**
   * Per-byte trace output also needs the logger's trace level; read checks both.
   */
  private var TRACE_INDIVIDUAL_BYTES = false

  override fun read(): LockPacket? {
    val bufLen = LockPacket.MAX_SERIALIZED_LEN
    val buf = ByteArray(bufLen)
    var receiveBufferPos = 0

    while(true) {
      var c:Int
      if(input.read().also { c = it } > -1) {
        if(TRACE_INDIVIDUAL_BYTES && logger.isTraceEnabled) {
          logger.trace(logPrefix + "Received byte: " + Bytes.toHexString(c.toByte()))
        }
        buf[receiveBufferPos++] = c.toByte()
        try {
          val packet = LockPacket()
          // Each try parses from offset 0 over every byte so far, so a packet is returned on the
          // very byte that completes it.
          val deserializer = BasicDeserializer(buf, 0, receiveBufferPos)
          packet.deserialize(deserializer)
          if(logger.isTraceEnabled) {
            logger.trace(
              logPrefix +
                "Deserialized " + packet.javaClass.simpleName + ": " +
                Bytes.toHexString(buf, 0, receiveBufferPos)
            )
          }
          return packet
        } catch (e: EOFSerializerException) {
          // keep filling the buffer
        } catch (e: SerializerException) {
          logger.warn(logPrefix + Bytes.toHexString(buf, 0, receiveBufferPos))
          val pos = e.pos
          if (pos != null) {
            val b = StringBuilder()
            // Builds a caret line: pos 3 gives two pairs of spaces and then "^^", while pos 0 or 1
            // gives "^^" with no padding.
            for(i in 0 until (pos - 1)) {
              b.append("  ")
            }
            b.append("^^")
            logger.warn(logPrefix + b)
          }
          val s_pos = if (pos != null) pos.toString() else "?"
          val s = String.format("pos=%s: %s", s_pos, e)
          logger.warn(logPrefix + s)
          if(receiveBufferPos == 1) {
            logger.warn(logPrefix + "Ignoring invalid data, receiveBufferPos=" + receiveBufferPos + ": " + e)
            receiveBufferPos = 0
          } else {
            throw e
          }
        } catch (e: Exception) {
          logger.warn(logPrefix + e)
          throw e
        }
      } else {
        // Bytes of an unfinished packet in the buffer are dropped.
        logger.info(logPrefix + "returning null (EOS)")
        return null
      }
    } // while
  }

  fun close() {
    input.close()
  }
}
