/*
 * Enumerates the two mobile platforms the data layer distinguishes, Android and iOS.
 */
package z9.mobilecred.cloudapi.data

enum class MobileOS {
    ANDROID,
    IOS
}
