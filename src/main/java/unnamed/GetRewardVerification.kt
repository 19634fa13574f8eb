/*
 * Fills the reward-verification path template with the URL-encoded user ID and client transaction
 * ID.
 */
package unnamed

import android.net.Uri

/**
 * Request for a subscriber's ad reward verification.
 */
data class GetRewardVerification(
    val userId: String,
    val clientTransactionId: String,
) : ApiRequest(
    "/v1/subscribers/%s/ads/reward_verifications/%s",
    "get_reward_verification",
    null,
) {
    override fun buildPath(baseUrl: Boolean): String {
        // Encoding keeps a slash in either ID from adding a path segment; baseUrl is not used.
        return path.format(
            Uri.encode(userId), Uri.encode(clientTransactionId)
        )
    }
}
