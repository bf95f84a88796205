/*
 * One numbered part; as a plain class, it compares by identity.
 */
package com.atlassian.migration.app.upload

class ChunkUploadData(
    val cloudId: String,
    val s3Key: String,
    val uploadId: String,
    val partNumber: Int,
    val bytes: ByteArray,
)
