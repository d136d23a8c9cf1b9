/*
 * The two states a NOCPayloadRecord can be in; every new record starts in
 * DOWNLOADED_TO_MOBILE_DEVICE.
 */
package z9.mobilecred.cloudapi

enum class NOCPayloadRecordState {
    DOWNLOADED_TO_MOBILE_DEVICE,
    CONFIRMED_PROCESSED_BY_LOCK
}
