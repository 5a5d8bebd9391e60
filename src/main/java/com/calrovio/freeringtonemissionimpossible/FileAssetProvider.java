/*
 * Serves files from the app's assets to other apps through content URIs. The URI path, minus its
 * leading slash, names the asset, which is opened as a file descriptor and typed by its extension.
 * Queries return nothing, and every write operation throws.
 */
package com.calrovio.freeringtonemissionimpossible;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

/**
 * Lets other apps read the app's assets: content://&lt;authority&gt;/&lt;asset path&gt; serves
 * that asset, read-only.
 */
public class FileAssetProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    private static String assetPath(Uri uri) {
        String path = uri.getPath();
        return path != null && path.startsWith("/") ? path.substring(1) : path;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // The mode is ignored. Any IOException from the asset manager is rethrown as
        // FileNotFoundException, the type this override may throw.
        try {
            return getContext().getAssets().openFd(assetPath(uri));
        } catch (IOException e) {
            throw new FileNotFoundException(uri + ": " + e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        // The type is guessed from the extension alone; an unknown extension gives null.
        return URLConnection.guessContentTypeFromName(assetPath(uri));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read-only");
    }
}
