/*
 * Keeps the contents, size, format and optional hints given at construction. encodeAsBitmap turns
 * them into a ZXing BitMatrix and copies each cell into an opaque ARGB pixel array for an Android
 * Bitmap.
 */
package com.jalvivio.client.android.app.activity;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

/**
 * Draws text as a black-on-white QR code or barcode bitmap with the ZXing writers.
 */
public class QRCodeEncoder {

	private static final int WHITE = 0xFFFFFFFF;
	private static final int BLACK = 0xFF000000;

	private String contents;
	private Map<EncodeHintType, ?> hints;
	private BarcodeFormat format;
	private int width;
	private int height;

	/**
	 * format is the name of a ZXing BarcodeFormat, such as BarcodeFormat.QR_CODE.toString();
	 * hints may be null.
	 */
	public QRCodeEncoder(String contents, Map<EncodeHintType, ?> hints, String format, int width, int height) {
		this.contents = contents;
		this.hints = hints;
		// valueOf throws IllegalArgumentException for a name that is not a BarcodeFormat constant,
		// so a bad format fails when the encoder is built.
		this.format = BarcodeFormat.valueOf(format);
		this.width = width;
		this.height = height;
	}

	/**
	 * Returns null when there is nothing to encode.
	 */
	public Bitmap encodeAsBitmap() throws WriterException {
		if (contents == null || contents.isEmpty()) {
			return null;
		}
		// The bitmap is sized from the matrix's own dimensions, which can be larger than the width
		// and height asked for.
		BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height, hints);
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		int[] pixels = new int[w * h];
		for (int y = 0; y < h; y++) {
			// Pixels are row-major: cell (x, y) goes to index y * w + x. With w 200, cell (5, 2)
			// is index 405.
			int offset = y * w;
			for (int x = 0; x < w; x++) {
				pixels[offset + x] = matrix.get(x, y) ? BLACK : WHITE;
			}
		}
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// A stride of w matches the row layout of the array.
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}
}
