/*
 * Callbacks for configuration changes. applyConfigurations receives the item list, a flag b and a
 * provider that may be null; onWarning is given a package name, and onReset takes no arguments.
 */
package app.config.settings

import app.config.AppConfig
import app.config.mediation.ConfigurationsProvider

/** Told when a configuration is applied, warned about or reset. */
interface ConfigObserver {
    fun applyConfigurations(configList: List<AppConfig.ConfigItem>, b: Boolean, applicationConfigurationsProvider: ConfigurationsProvider?)
    fun onWarning(packageName: String)
    fun onReset()
}
