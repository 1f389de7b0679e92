/*
 * Lets another app, such as a camera, write a photo into the app cache's camera folder through a
 * content URI, and lets the app read it back the same way. Every file access goes through file(),
 * which turns the URI into a file in that folder or throws FileNotFoundException. insert, delete
 * and update change nothing.
 */
package com.evtavio.dove;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves content://com.evtavio.dove.photos/capture-<uuid>.jpg from cache/camera, the folder that
 * MainActivity.cleanupPhotos empties. The camera app writes there, and the page reads it back.
 */
public final class PhotoProvider extends ContentProvider {

  @Override public boolean onCreate() { return true; }

  private File file(Uri uri) throws FileNotFoundException {
    String name = uri.getLastPathSegment();
    // Checking the segment count and the decoded name together keeps every file inside
    // cache/camera. A path like ..%2Fshared_prefs%2Fx.xml is one segment, but it decodes to a name
    // with dots and slashes, and the pattern refuses that.
    if (uri.getPathSegments().size() != 1 || name == null ||
        !name.matches("capture-[a-f0-9-]+\\.jpg")) throw new FileNotFoundException(uri.toString());
    return new File(new File(getContext().getCacheDir(), "camera"), name);
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // parseMode turns the caller's mode string into flags, so "w" from the camera opens the file
    // for writing and may create it, and "r" opens it for reading.
    return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override public String getType(Uri uri) { return "image/jpeg"; }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
      String order) {
    File file;
    // query cannot throw FileNotFoundException, so a refused URI gives null here. A name that
    // passes the pattern but has no file still gets a row, with size 0 from File.length.
    try { file = file(uri); } catch (FileNotFoundException missing) { return null; }
    MatrixCursor cursor = new MatrixCursor(
        new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    cursor.addRow(new Object[]{file.getName(), file.length()});
    return cursor;
  }

  @Override public Uri insert(Uri uri, ContentValues values) { return null; }

  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) {
    return 0;
  }
}
