/*
 * Serializable paywall description: template, config, asset base URL and localizations, with
 * per-tier localizations keyed by tier and then locale.
 */
package unnamed

import java.net.URL
import kotlinx.serialization.Serializable

@Serializable
data class PaywallData(
    val id: String? = null,
    val templateName: String,
    val config: oa5,
    val assetBaseURL: URL,
    val revision: Int = 0,
    val localization: Map<String, pa5>,
    val localizationByTier: Map<String, Map<String, pa5>> = mapOf(),
    val zeroDecimalPlaceCountries: List<String> = listOf(),
    val defaultLocale: String? = null
)
