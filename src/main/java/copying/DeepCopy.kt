/*
 * Copies nested tables, maps and lists so that changing the copy leaves the event untouched; other
 * values are shared.
 */
package copying

import java.util.Hashtable

/**
 * A copy of a push event's table whose nested tables, maps and lists are copied too. Putting null into the copy
 * removes the key, so that a field absent from the source stays absent.
 */
fun Hashtable<*, *>.deepCopy(): Hashtable<Any?, Any?> = EventTable().also { copy ->
    forEach { (key, value) -> copy[key] = copyValue(value) }
}

private class EventTable : Hashtable<Any?, Any?>() {
    /**
     * Hashtable rejects null values, so null becomes a removal.
     */
    override fun put(key: Any?, value: Any?): Any? = if (value == null) remove(key) else super.put(key, value)
}

/**
 * A Hashtable is also a Map, so its branch must come first for nested tables to stay EventTables.
 */
private fun copyValue(value: Any?): Any? = when (value) {
    is Hashtable<*, *> -> value.deepCopy()
    is Map<*, *> -> value.mapValuesTo(LinkedHashMap()) { copyValue(it.value) }
    is List<*> -> value.mapTo(ArrayList()) { copyValue(it) }
    else -> value
}
