/*
 * Fetches one channel's program list for one day and returns it as Result and Program values.
 * fetch and findProgramId both go through fetchByPid, which encodes a nested tagged-binary request
 * with JceWriter, frames and gzips it in wrapUnifiedRequest, and sends it with postUnified. The
 * reply is then peeled by unwrapUnifiedResponse and decoded with JceReader, first the command head
 * and then the schedule body. Every failure inside fetchByPid becomes a Result with ok false and
 * an error text, so callers get a value rather than an exception. The object holds no mutable
 * state, and each call creates its own writers, readers and connection.
 */
package top.fenvevik.mytv.legacy.ysp

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.math.abs
import unnamed.AppConfig

object YspProgramResolver {
    /**
     * Outcome of one lookup. On failure ok is false, error carries the reason and the server
     * fields keep their defaults, except when the server returned a non-zero errcode, which is
     * copied along with errmsg.
     */
    data class Result(
        val ok: Boolean,
        val channelId: String = "",
        val livePid: String = "",
        val day: String = "",
        val errcode: Int = 0,
        val errmsg: String = "",
        val timeShiftFlag: Int = 0,
        val currentServerTime: Long = 0,
        val title: String = "",
        val programs: List<Program> = emptyList(),
        val error: String = "",
    )

    /**
     * One schedule entry as decoded by readProgramList. Fields the item lacks keep empty or zero
     * values, and findProgramId compares startTime against second-based times.
     */
    data class Program(
        val id: String,
        val startTime: Long,
        val epgTime: String,
        val name: String,
        val copyRight: Int,
        val timeShiftFlag: Int,
        val duration: Int,
        val image: String,
    )

    /**
     * Reads id, pid, day or date, and type from params. A non-blank pid is used as it is.
     * Otherwise the live pid is the first element of the pair that YspPlayUrlResolver.channelPair
     * gives for the normalised id, and a null pair ends in an error result before any network
     * call.
     */
    fun fetch(context: Context, params: Map<String, String>): Result {
        val channelId = YspPlayUrlResolver.normalizeChannelId(params["id"].orEmpty())
        val pid = params["pid"]?.takeIf { it.isNotBlank() }
        return if (pid != null) {
            fetchByPid(
                context = context,
                channelId = channelId,
                livePid = pid,
                day = normalizeDay(params["day"] ?: params["date"]),
                type = params["type"].orEmpty(),
            )
        } else {
            val pair = YspPlayUrlResolver.channelPair(channelId)
                ?: return Result(ok = false, channelId = channelId, error = "invalid channel id")
            fetchByPid(
                context = context,
                channelId = channelId,
                livePid = pair.first,
                day = normalizeDay(params["day"] ?: params["date"]),
                type = params["type"].orEmpty(),
            )
        }
    }

    /**
     * Returns the id of the program whose start is nearest to startTime, provided it lies within 3
     * * 60 * 60 = 10800, which is three hours for the second-based times dayOf expects. With
     * starts at 1000 and 20000 and startTime 12000, the distances are 11000 and 8000, so the
     * second wins, and since 8000 <= 10800 its id is returned. A non-positive startTime, a failed
     * fetch or no program in range gives null.
     */
    fun findProgramId(
        context: Context,
        channelId: String,
        livePid: String,
        startTime: Long,
        params: Map<String, String>,
    ): String? {
        if (startTime <= 0) return null
        // Without an explicit day, the request targets the Shanghai-zone day of startTime rather
        // than today, so an older start is looked up on its own day.
        val day = normalizeDay(params["day"] ?: params["date"] ?: dayOf(startTime))
        val result = fetchByPid(context, channelId, livePid, day, params["type"].orEmpty())
        if (!result.ok) return null
        // Entries without an id or a start time cannot be matched, so they are dropped before the
        // nearest entry is picked.
        return result.programs
            .filter { it.id.isNotBlank() && it.startTime > 0 }
            .minByOrNull { abs(it.startTime - startTime) }
            ?.takeIf { abs(it.startTime - startTime) <= 3 * 60 * 60 }
            ?.id
    }

    /**
     * Builds the JSON by hand in a fixed key order. Strings go through json() for escaping,
     * numbers and booleans are appended raw, and each program is rendered by Program.json().
     */
    fun toJson(result: Result): String {
        return buildString {
            append('{')
            append("\"ok\":").append(result.ok)
            append(",\"channel_id\":").append(json(result.channelId))
            append(",\"livepid\":").append(json(result.livePid))
            append(",\"day\":").append(json(result.day))
            append(",\"errcode\":").append(result.errcode)
            append(",\"errmsg\":").append(json(result.errmsg))
            append(",\"timeShiftFlag\":").append(result.timeShiftFlag)
            append(",\"currentServerTime\":").append(result.currentServerTime)
            append(",\"title\":").append(json(result.title))
            append(",\"programs\":[").append(result.programs.joinToString(",") { it.json() }).append(']')
            append(",\"error\":").append(json(result.error))
            append('}')
        }
    }

    /**
     * Runs the whole round trip for one pid and day. The client key is the Android id when it has
     * at least 16 characters, otherwise a fresh random GUID, so on devices without a usable id the
     * key changes on every call. A separate GUID goes into the device block. Any exception from
     * encoding, HTTP, framing or decoding is caught at the end and turned into a failed Result
     * naming the exception class.
     */
    private fun fetchByPid(
        context: Context,
        channelId: String,
        livePid: String,
        day: String,
        type: String,
    ): Result {
        return try {
            val androidId = androidId(context).takeIf { it.length >= 16 }
            val clientKey = androidId ?: randomGuid()
            val commandGuid = randomGuid()
            val requestInner = buildUnifiedRequest(context, livePid, day, type, clientKey, commandGuid)
            val responseRaw = postUnified(requestInner)
            val responseInner = unwrapUnifiedResponse(responseRaw)
            // A decode error is rethrown with a hex preview of the first 96 bytes, so the failed
            // Result shows what actually arrived.
            val command = try {
                readResponseCommand(JceReader(responseInner))
            } catch (error: Throwable) {
                throw IllegalStateException("${error.message} raw=${hex(responseInner, 96)}")
            }
            // A non-zero head code means the command failed on the server, and the body is then
            // not read.
            if (command.errCode != 0) {
                return Result(
                    ok = false,
                    channelId = channelId,
                    livePid = livePid,
                    day = day,
                    error = "response head errCode=${command.errCode}",
                )
            }
            // An empty body, whether tag 1 was absent or zero-length, is treated as an error
            // rather than as an empty schedule.
            if (command.body.isEmpty()) {
                throw IllegalStateException(
                    "empty response body head=requestId:${command.requestId},cmdId:${command.cmdId},errCode:${command.errCode},user:${command.userId} raw=${hex(responseInner, 160)}"
                )
            }
            val response = try {
                readTimeShiftResponse(JceReader(command.body))
            } catch (error: Throwable) {
                throw IllegalStateException("${error.message} body=${hex(command.body, 128)}")
            }
            // ok follows the payload's errcode. error repeats errmsg only when that code is
            // non-zero, so a successful result has an empty error.
            Result(
                ok = response.errcode == 0,
                channelId = channelId,
                livePid = livePid,
                day = day,
                errcode = response.errcode,
                errmsg = response.errmsg,
                timeShiftFlag = response.timeShiftFlag,
                currentServerTime = response.currentServerTime,
                title = response.title,
                programs = response.programs,
                error = response.errmsg.takeIf { response.errcode != 0 }.orEmpty(),
            )
        } catch (error: Throwable) {
            Result(
                ok = false,
                channelId = channelId,
                livePid = livePid,
                day = day,
                error = "${error.javaClass.simpleName}: ${error.message ?: "program request failed"}",
            )
        }
    }

    /**
     * Accepts exactly eight digits after trimming. Anything else, including null, blank or a value
     * with separators, becomes today's day in the Shanghai zone.
     */
    private fun normalizeDay(value: String?): String {
        val input = value?.trim().orEmpty()
        return if (Regex("\\d{8}").matches(input)) {
            input
        } else {
            dayOf(System.currentTimeMillis() / 1000L)
        }
    }

    /**
     * Formats a time given in seconds as yyyyMMdd in the fixed Asia/Shanghai zone, whatever the
     * device's own zone is. A new formatter is made per call, so no SimpleDateFormat instance,
     * which is not thread-safe, is shared.
     */
    private fun dayOf(seconds: Long): String {
        val formatter = SimpleDateFormat("yyyyMMdd", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        return formatter.format(seconds * 1000L)
    }

    /**
     * Builds three nested encodings. The query holds the pid at tag 0 and the optional type and
     * day at tags 1 and 2. The command head holds the request id, the command id, the device
     * block, the app id as text and the client key. The outer struct puts the head at tag 0 and
     * the query as bytes at tag 1, the same layout readResponseCommand expects back.
     */
    private fun buildUnifiedRequest(
        context: Context,
        livePid: String,
        day: String,
        type: String,
        clientKey: String,
        guid: String,
    ): ByteArray {
        // Masking with 0x7fffffff keeps the low 31 bits of the clock, so the id is never negative
        // as an Int. wrapUnifiedRequest repeats the same value in the outer header.
        val requestId = (System.currentTimeMillis() and 0x7fffffff).toInt()
        val program = JceWriter().apply {
            writeString(livePid, 0)
            if (type.isNotBlank()) {
                writeString(type, 1)
            }
            if (day.isNotBlank()) {
                writeString(day, 2)
            }
        }.toByteArray()
        val data = JceWriter().apply {
            writeInt(requestId, 0)
            writeInt(CMD_TV_TIME_SHIFT_PROGRAM, 1)
            writeStruct(2) { writeQua(this, context, guid) }
            writeString(REQUEST_APP_ID.toString(), 3)
            writeString(clientKey, 4)
            writeInt(0, 8)
        }.toByteArray()
        val request = JceWriter().apply {
            writeStructBytes(data, 0)
            writeByteArray(program, 1)
        }.toByteArray()
        return wrapUnifiedRequest(request, requestId, clientKey)
    }

    // Frames the request (0x26 ... 0x28), gzips it and prepends the unified header ending with 0x03.
    private fun wrapUnifiedRequest(inner: ByteArray, requestId: Int, clientKey: String): ByteArray {
        // The 17 extra bytes are the start marker (1), the length (4), one byte, ten zero bytes
        // and the end marker (1). A 100-byte request thus gives a 117-byte frame that also stores
        // 117 as its length.
        val raw = ByteBuffer.allocate(inner.size + 17).apply {
            put(0x26)
            putInt(inner.size + 17)
            put(0x01)
            put(ByteArray(10))
            put(inner)
            put(0x28)
        }.array()
        val gzip = gzip(raw)
        val output = ByteArrayOutputStream(gzip.size + 128)
        DataOutputStream(output).use { out ->
            out.writeByte(0x13)
            // Placeholder at offset 1. Every header field has a fixed width, so resizing or
            // reordering one shifts all later fields.
            out.writeInt(0)
            out.writeShort(2)
            out.writeShort(0xff01)
            out.writeShort(CMD_TV_TIME_SHIFT_PROGRAM)
            out.writeShort(0)
            out.writeLong(requestId.toLong())
            out.writeInt(531)
            out.writeInt(QMF_APP_ID)
            out.writeLong(0)
            // The client key fills exactly 32 bytes. A 32-character GUID fits exactly, a longer
            // Android id is cut and a shorter one is zero-padded.
            out.writeFixed(clientKey, 32)
            out.writeByte(QMF_PLATFORM.toInt())
            out.writeInt(APP_VERSION_CODE)
            out.writeFixed(null, 6)
            out.writeByte(0)
            out.writeShort(0)
            out.writeShort(0)
            // The uncompressed frame length goes before the gzip data, mirroring how
            // unwrapUnifiedResponse compares its gzip length field with the decompressed size.
            out.writeInt(raw.size)
            out.write(gzip)
            out.writeByte(0x03)
        }
        // Total length is patched in after the frame is complete.
        return output.toByteArray().also {
            // ByteBuffer writes big-endian at index 1, just after the 0x13 byte. The stored size
            // covers the whole message, including the header and the trailing 0x03.
            ByteBuffer.wrap(it).putInt(1, it.size)
        }
    }

    /**
     * Posts the body and returns the raw reply. The endpoint comes from AppConfig.sp under
     * ysp_program_url, then from AppConfig.config, then from SERVER_URL. A non-200 status throws
     * an IllegalStateException carrying the status, the trpc-ret and stgw_request_id headers and
     * up to 200 characters of body, and fetchByPid turns that into a failed Result. The connection
     * is disconnected in every case.
     */
    private fun postUnified(body: ByteArray): ByteArray {
        val connection = (URL(AppConfig.sp.getString("ysp_program_url", null) ?: AppConfig.config.optString("ysp_program_url", SERVER_URL)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 12_000
            requestMethod = "POST"
            doOutput = true
            useCaches = false
            setRequestProperty("Content-Type", "application/octet-stream")
            setRequestProperty("User-Agent", "qqlive")
            // Requests an uncompressed HTTP body, so the only gzip layer to undo is the one inside
            // the frame.
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("JceGodId", CMD_TV_TIME_SHIFT_PROGRAM.toString())
            setRequestProperty("request-id", randomGuid())
        }
        return try {
            connection.outputStream.use { it.write(body) }
            val code = connection.responseCode
            if (code == HttpURLConnection.HTTP_OK) {
                connection.inputStream.use { it.readBytes() }
            } else {
                // Reading the error body is best effort. Any failure leaves the preview empty, so
                // the status and headers are still reported.
                val preview = runCatching {
                    (connection.errorStream ?: connection.inputStream)?.use { it.readBytes().toString(Charsets.UTF_8) }
                }.getOrNull().orEmpty().take(200)
                val trpcRet = connection.getHeaderField("trpc-ret").orEmpty()
                val stgwRequestId = connection.getHeaderField("stgw_request_id").orEmpty()
                error("http $code trpc=$trpcRet stgw=$stgwRequestId body=$preview")
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Checks and strips the outer header, then the inner frame, and returns the bytes between
     * them. In order, the header holds the magic, the total length (which must equal the array
     * size), a mark that must be 0xff01, a return code that must be 0, and payload flags.
     * Fixed-width blocks follow and are skipped, then two blocks each prefixed by an unsigned
     * 16-bit length, then the gzip length. Any mismatch throws IllegalArgumentException from
     * require.
     */
    private fun unwrapUnifiedResponse(raw: ByteArray): ByteArray {
        val buf = ByteBuffer.wrap(raw)
        require(buf.get().toInt() == 0x13) { "bad unified magic" }
        require(buf.int == raw.size) { "bad unified length" }
        buf.short
        val flags = buf.short.toInt() and 0xffff
        require(flags == 0xff01) { "bad unified mark" }
        buf.short
        val ret = buf.short.toInt() and 0xffff
        require(ret == 0) { "unified ret=$ret" }
        buf.long
        val payloadFlags = buf.int
        // Bit 0x02 marks a gzip payload, and such a payload must also have bit 0x10 set before its
        // gzip length is trusted.
        val gzip = payloadFlags and 0x02 > 0
        require(!gzip || payloadFlags and 0x10 > 0) { "gzip flag missing length" }
        buf.int
        buf.long
        buf.position(buf.position() + 32)
        buf.get()
        buf.position(buf.position() + 10)
        buf.get()
        buf.position(buf.position() + (buf.short.toInt() and 0xffff))
        val extraLen = buf.short.toInt() and 0xffff
        buf.position(buf.position() + extraLen)
        val gzipLen = buf.int
        val end = raw.last().toInt() and 0xff
        require(end == 0x03) { "bad unified end" }
        // The payload runs from the current position up to, but not including, the final 0x03
        // byte.
        val payload = ByteArray(raw.size - buf.position() - 1)
        buf.get(payload)
        val inner = if (gzip) {
            val decompressed = gunzip(stripGzipPrefix(payload))
            // A gzip length of zero or less disables the size check.
            require(gzipLen <= 0 || decompressed.size == gzipLen) {
                "gzip length mismatch actual=${decompressed.size} expected=$gzipLen"
            }
            decompressed
        } else {
            payload
        }
        val innerBuf = ByteBuffer.wrap(inner)
        val innerMagic = innerBuf.get().toInt() and 0xff
        require(innerMagic == 0x26) { "bad inner magic ${hex(inner, 64)}" }
        val innerEnd = inner.last().toInt() and 0xff
        require(innerEnd == 0x28) { "bad inner end" }
        // Drops the 16-byte frame head (1 + 4 + 1 + 10 bytes, the layout wrapUnifiedRequest
        // writes) and the trailing 0x28, leaving the encoded command.
        return inner.copyOfRange(16, inner.size - 1)
    }

    /**
     * Returns the payload from the first gzip magic pair 0x1f 0x8b onward, so any bytes before the
     * stream are ignored. A payload that already starts with the pair is returned unchanged, and
     * one without the pair throws.
     */
    private fun stripGzipPrefix(bytes: ByteArray): ByteArray {
        if (bytes.size >= 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()) return bytes
        for (i in 1 until bytes.size - 1) {
            if (bytes[i] == 0x1f.toByte() && bytes[i + 1] == 0x8b.toByte()) {
                return bytes.copyOfRange(i, bytes.size)
            }
        }
        throw IllegalArgumentException("gzip magic missing ${hex(bytes, 64)}")
    }

    /**
     * Reads the required head struct at tag 0 (request id, command id, error code, user id), then
     * the body bytes at tag 1. The body must follow the head because the reader only moves
     * forward. A missing body becomes an empty array rather than null.
     */
    private fun readResponseCommand(reader: JceReader): ResponseCommand {
        var requestId = 0
        var cmdId = 0
        var errCode = -1
        var userId = ""
        reader.readStruct(0) {
            requestId = readInt(0, true)
            cmdId = readInt(1, true)
            errCode = readInt(2, true)
            userId = readString(3, true).orEmpty()
        }
        return ResponseCommand(
            requestId = requestId,
            cmdId = cmdId,
            errCode = errCode,
            userId = userId,
            body = reader.readByteArray(1, false) ?: byteArrayOf(),
        )
    }

    /**
     * Reads the payload fields in ascending tag order, as the forward-only reader requires. Only
     * errcode is mandatory, and absent fields come back as empty strings, an empty list or zero.
     */
    private fun readTimeShiftResponse(reader: JceReader): TimeShiftPayload {
        val errcode = reader.readInt(0, true)
        val errmsg = reader.readString(1, false).orEmpty()
        val programs = reader.readProgramList(2, false)
        val timeShiftFlag = reader.readInt(3, false)
        val currentServerTime = reader.readLong(4, false)
        val title = reader.readString(5, false).orEmpty()
        return TimeShiftPayload(errcode, errmsg, programs, timeShiftFlag, currentServerTime, title)
    }

    /**
     * Writes the device block inside the tag-2 struct of the command head. It holds the version
     * strings, the display width, height and density, the Android release, the model and the
     * per-request GUID. Tag 20 gets the Android id as read, even when it was too short to serve as
     * the client key.
     */
    private fun writeQua(writer: JceWriter, context: Context, guid: String) {
        writer.apply {
            writeString(VERSION_NAME, 0)
            writeString(VERSION_CODE, 1)
            writeInt(context.resources.displayMetrics.widthPixels, 2)
            writeInt(context.resources.displayMetrics.heightPixels, 3)
            writeInt(3, 4)
            writeString("android" + (Build.VERSION.RELEASE ?: ""), 5)
            writeInt(1, 6)
            writeInt(1, 7)
            writeInt(context.resources.displayMetrics.densityDpi, 8)
            writeString("1", 9)
            writeString(guid, 16)
            writeString(androidId(context), 20)
            writeString(Build.MODEL ?: "Android", 21)
            writeInt(1, 22)
            writeString("", 29)
        }
    }

    // Writes the text truncated or zero-padded to exactly `size` bytes.
    private fun DataOutputStream.writeFixed(text: String?, size: Int) {
        val bytes = text?.toByteArray(Charsets.UTF_8) ?: ByteArray(0)
        // For example, a 40-byte key with size 32 writes 32 bytes, and null text with size 6
        // writes six zeros.
        val len = minOf(bytes.size, size)
        if (len > 0) write(bytes, 0, len)
        repeat(size - len) { writeByte(0) }
    }

    /**
     * Produces 32 lowercase hex characters, the same width as the client-key slot in the header.
     */
    private fun randomGuid(): String = UUID.randomUUID().toString().replace("-", "").lowercase(Locale.US)

    /**
     * An exception from the settings lookup and a null id both yield an empty string, which
     * fetchByPid replaces with a random key.
     */
    private fun androidId(context: Context): String {
        return runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        }.getOrDefault("")
    }

    private fun gzip(bytes: ByteArray): ByteArray {
        return ByteArrayOutputStream().also { out ->
            GZIPOutputStream(out).use { it.write(bytes) }
        }.toByteArray()
    }

    private fun gunzip(bytes: ByteArray): ByteArray {
        return GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
    }

    /**
     * Lowercase hex of at most max bytes, used only in error messages. %02x prints a Byte as two
     * digits, so -1 becomes ff.
     */
    private fun hex(bytes: ByteArray, max: Int): String {
        return bytes.take(max).joinToString("") { byte -> "%02x".format(byte) }
    }

    /**
     * The start time is written under start_time_stamp as a bare number, and every text field is
     * escaped by json().
     */
    private fun Program.json(): String {
        return buildString {
            append('{')
            append("\"id\":").append(json(id))
            append(",\"start_time_stamp\":").append(startTime)
            append(",\"epg_time\":").append(json(epgTime))
            append(",\"name\":").append(json(name))
            append(",\"copyRight\":").append(copyRight)
            append(",\"timeShiftFlag\":").append(timeShiftFlag)
            append(",\"duration\":").append(duration)
            append(",\"image\":").append(json(image))
            append('}')
        }
    }

    private fun json(value: String): String =
        buildString(value.length + 16) {
            append('"')
            value.forEach { ch ->
                when (ch) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\b' -> append("\\b")
                    '\u000C' -> append("\\f")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> if (ch.code < 0x20) append("\\u").append(ch.code.toString(16).padStart(4, '0')) else append(ch)
                }
            }
            append('"')
        }

    /**
     * Encodes each field as a head byte followed by its value. The high four bits of the head are
     * the tag and the low four bits the type. Types 0, 1, 2 and 3 are one-, two-, four- and
     * eight-byte integers, 6 and 7 are strings with a one- or four-byte length, 10 and 11 open and
     * close a struct, 12 is zero and 13 a byte array. DataOutputStream writes straight into the
     * unbuffered ByteArrayOutputStream, so toByteArray sees every write without a flush.
     */
    class JceWriter {
        private val out = ByteArrayOutputStream()
        private val data = DataOutputStream(out)

        /**
         * The limit counts UTF-8 bytes, not characters. A 300-byte string gets head type 7 and a
         * four-byte length of 300, while a 20-byte one gets type 6 and a single length byte.
         */
        fun writeString(value: String, tag: Int) {
            val bytes = value.toByteArray(Charsets.UTF_8)
            if (bytes.size > 255) {
                writeHead(7, tag)
                data.writeInt(bytes.size)
            } else {
                writeHead(6, tag)
                data.writeByte(bytes.size)
            }
            data.write(bytes)
        }

        /**
         * Writes type 13, then an element head of type 0 at tag 0, then the length as a compact
         * int at tag 0, then the raw bytes. JceReader.readByteArray and skipField read this same
         * sequence.
         */
        fun writeByteArray(value: ByteArray, tag: Int) {
            writeHead(13, tag)
            writeHead(0, 0)
            writeInt(value.size, 0)
            data.write(value)
        }

        /**
         * The end marker is written after the block, so the block must write only this struct's
         * own fields.
         */
        fun writeStruct(tag: Int, block: JceWriter.() -> Unit) {
            writeHead(10, tag)
            block()
            writeHead(11, 0)
        }

        /**
         * Wraps bytes already encoded by another writer in struct open and close markers, without
         * re-encoding them.
         */
        fun writeStructBytes(value: ByteArray, tag: Int) {
            writeHead(10, tag)
            data.write(value)
            writeHead(11, 0)
        }

        /**
         * Picks the smallest encoding: zero has no payload, then one, two or four bytes. 300 is
         * outside -128..127 but inside the short range, so at tag 1 it becomes head 0x11 followed
         * by 0x01 0x2c.
         */
        fun writeInt(value: Int, tag: Int) {
            when {
                value == 0 -> writeHead(12, tag)
                value in -128..127 -> {
                    writeHead(0, tag)
                    data.writeByte(value)
                }
                value in -32768..32767 -> {
                    writeHead(1, tag)
                    data.writeShort(value)
                }
                else -> {
                    writeHead(2, tag)
                    data.writeInt(value)
                }
            }
        }

        /**
         * Values that fit an Int take the compact writeInt path, so eight bytes are used only
         * outside that range.
         */
        fun writeLong(value: Long, tag: Int) {
            if (value in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
                writeInt(value.toInt(), tag)
            } else {
                writeHead(3, tag)
                data.writeLong(value)
            }
        }

        /**
         * Tags below 15 share the head byte. A larger tag sets the high nibble to 15 and follows
         * with a full byte, so tag 16 with type 6 becomes 0xf6 then 0x10.
         */
        private fun writeHead(type: Int, tag: Int) {
            if (tag < 15) {
                data.writeByte((tag shl 4) or type)
            } else {
                data.writeByte(0xf0 or type)
                data.writeByte(tag)
            }
        }

        fun toByteArray(): ByteArray = out.toByteArray()
    }

    /**
     * Reads the same format from a byte array with a single forward-moving position. Lookups skip
     * ahead to the requested tag but never go back, so fields must be read in the order they
     * appear. A lookup that reaches a struct end marker or the end of data treats the tag as
     * missing.
     */
    class JceReader(private val bytes: ByteArray) {
        private val buf = ByteBuffer.wrap(bytes)

        /**
         * After the block reads what it needs, the struct's remaining fields and its end marker
         * are consumed, leaving the position at the next field of the outer level.
         */
        fun readStruct(tag: Int, block: JceReader.() -> Unit) {
            val head = readFieldHead(tag, true) ?: return
            require(head.type == 10) { "struct type ${head.type}" }
            block()
            skipToStructEnd()
        }

        /**
         * Accepts either a type 9 list of integer elements, each narrowed to a byte, or the type
         * 13 form that JceWriter.writeByteArray writes.
         */
        fun readByteArray(tag: Int, required: Boolean): ByteArray? {
            val head = readFieldHead(tag, required) ?: return null
            return when (head.type) {
                9 -> ByteArray(readInt(0, true)) { readInt(0, true).toByte() }
                13 -> {
                    val itemHead = readHead()
                    require(itemHead.type == 0) { "simple list item type ${itemHead.type}" }
                    val len = readInt(0, true)
                    ByteArray(len).also { buf.get(it) }
                }
                else -> error("byte array type ${head.type}")
            }
        }

        /**
         * Reads up to count struct elements. Stray end markers between items are skipped without
         * being counted, and the loop stops when data runs out, so a short list is returned rather
         * than an error.
         */
        fun <T> readStructList(tag: Int, required: Boolean, block: JceReader.() -> T): List<T> {
            val head = readFieldHead(tag, required) ?: return emptyList()
            require(head.type == 9) { "list type ${head.type}" }
            val count = readInt(0, true)
            val out = ArrayList<T>(count)
            while (out.size < count && buf.hasRemaining()) {
                val itemHead = readHead()
                if (itemHead.type == 11) continue
                require(itemHead.type == 10) { "list item type ${itemHead.type}" }
                out += block()
                skipToStructEnd()
            }
            return out
        }

        /**
         * An absent optional field reads as 0, the same as an encoded zero.
         */
        fun readInt(tag: Int, required: Boolean): Int {
            val head = readFieldHead(tag, required) ?: return 0
            return when (head.type) {
                0 -> buf.get().toInt()
                1 -> buf.short.toInt()
                2 -> buf.int
                12 -> 0
                else -> error("int type ${head.type}")
            }
        }

        /**
         * Accepts every integer width, so values written through writeLong's compact path read
         * back unchanged.
         */
        fun readLong(tag: Int, required: Boolean): Long {
            val head = readFieldHead(tag, required) ?: return 0
            return when (head.type) {
                0 -> buf.get().toLong()
                1 -> buf.short.toLong()
                2 -> buf.int.toLong()
                3 -> buf.long
                12 -> 0L
                else -> error("long type ${head.type}")
            }
        }

        /**
         * Parses each program struct field by field rather than through skipToTag, so its fields
         * may come in any order. Known tags fill the Program, and unknown tags up to 9 are skipped
         * by type. A tag above 9, or the duration at tag 6, ends the item through
         * resyncToNextProgramItem. Every item that opened with a struct head yields a Program,
         * with defaults for the fields it lacked.
         */
        fun readProgramList(tag: Int, required: Boolean): List<Program> {
            val head = readFieldHead(tag, required) ?: return emptyList()
            require(head.type == 9) { "program list type ${head.type}" }
            val count = readInt(0, true)
            val out = ArrayList<Program>(count)
            while (out.size < count && buf.hasRemaining()) {
                val itemHead = readHead()
                if (itemHead.type == 11) continue
                require(itemHead.type == 10) { "program item type ${itemHead.type}" }
                var id = ""
                var startTime = 0L
                var epgTime = ""
                var name = ""
                var copyRight = 0
                var timeShiftFlag = 0
                var duration = 0
                var image = ""
                // Stops at the item's end marker, which this read consumes, and the outer loop
                // then expects the next item head.
                while (buf.hasRemaining()) {
                    val fieldHead = readHead()
                    if (fieldHead.type == 11) break
                    when (fieldHead.tag) {
                        0 -> id = readStringValue(fieldHead).orEmpty()
                        1 -> startTime = readLongValue(fieldHead)
                        2 -> epgTime = readStringValue(fieldHead).orEmpty()
                        3 -> name = readStringValue(fieldHead).orEmpty()
                        4 -> copyRight = readIntValue(fieldHead)
                        5 -> timeShiftFlag = readIntValue(fieldHead)
                        6 -> {
                            duration = readIntValue(fieldHead)
                            // Once tag 6 is read, the rest of the item is not parsed. The reader
                            // jumps straight to the next item, or past the end of the last one,
                            // so an image is only kept if tag 9 arrives before tag 6.
                            resyncToNextProgramItem()
                            break
                        }
                        9 -> image = readStringValue(fieldHead).orEmpty()
                        else -> {
                            if (fieldHead.tag > 9) {
                                resyncToNextProgramItem()
                                break
                            }
                            skipField(fieldHead.type)
                        }
                    }
                }
                out += Program(id, startTime, epgTime, name, copyRight, timeShiftFlag, duration, image)
            }
            return out
        }

        /**
         * Type 6 lengths are read as unsigned, so 200 stays 200 rather than turning negative. Type
         * 7 lengths are a signed four-byte int.
         */
        fun readString(tag: Int, required: Boolean): String? {
            val head = readFieldHead(tag, required) ?: return null
            val len = when (head.type) {
                6 -> buf.get().toInt() and 0xff
                7 -> buf.int
                else -> error("string type ${head.type}")
            }
            return ByteArray(len).also { buf.get(it) }.toString(Charsets.UTF_8)
        }

        /**
         * Works on a head already read. A non-string type is skipped and gives null, so a field of
         * the wrong type does not stop the item.
         */
        private fun readStringValue(head: Head): String? {
            return when (head.type) {
                6 -> ByteArray(buf.get().toInt() and 0xff).also { buf.get(it) }.toString(Charsets.UTF_8)
                7 -> ByteArray(buf.int).also { buf.get(it) }.toString(Charsets.UTF_8)
                else -> {
                    skipField(head.type)
                    null
                }
            }
        }

        /**
         * Works on a head already read. A non-integer type is skipped and reads as 0.
         */
        private fun readIntValue(head: Head): Int {
            return when (head.type) {
                0 -> buf.get().toInt()
                1 -> buf.short.toInt()
                2 -> buf.int
                12 -> 0
                else -> {
                    skipField(head.type)
                    0
                }
            }
        }

        private fun readLongValue(head: Head): Long {
            return when (head.type) {
                0 -> buf.get().toLong()
                1 -> buf.short.toLong()
                2 -> buf.int.toLong()
                3 -> buf.long
                12 -> 0L
                else -> {
                    skipField(head.type)
                    0L
                }
            }
        }

        // Moves to the next struct that starts with an eight-digit tag-0 string followed by a tag-1 field,
        // or to the end of the buffer if there is none.
        private fun resyncToNextProgramItem() {
            val start = buf.position()
            var index = start
            // Stopping 12 bytes before the limit keeps index + 11 inside the array. The bytes
            // matched are 0x0a (struct head, tag 0), 0x06 (short string, tag 0), the length 8,
            // eight ASCII digits, and then a head whose high nibble is 1.
            val end = buf.limit() - 12
            while (index < end) {
                if (bytes[index].toInt() == 0x0a &&
                    bytes[index + 1].toInt() == 0x06 &&
                    bytes[index + 2].toInt() == 0x08 &&
                    (3..10).all { bytes[index + it].isDigit() } &&
                    bytes[index + 11].toInt() and 0xf0 == 0x10
                ) {
                    // The position is left on the struct head, which readProgramList's loop reads
                    // as the next item.
                    buf.position(index)
                    return
                }
                index++
            }
            // No further item: the rest of this one is skipped to its end, so the fields after the
            // list stay readable.
            buf.position(start)
            skipToStructEnd()
        }

        /**
         * A missing required tag throws IllegalStateException via error. A missing optional one
         * returns null, with the position left at the struct end marker or at the end of data.
         */
        private fun readFieldHead(tag: Int, required: Boolean): Head? {
            if (!skipToTag(tag)) {
                if (required) error("missing tag $tag")
                return null
            }
            return readHead()
        }

        /**
         * Skips fields by type up to the matching end marker and consumes it. Nested structs are
         * skipped whole through skipField, so their markers do not end this one.
         */
        private fun skipToStructEnd() {
            while (buf.hasRemaining()) {
                val head = readHead()
                if (head.type == 11) return
                skipField(head.type)
            }
        }

        /**
         * Peeks at each head and restores the position to its start when it is the wanted tag or
         * an end marker, so the caller re-reads that head. Other fields are skipped over, so a tag
         * already passed is never found.
         */
        private fun skipToTag(tag: Int): Boolean {
            while (buf.hasRemaining()) {
                val mark = buf.position()
                val head = readHead()
                if (head.type == 11) {
                    buf.position(mark)
                    return false
                }
                if (head.tag == tag) {
                    buf.position(mark)
                    return true
                }
                skipField(head.type)
            }
            return false
        }

        private fun Byte.isDigit(): Boolean = this >= '0'.code.toByte() && this <= '9'.code.toByte()

        /**
         * The low nibble of the head byte is the type and the high nibble is the tag, with 15
         * meaning the tag sits in the next byte. For example, 0x16 gives type 6, tag 1.
         */
        private fun readHead(): Head {
            val first = buf.get().toInt() and 0xff
            val type = first and 0x0f
            var tag = first ushr 4
            if (tag == 15) tag = buf.get().toInt() and 0xff
            return Head(type, tag)
        }

        /**
         * Advances past a value of the given type. Types 4 and 5 are skipped as four and eight
         * bytes. Type 8 holds a count followed by twice that many elements, and type 9 a count
         * followed by that many. Types 11 and 12 carry no payload, and an unknown type throws.
         */
        private fun skipField(type: Int) {
            when (type) {
                0 -> buf.position(buf.position() + 1)
                1 -> buf.position(buf.position() + 2)
                2 -> buf.position(buf.position() + 4)
                3 -> buf.position(buf.position() + 8)
                4 -> buf.position(buf.position() + 4)
                5 -> buf.position(buf.position() + 8)
                6 -> {
                    val len = buf.get().toInt() and 0xff
                    buf.position(buf.position() + len)
                }
                7 -> {
                    val len = buf.int
                    buf.position(buf.position() + len)
                }
                8 -> {
                    val len = readInt(0, true)
                    repeat(len * 2) { skipField(readHead().type) }
                }
                9 -> {
                    val len = readInt(0, true)
                    repeat(len) { skipField(readHead().type) }
                }
                10 -> skipToStructEnd()
                11, 12 -> Unit
                13 -> {
                    val itemHead = readHead()
                    require(itemHead.type == 0) { "simple list item type ${itemHead.type}" }
                    val len = readInt(0, true)
                    buf.position(buf.position() + len)
                }
                else -> error("skip type $type")
            }
        }

        /**
         * type is the low four bits of the head byte, and tag is the full tag after any extension
         * byte.
         */
        data class Head(val type: Int, val tag: Int)
    }

    /**
     * body is a ByteArray, so the generated equals and hashCode compare it by reference, not by
     * content.
     */
    data class ResponseCommand(
        val requestId: Int,
        val cmdId: Int,
        val errCode: Int,
        val userId: String,
        val body: ByteArray,
    )

    data class TimeShiftPayload(
        val errcode: Int,
        val errmsg: String,
        val programs: List<Program>,
        val timeShiftFlag: Int,
        val currentServerTime: Long,
        val title: String,
    )

    private const val SERVER_URL = "https://jacc.ysp.cctv.cn/"
    /**
     * Sent as the command id inside the encoded head, in the outer header and in the JceGodId HTTP
     * header, so all three always carry the same value.
     */
    private const val CMD_TV_TIME_SHIFT_PROGRAM = 24897
    private const val REQUEST_APP_ID = 1200013
    private const val QMF_APP_ID = 10012
    private const val QMF_PLATFORM: Byte = 1
    private const val APP_VERSION_CODE = 23780
    private const val VERSION_NAME = "3.2.7.23780"
    private const val VERSION_CODE = "23780"
}
