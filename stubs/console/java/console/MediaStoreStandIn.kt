// Stands in for the system MediaStore provider (authority "media"), which Robolectric lacks: a row
// inserted into a collection is a real file under root/<RELATIVE_PATH>/<DISPLAY_NAME>.
package console

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.MediaColumns
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStandIn : ContentProvider() {
  companion object {
    /** The folder that holds the saved files; whoever registers the provider sets it. */
    var root: File = File(System.getProperty("java.io.tmpdir"), "media-store")
  }

  private class Row(val file: File, val values: ContentValues)

  private val rows = mutableMapOf<Long, Row>()
  private var nextId = 1L

  override fun onCreate() = true

  @Synchronized
  override fun insert(uri: Uri, values: ContentValues?): Uri {
    val row = ContentValues(values ?: ContentValues())
    // As MediaStore does, a row without RELATIVE_PATH goes to its collection's standard folder,
    // and a name already taken gets " (1)", " (2)"... before its extension.
    val folder = row.getAsString(MediaColumns.RELATIVE_PATH)
      ?: if ("images" in uri.pathSegments) Environment.DIRECTORY_PICTURES else Environment.DIRECTORY_DOWNLOADS
    val name = row.getAsString(MediaColumns.DISPLAY_NAME) ?: "item"
    val dir = File(root, folder).apply { mkdirs() }
    val ext = if ('.' in name) "." + name.substringAfterLast('.') else ""
    var file = File(dir, name)
    var n = 1
    while (file.exists()) file = File(dir, "${name.removeSuffix(ext)} (${n++})$ext")
    file.createNewFile()
    row.put(MediaColumns.RELATIVE_PATH, folder)
    row.put(MediaColumns.DISPLAY_NAME, file.name)
    val id = nextId++
    rows[id] = Row(file, row)
    return ContentUris.withAppendedId(uri, id)
  }

  @Synchronized
  private fun row(uri: Uri): Row? = rows[ContentUris.parseId(uri)]

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    val row = row(uri) ?: throw FileNotFoundException(uri.toString())
    return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode))
  }

  @Synchronized
  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
    val row = row(uri) ?: return 0
    values?.let { row.values.putAll(it) }
    return 1
  }

  @Synchronized
  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
    val row = rows.remove(ContentUris.parseId(uri)) ?: return 0
    row.file.delete()
    return 1
  }

  override fun getType(uri: Uri): String? = row(uri)?.values?.getAsString(MediaColumns.MIME_TYPE)

  // The app never queries MediaStore.
  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
}
