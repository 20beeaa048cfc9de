/*
 * Writes a bitmap as a timestamped JPEG in the public DCIM/BabaPhoto folder, then adds a
 * MediaStore images row for that file with the given title and description. The file is written
 * first, so the row is only added once the JPEG exists.
 */
package com.dalretro.babacamera.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CapturePhotoUtils {

    /**
     * Saves the bitmap as DCIM/BabaPhoto/IMG_yyyyMMdd_HHmmss.jpg, named like the videos, and adds
     * it to the MediaStore images so that the gallery apps see it.
     */
    public static void insertImage(ContentResolver cr, Bitmap source, String title,
                                   String description, Locale locale) {
        // The locale only affects how the digits are rendered; the pattern keeps names the same
        // length, so sorting them by name also sorts them by time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", locale);
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM).getAbsolutePath()
                + "/BabaPhoto/");
        // mkdirs returns false when the folder already exists, which is the usual case here. Any
        // other failure shows up below as an IOException when the stream opens.
        dir.mkdirs();
        // Names change once per second, so two saves within the same second go to the same file
        // name.
        File file = new File(dir.getPath() + "/IMG_" + sdf.format(new Date()) + ".jpg");

        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // The quality is 90 on the 0 to 100 JPEG scale.
                source.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // After a write error the method stops here, so no MediaStore row is added and the
            // caller is not told.
            return;
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        // DATA holds the absolute path, so the new row points at the file just written rather than
        // at a copy.
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }
}
