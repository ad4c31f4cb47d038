/*
 * Null checks, a fallback value for null, an integer comparison, and a Gson parse that turns bad
 * input into null.
 */
package extensions

import com.google.gson.Gson

// Small value helpers that the messages repository reads with.

fun Any?.isNull(): Boolean = this == null

fun Any?.isNotNull(): Boolean = this != null

/**
 * Only null falls back to the default, so an empty text or a zero is kept.
 */
fun <T : Any> T?.orDefault(default: T): T = this ?: default

fun Int.isGreaterThan(other: Int): Boolean = this > other

/** Null for null or malformed JSON instead of an exception. */
fun <T> Gson.fromJsonSafely(json: String?, type: Class<T>): T? =
    json?.let { runCatching { fromJson(it, type) }.getOrNull() }
