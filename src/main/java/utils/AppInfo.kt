// The app's version and the kind of build it is.
package utils

enum class BuildType { DEBUG, RELEASE }

object AppInfo {
    /** The version the app shows; the same as the build's (pom.xml). */
    private const val VERSION_NAME = "1.0"

    /** The build this is: the debug-only screens stay closed in a release build. */
    class Environment(private val buildType: BuildType) {
        fun buildType() = buildType
    }

    fun versionName(): String = VERSION_NAME

    fun environment() = Environment(BuildType.RELEASE)
}
