/*
 * While the flag answers true, each pass blocks for the next chunk, uploads it, then hands an
 * analytic event and an ETag response to the sinks, in that order. A caught upload exception only
 * marks that chunk failed, so the loop goes on. The flag is read only between chunks, so turning
 * it off does not wake a thread already blocked in take.
 */
package com.atlassian.migration.app.upload.consumers

import com.atlassian.migration.app.AppMigrationDarkFeatures
import com.atlassian.migration.app.AppMigrationUploadClient
import com.atlassian.migration.app.analytics.MultiPartUploadAnalyticEvent
import com.atlassian.migration.app.upload.ChunkUploadData
import com.atlassian.migration.app.upload.ETagResponse
import com.atlassian.migration.app.util.FixedSizeBlockingChannel
import com.atlassian.migration.app.util.Sink
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Takes chunks from the channel while the parallel-mode flag is on, uploads each and hands its ETag on.
 * A failed upload hands on a failed ETag, so the finalizer fails instead of timing out.
 */
class MultipartUploadConsumer(
    private val appMigrationServiceClient: AppMigrationUploadClient,
    private val eTagSink: Sink<ETagResponse>,
    private val uploadDataQueue: FixedSizeBlockingChannel<ChunkUploadData>,
    private val analyticEventHandler: Sink<MultiPartUploadAnalyticEvent>,
    private val appMigrationDarkFeatures: AppMigrationDarkFeatures,
) {
    private val log: Logger = LoggerFactory.getLogger(MultipartUploadConsumer::class.java)

    fun run() {
        while (appMigrationDarkFeatures.multiPartUploadParallelModeEnabled()) {
            val chunk = try {
                uploadDataQueue.take()
            } catch (e: InterruptedException) {
                // An interrupt while waiting, as from shutdownNow, ends the loop without reporting
                // anything.
                return
            }
            val start = System.currentTimeMillis()
            val eTag = try {
                appMigrationServiceClient.uploadChunk(chunk)
            } catch (e: Exception) {
                log.error("Failed to upload part {} for s3Key {}", chunk.partNumber, chunk.s3Key, e)
                // Null marks failure: the event gets success false, and the ETag response gets an
                // empty eTag with failure true.
                null
            }
            val duration = System.currentTimeMillis() - start
            analyticEventHandler.bestow(MultiPartUploadAnalyticEvent(chunk.s3Key, chunk.bytes.size, duration, eTag != null))
            eTagSink.bestow(ETagResponse(chunk.s3Key, eTag ?: "", failure = eTag == null))
        }
    }
}
