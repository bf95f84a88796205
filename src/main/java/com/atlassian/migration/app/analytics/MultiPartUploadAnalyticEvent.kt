/*
 * One record per chunk taken: key, size, elapsed milliseconds, outcome.
 */
package com.atlassian.migration.app.analytics

data class MultiPartUploadAnalyticEvent(
    val s3Key: String,
    val bytes: Int,
    val durationMillis: Long,
    val success: Boolean,
)
