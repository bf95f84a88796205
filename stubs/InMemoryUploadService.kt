// In-memory stand-in for the cloud migration service, which cannot be had here: it stores the
// uploaded parts, checks a finalize request's ETags against them and joins them into one object.
package stubs

import com.atlassian.migration.app.AppMigrationUploadClient
import com.atlassian.migration.app.dto.FinalizeUploadRequest
import com.atlassian.migration.app.upload.ChunkUploadData
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

class InMemoryUploadService : AppMigrationUploadClient {
    /** Parts by (s3Key, uploadId, part number). */
    private val parts = ConcurrentHashMap<Triple<String, String, Int>, ByteArray>()
    private val objects = ConcurrentHashMap<String, ByteArray>()

    override fun uploadChunk(chunk: ChunkUploadData): String {
        parts[Triple(chunk.s3Key, chunk.uploadId, chunk.partNumber)] = chunk.bytes
        return md5Hex(chunk.bytes)
    }

    override fun finalizeUpload(cloudId: String, request: FinalizeUploadRequest) {
        val stored = parts.keys.filter { it.first == request.s3Key && it.second == request.uploadId }.sortedBy { it.third }
        val bytes = stored.map { parts.getValue(it) }
        check(bytes.map(::md5Hex).sorted() == request.eTags.sorted()) { "ETags do not match the parts of ${request.s3Key}" }
        objects[request.s3Key] = ByteArrayOutputStream().apply { bytes.forEach(::write) }.toByteArray()
        stored.forEach(parts::remove)
    }

    fun read(s3Key: String): ByteArray? = objects[s3Key]

    private fun md5Hex(bytes: ByteArray) =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
