/*
 * A SerializerException subtype that passes each of its four constructors through to the parent.
 */
package z9.protocol_kotlin

class EOFSerializerException : SerializerException {
    constructor()
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)
}
