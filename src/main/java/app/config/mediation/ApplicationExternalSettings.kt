/*
 * Immutable settings for external token compression and mediation type names.
 */
package app.config.mediation

data class ApplicationExternalSettings(
    val isCompressExternalToken: Boolean = false,
    val mediationTypes: Map<String, String> = emptyMap()
)
