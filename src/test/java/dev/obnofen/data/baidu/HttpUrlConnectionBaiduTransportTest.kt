/*
 * Checks HttpUrlConnectionBaiduTransport against a loopback HttpServer that is given as the
 * service origin, so requests addressed to public hosts arrive there with their path, query and
 * body intact. The handler records each request into seen and answers either a 302 or a small JSON
 * body. The diagnostics callback appends to events, so each test checks both what reached the wire
 * and what was reported. The refusal test relies on seen staying empty to show that rejected
 * requests never open a connection.
 */
package dev.obnofen.data.baidu

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpUrlConnectionBaiduTransportTest {
    /**
     * One recorded request. query is null when the URI has none, and body is decoded as UTF-8 so
     * form and multipart payloads can be compared as text.
     */
    private class Seen(val method: String, val path: String, val query: String?, val contentType: String?, val body: String)

    private val seen = mutableListOf<Seen>()
    /**
     * Port 0 lets the system pick a free loopback port. This initializer must stay above
     * transport, whose origin reads server.address.port while it is being constructed.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            seen += Seen(
                exchange.requestMethod,
                exchange.requestURI.rawPath,
                exchange.requestURI.rawQuery,
                exchange.requestHeaders.getFirst("Content-Type"),
                exchange.requestBody.readBytes().toString(Charsets.UTF_8),
            )
            // Only /moved redirects, and a length of -1 sends the 302 with no body. The test
            // expects the transport to return this response with redirected set, and events holds
            // just three entries.
            if (exchange.requestURI.rawPath == "/moved") {
                exchange.responseHeaders.add("Location", "https://c1.baidupcs.com/f")
                exchange.sendResponseHeaders(302, -1)
            } else {
                val bytes = """{"errno":0}""".toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.write(bytes)
            }
            exchange.close()
        }
        start()
    }
    private val events = mutableListOf<BaiduTransportTimingEvent>()
    private val transport = HttpUrlConnectionBaiduTransport(
        diagnosticsEnabled = true,
        serviceOrigin = URI("http://127.0.0.1:${server.address.port}"),
    ) { events += it }

    @After
    fun stop() = server.stop(0)

    @Test
    fun checkedRequestsGoToTheConfiguredOriginWithTheirPathQueryAndBody() {
        transport.execute(
            BaiduHttpRequest(
                "precreate", "POST", URI("https://pan.baidu.com/rest/2.0/xpan/file?method=precreate&access_token=t"),
                mapOf("User-Agent" to "pan.baidu.com"),
                BaiduRequestBody.Form(mapOf("size" to "5", "path" to "/apps/WinNS/a b")),
            ),
        ).use { assertEquals(200, it.status) }
        transport.execute(
            BaiduHttpRequest(
                "slice", "POST", URI("https://c3.pcs.baidu.com/rest/2.0/pcs/superfile2?partseq=0"), emptyMap(),
                BaiduRequestBody.Multipart("file", "file", "abc".toByteArray()),
                locatedUploadAuthority = BaiduLocatedUploadAuthority("c3.pcs.baidu.com"),
            ),
        ).close()
        // The Location target, c1.baidupcs.com, is itself refused as a direct request in the next
        // test.
        val moved = transport.execute(BaiduHttpRequest("range", "GET", URI("https://d.pcs.baidu.com/moved"), emptyMap()))
        assertTrue(moved.redirected)
        assertEquals("https://c1.baidupcs.com/f", moved.header("Location"))
        moved.close()

        val form = seen[0]
        assertEquals("/rest/2.0/xpan/file" to "method=precreate&access_token=t", form.path to form.query)
        // The map lists size before path, yet the expected body puts path first; slashes become
        // %2F and the space becomes +.
        assertEquals("path=%2Fapps%2FWinNS%2Fa+b&size=5", form.body)
        assertTrue(form.contentType!!.startsWith("application/x-www-form-urlencoded"))
        val multipart = seen[1]
        // The boundary is read back from the Content-Type header, so the body check does not
        // depend on how the transport picks it.
        val boundary = multipart.contentType!!.substringAfter("boundary=")
        assertTrue(multipart.body.startsWith("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"file\""))
        assertTrue(multipart.body.endsWith("\r\n\r\nabc\r\n--$boundary--\r\n"))
        assertEquals(listOf("precreate", "slice", "range"), events.map { it.operation })
        assertEquals(listOf(200, 200, 302), events.map { it.httpStatus })
    }

    @Test
    fun requestsOutsideTheHostRulesNeverConnect() {
        // Each case must fail with exactly the given code. The transport points at the loopback
        // server, so any case that got past the checks would add to seen.
        fun refused(code: BaiduFailureCode, request: BaiduHttpRequest) = expectFailure(code) { transport.execute(request) }
        // The first four cases cover plain http, an unlisted host, an explicit non-default port,
        // and the host the /moved redirect points at.
        refused(BaiduFailureCode.UNTRUSTED_HOST, BaiduHttpRequest("list", "GET", URI("http://pan.baidu.com/x"), emptyMap()))
        refused(BaiduFailureCode.UNTRUSTED_HOST, BaiduHttpRequest("list", "GET", URI("https://files.example.com/x"), emptyMap()))
        refused(BaiduFailureCode.UNTRUSTED_HOST, BaiduHttpRequest("list", "GET", URI("https://pan.baidu.com:8443/x"), emptyMap()))
        refused(BaiduFailureCode.UNTRUSTED_HOST, BaiduHttpRequest("range", "GET", URI("https://c1.baidupcs.com/f"), emptyMap()))
        // Refused because the URI host c3.pcs.baidu.com differs from the located authority
        // c4.pcs.baidu.com.
        refused(
            BaiduFailureCode.UNTRUSTED_HOST,
            BaiduHttpRequest("slice", "POST", URI("https://c3.pcs.baidu.com/x"), emptyMap(), BaiduRequestBody.Multipart("file", "file", byteArrayOf(1)),
                locatedUploadAuthority = BaiduLocatedUploadAuthority("c4.pcs.baidu.com")),
        )
        // The argument errors are a Cookie header, a POST with no body, the DELETE method, and a
        // multipart field name containing a double quote.
        refused(BaiduFailureCode.INVALID_ARGUMENT, BaiduHttpRequest("list", "GET", URI("https://pan.baidu.com/x"), mapOf("Cookie" to "a")))
        refused(BaiduFailureCode.INVALID_ARGUMENT, BaiduHttpRequest("list", "POST", URI("https://pan.baidu.com/x"), emptyMap()))
        refused(BaiduFailureCode.INVALID_ARGUMENT, BaiduHttpRequest("list", "DELETE", URI("https://pan.baidu.com/x"), emptyMap()))
        refused(
            BaiduFailureCode.INVALID_ARGUMENT,
            BaiduHttpRequest("slice", "POST", URI("https://c3.pcs.baidu.com/x"), emptyMap(), BaiduRequestBody.Multipart("fi\"le", "file", byteArrayOf(1)),
                locatedUploadAuthority = BaiduLocatedUploadAuthority("c3.pcs.baidu.com")),
        )
        assertTrue(seen.isEmpty())
    }

    @Test
    fun timingIsReportedOnlyWithDiagnosticsOn() {
        val quiet = mutableListOf<BaiduTransportTimingEvent>()
        // No diagnosticsEnabled argument is passed here, so the request still reaches the server
        // (seen.size is 1) but the callback is never invoked.
        HttpUrlConnectionBaiduTransport(serviceOrigin = URI("http://127.0.0.1:${server.address.port}")) { quiet += it }
            .execute(BaiduHttpRequest("list", "GET", URI("https://pan.baidu.com/x"), emptyMap())).close()
        assertEquals(1, seen.size)
        assertTrue(quiet.isEmpty())
    }
}
