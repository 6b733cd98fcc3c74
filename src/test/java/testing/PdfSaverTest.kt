/*
 * Calls saveToDownloads on the pdf_saver channel against MediaStoreStandIn, which is registered
 * under authority "media" and writes real files under the cache folder. The tests check that the
 * reply names the folder each file landed in and that its bytes match the source. An empty path
 * answers INVALID_ARGS, and a source file that does not exist answers SAVE_FAILED.
 */
package testing

import console.MediaStoreStandIn
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PdfSaverTest {
  private val app = RuntimeEnvironment.getApplication()
  private val root = File(app.cacheDir, "media")
  private val dart = Dart().launch()

  init {
    // root is a companion field shared by every provider instance, so it is set before the
    // provider is built.
    MediaStoreStandIn.root = root
    Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
  }

  private fun save(args: Map<String, String>) = dart.call("com.cryptosee/pdf_saver", "saveToDownloads", args)

  @Test
  fun filesSavedToDownloadsAndPicturesLandThereWithTheSameBytes() {
    val pdf = File(app.filesDir, "report.pdf").apply { writeBytes("%PDF-1.4 x".toByteArray()) }
    val png = File(app.filesDir, "shot.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71)) }
    // With no mime or dir argument the file goes to Download, and the reply names that folder.
    assertEquals(Reply("Download"), save(mapOf("path" to pdf.path)))
    assertEquals(Reply("Pictures"), save(mapOf("path" to png.path, "mime" to "image/png", "dir" to "Pictures")))
    assertArrayEquals(pdf.readBytes(), File(root, "Download/report.pdf").readBytes())
    assertArrayEquals(png.readBytes(), File(root, "Pictures/shot.png").readBytes())
  }

  @Test
  fun emptyPathIsInvalidAndAMissingFileFailsToSave() {
    assertEquals("INVALID_ARGS", save(mapOf("path" to "")).error)
    assertEquals("SAVE_FAILED", save(mapOf("path" to File(app.filesDir, "none.pdf").path)).error)
  }
}
