/*
 * Converts a Drawable to a Bitmap and a Bitmap to PNG bytes; each conversion returns null when
 * allocation or compression fails instead of throwing.
 */
package jp.selmelor.base.io;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class BitmapUtils {

    public static Bitmap drawableToBitmap(final Drawable src) {
        Bitmap dest = null;
        // A BitmapDrawable hands back its own bitmap rather than a new one, so the caller shares
        // it with the drawable.
        if (src instanceof BitmapDrawable) {
            dest = ((BitmapDrawable) src).getBitmap();
        } else {
            final int width = src.getIntrinsicWidth();
            final int height = src.getIntrinsicHeight();
            // Drawables that are not opaque need an alpha channel (ARGB_8888, 4 bytes per pixel);
            // opaque ones use RGB_565 at 2 bytes per pixel.
            Bitmap.Config config = ((src.getOpacity() != PixelFormat.OPAQUE)
                    ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            try {
                dest = Bitmap.createBitmap(width, height, config);
            } catch (OutOfMemoryError e) {
                e.toString();
                System.gc();
            } catch (Exception e) {
                e.toString();
                System.gc();
            }
            // A failed first attempt is retried with RGB_565, which halves the memory at the cost
            // of transparency; for 100x100 that is 20,000 bytes instead of 40,000. A drawable
            // without an intrinsic size reports -1, so both createBitmap calls throw and null is
            // returned.
            if (dest == null) {
                config = Bitmap.Config.RGB_565;
                try {
                    dest = Bitmap.createBitmap(width, height, config);
                } catch (OutOfMemoryError e) {
                    e.toString();
                } catch (Exception e) {
                    e.toString();
                }
            }
            if (dest != null) {
                final Canvas canvas = new Canvas(dest);
                // Sizes the drawable to fill the whole bitmap; this leaves src with these bounds
                // afterwards.
                src.setBounds(0, 0, width, height);
                src.draw(canvas);
            }
        }
        return dest;
    }

    public static byte[] bitmapToPngBytes(final Bitmap src) {
        // Starts the buffer at the raw ARGB size as an estimate, e.g. 40,000 bytes for 100x100; it
        // grows if the PNG is larger.
        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
                src.getWidth() * src.getHeight() * 4);
        byte[] bytes = null;
        try {
            // PNG is lossless, so the quality value of 100 has no effect.
            src.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            // Closing a ByteArrayOutputStream has no effect, so reading the bytes after close
            // works and the second close in finally does nothing.
            bytes = outputStream.toByteArray();
        } catch (final IOException e) {
            e.toString();
        } finally {
            try {
                outputStream.close();
            } catch (final IOException e) {
                e.toString();
            }
        }
        return bytes;
    }
}
