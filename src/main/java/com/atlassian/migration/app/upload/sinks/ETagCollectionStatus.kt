/*
 * Two-valued outcome status, SUCCESS then FAILURE.
 */
package com.atlassian.migration.app.upload.sinks

enum class ETagCollectionStatus {
    SUCCESS,
    FAILURE,
}
