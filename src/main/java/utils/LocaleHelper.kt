// The language the app is shown in.
package utils

import java.util.Locale

object LocaleHelper {
    /** The two-letter code of the default locale's language, e.g. "es". */
    fun languageCode(): String = Locale.getDefault().language
}
