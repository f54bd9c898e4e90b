// Stand-in for the app's server (api_base_url): Google sign-in verify, recording creation with a
// signed upload URL, the upload itself, thumbnails and the GraphQL UserRecordingsQuery. Runs
// in-process on 127.0.0.1 (JDK HttpServer + Gson); tests read what arrived through recordings().
package stubs.server

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object ServerStandIn {
    data class User(val id: String, val email: String, val name: String?)

    class StoredRecording(
        val id: String, val shortId: String, val userId: String, val title: String, val createdAt: String,
        val ext: String?, val type: String?, val isPrivate: Boolean, val durationSeconds: Int,
        val fromMobileApp: Boolean, val shouldSendIosSchedulingEmail: Boolean,
        val contactUrl: String?, val thumbnail: ByteArray, internal val sig: String,
    ) {
        @Volatile var uploaded: ByteArray? = null
            internal set
    }

    private val gson = Gson()
    private val random = SecureRandom()
    private val jwtSecret = ByteArray(32).also(random::nextBytes)
    private val usersByEmail = ConcurrentHashMap<String, User>()
    private val userIdByToken = ConcurrentHashMap<String, String>()
    private val recordings = ConcurrentHashMap<String, StoredRecording>()
    private var lastCreated = Instant.EPOCH
    private val timestamp = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The URL the server answers on, e.g. http://localhost:8787 (null when stopped). */
    @Volatile var baseUrl: String? = null
        private set

    /** Starts a fresh server (no users, no recordings) on 127.0.0.1; port 0 picks a free one. Returns the base URL. */
    @Synchronized
    fun start(port: Int = 8787): String {
        stop()
        usersByEmail.clear(); userIdByToken.clear(); recordings.clear()
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        executor = Executors.newCachedThreadPool { r -> Thread(r, "server-stand-in").apply { isDaemon = true } }
        http.executor = executor
        http.createContext("/") { ex ->
            try { handle(ex) } catch (e: Exception) {
                runCatching { send(ex, 500, mapOf("error" to e.toString())) }
            } finally { ex.close() }
        }
        http.start()
        server = http
        return "http://localhost:${http.address.port}".also { baseUrl = it }
    }

    @Synchronized
    fun stop() {
        server?.stop(0); executor?.shutdownNow()
        server = null; executor = null; baseUrl = null
    }

    /** Every stored recording, oldest first. */
    fun recordings(): List<StoredRecording> = recordings.values.sortedBy { it.createdAt }
    fun users(): List<User> = usersByEmail.values.toList()

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = parseQuery(ex.requestURI.rawQuery)
        when {
            ex.requestMethod == "POST" && path == "/api/v1/auth/google/verify" -> googleVerify(ex)
            ex.requestMethod == "POST" && path == "/api/v1/recordings/create" -> createRecording(ex, query)
            ex.requestMethod == "PUT" && path.startsWith("/upload/") -> upload(ex, path.removePrefix("/upload/"), query["sig"])
            ex.requestMethod == "GET" && path.startsWith("/thumbnails/") && path.endsWith(".jpg") -> {
                val rec = recordings[path.removePrefix("/thumbnails/").removeSuffix(".jpg")]
                if (rec == null) send(ex, 404, mapOf("error" to "no such thumbnail"))
                else send(ex, 200, rec.thumbnail, "image/jpeg")
            }
            ex.requestMethod == "POST" && path == "/v1/graphql" -> graphql(ex)
            else -> send(ex, 404, mapOf("error" to "not found: ${ex.requestMethod} $path"))
        }
    }

    private fun googleVerify(ex: HttpExchange) {
        val body = readJson(ex)
        val idToken = body?.get("idToken") as? String
        val email = (body?.get("email") as? String)?.trim()?.lowercase()
        if (idToken.isNullOrBlank()) return send(ex, 401, mapOf("error" to "missing idToken"))
        if (email.isNullOrBlank()) return send(ex, 400, mapOf("error" to "missing email"))
        val user = usersByEmail.computeIfAbsent(email) { User(UUID.randomUUID().toString(), email, body["name"] as? String) }
        val token = jwt(mapOf("id" to user.id, "email" to user.email, "iat" to Instant.now().epochSecond, "jti" to randomString(12)))
        userIdByToken[token] = user.id
        send(ex, 200, mapOf("user_id" to user.id, "token" to token))
    }

    private fun createRecording(ex: HttpExchange, q: Map<String, String>) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val userId = token?.let { userIdByToken[it] } ?: return send(ex, 401, mapOf("error" to "unknown token"))
        val title = q["title"] ?: return send(ex, 400, mapOf("error" to "missing title"))
        val dataUrl = readJson(ex)?.get("thumbnail_payload") as? String
        val prefix = "data:image/jpeg;base64,"
        if (dataUrl == null || !dataUrl.startsWith(prefix)) return send(ex, 400, mapOf("error" to "thumbnail_payload must be a JPEG data URL"))
        val thumbnail = try { Base64.getDecoder().decode(dataUrl.removePrefix(prefix)) } catch (e: IllegalArgumentException) {
            return send(ex, 400, mapOf("error" to "bad base64 thumbnail"))
        }
        val rec = StoredRecording(
            id = UUID.randomUUID().toString(), shortId = randomString(8), userId = userId, title = title,
            createdAt = nextCreatedAt(), ext = q["ext"], type = q["type"], isPrivate = q["is_private"] == "true",
            durationSeconds = q["duration_seconds"]?.toIntOrNull() ?: 0, fromMobileApp = q["from_mobile_app"] == "true",
            shouldSendIosSchedulingEmail = q["should_send_ios_scheduling_email"] == "true",
            contactUrl = q["ios_qr_code_contact_url"]?.takeIf { it.isNotBlank() }, thumbnail = thumbnail, sig = randomString(24),
        )
        recordings[rec.id] = rec
        val full = mapOf(
            "id" to rec.id, "short_id" to rec.shortId, "title" to rec.title, "created_at" to rec.createdAt,
            "updated_at" to rec.createdAt, "user_id" to rec.userId, "type" to rec.type, "extension" to rec.ext,
            "file_name" to "${rec.id}.${rec.ext}", "is_private" to rec.isPrivate, "duration_seconds" to rec.durationSeconds,
            "content_status" to "pending_upload", "is_deleted" to false, "json_payload" to jsonPayload(rec),
        )
        send(ex, 200, mapOf("signedUrl" to "${baseUrl}/upload/${rec.id}?sig=${rec.sig}", "recording" to full))
    }

    private fun upload(ex: HttpExchange, id: String, sig: String?) {
        val rec = recordings[id] ?: return send(ex, 404, mapOf("error" to "no such upload URL"))
        if (sig != rec.sig) return send(ex, 403, mapOf("error" to "bad signature"))
        rec.uploaded = ex.requestBody.readBytes()
        send(ex, 200, ByteArray(0), "text/plain")
    }

    private fun graphql(ex: HttpExchange) {
        val body = readJson(ex)
        if (body?.get("operationName") != "UserRecordingsQuery") return send(ex, 400, mapOf("errors" to listOf(mapOf("message" to "only UserRecordingsQuery is served"))))
        val vars = body["variables"] as? Map<*, *> ?: emptyMap<String, Any>()
        val userId = vars["user_id"] as? String
        val limit = (vars["limit"] as? Number)?.toInt() ?: Int.MAX_VALUE
        val offset = (vars["offset"] as? Number)?.toInt() ?: 0
        val user = usersByEmail.values.firstOrNull { it.id == userId }
        val users = if (user == null) emptyList() else listOf(mapOf(
            "id" to user.id, "name" to user.name,
            "recordings" to recordings().filter { it.userId == user.id }.reversed().drop(offset).take(limit).map {
                mapOf("id" to it.id, "title" to it.title, "created_at" to it.createdAt, "json_payload" to jsonPayload(it), "short_id" to it.shortId)
            },
        ))
        send(ex, 200, mapOf("data" to mapOf("user" to users)))
    }

    private fun jsonPayload(rec: StoredRecording): Map<String, Any?> = buildMap {
        put("ios_thumbnail_url", "${baseUrl}/thumbnails/${rec.id}.jpg")
        put("from_mobile_app", rec.fromMobileApp)
        put("should_send_ios_scheduling_email", rec.shouldSendIosSchedulingEmail)
        rec.contactUrl?.let { put("ios_qr_code_contact_url", it) }
    }

    /** Strictly increasing creation times, so ordering by created_at is ordering by creation. */
    private fun nextCreatedAt(): String = synchronized(timestamp) {
        val now = Instant.now().let { Instant.ofEpochMilli(it.toEpochMilli()) }
        lastCreated = if (now.isAfter(lastCreated)) now else lastCreated.plusMillis(1)
        timestamp.format(lastCreated)
    }

    /** An HS256 JWT (the app's decodeJWT reads its payload). */
    private fun jwt(claims: Map<String, Any>): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        val head = enc.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val body = enc.encodeToString(gson.toJson(claims).toByteArray())
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(jwtSecret, "HmacSHA256")) }
        return "$head.$body." + enc.encodeToString(mac.doFinal("$head.$body".toByteArray()))
    }

    private fun randomString(n: Int): String {
        val alphabet = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        return String(CharArray(n) { alphabet[random.nextInt(alphabet.length)] })
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }

    private fun readJson(ex: HttpExchange): Map<*, *>? = try {
        gson.fromJson(JsonParser.parseString(ex.requestBody.readBytes().toString(Charsets.UTF_8)), Map::class.java)
    } catch (e: Exception) { null }

    private fun send(ex: HttpExchange, code: Int, json: Any) =
        send(ex, code, gson.toJson(json).toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, contentType: String) {
        ex.responseHeaders.set("Content-Type", contentType)
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }
}
