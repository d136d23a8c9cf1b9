/*
 * Groups credential elements under one unid, name and administrator flag. The other properties are
 * read-only, but the list is mutable, so elements can be added after construction.
 */
package z9.mobilecred.cloudapi.data

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason

@NoObfuscate(reason = NoObfuscateReason.SERIALIZATION)
data class GroupedCredential(
    val unid: Int = 0,
    val name: String = "",
    val administrator: Boolean = false,
    val credentials: MutableList<GroupedCredentialElement> = emptyList<GroupedCredentialElement>().toMutableList(),
) {
    /**
     * Starts each instance with its own empty ArrayList, so groups never share one list.
     */
    constructor(unid: Int, name: String, administrator: Boolean) : this(unid, name, administrator, ArrayList())
}
