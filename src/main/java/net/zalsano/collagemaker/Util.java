package net.zalsano.collagemaker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Picture helpers of the collage: patterns, orientation, flips, capture, save and share.
 */
class Util {

    /**
     * Matches the provider's authority in AndroidManifest.xml.
     */
    private static final String FILES_AUTHORITY = "net.zalsano.collagemaker.files";

    /**
     * PATTERNS[count][pattern - 1] lays out count cells in rows: first the masked cell's number
     * (-1 for none), then for each row its number of equal cells and its height in twelfths.
     */
    private static final int[][][] PATTERNS = {
            {},
            {},
            {{-1, 2, 12}, {0, 1, 6, 1, 6}},
            {{-1, 1, 6, 2, 6}, {1, 3, 12}},
            {{-1, 2, 6, 2, 6}, {0, 1, 8, 3, 4}},
            {{-1, 2, 6, 3, 6}, {0, 1, 6, 4, 6}},
            {{-1, 3, 6, 3, 6}, {2, 2, 4, 2, 4, 2, 4}},
            {{-1, 3, 6, 4, 6}, {0, 1, 6, 3, 3, 3, 3}},
            {{-1, 4, 6, 4, 6}, {3, 2, 3, 2, 3, 2, 3, 2, 3}},
            {{-1, 3, 4, 3, 4, 3, 4}, {3, 2, 4, 3, 4, 4, 4}},
    };

    /**
     * Index into Constants.masksList of the shape that masked cells get.
     */
    private static final int MASK_INDEX = 7;

    /**
     * One entry per cell of the given 1-based pattern for count images: left, top, right and
     * bottom margins, width, height, type (1 plain, 4 masked) and mask index. The cells fill width
     * x height, with padding pixels between neighbours.
     */
    static ArrayList<ArrayList<Object>> getCollagePattern(int width, int height, int count, int pattern, int padding) {
        int[] rows = PATTERNS[count][pattern - 1];
        ArrayList<ArrayList<Object>> cells = new ArrayList<>();
        int rowStart = 0;
        for (int r = 1; r < rows.length; r += 2) {
            int rowEnd = rowStart + rows[r + 1];
            int top = edge(rowStart, 12, height, padding, false);
            int bottom = edge(rowEnd, 12, height, padding, true);
            for (int c = 0; c < rows[r]; c++) {
                int left = edge(c, rows[r], width, padding, false);
                int right = edge(c + 1, rows[r], width, padding, true);
                boolean masked = cells.size() == rows[0];
                cells.add(new ArrayList<Object>(Arrays.asList(left, top, width - right, height - bottom,
                        right - left, bottom - top, masked ? 4 : 1, masked ? MASK_INDEX : 0)));
            }
            rowStart = rowEnd;
        }
        return cells;
    }

    /**
     * The pixel of grid line part/parts across size; inner lines leave half the padding on each
     * side, the outer ones none.
     */
    private static int edge(int part, int parts, int size, int padding, boolean end) {
        int pixel = Math.round((float) part * size / parts);
        if (part == 0 || part == parts) {
            return pixel;
        }
        return end ? pixel - padding / 2 : pixel + padding - padding / 2;
    }

    /**
     * The EXIF rotation in degrees of the picture behind a file or content uri; 0 when it has none.
     */
    static int getCameraPhotoOrientation(Context context, String uri) {
        try (InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri))) {
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Decodes the picture behind uri, halved while it stays at least reqWidth x reqHeight.
     */
    static Bitmap decodeSampledBitmapFromResource(Context context, Uri uri, int reqWidth, int reqHeight)
            throws FileNotFoundException, IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in, null, options);
        }
    }

    /**
     * A mirrored copy: type 1 flips top to bottom, type 2 left to right.
     */
    static Bitmap flip(Bitmap src, int type) {
        Matrix matrix = new Matrix();
        if (type == 1) {
            matrix.preScale(1, -1);
        } else {
            matrix.preScale(-1, 1);
        }
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * The view drawn into a bitmap of its size.
     */
    static Bitmap getCacheBitMap(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Writes the picture (type png or jpg) to a new file in the app's folder of the public
     * Pictures folder and tells the media store; returns its path, or null when it can't be
     * written.
     */
    static String savePicture(Context context, Bitmap bitmap, int quality, String type, String name) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CollageMaker");
        File file = new File(dir, name + "_" + System.currentTimeMillis() + "." + type);
        if (!write(bitmap, quality, type, file)) {
            return null;
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null, null);
        return file.getPath();
    }

    /**
     * Writes the picture for sharing to the app's cache, and to Pictures too when saveOnShare;
     * returns a content uri of the cache copy that other apps may read, or null on failure.
     */
    static String sharePhoto(Context context, Bitmap bitmap, int quality, boolean saveOnShare, String type) {
        if (saveOnShare && savePicture(context, bitmap, quality, type, "Share") == null) {
            return null;
        }
        File file = new File(new File(context.getCacheDir(), "shared"), "collage." + type);
        if (!write(bitmap, quality, type, file)) {
            return null;
        }
        return FileProvider.getUriForFile(context, FILES_AUTHORITY, file).toString();
    }

    /**
     * Writes the picture as JPEG when type is jpg, else as PNG, making its folder if needed.
     */
    private static boolean write(Bitmap bitmap, int quality, String type, File file) {
        file.getParentFile().mkdirs();
        Bitmap.CompressFormat format = "jpg".equals(type) ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, quality, out);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * An ACTION_SEND of the picture at the uri with the caption, aimed at Instagram when
     * toInstagram.
     */
    static Intent shareIntent(String mime, String path, String caption, boolean toInstagram) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(mime);
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        share.putExtra(Intent.EXTRA_TEXT, caption);
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (toInstagram) {
            share.setPackage("com.instagram.android");
        }
        return share;
    }
}
