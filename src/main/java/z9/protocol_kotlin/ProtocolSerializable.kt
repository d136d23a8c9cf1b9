/*
 * A type implements both directions: writing to a Serializer and reading from a Deserializer.
 */
package z9.protocol_kotlin

interface ProtocolSerializable {
    fun serialize(serializer: Serializer)

    fun deserialize(deserializer: Deserializer)
}
