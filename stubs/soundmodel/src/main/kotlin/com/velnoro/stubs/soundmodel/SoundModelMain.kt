// Stand-in for the sound model that SoundModelDownloader fetches (Essentia's Discogs-EffNet ONNX file, which can't be
// had here): a small ONNX model with the same input and output that SoundAnalyzer uses, served over HTTP on this machine.
package com.velnoro.stubs.soundmodel

import com.sun.net.httpserver.HttpServer
import com.velnoro.domain.sound.SoundModelDownloader
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest

/**
 * The model: "melspectrogram" [N, 128, 96] (128 frames of 96 mel bands per patch) in, "embeddings" [N, 96] out.
 * Each patch's embedding is the mean of every mel band over its frames, less the mean of those band means: the
 * patch's spectral shape (ReduceMean, ReduceMean, Sub; opset 13). ONNX Runtime runs it on x86 and Arm alike.
 */
fun soundModelBytes(): ByteArray {
    fun tensor(name: String, dims: List<Any>) = Proto()
        .string(1, name)
        .message(2, Proto().message(1, Proto().varint(1, 1).message(2, Proto().apply {
            dims.forEach { dim -> message(1, if (dim is String) Proto().string(2, dim) else Proto().varint(1, (dim as Int).toLong())) }
        })))
    fun reduceMean(input: String, output: String, keepDims: Long) = Proto()
        .string(1, input).string(2, output).string(4, "ReduceMean")
        .message(5, Proto().string(1, "axes").varint(8, 1).varint(20, 7))
        .message(5, Proto().string(1, "keepdims").varint(3, keepDims).varint(20, 2))
    val graph = Proto()
        .message(1, reduceMean("melspectrogram", "bands", 0))
        .message(1, reduceMean("bands", "level", 1))
        .message(1, Proto().string(1, "bands").string(1, "level").string(2, "embeddings").string(4, "Sub"))
        .string(2, "spectral-shape")
        .message(11, tensor("melspectrogram", listOf("N", 128, 96)))
        .message(12, tensor("embeddings", listOf("N", 96)))
    return Proto()
        .varint(1, 7)
        .message(7, graph)
        .message(8, Proto().string(1, "").varint(2, 13))
        .bytes()
}

/** Just enough of the protobuf wire format for the model above. */
private class Proto {
    private val out = ByteArrayOutputStream()
    private fun raw(value: Long) {
        var v = value
        while (v and 0x7FL.inv() != 0L) { out.write(((v and 0x7F) or 0x80).toInt()); v = v ushr 7 }
        out.write(v.toInt())
    }
    fun varint(field: Int, value: Long) = apply { raw((field shl 3).toLong()); raw(value) }
    fun bytes(field: Int, value: ByteArray) = apply { raw((field shl 3 or 2).toLong()); raw(value.size.toLong()); out.write(value) }
    fun string(field: Int, value: String) = bytes(field, value.toByteArray())
    fun message(field: Int, value: Proto) = bytes(field, value.bytes())
    fun bytes(): ByteArray = out.toByteArray()
}

/** Serves the model at `http://127.0.0.1:<port>/<model file>` ([port] 0 picks a free one) until the JVM ends. */
fun serveSoundModel(port: Int): HttpServer {
    val model = soundModelBytes()
    val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/${SoundModelDownloader.MODEL_FILE}") { exchange ->
        exchange.sendResponseHeaders(200, model.size.toLong())
        exchange.responseBody.use { it.write(model) }
    }
    server.start()
    return server
}

/** The hex SHA-256 of the model, the checksum the program is given with its URL. */
fun soundModelSha256(): String = MessageDigest.getInstance("SHA-256").digest(soundModelBytes()).joinToString("") { "%02x".format(it) }

/** Serves the model (`--port`, default 8791) and prints its URL and SHA-256. */
fun main(args: Array<String>) {
    val port = args.indexOf("--port").takeIf { it >= 0 }?.let { args[it + 1].toInt() } ?: 8791
    val server = serveSoundModel(port)
    println("Sound model stand-in: http://127.0.0.1:${server.address.port}/${SoundModelDownloader.MODEL_FILE}")
    println("SHA-256: ${soundModelSha256()}")
}
