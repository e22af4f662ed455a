/*
 * Declares a chain from provider to configurations to settings, so code holding only a provider
 * calls applicationConfigurations.settings.load() or save().
 */
package app.config.mediation

/** Hands out the application's configurations, whose settings load and save themselves. */
interface ConfigurationsProvider {
    val applicationConfigurations: Configurations

    interface Configurations {
        val settings: Settings
    }

    interface Settings {
        fun load()
        fun save()
    }
}
