/*
 * Gathers ETags per S3 key as upload threads report them, then blocks the finalizing caller until
 * the expected count has arrived and sends them to the cloud client. The shared state is
 * `eTagSinkMap`, which holds one atomically updated (ETag list, status) pair per key, plus a
 * bounded queue whose tokens tell a waiting `finalize` that some ETag arrived. `finalize` removes
 * the key's entry when it times out, when a failure was recorded and after a successful finalize
 * call.
 */
package com.atlassian.migration.app.upload.sinks

import com.atlassian.migration.app.AppMigrationUploadClient
import com.atlassian.migration.app.dto.FinalizeUploadRequest
import com.atlassian.migration.app.upload.ETagResponse
import com.atlassian.migration.app.util.Sink
import java.time.Duration
import java.time.Instant
import java.util.Optional
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import org.apache.commons.lang3.StringUtils.abbreviate
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Sink that receives uploaded ETags, once it has received all the ETags for an S3 key it invokes the finalize method on the cloud client
 */
class MultipartUploadFinalizer(
    private val appMigrationServiceClient: AppMigrationUploadClient,
    private val timeoutDuration: Duration = Duration.ofMinutes(1),
    private val pollDuration: Duration = Duration.ofSeconds(10),
) : Sink<ETagResponse> {
    /**
     * Each value pairs the ETags in arrival order with a status. A failed item still appends its
     * ETag, so it counts toward the expected total.
     */
    val eTagSinkMap = ConcurrentHashMap<String, AtomicReference<Pair<List<String>, ETagCollectionStatus>>>()
    private val log: Logger = LoggerFactory.getLogger(MultipartUploadFinalizer::class.java)
    /**
     * Used only as a wake-up signal. `offer` drops tokens once 10 are queued instead of blocking,
     * so `bestow` never waits on it.
     */
    private val semaphore = ArrayBlockingQueue<Any>(10)

    override fun bestow(item: ETagResponse) {
        // `putIfAbsent` followed by a lookup ensures concurrent first reports for a key share one
        // reference.
        eTagSinkMap.putIfAbsent(
            item.s3Key,
            AtomicReference(Pair(listOf(), ETagCollectionStatus.SUCCESS)),
        )
        val eTagSink = eTagSinkMap[item.s3Key]!!
        eTagSink.updateAndGet {
            Pair(
                it.first + item.eTag,
                when (item.failure) {
                    // Once FAILURE, the status stays FAILURE, because a later success keeps the
                    // previous value.
                    true -> ETagCollectionStatus.FAILURE
                    false -> it.second
                },
            )
        }
        if (item.failure) {
            log.info("Thread {} :: Bestowed failed eTag for s3Key {}", Thread.currentThread().id, item.s3Key)
        } else {
            log.info("Thread {} :: Bestowed eTag {} for s3Key {}", Thread.currentThread().id, item.eTag, item.s3Key)
        }
        semaphore.offer(0)
    }

    fun finalize(
        cloudId: String,
        s3Key: String,
        uploadId: String,
        transferId: String,
        label: Optional<String>,
        expectedETagCount: Int,
    ) {
        var lastBestowTime = Instant.now()
        // Spin until all the data has been uploaded
        while (eTagSinkMap[s3Key]?.get()?.first?.size ?: 0 < expectedETagCount) {
            // The timeout counts from the last token, not from the start. For example, with the
            // 1-minute timeout and 10-second poll and no tokens at all, the checks fall at 0, 10 …
            // 60 and 70 seconds, and it throws at about 70 seconds.
            val waitTime = Duration.between(lastBestowTime, Instant.now())
            if (waitTime > timeoutDuration) {
                eTagSinkMap.remove(s3Key)
                throw TimeoutException("Upload timed out after $timeoutDuration for s3Key $s3Key and transferId ${abbreviate(transferId, 21)}")
            }
            log.info("Waiting for all eTags to be uploaded for s3Key {}", s3Key)
            // The token queue is shared by all keys, so an ETag for any key resets this key's
            // timer.
            if (semaphore.poll(pollDuration.toMillis(), TimeUnit.MILLISECONDS) != null) {
                lastBestowTime = Instant.now()
            }
        }

        // This is checked only after all expected ETags arrived, so a failure is reported only
        // once the count is complete.
        if (checkIfETagRetrievalFailed(s3Key)) {
            log.info(
                "Failed to finalize multipart upload for app-migration for transferId {} and label \"{}\"",
                abbreviate(transferId, 21),
                label,
            )
            eTagSinkMap.remove(s3Key)
            throw RuntimeException("Upload failed for transferId=${abbreviate(transferId, 21)}, s3Key=$s3Key")
        }

        val eTagSink = eTagSinkMap[s3Key]!!
        log.info(
            "Finalizing multipart upload for app-migration for transferId {} and label \"{}\", uploaded {} chunks",
            abbreviate(transferId, 21),
            label,
            eTagSink.get().first.size,
        )
        // ETags are sent in the order they were received.
        appMigrationServiceClient.finalizeUpload(
            cloudId,
            FinalizeUploadRequest(
                s3Key,
                eTagSink.get().first,
                uploadId,
                transferId,
                label.orElse(null),
            ),
        )
        log.info(
            "Finalized multipart upload for app-migration for transferId {} and label \"{}\", uploaded {} chunks",
            abbreviate(transferId, 21),
            label,
            eTagSink.get().first.size,
        )
        eTagSinkMap.remove(s3Key)
    }

    private fun checkIfETagRetrievalFailed(s3Key: String): Boolean {
        // With an `expectedETagCount` of zero and no earlier `bestow` for the key, the loop is
        // skipped and this `!!` throws a NullPointerException.
        val eTagSink = eTagSinkMap[s3Key]!!
        return eTagSink.get().second == ETagCollectionStatus.FAILURE
    }
}
