/*
 * Decodes bitmaps from files, streams, resources and byte arrays with density scaling turned off,
 * can subsample toward a requested size, and builds reusable BitmapFactory.Options presets. Each
 * full decode overload runs the same steps in order: it fills in standard options if none were
 * given, runs a bounds-only pass when both requested dimensions are positive, turns the measured
 * size into inSampleSize through getScale, forces inScaled to false, and then decodes the pixels.
 * The shorter overloads only forward null options or a zero size to the full one. The size helpers
 * run just the bounds pass and return the Options holding the measured dimensions.
 */
package com.ixtenix.funnetworks.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class provides loading unscaled bitmaps (params.inScaled = false) and
 * also provides default usable set of modern arguments 
 */
public class UnscaledBitmapLoader {

	/**
	 * Named screen density buckets, each carrying its dots-per-inch value for use as inDensity or
	 * inTargetDensity.
	 */
	public static enum ScreenDPI {
		DENSITY_LDPI (120), DENSITY_MDPI (160), DENSITY_TVDPI (213), DENSITY_HDPI (240), DENSITY_XHDPI (320), DENSITY_XXHDPI (480), DENSITY_XXXHDPI (640);

		private int density;

		private ScreenDPI(int density) {
			this.density = density;
		}

		public int getDensity() {
			return density;
		}

		public static ScreenDPI parseDensity(String density) {
			if (density.equalsIgnoreCase("")) {
				return DENSITY_LDPI;
			} else if (density.equalsIgnoreCase("")) {
				return DENSITY_MDPI;
			} else if (density.equalsIgnoreCase("")) {
				return DENSITY_HDPI;
			} else if (density.equalsIgnoreCase("")) {
				return DENSITY_XHDPI;
			} else if (density.equalsIgnoreCase("")) {
				return DENSITY_XXHDPI;
			} else if (density.equalsIgnoreCase("")) {
				return DENSITY_XXXHDPI;
			} else  {
				// Any input not matched by one of the branches above raises a RuntimeException
				// that names the input.
				throw new RuntimeException("Unable to parse density: " + density);
			}
		}
	}

	public static Bitmap decodeFile (String pathName) {
		return decodeFile(pathName, null);
	}

	public static Bitmap decodeFile (String pathName, int reqWidth, int reqHeight) {
		return decodeFile(pathName, null, reqWidth, reqHeight);
	}

	public static Bitmap decodeFile (String pathToBitmap, Options opts) {
		return decodeFile(pathToBitmap, opts, 0, 0);
	}

	/**
	 * The Options object is changed in place, so a caller-supplied instance comes back with
	 * inJustDecodeBounds cleared, inSampleSize possibly replaced and inScaled false, and reusing
	 * it carries those values into later decodes.
	 */
	public static Bitmap decodeFile (String pathToBitmap, Options opts, int reqWidth, int reqHeight) {
			
		if (opts == null) {
			opts = getStandardOptions();
		}

		// Subsampling needs both requested dimensions to be positive; a zero or negative one skips
		// the bounds pass and keeps whatever inSampleSize the options already had.
		if (reqWidth > 0 && reqHeight > 0) {
			opts.inJustDecodeBounds = true;
			// With inJustDecodeBounds set, the decoder only fills in outWidth and outHeight, which
			// getScale needs, and allocates no pixels.
			BitmapFactory.decodeFile(pathToBitmap, opts);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = getScale(opts.outWidth, opts.outHeight, reqWidth, reqHeight);
		}
		// This is set last, so it also overrides the inScaled = true from
		// getStandardOptionsScaledForDPI, and density presets passed here decode at their stored
		// pixel size.
		opts.inScaled = false;
		
		return BitmapFactory.decodeFile(pathToBitmap, opts);
	}

	public static Bitmap decodeStream (InputStream is, Options opts) {
		return decodeStream(is, opts, 0 ,0);
	}
	
	
	/**
	 * A stream can be read only once, so the sized path copies every byte into memory before the
	 * two decode passes.
	 */
	public static Bitmap decodeStream (InputStream is, Options opts, int reqWidth, int reqHeight) {

		Bitmap bitmap = null;

		try {
			if (opts == null) {
				opts = getStandardOptions();
			}

			InputStream imageStream;
			if (reqWidth > 0 && reqHeight > 0) {

				// Reading goes on until read returns zero or less, and each chunk goes to two
				// buffers so the bounds pass and the real decode each get their own stream.
				byte[] buf = new byte[4096];
				ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
				ByteArrayOutputStream optsBos = new ByteArrayOutputStream(buf.length);

				opts.inJustDecodeBounds = true;

				int c = is.read(buf);

				while (c > 0) {
					bos.write(buf, 0, c);
					optsBos.write(buf, 0, c);
					c = is.read(buf);
				}

				bos.flush();
				bos.close();
				optsBos.flush();
				optsBos.close();
				// On the sized path the caller's stream is closed here, but on the unsized path it
				// is handed straight to the decoder and left open.
				is.close();

				BitmapFactory.decodeStream(new ByteArrayInputStream(bos.toByteArray()), null, opts);

				imageStream = new ByteArrayInputStream(optsBos.toByteArray());
				opts.inJustDecodeBounds = false;
				opts.inSampleSize = getScale(opts.outWidth, opts.outHeight, reqWidth, reqHeight);
			} else {
				imageStream = is;
			}

			opts.inScaled = false;
			bitmap = BitmapFactory.decodeStream(imageStream, null, opts);

		} catch (IOException e) {
			// An IOException while copying is only printed, so the method returns null instead of
			// throwing.
			ThrowableExtension.printStackTrace(e);
		}

		return bitmap;
	}

	public static Bitmap decodeResource(Context context, int rsrc) {
		return decodeResource(context.getResources(), rsrc);
	}
	
	public static Bitmap decodeResource(Resources res, int rsrc) {
		return decodeResource(res, rsrc, null);
	}
	
	public static Bitmap decodeResource(Resources res, int rsrc, Options opts) {
		return decodeResource(res, rsrc, opts, 0, 0);
	}

	public static Bitmap decodeResource(Resources res, int rsrc, Options opts, int reqWidth, int reqHeight) {
		
		if (opts == null) {
			opts = getStandardOptions();
		}

		if (reqWidth > 0 && reqHeight > 0) {
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(res, rsrc, opts);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = getScale(opts.outWidth, opts.outHeight, reqWidth, reqHeight);
		}

		opts.inScaled = false;
		return BitmapFactory.decodeResource(res, rsrc, opts);
	}

	public static Bitmap decodeByteArray(byte[] data) {
		return decodeByteArray(data, null);
	}
	
	public static Bitmap decodeByteArray(byte[] data, Options opts) {
		return decodeByteArray(data, opts, 0, 0);
	}

	public static Bitmap decodeByteArray(byte[] data, Options opts, int reqWidth, int reqHeight) {
		
		if (opts == null) {
			opts = getStandardOptions();
		}

		if (reqWidth > 0 && reqHeight > 0) {
			opts.inJustDecodeBounds = true;
			// Both passes read data.length, so data must be non-null.
			BitmapFactory.decodeByteArray(data, 0, data.length, opts);
			opts.inJustDecodeBounds = false;
			opts.inSampleSize = getScale(opts.outWidth, opts.outHeight, reqWidth, reqHeight);
		}

		opts.inScaled = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
	}

	private static int getScalePowerOfTwo(int dstWidth, int dstHeight, int srcWidth, int srcHeight) {
		int inSampleSize = 1;
		int destWidth = srcWidth;
		int destHeight = srcHeight;

		while (destWidth > 1 && destHeight > 1) {
			if (destWidth / 2 >= dstWidth && destHeight / 2 >= dstHeight) {
				inSampleSize *= 2;
				destWidth /= 2;
				destHeight /= 2;
			} else {
				break;
			}
		}

		return inSampleSize;
	}

	/**
	 * Callers pass the measured image size as dstWidth/dstHeight and the requested size as
	 * srcWidth/srcHeight, so this yields min(outWidth / reqWidth, outHeight / reqHeight) with
	 * integer division; a 1000x800 image with a 300x300 request gives min(3, 2) = 2, which halves
	 * each side, and an image smaller than the request gives 0, which BitmapFactory treats like 1.
	 */
	private static int getScale (int dstWidth, int dstHeight, int srcWidth, int srcHeight) {
		return Math.min(dstWidth / srcWidth, dstHeight / srcHeight);
	}

	/**
	 * These are the baseline options the decode methods use when the caller passes none: 16-bit
	 * RGB_565 pixels with dithering, plus the purgeable and input-shareable flags.
	 */
	public static Options getStandardOptions () {
		Options opt = new Options();

		opt.inPurgeable = true;
		opt.inInputShareable = true;
		opt.inPreferredConfig = Config.RGB_565;
		opt.inDither = true;

		return opt;
	}

	/**
	 * The target density comes from the current display's densityDpi.
	 */
	public static Options getStandardOptionsScaledForDPI (ScreenDPI sourceDensity, Resources resources) {
		return getStandardOptionsScaledForDPI(sourceDensity, resources.getDisplayMetrics().densityDpi);
	}

	public static Options getStandardOptionsScaledForDPI (ScreenDPI sourceDensity, ScreenDPI targetDensity) {
		return getStandardOptionsScaledForDPI(sourceDensity, targetDensity.getDensity());
	}

	public static Options getStandardOptionsScaledForDPI (ScreenDPI sourceDensity, int targetDensity) {
		return getStandardOptionsScaledForDPI(sourceDensity.getDensity(), targetDensity);
	}

	/**
	 * Unlike getStandardOptions, this turns on density scaling from sourceDensity to
	 * targetDensity, so 160 to 320 doubles each side; the decode methods in this class reset
	 * inScaled to false, so the scaling only happens when these options go straight to
	 * BitmapFactory.
	 */
	public static Options getStandardOptionsScaledForDPI (int sourceDensity, int targetDensity) {
		Options opt = new Options();

		opt.inDensity = sourceDensity;
		opt.inTargetDensity = targetDensity;

		opt.inScaled = true;
		opt.inInputShareable = true;
		opt.inPurgeable = true;

		opt.inPreferredConfig = Config.RGB_565;
		opt.inDither = true;

		return opt;
	}

	/**
	 * This is a bounds-only pass, and outWidth and outHeight are returned as the decoder reported
	 * them, without the density adjustment that getBitmapSize applies.
	 */
	public static Options getUnscaledBitmapSize (Resources res, int source) {
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, source, opts);
		return opts;
	}

	public static Options getBitmapSize (Resources res, int source) {
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, source, opts);
		// The measured size is rescaled by the densities the resource decode filled in, so 100 px
		// with inDensity 160 and inTargetDensity 320 becomes 200 px; the math is done in double
		// and truncated back to int.
		opts.outWidth = (int) ((double) opts.outWidth * opts.inTargetDensity / opts.inDensity);
		opts.outHeight = (int) ((double) opts.outHeight * opts.inTargetDensity / opts.inDensity);
		return opts;
	}
	
	public static Options getBitmapSize (String sourcePath) {
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sourcePath, opts);
		
		return opts;
	}
	
	public static Options getBitmapSize (InputStream is) {
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(is, null, opts);
		
		return opts;
	}
	
	/**
	 * This returns null when the asset cannot be opened or read, so callers must check before
	 * reading outWidth.
	 */
	public static Options getBitmapAssetSize (AssetManager assetManager, String srcPath) {
		Options opts = new Options();
		opts.inJustDecodeBounds = true;
		try {
			InputStream is = assetManager.open(srcPath);
			BitmapFactory.decodeStream(is, null, opts);
		} catch (IOException e) {
			ThrowableExtension.printStackTrace(e);
			opts = null;
		}
		
		return opts;
	}

}
