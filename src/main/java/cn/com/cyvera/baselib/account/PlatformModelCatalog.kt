/*
 * Platform model list with an optional version, defaults, capabilities, a display-name map and an
 * official-catalog flag.
 */
package cn.com.cyvera.baselib.account

data class PlatformModelCatalog(
    val models: List<PlatformModel>,
    val version: String?,
    val defaults: PlatformModelDefaults,
    val capabilities: PlatformModelCapabilities,
    val displayNames: Map<String, String>,
    val hasOfficialCatalog: Boolean,
)
