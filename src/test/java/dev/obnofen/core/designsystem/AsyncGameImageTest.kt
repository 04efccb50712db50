/*
 * Serves a 4 by 3 PNG, encoded in the test, from an HTTP server on the loopback address, with a
 * second path that answers 404. A counter in the cover handler shows how many requests reached the
 * network. The cache directory is counted after each load, and the same image is then read back
 * from a plain path and from a file URI.
 */
package dev.obnofen.core.designsystem

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

/** Cover loading: a URL is fetched once into the covers cache, files and file URIs are read, failures give null. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AsyncGameImageTest {
    @Test
    fun coverIsDownloadedOnceIntoTheCoversCacheAndFailuresLeaveNothing() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Encoding a 4 by 3 bitmap means the decoded width and height identify the image; NATIVE
        // graphics mode makes Robolectric do real encoding and decoding.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            .toByteArray()
        var hits = 0
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the system default.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/cover.png") { exchange ->
            hits++
            exchange.sendResponseHeaders(200, png.size.toLong())
            // The content length is sent before the body, and use closes the body stream, which
            // ends the exchange.
            exchange.responseBody.use { it.write(png) }
        }
        server.createContext("/missing.png") { exchange ->
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val cover = loadGameImage(context, "$base/cover.png")!!
            assertEquals(4 to 3, cover.width to cover.height)
            assertEquals(1, gameImageCacheDir(context).listFiles()!!.size)
            // The second load is served from the cache.
            assertEquals(4, loadGameImage(context, "$base/cover.png")!!.width)
            // Still 1 after the second load, so the cached copy was used without a request.
            assertEquals(1, hits)
            assertNull(loadGameImage(context, "$base/missing.png"))
            // The 404 left no file behind, so the count stays at one.
            assertEquals(1, gameImageCacheDir(context).listFiles()!!.size)
        } finally {
            // Stopping in finally frees the port even when an assertion fails; 0 means no wait for
            // exchanges in progress.
            server.stop(0)
        }
        val local = File(context.filesDir, "local.png").apply { writeBytes(png) }
        assertEquals(3, loadGameImage(context, local.path)!!.height)
        assertEquals(3, loadGameImage(context, Uri.fromFile(local).toString())!!.height)
        // A missing local file gives null rather than throwing.
        assertNull(loadGameImage(context, File(context.filesDir, "absent.png").path))
    }
}
