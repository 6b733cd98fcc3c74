/*
 * Tests the file-metadata channel, which answers a map of name, size and type for a content URI
 * and null otherwise. A 1234-byte file is written to the cache for each test, and the activity is
 * destroyed afterwards.
 */
package testing

import androidx.core.content.FileProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileMetadataTest {
  private val channel = "cn.rongcloud.im.flutter/file_metadata"
  private val dart = Dart().launch()
  private val file = File(dart.activity.cacheDir, "report.pdf").apply { writeBytes(ByteArray(1234)) }

  @After fun close() = dart.close()

  @Test
  fun contentUriOfAFileAnswersItsNameSizeAndType() {
    val uri = FileProvider.getUriForFile(dart.activity, "com.zaldalor.cwfyb.call.ota.fileprovider", file)
    val metadata = dart.call(channel, "getFileMessageMetadata", mapOf("uri" to uri.toString())).value
    assertEquals(mapOf("name" to "report.pdf", "size" to 1234L, "type" to "pdf"), metadata)
  }

  @Test
  fun filePathsAndMissingUrisAnswerNull() {
    // A plain file path gets null, as does a call with no arguments.
    assertNull(dart.call(channel, "getFileMessageMetadata", mapOf("uri" to file.absolutePath)).value)
    assertNull(dart.call(channel, "getFileMessageMetadata", null).value)
  }
}
