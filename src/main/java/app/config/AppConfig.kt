/*
 * Holds the nested ConfigItem type, whose instances ConfigObserver.applyConfigurations receives as
 * a list; neither class declares members.
 */
package app.config

/** The remote configuration; ConfigObserver receives its items. */
class AppConfig {
    class ConfigItem
}
