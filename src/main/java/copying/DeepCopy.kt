package copying

import java.util.Hashtable

/** A copy of a push event's table whose nested tables, maps and lists are copied too. */
fun Hashtable<*, *>.deepCopy(): Hashtable<Any?, Any?> = Hashtable<Any?, Any?>().also { copy ->
    forEach { (key, value) -> copy[key] = copyValue(value) }
}

private fun copyValue(value: Any?): Any? = when (value) {
    is Hashtable<*, *> -> value.deepCopy()
    is Map<*, *> -> value.mapValuesTo(LinkedHashMap()) { copyValue(it.value) }
    is List<*> -> value.mapTo(ArrayList()) { copyValue(it) }
    else -> value
}
