// Files the app makes from what other apps hand it.
package utils

import android.content.Context
import android.net.Uri
import java.io.File

object FileUtils {
    /** Copies the content at the uri (a picked image, say) into a file of the app's cache. */
    fun fileFromUri(context: Context, uri: Uri): File {
        val file = File(context.cacheDir, uri.lastPathSegment?.substringAfterLast('/') ?: "picked")
        context.contentResolver.openInputStream(uri)!!.use { input ->
            file.outputStream().use { input.copyTo(it) }
        }
        return file
    }
}
