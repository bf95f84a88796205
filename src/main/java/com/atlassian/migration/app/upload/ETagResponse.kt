/*
 * Per-chunk consumer result; failure true comes with an empty eTag.
 */
package com.atlassian.migration.app.upload

data class ETagResponse(
    val s3Key: String,
    val eTag: String,
    val failure: Boolean,
)
