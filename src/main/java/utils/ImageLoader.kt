// Loads the content images (programs, challenges, exercises, smart progressions) into views.
// The images are the app's assets under images/; Picasso loads them, so a missing one leaves the
// view as it was.
package utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.ImageView
import com.squareup.picasso.Picasso
import java.io.IOException

object ImageLoader {
    private const val ASSETS = "file:///android_asset/"

    fun baseUrl(): String = ASSETS + "images/"

    fun exerciseImagesUrl(): String = baseUrl()

    fun smartProgressionImagesUrl(): String = baseUrl()

    fun loadImage(context: Context, imageView: ImageView?, url: String) {
        Picasso.get().load(url).noPlaceholder().into(imageView)
    }

    /**
     * The image at the url, read now, blurred over about [radius] pixels (it is scaled down by the
     * radius and back up with filtering); null when it can't be read.
     */
    fun blurred(context: Context, url: String, radius: Int): Bitmap? {
        val image = try {
            if (url.startsWith(ASSETS)) context.assets.open(url.removePrefix(ASSETS)).use { BitmapFactory.decodeStream(it) }
            else BitmapFactory.decodeFile(Uri.parse(url).path)
        } catch (e: IOException) {
            null
        } ?: return null
        val small = Bitmap.createScaledBitmap(image, maxOf(1, image.width / radius), maxOf(1, image.height / radius), true)
        return Bitmap.createScaledBitmap(small, image.width, image.height, true)
    }
}
