/*
 * Drives the consumer factory and finalizer against the in-memory service through a two-slot
 * channel, with a switchable parallel-mode flag and analytic events gathered in a queue. The tests
 * cover a full parallel upload, the spawning rules, a failing chunk and a timed-out upload. Each
 * test puts its chunks after spawning, so consumers drain the channel while the test thread blocks
 * on put.
 */
package com.atlassian.migration.app.upload

import com.atlassian.migration.app.AppMigrationUploadClient
import com.atlassian.migration.app.analytics.MultiPartUploadAnalyticEvent
import com.atlassian.migration.app.upload.factories.MultipartUploadConsumerFactory
import com.atlassian.migration.app.upload.sinks.MultipartUploadFinalizer
import com.atlassian.migration.app.util.FixedSizeBlockingChannel
import java.time.Duration
import java.util.Optional
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.InMemoryUploadService

class MultipartUploadTest {
    private val service = InMemoryUploadService()
    /**
     * Capacity 2 means the third put in a test waits until a consumer takes a chunk.
     */
    private val channel = FixedSizeBlockingChannel<ChunkUploadData>(2)
    private val events = ConcurrentLinkedQueue<MultiPartUploadAnalyticEvent>()
    /**
     * Read through parallelMode::get on each consumer pass, so set takes effect between chunks.
     */
    private val parallelMode = AtomicBoolean(true)
    private val executor = Executors.newFixedThreadPool(4) as ThreadPoolExecutor

    @AfterEach
    fun shutDown() {
        // Interrupts consumers still blocked in take, so no thread outlives its test.
        executor.shutdownNow()
    }

    /**
     * The 2 matches the pool size the spawn test expects after spawning.
     */
    private fun factory(client: AppMigrationUploadClient, finalizer: MultipartUploadFinalizer) =
        MultipartUploadConsumerFactory(client, finalizer, channel, events::add, parallelMode::get, 2, executor)

    private fun finalize(finalizer: MultipartUploadFinalizer, count: Int) =
        finalizer.finalize("cloud", "key", "upload", "transfer", Optional.empty(), count)

    @Test
    fun `uploads chunks in parallel and finalizes the joined object`() {
        val finalizer = MultipartUploadFinalizer(service)
        factory(service, finalizer).spawn()
        val chunks = listOf("first ", "second ", "third").map { it.toByteArray() }
        chunks.forEachIndexed { i, bytes -> channel.put(ChunkUploadData("cloud", "key", "upload", i + 1, bytes)) }

        finalize(finalizer, chunks.size)

        // Chunks may finish in any order, but the service joins parts sorted by part number, so
        // the text comes out in order.
        assertArrayEquals("first second third".toByteArray(), service.read("key"))
        // One success event per chunk, three in all.
        assertEquals(3, events.count { it.success })
    }

    @Test
    fun `spawns consumers once and only while parallel mode is on`() {
        val factory = factory(service, MultipartUploadFinalizer(service))
        parallelMode.set(false)
        factory.spawn()
        // With the flag off, spawn starts no thread.
        assertEquals(0, executor.poolSize)

        parallelMode.set(true)
        factory.spawn()
        // The second spawn adds no threads, so the pool stays at 2.
        factory.spawn()
        assertEquals(2, executor.poolSize)
    }

    @Test
    fun `a failed chunk fails the finalize and no ETag times it out`() {
        // Delegation forwards finalizeUpload to the service; only part 2 throws, so the consumer
        // reports it as a failed ETag.
        val failing = object : AppMigrationUploadClient by service {
            override fun uploadChunk(chunk: ChunkUploadData) =
                if (chunk.partNumber == 2) throw IllegalStateException("refused") else service.uploadChunk(chunk)
        }
        val finalizer = MultipartUploadFinalizer(failing, Duration.ofMillis(200), Duration.ofMillis(20))
        factory(failing, finalizer).spawn()
        (1..3).forEach { channel.put(ChunkUploadData("cloud", "key", "upload", it, byteArrayOf(it.toByte()))) }

        assertThrows<RuntimeException> { finalize(finalizer, 3) }
        // After the failure the finalizer keeps no entry for the key, and the service stores no
        // object.
        assertNull(finalizer.eTagSinkMap["key"])
        assertNull(service.read("key"))

        // With no ETag left over for the key, even a count of 1 waits out the timeout.
        assertThrows<TimeoutException> { finalize(finalizer, 1) }
    }

    @Test
    fun `a timed out upload leaves no stale ETags for the key's next upload`() {
        val finalizer = MultipartUploadFinalizer(service, Duration.ofMillis(200), Duration.ofMillis(20))
        factory(service, finalizer).spawn()
        channel.put(ChunkUploadData("cloud", "key", "upload", 1, "stale".toByteArray()))
        // Only one of the two expected ETags arrives.
        assertThrows<TimeoutException> { finalize(finalizer, 2) }

        listOf("new ", "upload").forEachIndexed { i, text ->
            channel.put(ChunkUploadData("cloud", "key", "upload", i + 1, text.toByteArray()))
        }
        finalize(finalizer, 2)
        // The new part 1 overwrites the stale one in the service, and a leftover stale ETag would
        // fail the MD5 match, so success shows none survived.
        assertArrayEquals("new upload".toByteArray(), service.read("key"))
    }
}
