/*
 * Reads loosely typed push-event values: validity tests, and number parsing that falls back to a
 * default instead of throwing.
 */
package extensions

// Checks and conversions of the loosely typed values that push events carry.

/** A text that is not blank, a collection or map that is not empty, or any other non-null value. */
fun Any?.isValid(): Boolean = when (this) {
    null -> false
    is CharSequence -> isNotBlank()
    is Collection<*> -> isNotEmpty()
    is Map<*, *> -> isNotEmpty()
    else -> true
}

/**
 * Looser than isValid, because any non-null value whose text form is non-empty passes: a blank
 * string does, and so does an empty list, whose text is "[]".
 */
fun Any?.isNotNullOrEmpty(): Boolean = this != null && toString().isNotEmpty()

/** The value as a Long, from a number or its text; [default] when it is neither. */
fun Any?.toSafeLong(default: Long = 0L): Long = when (this) {
    is Number -> toLong()
    else -> this?.toString()?.trim()?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() } ?: default
}

/**
 * Parses through Long and then truncates, so "3.9" gives 3 and a value outside Int's range keeps
 * only its low 32 bits.
 */
fun Any?.toSafeInt(default: Int = 0): Int = toSafeLong(default.toLong()).toInt()
