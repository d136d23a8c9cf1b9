/*
 * A Jackson module that maps UByteArray to and from a JSON binary value, which Jackson writes as
 * Base64 by default. The serializer copies each unsigned byte into a signed ByteArray by bit
 * pattern before writing. The deserializer takes the parser's decoded bytes and reinterprets them
 * as unsigned. It must be registered on an ObjectMapper before UByteArray fields use these
 * handlers.
 */
package z9.drivers.z9lockio.protocol

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.deser.std.StdDeserializer
import com.fasterxml.jackson.databind.module.SimpleModule
import com.fasterxml.jackson.databind.ser.std.StdSerializer

object UByteArrayBase64Module : SimpleModule("UByteArrayBase64Module") {

    init {
        addSerializer(UByteArray::class.java, UByteArraySerializer)
        addDeserializer(UByteArray::class.java, UByteArrayDeserializer)
    }

    private object UByteArraySerializer : StdSerializer<UByteArray>(UByteArray::class.java) {
        override fun serialize(value: UByteArray, gen: JsonGenerator, provider: SerializerProvider) {
            // toByte keeps the bit pattern, so 255 becomes -1 and becomes 255 again on the way
            // back.
            val byteArray = ByteArray(value.size) { value[it].toByte() }
            gen.writeBinary(byteArray)
        }
    }

    private object UByteArrayDeserializer : StdDeserializer<UByteArray>(UByteArray::class.java) {
        override fun deserialize(p: JsonParser, ctxt: DeserializationContext): UByteArray {
            val byteArray = p.binaryValue!!
            return byteArray.toUByteArray()
        }
    }

}
