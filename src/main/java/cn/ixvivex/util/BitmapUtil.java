/*
 * Produces rounded, rotated, or scaled-and-rotated versions of a bitmap. It either draws into a
 * new bitmap or uses Bitmap.createBitmap with a Matrix.
 */
package cn.ixvivex.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * The inputs are usually cached bitmaps, so none of these recycles or changes its input.
 */
public class BitmapUtil {

	/** Rounded corners of the given radius in pixels, as a new bitmap; null gives null. */
	public static Bitmap convertBitmap(Bitmap src, float radius) {
		if (src == null)
			return null;
		Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(out);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The rounded rectangle is drawn first as a mask. With SRC_IN, the bitmap drawn next keeps
		// only the pixels over the mask, so the corners end up transparent.
		canvas.drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()), radius, radius, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(src, 0, 0, paint);
		return out;
	}

	/** May return the input itself (0 degrees, or too little memory); null gives null. */
	public static Bitmap getRotateBitmap(Bitmap src, float degrees) {
		// Multiples of 360, including negative ones such as -720, need no new bitmap.
		if (src == null || degrees % 360 == 0)
			return src;
		Matrix m = new Matrix();
		m.postRotate(degrees);
		try {
			return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
		} catch (OutOfMemoryError e) {
			// On a memory failure the unrotated input comes back, so a caller must not recycle the
			// result as if it were a copy.
			return src;
		}
	}

	/** Scaled to width x height and rotated, as a new bitmap; null gives null. */
	public static Bitmap getZoomRotateBitmap(Bitmap src, float degrees, int width, int height) {
		if (src == null)
			return null;
		Matrix m = new Matrix();
		// The scale factors map the source onto width x height: a 100x50 source drawn to 200x200
		// scales by 2 and 4.
		m.postScale((float) width / src.getWidth(), (float) height / src.getHeight());
		m.postRotate(degrees);
		Bitmap out = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
		// createBitmap can return the source itself when the matrix changes nothing, such as same
		// size and 0 degrees. A copy is made then, so the result is always a new bitmap.
		return out != src ? out : src.copy(Bitmap.Config.ARGB_8888, false);
	}
}
