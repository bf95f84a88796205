/*
 * The in-memory service matches eTags to stored parts, ignoring order.
 */
package com.atlassian.migration.app.dto

data class FinalizeUploadRequest(
    val s3Key: String,
    val eTags: List<String>,
    val uploadId: String,
    val transferId: String,
    val label: String?,
)
