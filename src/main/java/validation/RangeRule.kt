/*
 * Compiles a case-insensitive pattern once and keeps the matcher from the last format tested.
 * group needs a successful matches call before it.
 */
package validation

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * A range rule of an input widget's validation format, such as "digits{3-5}" or "length{10}".
 * [matches] reads a format and keeps its match, so that [group] gives the range it holds.
 */
class RangeRule(pattern: String) {

    private val pattern: Pattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE)

    private var matcher: Matcher? = null

    fun matches(format: String): Boolean = pattern.matcher(format.trim()).also { matcher = it }.matches()

    fun group(index: Int): String = matcher!!.group(index)

    companion object {
        // Group 1 captures a single number or a range, with spaces allowed. For example, "Digits {
        // 3 - 5 }" matches with group 1 "3 - 5".
        const val DIGITS = "digits\\s*\\{\\s*(\\d+(?:\\s*-\\s*\\d+)?)\\s*\\}"
        const val LENGTH = "length\\s*\\{\\s*(\\d+(?:\\s*-\\s*\\d+)?)\\s*\\}"
    }
}
