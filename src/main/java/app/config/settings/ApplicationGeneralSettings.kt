/*
 * Immutable general settings: an external events switch, on by default, and its endpoint.
 */
package app.config.settings

data class ApplicationGeneralSettings(
    val isExternalArmEventsEnabled : Boolean = true,
    val externalArmEventsUrl: String = "http://outcome-arm-ext-med-ext.sonic-us.supersonicads.com/aemData"
)
