/*
 * How strictly RoutineFinder matches the tap and go answers. TapAndGoActivity relaxes through the
 * values in declaration order, so each one drops one more condition than the one before it.
 */
package search

enum class FilterMode {
    /** Every picked muscle, the time asked for and the level. */
    STRICT,
    /** At least one picked muscle, the time and the level. */
    SOME_MUSCLES,
    /** At least one picked muscle and the level, any time. */
    ANY_TIME,
    /** At least one picked muscle, any time and level. */
    ANY_LEVEL,
    /** Any routine that names its muscle groups. */
    ANY
}
