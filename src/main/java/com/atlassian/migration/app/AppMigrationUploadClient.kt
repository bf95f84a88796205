package com.atlassian.migration.app

import com.atlassian.migration.app.dto.FinalizeUploadRequest
import com.atlassian.migration.app.upload.ChunkUploadData

/**
 * Client of the cloud migration service, handed in by the library's caller.
 */
interface AppMigrationUploadClient {
    /** Uploads one chunk and answers its ETag. */
    fun uploadChunk(chunk: ChunkUploadData): String

    fun finalizeUpload(cloudId: String, request: FinalizeUploadRequest)
}
