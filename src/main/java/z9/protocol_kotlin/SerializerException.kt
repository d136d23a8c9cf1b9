/*
 * An open base exception for serialization failures, extended by EOFSerializerException; pos
 * starts null and nothing here sets it.
 */
package z9.protocol_kotlin

open class SerializerException : Exception {
    constructor()
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(message: String?) : super(message)
    constructor(cause: Throwable?) : super(cause)

    var pos: Int? = null
}
