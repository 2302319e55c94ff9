/*
 * Runs an HTTP server on a free loopback port and sends it batches through ChannelHandler(0,
 * TransportBackend(5000)). Each result is cut down to its code, redirect and
 * nextRequestWaitMillis. The server records the Content-Encoding and X-Goog-Api-Key headers with
 * the gunzipped body. The path picks the reply: a wait of 123 as a quoted string, a gzipped wait
 * of 7, a 307 with Location, or a 404.
 */
package app

import app.bridge.ChannelHandler
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import model.LogBatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import support.TransportRequest
import transport.TransportBackend

@RunWith(RobolectricTestRunner::class)
class TransportTest {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  private val received = ArrayList<String>()
  private val upload = ChannelHandler(0, TransportBackend(5000))

  init {
    server.createContext("/") { exchange ->
      val headers = exchange.requestHeaders
      received.add("${headers.getFirst("Content-Encoding")} ${headers.getFirst("X-Goog-Api-Key")} " + GZIPInputStream(exchange.requestBody).reader().readText())
      // The wait is sent as a string and still reads back as 123L.
      var reply = "{\"nextRequestWaitMillis\": \"123\"}".toByteArray()
      when (exchange.requestURI.path) {
        "/moved" -> exchange.responseHeaders.add("Location", "http://example.test/new")
        "/gzip" -> {
          exchange.responseHeaders.add("Content-Encoding", "gzip")
          reply = java.io.ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("{\"nextRequestWaitMillis\": 7}".toByteArray()) } }.toByteArray()
        }
      }
      val code = mapOf("/moved" to 307, "/missing" to 404)[exchange.requestURI.path] ?: 200
      exchange.sendResponseHeaders(code, reply.size.toLong())
      exchange.responseBody.use { it.write(reply) }
    }
    server.start()
  }

  @After
  fun stop() = server.stop(0)

  private fun send(path: String, key: String?, batch: LogBatch = LogBatch(listOf(mapOf("source" to "app")))) =
    upload.sendRequest(TransportRequest(URL("http://localhost:${server.address.port}$path"), key, batch)).let { listOf(it.code, it.redirect?.toString(), it.nextRequestWaitMillis) }

  @Test
  fun postsTheBatchAsGzipJsonAndReadsTheWait() {
    assertEquals(listOf<Any?>(200, null, 123L), send("/log", "key"))
    assertEquals(listOf("gzip key {\"logRequest\":[{\"source\":\"app\"}]}"), received)
  }

  @Test
  fun redirectsErrorsAndFailures() {
    assertEquals(listOf<Any?>(200, null, 7L), send("/gzip", null))
    // With no key the header is absent, so getFirst gives null and the record starts "gzip null".
    assertEquals("gzip null", received.single().substringBefore(" {"))
    // The redirect and 404 bodies still say 123, yet the result's wait is 0.
    assertEquals(listOf<Any?>(307, "http://example.test/new", 0L), send("/moved", null))
    assertEquals(listOf<Any?>(404, null, 0L), send("/missing", null))
    assertEquals(listOf<Any?>(400, null, 0L), send("/log", null, LogBatch(listOf(Any()))))
    // Once the server is stopped the connection fails, and this comes back as code 500.
    server.stop(0)
    assertEquals(listOf<Any?>(500, null, 0L), send("/log", null))
  }
}
