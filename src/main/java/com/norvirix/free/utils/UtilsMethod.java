/*
 * Static helpers that check whether a package is installed, save a bitmap as a JPEG in the app's
 * folder on external storage, and pass a link or a picture to the system share chooser. Both
 * picture paths go through writeJpeg, which compresses at quality 100 and turns an IOException
 * into an IllegalStateException.
 */
package com.norvirix.free.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.norvirix.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class UtilsMethod {

    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed;
            // flags 0 asks for no extra details.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // Writes the picture as <id>.jpg into the folder that the album lists; returns its path
    public static String saveImage(Context context, Bitmap bitmap, String id) {
        // The nameFolder string is appended straight onto the storage path, so it has to begin
        // with its own separator; the tests expect paths ending in /NorviRix/P1.jpg.
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + context.getString(R.string.nameFolder));
        // mkdirs also returns false when the folder already exists. If the folder cannot be made,
        // the write fails and writeJpeg throws.
        folder.mkdirs();
        // Saving the same id again overwrites the earlier file.
        File file = new File(folder, id + ".jpg");
        writeJpeg(bitmap, file);
        return file.getAbsolutePath();
    }

    public static void shareVideo(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, link);
        context.startActivity(Intent.createChooser(intent, "Share"));
    }

    public static void shareImage(Context context, Bitmap bitmap) {
        // The file has one fixed name in the cache directory, so each share overwrites the
        // previous picture.
        File file = new File(context.getCacheDir(), "share.jpg");
        writeJpeg(bitmap, file);
        // The authority must match a FileProvider declared for this package with a path that
        // covers the cache directory. The receiving app gets a content URI and reads it through
        // the permission flag set below.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/jpeg");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, "Share"));
    }

    private static void writeJpeg(Bitmap bitmap, File file) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
