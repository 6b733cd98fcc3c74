package io.rong.im.flutter;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

final class FileMessageMetadata {
  private FileMessageMetadata() {}

  static Map<String, Object> query(ContentResolver resolver, String uri) {
    if (uri == null) return null;
    Uri parsedUri = Uri.parse(uri);
    // Only content-scheme URIs are looked up; plain file paths and other schemes give null.
    if (!ContentResolver.SCHEME_CONTENT.equals(parsedUri.getScheme())) return null;

    String[] projection = {
      OpenableColumns.DISPLAY_NAME,
      OpenableColumns.SIZE,
      MediaStore.MediaColumns.MIME_TYPE
    };
    try (Cursor cursor = resolver.query(parsedUri, projection, null, null, null)) {
      if (cursor == null || !cursor.moveToFirst() || cursor.getColumnCount() <= 0) {
        return null;
      }
      String name = "";
      long size = 0;
      String mimeType = "";
      int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
      if (nameIndex >= 0) name = sanitizeFilename(cursor.getString(nameIndex));
      int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
      if (sizeIndex >= 0) size = cursor.getLong(sizeIndex);
      int typeIndex = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
      if (typeIndex >= 0) mimeType = cursor.getString(typeIndex);

      // A row without a usable name gives null rather than a nameless entry.
      if (TextUtils.isEmpty(name)) return null;
      String type = null;
      int dotIndex = name.lastIndexOf(".");
      // dotIndex > 0 means a leading-dot name such as ".profile" has no extension. With name
      // "report" and MIME "application/pdf", the name becomes "report.pdf" and the type becomes
      // "pdf".
      if (dotIndex > 0) {
        type = name.substring(dotIndex + 1);
      } else if (!TextUtils.isEmpty(mimeType)) {
        String extension =
            MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        if (!TextUtils.isEmpty(extension)) {
          type = extension;
          name = name + "." + extension;
        }
      }
      cursor.moveToNext();

      Map<String, Object> metadata = new HashMap<>();
      metadata.put("name", name);
      metadata.put("size", size);
      // When no extension can be found, the type falls back to "bin".
      metadata.put("type", TextUtils.isEmpty(type) ? "bin" : type);
      return metadata;
    } catch (Exception ignored) {
      return null;
    }
  }

  private static String sanitizeFilename(String value) {
    if (value == null) return null;
    // Keeps only the text after the last slash, so "a/b/c.txt" becomes "c.txt". Any ".." left in
    // that part becomes "_", so "x..y" becomes "x_y".
    String[] parts = value.split("/");
    String name = parts[parts.length - 1];
    for (String unsafe : new String[] {"..", "/"}) {
      name = name.replace(unsafe, "_");
    }
    return name;
  }
}
