/*
 * Responds to configuration updates by reloading and then saving the provider's settings, and
 * ignores the item list and the flag. Warnings and resets do nothing.
 */
package app.config.callback

import app.config.AppConfig
import app.config.mediation.ConfigurationsProvider
import app.config.settings.ConfigObserver

class ConfigObserverImpl : ConfigObserver {
    override fun applyConfigurations(
        configList: List<AppConfig.ConfigItem>,
        b: Boolean,
        applicationConfigurationsProvider: ConfigurationsProvider?
    ) {
        // With a null provider the call does nothing.
        if (applicationConfigurationsProvider != null) {
            applicationConfigurationsProvider.applicationConfigurations.settings.load()
            applicationConfigurationsProvider.applicationConfigurations.settings.save()
        }
    }

    override fun onWarning(packageName: String) {}

    override fun onReset() {

    }
}
