/*
 * Implements a mutable map entry whose behaviour depends on kind. Kind 1 gives value-based
 * equality, hashing and key=value text, while other kinds fall back to the identity-based
 * behaviour of Any. Kind 0 rejects setValue through noImpl.
 */
package unnamed

import kotlinx.coroutines.debug.internal.noImpl

class MapEntryImpl(private val kind: Int, override val key: Any?, value: Any?) : MutableMap.MutableEntry<Any?, Any?> {

    private var currentValue: Any? = value
    override val value: Any? get() = currentValue

    override fun equals(other: Any?) = when (kind) {
        1 -> other != null && other is Map.Entry<*, *> && other.key == key && other.value == value
        else -> super.equals(other)
    }

    override fun hashCode() = when (kind) {
        // With key "a" and value "b", the hash is "b".hashCode() + "a".hashCode() + 527.
        1 -> value!!.hashCode() + (key!!.hashCode() + 527)
        else -> super.hashCode()
    }

    // Returns the newly stored value rather than the previous one.
    override fun setValue(newValue: Any?): Any? =  when (kind) {
        0 -> noImpl()
        else -> {
            currentValue = newValue
            currentValue
        }
    }

    override fun toString(): String = when (kind) {
        1 -> "$key=$value"

        else -> super.toString()
    }
}
