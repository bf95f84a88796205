/*
 * Starts parallel chunk-upload consumers at most once per factory, and only while the
 * parallel-mode feature flag is on. Each submitted task builds a MultipartUploadConsumer from the
 * same client, finalizer, chunk queue, analytics sink and flags, so all consumers drain one shared
 * queue. `spawn` is synchronized, and it sets the `created` flag after it submits the tasks, so
 * calls made at the same time or later cannot start a second set.
 */
package com.atlassian.migration.app.upload.factories

import com.atlassian.migration.app.AppMigrationDarkFeatures
import com.atlassian.migration.app.AppMigrationUploadClient
import com.atlassian.migration.app.analytics.MultiPartUploadAnalyticEvent
import com.atlassian.migration.app.upload.ChunkUploadData
import com.atlassian.migration.app.upload.consumers.MultipartUploadConsumer
import com.atlassian.migration.app.upload.sinks.MultipartUploadFinalizer
import com.atlassian.migration.app.util.FixedSizeBlockingChannel
import com.atlassian.migration.app.util.Sink
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor

/**
 * Factory responsible for spawning multiple parallel consumers for chunk upload
 */
class MultipartUploadConsumerFactory(
    private val appMigrationServiceClient: AppMigrationUploadClient,
    private val multipartUploadFinalizer: MultipartUploadFinalizer,
    private val uploadDataQueue: FixedSizeBlockingChannel<ChunkUploadData>,
    private val analyticEventHandler: Sink<MultiPartUploadAnalyticEvent>,
    private val appMigrationDarkFeatures: AppMigrationDarkFeatures,
    private val threadPoolCount: Int = 5,
    private val executor: ThreadPoolExecutor = Executors.newFixedThreadPool(threadPoolCount) as ThreadPoolExecutor,
) {
    /**
     * Read and written only inside the synchronized `spawn`, and never reset once true.
     */
    private var created = false

    @Synchronized
    fun spawn() {
        // If the flag is off, nothing is submitted and `created` stays false, so a later call made
        // after the flag turns on can still start the consumers.
        if (appMigrationDarkFeatures.multiPartUploadParallelModeEnabled() && !created) {
            (1..threadPoolCount).forEach { _ ->
                executor.submit {
                    // With the default `threadPoolCount` of 5, this builds five consumers, one per
                    // task, on a pool sized to match.
                    MultipartUploadConsumer(
                        appMigrationServiceClient,
                        multipartUploadFinalizer,
                        uploadDataQueue,
                        analyticEventHandler,
                        appMigrationDarkFeatures,
                    ).run()
                }
            }
            created = true
        }
    }
}
