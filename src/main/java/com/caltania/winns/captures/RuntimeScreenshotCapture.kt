/*
 * Copies the current frame of a SurfaceView into a bitmap with PixelCopy, writes it as a PNG on
 * the IO dispatcher, and reports the outcome as a string resource id through onResult. The busy
 * flag is claimed when a capture starts and released on each failure and after saving, so a
 * capture requested while one is in flight is dropped rather than queued. PixelCopy calls back on
 * the main looper, and the bitmap is recycled once it is no longer needed.
 */
package com.caltania.winns.captures

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.aijiku.winns.R
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RuntimeScreenshotCapture(
  private val activity: ComponentActivity,
  private val surfaceProvider: () -> SurfaceView?,
  private val directory: File = File(activity.filesDir, "captures"),
  private val onResult: (Int) -> Unit = { message ->
    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
  },
) {
  // compareAndSet claims this atomically, so any path that ends a capture must reset it or later
  // captures are silently ignored.
  private val busy = AtomicBoolean(false)

  fun capture() {
    if (!busy.compareAndSet(false, true)) return
    val surfaceView = surfaceProvider()
    if (
      surfaceView == null ||
        surfaceView.width <= 0 ||
        surfaceView.height <= 0 ||
        !surfaceView.holder.surface.isValid
    ) {
      busy.set(false)
      message(R.string.winns_capture_unavailable)
      return
    }
    // Limit the longest edge of the capture to 2560 pixels.
    val scale = min(1f, 2560f / max(surfaceView.width, surfaceView.height))
    val bitmap =
      try {
        // coerceAtLeast(1) keeps a very thin side from truncating to zero, which createBitmap
        // would reject.
        Bitmap.createBitmap(
          (surfaceView.width * scale).toInt().coerceAtLeast(1),
          (surfaceView.height * scale).toInt().coerceAtLeast(1),
          Bitmap.Config.ARGB_8888,
        )
      } catch (_: OutOfMemoryError) {
        busy.set(false)
        return message(R.string.winns_capture_unavailable)
      }
    try {
      PixelCopy.request(
        surfaceView,
        bitmap,
        { result ->
          if (result != PixelCopy.SUCCESS || activity.isFinishing || activity.isDestroyed) {
            bitmap.recycle()
            busy.set(false)
            if (!activity.isDestroyed) message(R.string.winns_capture_unavailable)
            return@request
          }
          activity.lifecycleScope
            .launch(start = CoroutineStart.UNDISPATCHED) {
              try {
                withContext(Dispatchers.IO) { save(bitmap) }
                message(R.string.winns_capture_saved)
              } catch (error: CancellationException) {
                throw error
              } catch (_: Exception) {
                message(R.string.winns_capture_failed)
              } finally {
                bitmap.recycle()
                busy.set(false)
              }
            }
        },
        Handler(Looper.getMainLooper()),
      )
    } catch (_: IllegalArgumentException) {
      bitmap.recycle()
      busy.set(false)
      message(R.string.winns_capture_unavailable)
    }
  }

  private fun save(bitmap: Bitmap) {
    // mkdirs returns false for an existing directory, which isDirectory accepts; otherwise check
    // throws and the caller reports a failed save.
    check(directory.mkdirs() || directory.isDirectory)
    val token = UUID.randomUUID().toString()
    val target =
      File(directory, "capture-${System.currentTimeMillis()}-$token.png")
    // Written to a hidden temporary file first, then moved into place atomically.
    val temporary = File(directory, ".$token.tmp")
    try {
      FileOutputStream(temporary).use { output ->
        check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
        // Syncing before the move ensures the renamed file is fully on disk.
        output.fd.sync()
      }
      Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
    } finally {
      // After a successful move the temporary path no longer exists, so this only removes a
      // leftover from a failed write.
      Files.deleteIfExists(temporary.toPath())
    }
  }

  private fun message(id: Int) {
    onResult(id)
  }
}
