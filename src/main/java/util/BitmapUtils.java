/*
 * Bitmap helpers for reading an image file's EXIF rotation, rotating a bitmap by that angle, and
 * shrinking or enlarging it while keeping its aspect ratio. On OutOfMemoryError each transform
 * returns a lower-quality result or the input bitmap instead of throwing.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class BitmapUtils {

	/**
	 * Only the three pure rotation orientations map to degrees; a missing tag, an unreadable file,
	 * and normal or mirrored orientations all give 0, which rotateBitmap treats as no rotation.
	 */
	public static synchronized int getExifRotation(String filePath) {
    	ExifInterface exif = null;
        try {
            exif = new ExifInterface(filePath);
        } catch (IOException ex) {
            Logger.logError(ex.toString());
        }
        if (exif != null) {
            int orientation = exif
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                }
            }
        }
        return 0;
    }

    public static synchronized Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        if (degree != 0 && bitmap != null) {
            Matrix m = new Matrix();
            // Rotation pivots on the bitmap's centre, and createBitmap sizes the output to the
            // rotated bounds, so a 400x300 image turned 90 degrees becomes 300x400.
            m.setRotate(degree, (float) bitmap.getWidth() / 2,
                    (float) bitmap.getHeight() / 2);
            try {
                Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0,
                        bitmap.getWidth(), bitmap.getHeight(), m, true);
                // When a new bitmap was made the input is recycled, so callers must stop using the
                // bitmap they passed in and keep the returned one.
                if (bitmap != converted) {
                    bitmap.recycle();
                    bitmap = converted;
                }
            } catch (OutOfMemoryError ex) {
                // 더 이상 메모리가 없으면 그냥 원래의 비트맵을 돌려줌..
            }
        }
        return bitmap;
    }

    /**
     * isGroup이 아니면 긴 변이 size가 되도록 리사이징하고,
     * isGroup이면 긴 변이 size보다 짧을 때만 size에 맞춰 확대한다.
     * @param bitmap 대상 비트맵
     * @param size 기준이 되는 긴 변의 길이
     * @param isGroup 확대만 할지 여부
     * @return 리사이징 된 비트맵
     */
    public static Bitmap scaleBitmapConditional(Bitmap bitmap, int size, boolean isGroup) {

        // Without isGroup the longer side is always set to size, shrinking or enlarging; the group
        // path below requires a non-null bitmap.
        if(!isGroup){
            return scaleBitmapKeepRatio(bitmap, size);
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        int scaledBitmapWidth, scaledBitmapHeight;
        // A square bitmap takes the height branch. With isGroup, 400x300 and size 600 gives scale
        // 1.5 and 600x450, while 800x600 with size 600 stays 800x600.
        if (bitmapWidth > bitmapHeight) {
            if (size > bitmapWidth) {
                float scale = (float) size / bitmapWidth;
                scaledBitmapWidth = size;
                scaledBitmapHeight = (int) (bitmapHeight * scale);
            } else {
                scaledBitmapWidth = bitmapWidth;
                scaledBitmapHeight = bitmapHeight;
            }
        } else {
            if (size > bitmapHeight) {
                float scale = (float) size / bitmapHeight;
                scaledBitmapHeight = size;
                scaledBitmapWidth = (int) (bitmapWidth * scale);
            } else {
                scaledBitmapWidth = bitmapWidth;
                scaledBitmapHeight = bitmapHeight;
            }
        }

        try {
            // Filtered scaling is tried first; on OutOfMemoryError an unfiltered copy is tried,
            // and if that also fails the original is returned unscaled.
            return Bitmap.createScaledBitmap(bitmap, scaledBitmapWidth,
                    scaledBitmapHeight, true);
        } catch (OutOfMemoryError e) {
            try {
                return Bitmap.createScaledBitmap(bitmap, scaledBitmapWidth,
                        scaledBitmapHeight, false);
            } catch (OutOfMemoryError ex) {
                return bitmap;
            }
        }
    }

    /**
     * 비율을 유지하며 긴 변이 size가 되도록 리사이징한다.
     * @param bitmap 대상 비트맵
     * @param size 리사이징하려는 긴 변의 길이
     * @return 리사이징 된 비트맵
     */
    public static Bitmap scaleBitmapKeepRatio(Bitmap bitmap, int size) {

        if (bitmap == null) {
            return null;
        }

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        int scaledBitmapWidth, scaledBitmapHeight;
        if (bitmapWidth > bitmapHeight) {
            // The int cast truncates the short side: 300x200 with size 100 gives scale 0.333 and
            // 100x66, and 1000x500 with size 200 gives 200x100.
            float scale = (float) size / bitmapWidth;
            scaledBitmapWidth = size;
            scaledBitmapHeight = (int) (bitmapHeight * scale);
        } else {
            float scale = (float) size / bitmapHeight;
            scaledBitmapHeight = size;
            scaledBitmapWidth = (int) (bitmapWidth * scale);
        }

        try {
            return Bitmap.createScaledBitmap(bitmap, scaledBitmapWidth,
                    scaledBitmapHeight, true);
        } catch (OutOfMemoryError e) {
            try {
                return Bitmap.createScaledBitmap(bitmap, scaledBitmapWidth,
                        scaledBitmapHeight, false);
            } catch (OutOfMemoryError ex) {
                return bitmap;
            }
        }
    }
}
