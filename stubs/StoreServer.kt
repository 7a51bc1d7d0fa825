// Stand-in for the store server, which can't be had here: a small loopback HTTP server that serves
// the calls of net.telrinix.app.api.ApiService from the data file stubs/store.json. Tests start it
// in their own JVM; main() runs it alone.
package net.telrinix.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Locale

class StoreServer(port: Int = 0, dataFile: File = File("stubs/store.json")) {
    private val data = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url = "http://127.0.0.1:${server.address.port}/"
    val apiUrl = url + "api/"

    init {
        server.createContext("/api/") { ex -> ex.use { handle(it) } }
        server.createContext("/files/") { ex ->
            ex.use { val name = it.requestURI.path.removePrefix("/files/")
                if (apps().any { a -> a["apk_file"]?.asString == name }) send(it, 200, "APK $name", "application/vnd.android.package-archive")
                else send(it, 404, "{}") }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/api/").trimEnd('/').split('/')
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token != null && data["tokens"].asJsonArray.none { it.asString == token }) return send(ex, 401, """{"success":false}""")
        when {
            path == listOf("apps") -> send(ex, 200, JsonObject().apply {
                addProperty("success", true)
                add("apps", JsonArray().apply { apps().forEach { add(dated(it)) } })
            }.toString())
            path.size == 2 && path[0] == "apps" -> app(path[1].toIntOrNull())?.let {
                send(ex, 200, """{"success":true,"data":${dated(it)}}""")
            } ?: send(ex, 404, """{"success":false}""")
            path == listOf("download") && ex.requestMethod == "POST" -> {
                val id = JsonParser.parseString(ex.requestBody.reader().readText()).asJsonObject["app_id"]?.asInt
                app(id)?.let { send(ex, 200, """{"success":true,"download_url":"${url}files/${it["apk_file"].asString}"}""") }
                    ?: send(ex, 404, """{"success":false}""")
            }
            path.size == 2 && path[0] == "config" -> data["distributors"].asJsonObject[path[1]]?.let { send(ex, 200, it.toString()) }
                ?: send(ex, 404, "{}")
            else -> send(ex, 404, "{}")
        }
    }

    private fun apps() = data["apps"].asJsonArray.map { it.asJsonObject }

    private fun app(id: Int?) = apps().firstOrNull { it["id"].asInt == id }

    /** The data gives ages in days ("added_days_ago"); answers carry the dates they make today. */
    private fun dated(app: JsonObject) = app.deepCopy().apply {
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        for (field in listOf("added", "updated")) remove(field + "_days_ago")?.let {
            addProperty(field + "_at", format.format(System.currentTimeMillis() - it.asLong * 86_400_000L))
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        ex.responseHeaders["Content-Type"] = type
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}

fun main(args: Array<String>) {
    val server = StoreServer(args.firstOrNull()?.toInt() ?: 8765)
    println("Store stand-in serving ${server.apiUrl}")
}
