package com.alleren.base;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for contact photos.
 */
public class BitmapLoader {

    /**
     * Turns a contact photo address into one the image loader reads: a bare file path gets
     * "file://", and "android.resource://<package>/<id>" becomes "drawable://<id>". Web, file and
     * content addresses are returned as they are.
     */
    public static String getImageLoaderProperContactPhotoURI(String uri) {
        if (uri == null) return null;
        if (uri.startsWith("/")) return "file://" + uri;
        if (uri.startsWith("android.resource://")) {
            return "drawable://" + Uri.parse(uri).getLastPathSegment();
        }
        return uri;
    }

    /**
     * Decodes the picture at a content or file address, scaled down by a power of two until it fits
     * in maxW x maxH. Returns null when the data is not a picture.
     */
    public static Bitmap loadBitmap(Uri uri, int maxW, int maxH) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(uri, options);

        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > maxW || options.outHeight / options.inSampleSize > maxH) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return decode(uri, options);
    }

    private static Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = AllerenApp.getContext().getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }
}
