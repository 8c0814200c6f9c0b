// Stand-in for the platform's media provider (authority "media"), which Robolectric doesn't have:
// only MediaStore.Downloads as RecordingProductFiles uses it. Rows are kept in memory and each
// row's bytes in a real file under external storage, at RELATIVE_PATH/DISPLAY_NAME.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaProvider extends ContentProvider {
  private final Map<Long, ContentValues> rows = new LinkedHashMap<>();
  private long nextId = 1;

  @Override public boolean onCreate() { return true; }

  @Override public synchronized Uri insert(Uri uri, ContentValues values) {
    ContentValues row = new ContentValues(values);
    // The platform keeps relative paths with a trailing slash and records who inserted the row
    // (here the app is the only client).
    String path = row.getAsString(MediaStore.Downloads.RELATIVE_PATH);
    if (path != null && !path.endsWith("/")) row.put(MediaStore.Downloads.RELATIVE_PATH, path + "/");
    row.put(MediaStore.Downloads.OWNER_PACKAGE_NAME, getContext().getPackageName());
    if (!row.containsKey(MediaStore.Downloads.IS_PENDING)) row.put(MediaStore.Downloads.IS_PENDING, 0);
    long id = nextId++;
    row.put(MediaStore.Downloads._ID, id);
    rows.put(id, row);
    // As on the platform, the returned row names the resolved primary volume, not "external".
    return ContentUris.withAppendedId(MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), id);
  }

  /** A row URI gives that row; the collection gives the rows matching "COLUMN=? AND COLUMN=?". */
  @Override public synchronized Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    // A null projection throws here, where the platform returns all columns; sortOrder is ignored,
    // so rows come in insertion order.
    MatrixCursor cursor = new MatrixCursor(projection);
    for (ContentValues row : matching(uri, selection, selectionArgs)) {
      Object[] values = new Object[projection.length];
      for (int i = 0; i < projection.length; i++) {
        values[i] = MediaStore.Downloads.SIZE.equals(projection[i]) ? file(row).length() : row.get(projection[i]);
      }
      cursor.addRow(values);
    }
    return cursor;
  }

  @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    List<ContentValues> found = matching(uri, selection, selectionArgs);
    for (ContentValues row : found) row.putAll(values);
    return found.size();
  }

  @Override public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
    List<ContentValues> found = matching(uri, selection, selectionArgs);
    for (ContentValues row : found) {
      rows.remove(row.getAsLong(MediaStore.Downloads._ID));
      file(row).delete();
    }
    return found.size();
  }

  @Override public synchronized String getType(Uri uri) {
    ContentValues row = rows.get(ContentUris.parseId(uri));
    return row == null ? null : row.getAsString(MediaStore.Downloads.MIME_TYPE);
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File file;
    synchronized (this) {
      ContentValues row = rows.get(ContentUris.parseId(uri));
      if (row == null) throw new FileNotFoundException(uri.toString());
      file = file(row);
    }
    file.getParentFile().mkdirs();
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
  }

  private List<ContentValues> matching(Uri uri, String selection, String[] selectionArgs) {
    List<ContentValues> found = new ArrayList<>();
    boolean single = !uri.equals(MediaStore.Downloads.EXTERNAL_CONTENT_URI);
    for (ContentValues row : rows.values()) {
      if (single && row.getAsLong(MediaStore.Downloads._ID) != ContentUris.parseId(uri)) continue;
      boolean match = true;
      if (selection != null) {
        // Only "COLUMN=?" terms joined by AND are understood, not the platform's full SQL
        // selection.
        String[] terms = selection.split(" AND ");
        for (int i = 0; i < terms.length; i++) {
          String column = terms[i].substring(0, terms[i].indexOf("=?")).trim();
          match &= selectionArgs[i].equals(row.getAsString(column));
        }
      }
      if (match) found.add(row);
    }
    return found;
  }

  private static File file(ContentValues row) {
    return new File(Environment.getExternalStorageDirectory(),
        row.getAsString(MediaStore.Downloads.RELATIVE_PATH) + row.getAsString(MediaStore.Downloads.DISPLAY_NAME));
  }
}
