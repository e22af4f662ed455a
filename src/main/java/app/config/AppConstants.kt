/*
 * Exposes a fixed string value through a read-only instance property.
 */
package app.config

class AppConstants {
    val constantValue: String
        get() = ",kiag"
}
