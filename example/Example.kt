/*
 * Runs a command-line demo. For the JSON commands it reads FILE with Jackson into the named type
 * and prints it, turning a user list into a batch request first. For upload it feeds the file's
 * chunks through a bounded channel to consumer threads, finalizes, and checks the joined object
 * against the file.
 */
import com.atlassian.migration.app.upload.ChunkUploadData
import com.atlassian.migration.app.upload.factories.MultipartUploadConsumerFactory
import com.atlassian.migration.app.upload.sinks.MultipartUploadFinalizer
import com.atlassian.migration.app.util.FixedSizeBlockingChannel
import com.atlassian.migration.bitbucket.types.StashPullRequestExport
import com.atlassian.migration.bitbucket.types.StashPullRequestMetadata
import com.atlassian.migration.bitbucket.types.UserBatchRequest
import com.atlassian.migration.bitbucket.types.UserBatchResponse
import com.atlassian.migration.bitbucket.types.UserList
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.io.File
import java.util.Optional
import java.util.concurrent.Executors
import java.util.concurrent.ThreadPoolExecutor
import stubs.InMemoryUploadService

fun main(args: Array<String>) {
    val mapper = jacksonObjectMapper()
    val usage = "usage: users|register|export|pull-requests FILE, or upload FILE [CHUNK_BYTES]"
    // A missing FILE prints the usage and returns. Once FILE is present, args has at least two
    // entries, so args[0] below cannot fail.
    val file = args.getOrNull(1)?.let(::File) ?: return println(usage)
    when (args[0]) {
        "users" -> println(mapper.writeValueAsString(UserBatchRequest.fromUserList(mapper.readValue<UserList>(file))))
        "register" -> println(mapper.readValue<UserBatchResponse>(file))
        "export" -> println(mapper.readValue<StashPullRequestExport>(file))
        "pull-requests" -> println(mapper.readValue<StashPullRequestMetadata>(file))
        "upload" -> upload(file, args.getOrNull(2)?.toInt() ?: 16)
        else -> println(usage)
    }
}

fun upload(file: File, chunkBytes: Int) {
    val service = InMemoryUploadService()
    val finalizer = MultipartUploadFinalizer(service)
    val channel = FixedSizeBlockingChannel<ChunkUploadData>(4)
    val executor = Executors.newFixedThreadPool(2) as ThreadPoolExecutor
    MultipartUploadConsumerFactory(service, finalizer, channel, { println(it) }, { true }, 2, executor).spawn()
    val bytes = file.readBytes()
    // Cuts at every chunkBytes offset, and the last chunk takes the rest: 40 bytes with 16 gives
    // offsets 0, 16 and 32, so chunks of 16, 16 and 8. An empty file gives no chunks, and a
    // chunkBytes of zero or less makes step throw.
    val chunks = (bytes.indices step chunkBytes).map { bytes.copyOfRange(it, minOf(it + chunkBytes, bytes.size)) }
    // Part numbers start at 1, and put blocks while four chunks wait.
    chunks.forEachIndexed { i, chunk -> channel.put(ChunkUploadData("cloud", file.name, "upload", i + 1, chunk)) }
    finalizer.finalize("cloud", file.name, "upload", "transfer", Optional.empty(), chunks.size)
    val stored = service.read(file.name)
    println("chunks: ${chunks.size}, object bytes: ${stored?.size}, equals file: ${stored.contentEquals(bytes)}")
    // Interrupts consumers blocked in take, so their loops return.
    executor.shutdownNow()
}
