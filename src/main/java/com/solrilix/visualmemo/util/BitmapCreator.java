/*
 * Loads image files as bitmaps sampled down to the device screen and turned upright from their
 * EXIF orientation. It also gives a display date for each file and deletes files, optionally on
 * Drive too. getBitmap reads the orientation, then decodeBitmap samples the file through
 * decodeSampledBitmapFromFile and calculateInSampleSize and rotates the result. Screen size comes
 * from SharedData; getInstance hands out one shared instance, which creates its Drive client on
 * first delete.
 */
package com.solrilix.visualmemo.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import com.solrilix.visualmemo.sync.DriveClient;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class BitmapCreator {

    private static BitmapCreator bitmapCreator;
    /**
     * Size keys for getBitmap; any other string makes decodeBitmap return null.
     */
    public final static String FULL_SIZE = "full_size_";
    private final static String THUMBNAIL_SIZE = "thumbnail_size_";
    /**
     * Starting sample factors: 1 fits the full image to the screen, while 5 makes thumbnails start
     * five times coarser before any doubling.
     */
    private final static int FULL_SIZE_PARAMETRS = 1;
    private final static int THUMBNAIL_SIZE_PARAMETRS = 5;
    private Map<String, Bitmap> bitmapMap = new TreeMap<>();
    private DriveClient driveClient = null;
    private int device_height, device_width;


    public static BitmapCreator getInstance() {
        if (bitmapCreator == null) {
            bitmapCreator = new BitmapCreator();
        }

        return bitmapCreator;
    }


    private String getFileLastModDate(String fileName) {
        File file = new File(fileName);
        SimpleDateFormat sdfDate = new SimpleDateFormat("EEE, d MMM yyyy HH:mm");
        Date lastModDate = new Date(file.lastModified());
        return sdfDate.format(lastModDate);
    }


    public Bitmap getBitmap(Context context, String filename, String size) {
        // ORIENTATION_UNDEFINED when the file has no readable EXIF, which falls to the default
        // case.
        int rotation = getBitmapOrientation(filename);
        Log.d("EXIF", "Angle is: " + rotation);
        // Logging only; this opens the EXIF data a second time.
        Log.d(Constants.LOG_TAG, "DATE is: " + getBitmapCreationDate(filename));

        Bitmap bitmap;

        // Mirrored, missing or unreadable orientation gets no rotation.
        switch (rotation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = decodeBitmap(context, filename, 180, size);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = decodeBitmap(context, filename, 90, size);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = decodeBitmap(context, filename, 270, size);
                break;
            default:
                bitmap = decodeBitmap(context, filename, 0, size);
        }

        return bitmap;
    }


    private Bitmap decodeBitmap(Context context, String filename, int rotation, String size) {
        Bitmap bitmap;
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        int deviceWidth = SharedData.getInstance().getDeviceWidth(context);
        Log.d("Size", "Device width: " + deviceWidth);
        int deviceHeight = SharedData.getInstance().getDeviceHeight(context);
        Log.d("Size", "Device height: " + deviceHeight);

        switch (size) {
            case FULL_SIZE: {
                bitmap = decodeSampledBitmapFromFile(filename, deviceWidth, deviceHeight, FULL_SIZE_PARAMETRS);
                break;
            }
            case THUMBNAIL_SIZE: {
                bitmap = decodeSampledBitmapFromFile(filename, deviceWidth, deviceHeight, THUMBNAIL_SIZE_PARAMETRS);
                break;
            }
            default:
                // An unknown size key skips decoding and rotation and returns null.
                bitmap = null;
                break;
        }


        if (bitmap != null) {
            // Rotates by building a new bitmap through the matrix; filtering smooths the rotated
            // pixels.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }


    public String getBitmapCreationDate(String filename) {
        ExifInterface exif = null;

        try {
            exif = new ExifInterface(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // When ExifInterface could not be created, exif stays null and the file modification date
        // is used.
        String exifDate = exif != null ? exif.getAttribute(ExifInterface.TAG_DATETIME) : null;

        if (exifDate != null) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

            try {
                Date date = format.parse(exifDate);
                // Same pattern and default locale as getFileLastModDate, so both sources display
                // alike.
                SimpleDateFormat sdfDate = new SimpleDateFormat("EEE, d MMM yyyy HH:mm");
                return sdfDate.format(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Also reached when the EXIF date does not parse.
        return getFileLastModDate(filename);
    }


    private int getBitmapOrientation(String filename) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(filename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return exif != null ? exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED) : ExifInterface.ORIENTATION_UNDEFINED;
    }


    public void deleteBitmapByFilename(Context context, String filename, Boolean isDeletedFromGoogle) {
        File file = new File(filename);
        boolean isDeleted = file.delete();

        // Drive deletion happens only after the local delete succeeded, and only the file name,
        // not the path, is passed on.
        if (isDeletedFromGoogle && isDeleted) {
            if (driveClient == null) {
                driveClient = DriveClient.getInstance(context);
            }
            if (driveClient != null) {
                driveClient.deleteFile(context, file.getName());
            }
        }
    }


    /**
     * Two decoding passes: the first reads only the image size, and the second decodes the pixels
     * with the chosen sample factor.
     */
    private static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight, int parameter) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads the dimensions only, without allocating pixels; for an undecodable file outWidth
        // and outHeight come back as -1.
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight, parameter);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        // Returns null when the file cannot be decoded, which decodeBitmap passes on.
        return BitmapFactory.decodeFile(path, options);
    }


    /**
     * Example: 4000x3000 photo, 1080x1920 screen, parameter 1. The height 3000 exceeds 1920, but
     * the halves 1500/2000 end the first loop at once. Then 12,000,000 pixels against a cap of
     * 4,147,200 double the factor to 2 (6,000,000) and then 4 (3,000,000), so 4 is returned.
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight, int parameter) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        Log.d("Option", "Option height: " + options.outHeight);
        Log.d("Option", "Option width: " + options.outWidth);
        int inSampleSize = parameter;

        // Images within the screen on both sides, including undecodable ones with -1 sizes, keep
        // the starting parameter.
        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;


            // Double inSampleSize while both halved dimensions stay larger than the requested ones.
            while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
            long totalPixels = width * height / inSampleSize;

            // Anything more than 2x the requested pixels we'll sample down further
            final long totalReqPixelsCap = reqWidth * reqHeight * 2;

            while (totalPixels > totalReqPixelsCap) {
                inSampleSize *= 2;
                totalPixels /= 2;
            }
        }

        Log.d("Option", "Option samplesize: " + inSampleSize);
        return inSampleSize;
    }
}
