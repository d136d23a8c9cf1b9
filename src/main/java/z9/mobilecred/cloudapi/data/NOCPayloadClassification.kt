/*
 * Lists the values for NOCPayload.classification; the no-arg NOCPayload constructor defaults to
 * NONE.
 */
package z9.mobilecred.cloudapi.data

enum class NOCPayloadClassification {
    NONE,
    PUBLIC_KEY_EXCHANGE,
    DB_CHANGE_CONFIG,
    DB_CHANGE_HOL,
    DB_CHANGE_SCHED,
    DB_CHANGE_SCHED_POLICY,
    EVT_CONTROL_PRIORITY,
    EVT_CONTROL_NON_PRIORITY,
    DB_CHANGE_CRED
}
