/*
 * Serializable pair of image URLs, where the dark one defaults to null.
 */
package unnamed

import kotlinx.serialization.Serializable

@Serializable
data class ThemeImageUrls(
    val light: ImageUrl,
    val dark: ImageUrl? = null
)
