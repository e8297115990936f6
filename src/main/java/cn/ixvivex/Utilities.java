/*
 * Static helpers used across the app: parsing strings into numbers with defaults, UTF-8 and hex
 * conversion, URL escaping, reading and writing files and assets, scaling bitmaps and building
 * image ids, encrypting and decrypting with a key derived from the package name and a domain,
 * package queries and install or launch intents, storage and network checks, and throttled toasts.
 * Most methods stand alone and keep no state. The shared state is the loading-view map and
 * callback list, which showLoading, hideLoading and isLoading use together; the canvas and paint
 * reused by createBitmapThumbnail; and the last-toast fields read by both toast overloads. Many
 * helpers get their context from Global.getContext(), so it must be available before they are
 * called.
 */
package cn.ixvivex;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteException;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import cn.ixvivex.download.IDownloadService;
import cn.ixvivex.model.internal.GameInfo;
import cn.ixvivex.util.TeaCipher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>Provides all kinds of utility methods.</p>
 */
public class Utilities {
	private static final String TAG = "Utils";
    public static final Pattern EMAIL_ADDRESS_PATTERN =
        Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
                "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+"
            );
    /**
     * Used with matches(), so the input must be exactly eleven ASCII digits. A ten-digit string,
     * spaces, dashes or a leading plus sign all fail.
     */
    public static final Pattern MOBILE_PATTERN =
        Pattern.compile("[0-9]{11}");
    /**
     * getDistance multiplies a central angle in radians by this radius, so its results are in
     * kilometres.
     */
    private static final double EARTH_RADIUS = 6378.137;
    /**
     * These prefixes are put in front of image ids by getImageId and recognised again by
     * getImageType and extractImageId. The prefixes are distinct enough that none is a prefix of
     * another: "sscr_" does not start with "ss_".
     */
    public static final String IMAGE_APP_ICON = "app_";
    public static final String IMAGE_PORTRAIT = "p_";
    public static final String IMAGE_ACHIEVEMENT = "ach_";
    public static final String IMAGE_CHALLENGE = "cha_";
    public static final String IMAGE_SMALL_SCREENSHOT = "sscr_";
    public static final String IMAGE_BIG_SCREENSHOT = "bscr_";
    public static final String IMAGE_MARKET = "mrk_";
    public static final String IMAGE_SLOT_SHOT = "ss_";
    public static final String IMAGE_GAME_ITEM_ICON = "gii_";
    /**
     * Lowercase hex digits indexed by a nibble value from 0 to 15, used by
     * bytesToHexStringWithoutSpace.
     */
    private static char[] HEX = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
    /**
     * showLoading and hideLoading notify these listeners after they add a loading overlay to a
     * layout or remove it.
     */
    public static interface LoadingCallback {
        /**
         * <p>called when a loading view is showing</p>
         */
        void onLoadingViewShown();
        /**
         * <p>called when a loading view is hidden</p>
         */
        void onLoadingViewHidden();
    }
    /**
     * A plain list, so the same callback registered twice is notified twice, and each unregister
     * call removes only one occurrence.
     */
    private static List<LoadingCallback> sCallbacks = new ArrayList<LoadingCallback>();
    /**
     * Maps each layout to the overlay currently shown on it. A key being present is what isLoading
     * reports and what stops showLoading from adding a second overlay. The entry holds the layout
     * and view until hideLoading removes it.
     */
    private static Map<FrameLayout, View> sLoadingViews = new HashMap<FrameLayout, View>();
    /**
     * These drawing objects are reused by every createBitmapThumbnail call. Each call points
     * sCanvas at a new bitmap and rewrites both rectangles, so all calls share this state.
     */
    private static final Paint sPaint = new Paint();
    private static final Rect sBounds = new Rect();
    private static final Rect sOldBounds = new Rect();
    private static Canvas sCanvas = new Canvas();
    private static String LOG="Utilites";
    /**
     * The directory where installAPK looks for downloaded packages. It is computed once when the
     * class loads and, being public and non-final, can be reassigned.
     */
    public static  String APK_ROOT = Environment.getExternalStorageDirectory().getPath()+"/7youxi/";
    public static int[] progress = new int[3];
    public static void registerCallback(LoadingCallback cb) {
        sCallbacks.add(cb);
    }
    
    public static void unregisterCallback(LoadingCallback cb) {
        sCallbacks.remove(cb);
    }
    public static boolean isMobileValid(CharSequence mobile) {
        return MOBILE_PATTERN.matcher(mobile).matches();
    }
    public static boolean isEmailValid(CharSequence email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }
    
    /**
     * <p>returns an int of an integer string in the given radix, or if the string is not a valid integer string, or the string is null, returns the specified value</p>
     * @param radix the radix of the integer string
     * @param value string representation of the integer
     * @param defaultValue the integer value to be returned when the string not a valid integer string, or the string is null
     * @return an int parsed from the string, or the specified int value if the string is not a valid integer string, or the string is null
     */
    public static int getInt(int radix, String value, int defaultValue) {
        // The string is trimmed, parsed as a long, then cast to int. A value outside int range
        // keeps only its low 32 bits instead of failing: "ffffffff" in radix 16 parses to
        // 4294967295 and becomes -1.
        if (value != null) {
            try {
                return (int) Long.parseLong(value.trim(), radix);
            }catch(NumberFormatException nfe) {
                
            }
        }
        // Reached for null input, for blank or malformed text, and for text outside long range.
        return defaultValue;
    }
    
	/**
	 * Needs a non-null array, because b.length is read here before the ranged overload can check
	 * for null.
	 */
	public static String bytesToHexStringWithoutSpace(byte[] b) {
		return bytesToHexStringWithoutSpace(b, 0, b.length);
	}
	
	/**
	 * len is cut down so the range never runs past the end of the array. Each byte gives two hex
	 * digits, so {0x0A, 0xFF} becomes "0aff". A null array gives the four-letter text "null", not
	 * a null reference.
	 */
	public static String bytesToHexStringWithoutSpace(byte[] b, int offset, int len) {
		if (b != null) {
			if (offset + len > b.length) {
				len = b.length - offset;
			}
			StringBuilder sb = new StringBuilder();
			for (int i = offset; i < offset + len; i++) {
				// Masking with 0xf0 and using an unsigned shift gives the high nibble as 0 to 15
				// whatever the byte's sign, so byte -1 becomes "ff".
				sb.append(HEX[(b[i] & 0xf0) >>> 4]).append(HEX[b[i] & 0xf]);
			}
			
			return sb.toString();
		} else {
			return "null";
		}
	}
	

	/**
	 * Returns 0 when the text is null or cannot be parsed in the given radix.
	 */
	public static int getInt(int radix, String value) {
        return getInt(radix, value, 0);
    }

    public static int getInt(String value, int defaultValue) {
        return getInt(10, value, defaultValue);
    }

    /**
     * Returns 0 for null or malformed text. Float.parseFloat also accepts forms such as "1e3" and
     * "NaN".
     */
    public static float getFloat(String value) {
        if (value != null) {
            try {
                return Float.parseFloat(value.trim());
            } catch (NumberFormatException nfe) {
            }
        }
        return 0;
    }

    /**
     * Returns 0 for null, malformed or out-of-range text, so a result of 0 does not show whether
     * parsing succeeded.
     */
    public static long getLong(String value) {
        if (value != null) {
            try {
                return Long.parseLong(value.trim());
            } catch (NumberFormatException nfe) {
            }
        }
        return 0;
    }

    /**
     * <p>returns an int of a decimal integer string, or if the string is not a valid integer string, or the string is null</p>
     * @param value string representation of the decimal integer
     * @return an int object created from the string, or if the string is not a valid decimal integer string, or the string is null, 0
     */
    public static int getInt(String value) {
        return getInt(10, value);
    }

    /** <p>returns an UTF-8 bytes from the string specified</p>
     * <p>Prevents {@link UnsupportedEncodingException} keeping to be thrown.</p>
     * 
     * @param string the specified string
     * 
     * @return an UTF-8 encoded bytes of the string specified, or an empty bytes if the string specified is null or when {@link UnsupportedEncodingException} occurs
     */
    public static byte[] getUTF8Bytes(String string) {
        // Null gives an empty array rather than null, so callers can hash or encrypt the result
        // without checking it first.
        if (string == null) {
            return new byte[0];
        }
        try {
            // The DataOutputStream path below is used only when this named charset is rejected.
            return string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e1) {}
        // try a different way here
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            // writeUTF writes a two-byte length prefix followed by modified UTF-8, and the copy
            // below drops the prefix. Modified UTF-8 encodes NUL as two bytes and characters
            // outside the BMP as surrogate pairs. writeUTF throws when the encoded length is over
            // 65535 bytes, and the catch then returns an empty array.
            dos.writeUTF(string);
            byte[] jdata = bos.toByteArray();
            bos.close();
            dos.close();
            byte[] data = new byte[jdata.length - 2];
            System.arraycopy(jdata, 2, data, 0, data.length);
            return data;
        } catch (IOException e) {
            return new byte[0];
        }
    }
    /**
     * <p>Creates an UTF-8 encoded string from a bytes array
     */
    public static String getUTF8String(byte[] bytes) {
        // Null gives an empty string, not null.
        if (bytes == null) return "";
        return getUTF8String(bytes, 0, bytes.length);
    }

    /**
     * <p>Creates an UTF-8 encoded string from a byte array</p>
     * @param bytes the byte array
     * @param offset the offset
     * @param length the length of the byte-array string to be used for constructing an UTF-8 encoded string
     * @return an UTF-8 encoded string created from the parameters specified
     */
    public static String getUTF8String(byte[] bytes, int offset, int length) {
        try {
            // Only encoding failures are caught, so offset and length must lie inside the array.
            return bytes == null ? "" : new String(bytes, offset, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
    /**
     * <p>Deletes the specified file recursively, or file tree, by recursively delete all children</p>
     * @param file the specified file or directory to be deleted.
     * @return true if the file or directory was deleted successfully, or false
     */
    public static boolean deleteFileRecursively(File file) {
        // Deletion is depth-first because File.delete() removes only empty directories. The first
        // child that cannot be deleted stops the walk and returns false, and everything not yet
        // visited stays on disk. A null file returns false.
        if (file != null) {
            if (file.isDirectory()) {
                File[] children = file.listFiles();
                // listFiles returns null for an unreadable directory. Deleting it is still
                // attempted, and that fails if it is not empty.
                if (children != null) {
                    for (File child : children) {
                        if (!deleteFileRecursively(child)) return false;
                    }
                }
                return file.delete();
            }
            return file.delete();
        }
        return false;
    }
    
    public static byte[] bitmap2Bytes(Bitmap photo) {
        if (photo != null) {
            // The initial capacity is the raw ARGB size, four bytes per pixel: a 100x100 bitmap
            // reserves 40000 bytes. The output is JPEG at quality 100 and is usually much smaller
            // than this.
            int buffer = photo.getWidth() * photo.getHeight() * 4;
            ByteArrayOutputStream out = new ByteArrayOutputStream(buffer);
    
            try {
                photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
    
                out.flush();
                out.close();
                
                return out.toByteArray();
            }catch(IOException ioe) {
                Log.w(LOG, "unable to compress bitmap to png data");
            }
        }
        // Returned for a null bitmap, and when flush or close throws.
        return null;
    }
    public static Bitmap createBitmapThumbnail(Bitmap bitmap, int requestedWidth, int requestedHeight) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();
        Bitmap returnBmp = bitmap;
        
        // The bitmap is scaled down only when both requested sizes are positive and at least one
        // is smaller than the original. Otherwise the same input instance is returned, not a copy.
        if (requestedWidth > 0 && requestedHeight > 0 && (requestedWidth < originalWidth
                || requestedHeight < originalHeight)) {
            
            // widthScale is the width-to-height ratio, used to recompute one requested dimension.
            // Landscape 800x600 with a 200x200 request keeps the width and gets a height of 200 /
            // 1.333 = 150, giving 200x150. Portrait 600x800 keeps the height and gets a width of
            // 200 * 0.75 = 150, giving 150x200. A square source uses both requested values
            // unchanged.
            float widthScale = (float) originalWidth / originalHeight;
            int requestedVerticalResolution = requestedHeight;

            // Keep the original aspect ratio
            if (originalWidth > originalHeight) {
                requestedVerticalResolution = (int) (requestedWidth / widthScale);
            } else if (originalHeight > originalWidth){
                requestedWidth = (int) (requestedHeight * widthScale);
            }

            // Get the image bitmap config, choose ARGB_8888 as a safe fallback
            Bitmap.Config bitmapConfig = bitmap.getConfig();
            // getConfig returns null for some bitmaps, and createBitmap needs a config, so
            // ARGB_8888 is used then.
            if(bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            // Create a new, blank bitmap to hold the thumbnail
            returnBmp = Bitmap.createBitmap(requestedWidth,
                    requestedVerticalResolution, bitmapConfig);
            // The shared canvas still points at returnBmp after this method returns, until the
            // next call sets a new bitmap.
            Canvas canvas = sCanvas;
            Paint paint = sPaint;
            canvas.setBitmap(returnBmp);
            paint.setDither(false);
            // Bitmap filtering smooths the downscale instead of just picking nearest pixels.
            paint.setFilterBitmap(true);
            sBounds.set(0, 0, requestedWidth, requestedVerticalResolution);
            sOldBounds.set(0, 0, originalWidth, originalHeight);

            // Now draw that original image into the thumbnail image
            canvas.drawBitmap(bitmap, sOldBounds, sBounds, paint);
        }
        return returnBmp;
    }
    public static String escapeUrl(String url) {
        // Uses UTF-8 for the parts that need percent-encoding.
        return escapeUrl(url, "utf-8");
    }
    public static String escapeUrl(String url, String encoding) {
        if (url == null) {
            return null;
        }
        try {
            int protocolSeperatorIndex = url.indexOf("://");
            String[] paths = url.substring(protocolSeperatorIndex + 3).split("/");
            StringBuilder escapedUrlBuilder = new StringBuilder(url.substring(0, protocolSeperatorIndex + 3));
            escapedUrlBuilder.append(paths[0]).append('/');
            
            for (int idx = 1; idx < paths.length; idx++) {
                String path = paths[idx];
                // A segment with no % is encoded in one piece.
                int percentIndex = path.indexOf('%');
                if (percentIndex == -1) {
                    appendNonPercentPart(escapedUrlBuilder, path, encoding);
                }else {
                    int offset = 0;
                    while (percentIndex != -1) {
                        String nonPercentPart = path.substring(offset, percentIndex);
                        appendNonPercentPart(escapedUrlBuilder, nonPercentPart, encoding);
                        // A % at the very end has no room for two following characters.
                        if (percentIndex == path.length() - 1) {
                            // not a valid escape sequence, escape the trailing %
                            escapedUrlBuilder.append("%25");
                            percentIndex = -1;
                            offset = path.length();
                        } else if (percentIndex < path.length() - 2) {
                            char chr = path.charAt(percentIndex + 1);
                            if (chr == '%') {
                                // not a valid escape sequence, escape the first % and skip the second one
                                escapedUrlBuilder.append("%25");
                                offset = percentIndex + 2;
                                percentIndex = path.indexOf('%', offset);
                            } else if ((chr >= '0' && chr <= '9') || (chr >= 'A' && chr <= 'Z') || (chr >= 'a' && chr <= 'z')) {
                                chr = path.charAt(percentIndex + 2);
                                if ((chr >= '0' && chr <= '9') || (chr >= 'A' && chr <= 'Z') || (chr >= 'a' && chr <= 'z')) {
                                    escapedUrlBuilder.append(path.substring(percentIndex, percentIndex + 3));
                                    offset = percentIndex + 3;
                                    percentIndex = path.indexOf('%', offset);
                                } else {
                                    // not a valid escape sequence, escape the % and move on to next character
                                    escapedUrlBuilder.append("%25");
                                    offset = percentIndex + 1;
                                    percentIndex = path.indexOf('%', offset);
                                }
                            } else {
                                // not a valid escape sequence, escape the % and move on to next character
                                escapedUrlBuilder.append("%25");
                                offset = percentIndex + 1;
                                percentIndex = path.indexOf('%', offset);
                            }
                        } else {
                            // not a valid escape sequence, escape the % and move on to next character
                            escapedUrlBuilder.append("%25");
                            offset = percentIndex + 1;
                            percentIndex = path.indexOf('%', offset);
                        }
                    }
                    
                    // The text after the last % handled, or the whole segment after a trailing %,
                    // still needs encoding.
                    String remainingPart = path.substring(offset);
                    appendNonPercentPart(escapedUrlBuilder, remainingPart, encoding);
                }
                // Segments are joined again with '/', with none after the last segment.
                if (idx < paths.length - 1) {
                    escapedUrlBuilder.append('/');
                }
            }
            return escapedUrlBuilder.toString();
        }catch(UnsupportedEncodingException uee) {
            return url;
        }
    }
    /**
     * Returns the smallest index at or after start of any character in chrs, or -1 if none occurs.
     * Integer.MAX_VALUE marks "not found yet". For str "a=b&c" and chrs "?&=", '=' is at 1 and '&'
     * at 3, so the result is 1.
     */
    private static int indexOf(String str, String chrs, int start) {
        int retval = Integer.MAX_VALUE;
        int length = chrs.length();
        for (int idx = 0; idx < length; idx++) {
            char chr = chrs.charAt(idx);
            int chridx = str.indexOf(chr, start);
            
            if (chridx != -1) {
                retval = Math.min(retval, chridx);
            }
        }
        if (retval == Integer.MAX_VALUE) {
            return -1;
        } else {
            return retval;
        }
    }
    private static void appendNonPercentPart(StringBuilder builder, String nonPercentPart, String encoding) 
            throws UnsupportedEncodingException {
        // The characters ?&=:,()+ and space split the text. The delimiters themselves are written
        // literally, except space, which becomes %20 because URLEncoder would turn it into '+'.
        // The pieces between delimiters are URL-encoded. For example "q=a b" becomes "q=a%20b".
        int index = indexOf(nonPercentPart, "?&=:,()+ ", 0);
        if (index != -1) {
            int offset = 0;
            while (index != -1) {
                String original = nonPercentPart.substring(offset, index);
                builder.append(URLEncoder.encode(original, encoding));
                char chr = nonPercentPart.charAt(index);
                if (chr == ' ') {
                    builder.append("%20");
                }else {
                    builder.append(chr);
                }
                offset = index + 1;
                index = indexOf(nonPercentPart, "?&=:,()+ ", offset);
            }
            builder.append(URLEncoder.encode(nonPercentPart.substring(offset), encoding));
        }else {
            builder.append(URLEncoder.encode(nonPercentPart, encoding));
        }
    }
    public static boolean saveToFile(File file, byte data[]) {
        // The file needs a parent path. The results of mkdirs and createNewFile are ignored, so a
        // failure there only shows up when the stream is opened.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // Any existing content is replaced. False is returned only when an IOException occurs
        // while creating, opening or writing the file.
        boolean result = true;
        FileOutputStream fos = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
        }catch(IOException ioe) {
            Log.w(LOG, "Failed to save to file: " + file.getAbsolutePath());
            result = false;
        }finally {
            if (fos != null) {
                try {
                    fos.close();
                }catch(IOException ioe) {
                    
                }
            }
        }
        return result;
    }
    /**
     * Reads the whole asset into memory in 1 KB chunks; the path is relative to the assets root.
     * Returns null when the context is null or when opening or reading fails.
     */
    public static byte[] dataOfAssetResource(Context context, String path) {
        byte[] result = null;
        InputStream in = null;
        if (context != null) {
            try {
                in = context.getAssets().open(path);
                byte[] bytes = new byte[1024];
                int read = in.read(bytes);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                
                while (read != -1) {
                    out.write(bytes, 0, read);
                    read = in.read(bytes);
                }
                result = out.toByteArray();
                
                out.flush();
                out.close();
            } catch (IOException ioe) {

            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ioe) {

                    }
                }
            }
        }
        return result;
    }
    public static byte[] dataOfRawResource(Context context, int id) {
        byte[] result = null;
        InputStream in = null;
        if (context != null) {
            try {
                in = context.getResources().openRawResource(id);
                
                byte[] bytes = new byte[1024];
                int read = 0;
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // read starts at 0, so the first pass writes zero bytes before the first real
                // read. Any Throwable, including a missing resource id, leaves the result null.
                while (read != -1) {
                    out.write(bytes, 0, read);
                    read = in.read(bytes);
                }
                result = out.toByteArray();
                
                out.flush();
                out.close();
            } catch (Throwable t) {

            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        }
        return result;
    }
    public static byte[] dataOfFile(File file) {
        byte[] result = null;
        InputStream in = null;
        // A missing file, a null file or any read error is swallowed, and null is returned.
        try {
            in = new FileInputStream(file);
            
            byte[] bytes = new byte[1024];
            int read = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Same loop shape as dataOfRawResource: the first write copies zero bytes.
            while (read != -1) {
                out.write(bytes, 0, read);
                read = in.read(bytes);
            }
            result = out.toByteArray();
            
            out.flush();
            out.close();
        }catch(Throwable t) {
            
        }finally {
            if (in != null) {
                try {
                    in.close();
                }catch(IOException ioe) {
                    
                }
            }
        }
        
        return result;
    }
    public static void showLoading(FrameLayout layout) {
        // A layout that already has an overlay only gets a log line, so repeated calls never stack
        // overlays and never notify callbacks twice.
        if (sLoadingViews.containsKey(layout)) {
            Log.w(LOG, "layout already has a loading view displayed");
        }else {
            if (layout.getContext() == null) {
                throw new IllegalStateException("layout has no context attached to it");
            }
            View loading = View.inflate(layout.getContext(), R.layout.view_loading, null);
            // addView appends the overlay as the last child, so it is drawn on top of the layout's
            // content and fills it.
            layout.addView(loading, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            // The overlay is recorded before the callbacks run, so isLoading already returns true
            // inside onLoadingViewShown.
            sLoadingViews.put(layout, loading);
            for (LoadingCallback cb : sCallbacks) cb.onLoadingViewShown();
        }
    }
    public static void hideLoading(FrameLayout layout) {
        // The map entry is removed first. Callbacks fire only when an overlay was actually there,
        // so calling hide without a matching show does nothing.
        View loading = sLoadingViews.remove(layout);
        if (loading != null) {
            layout.removeView(loading);
            for (LoadingCallback cb : sCallbacks) cb.onLoadingViewHidden();
        }
    }
    /**
     * Only leaf views are disabled; ViewGroups keep their own enabled state while the walk goes
     * into their children.
     */
    public static void recursiveDisable(ViewGroup g) {
    	int count = g.getChildCount();
    	for (int i = 0; i < count; i++) {
    		View v = g.getChildAt(i);
    		if (v instanceof ViewGroup) {
    			recursiveDisable((ViewGroup) v);
    		} else {
    			v.setEnabled(false);
    		}
    	}
    }
    
    /**
     * Every leaf is set enabled, including views that were already disabled before
     * recursiveDisable, because no earlier state is recorded.
     */
    public static void recursiveEnable(ViewGroup g) {
    	int count = g.getChildCount();
    	for (int i = 0; i < count; i++) {
    		View v = g.getChildAt(i);
    		if (v instanceof ViewGroup) {
    			recursiveEnable((ViewGroup) v);
    		} else {
    			v.setEnabled(true);
    		}
    	}
    }
    /**
     * True between a showLoading and the matching hideLoading for this exact layout instance.
     */
    public static boolean isLoading(FrameLayout layout) {
        return sLoadingViews.containsKey(layout);
    }
    
    /**
     * Returns the prefix constant the id starts with, or null if none matches. The id must not be
     * null.
     */
    public static String getImageType(String imageId) {
        return imageId.startsWith(IMAGE_APP_ICON) ? IMAGE_APP_ICON :
               imageId.startsWith(IMAGE_PORTRAIT) ? IMAGE_PORTRAIT : 
               imageId.startsWith(IMAGE_ACHIEVEMENT) ? IMAGE_ACHIEVEMENT :
               imageId.startsWith(IMAGE_CHALLENGE) ? IMAGE_CHALLENGE :
               imageId.startsWith(IMAGE_SMALL_SCREENSHOT) ? IMAGE_SMALL_SCREENSHOT :
               imageId.startsWith(IMAGE_BIG_SCREENSHOT) ? IMAGE_BIG_SCREENSHOT :
               imageId.startsWith(IMAGE_MARKET) ? IMAGE_MARKET :
               imageId.startsWith(IMAGE_SLOT_SHOT) ? IMAGE_SLOT_SHOT :
               imageId.startsWith(IMAGE_GAME_ITEM_ICON) ? IMAGE_GAME_ITEM_ICON : null;
    }
    
    /**
     * Removes a known prefix: "p_123" gives "123". An id with no known prefix is returned
     * unchanged.
     */
    public static String extractImageId(String imageId) {
        String type = getImageType(imageId);
        return type != null ? imageId.substring(type.length()) : imageId;
    }
    
    /**
     * A URL starting with "http" (including https) is replaced by its 32-character MD5 hex, so ids
     * for long URLs stay a fixed length. Any other value is appended as it is, so getImageId("p_",
     * "42") gives "p_42" and a null url gives "p_null".
     */
    public static String getImageId(String type, String url) {
        StringBuffer imageBuffer = new StringBuffer(type);
        if (url != null && url.startsWith("http")) {
            imageBuffer.append(md5(url));
        }else {
            imageBuffer.append(url);
        }
        return imageBuffer.toString();
    }
    
    /**
     * Builds the cache key from the type and URL. The getImageById overloads take a ready-made id
     * instead.
     */
    public static Bitmap getImage(Map<String, Bitmap> cache, boolean forceUpdate, String type, String url) {
        return internalGetImage(cache, forceUpdate, getImageId(type, url), url, false);
    }
    
    public static Bitmap getImageById(Map<String, Bitmap> cache, boolean forceUpdate, String imageId, String relativeUrl) {
        return internalGetImage(cache, forceUpdate, imageId, relativeUrl,false);
    }
    
    public static Bitmap getImageById(Map<String, Bitmap> cache, boolean forceUpdate, 
            String imageId, String relativeUrl, boolean useDefaultIfNull) {
        return internalGetImage(cache, forceUpdate, imageId, relativeUrl, useDefaultIfNull);
    }
    
    /**
     * Lowercase 32-character MD5 hex of the string's UTF-8 bytes, computed by DigestUtils. Null
     * gives the text "null", not a hash.
     */
    public static String md5(String origin) {
        return origin == null ? "null" : bytesToHexStringWithoutSpace(DigestUtils.md5(origin));
    }
    
    public static String md5(byte[] b) {
    	return b == null ? "null" : bytesToHexStringWithoutSpace(DigestUtils.md5(b));
    }
    
    private static Bitmap internalGetImage(Map<String, Bitmap> cache, 
            boolean forceUpdate, String imageId, String relativeUrl, boolean useDefaultIfNull) {
        // With forceUpdate, a live cached bitmap is recycled and evicted so it is loaded again
        // below. Any view still drawing that bitmap can no longer use it once it is recycled.
        Bitmap bitmap = cache == null ? null : cache.get(imageId);
        if (forceUpdate && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            cache.remove(imageId);
            bitmap = null;
        }
        // A recycled cache entry counts as missing and is reloaded.
        if (bitmap == null || bitmap.isRecycled()) {
            int defaultResId = 0;
            Utilities.getImageType(imageId);
            // The loaded result is put in the cache even when it is null, so the next lookup sees
            // a null entry and tries to load again.
            bitmap = Global.tryLoadBitmap(imageId, relativeUrl, defaultResId);
            if (cache != null) {
                cache.put(imageId, bitmap);
            }
        }
        return bitmap;
    }
    
    /**
     * Converts degrees to radians.
     */
    private static double rad(double d) {
        return d * Math.PI / 180.0d;
    }
    
    public static double getDistance(double lat1, double lon1,
            double lat2, double lon2) {
        double radLat1 = rad(lat1);
        double radLat2 = rad(lat2);
        double a = radLat1 - radLat2;
        double b = rad(lon1) - rad(lon2);
        // Haversine formula: central angle = 2 * asin(sqrt(sin²(Δlat/2) + cos lat1 * cos lat2 *
        // sin²(Δlon/2))). Inputs are in degrees. Two points on the equator one degree of longitude
        // apart give 0.017453 rad * 6378.137 ≈ 111.32 km.
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2)
                + Math.cos(radLat1) * Math.cos(radLat2)
                * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        return s;
    }
    
    public static String urlDecode(String encoded) {
        String decoded = "";
        // Null or empty input gives an empty string.
        if (TextUtils.isEmpty(encoded)) {
            return decoded;
        }
        try {
            // URLDecoder also turns '+' into a space. Malformed escapes such as a trailing '%'
            // throw IllegalArgumentException, and the input is then returned as it was.
            decoded = URLDecoder.decode(encoded, "utf-8");
        }catch(UnsupportedEncodingException uee) {
            decoded = encoded;
        }catch(IllegalArgumentException iae) {
            decoded = encoded;
        }
        return decoded;
    }
    
    public static String map2Json(Map<String, String> map) {
        StringBuffer jsonBuffer = new StringBuffer();
        jsonBuffer.append('{');
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Every key and value is quoted as a JSON string, so numbers end up as strings too,
            // and a null map throws.
            jsonBuffer.append(JSONObject.quote(entry.getKey())).append(':').append(JSONObject.quote(entry.getValue())).append(',');
        }
        // The trailing comma is removed only when at least one entry was written, so an empty map
        // gives "{}".
        if (jsonBuffer.length() > 1) {
            jsonBuffer.deleteCharAt(jsonBuffer.length() - 1);
        }
        jsonBuffer.append('}');
        return jsonBuffer.toString();
    }
    
    /**
     * <p>determines whether the byte array contains the byte array specified, skipping every byte behind every effective byte
     * <p>if skipZero is true</p>
     * @param bytes the byte array to be determined whether to contain the byte array specified
     * @param containedBytes the byte array to be determined contained by the byte array bytes
     * @param skipZero whether to skip each byte behind the effective byte
     * @return true if the byte array bytes contains the byte array containedBytes specified, skipping or ignoring every next byte behind the effective one, or false
     */
    public static boolean containBytes(byte[] bytes, byte[] containedBytes, boolean skipZero) {
        int totalLen = bytes.length;
        int containedLen = containedBytes.length;
        // With skipZero the needle is compared against every second byte starting at total, which
        // suits text with one padding byte after each character. The loop bound keeps the last
        // compared index, stride * (containedLen - 1) + total, inside the array. For bytes
        // {'a',0,'b',0} and needle {'a','b'}, total 0 compares indexes 0 and 2 and returns true.
        // An empty needle returns true at total 0, even for an empty array.
        for (int total = 0, contained = 0; total + (skipZero ? 2 : 1) * (containedLen - 1) < totalLen; total++) {
            boolean equal = true;
            for (contained = 0; contained < containedLen; contained++) {
                if (bytes[(skipZero ? 2 : 1) * contained + total] != containedBytes[contained]) {
                    equal = false;
                    break;
                }
            }
            if (equal) {
                return true;
            }
        }
        return false;
    }
    
    
    
    public static byte[] encrypt(TeaCipher teaCipher, String originString, String domain) {
        // Null input gives an empty array. Otherwise the string's UTF-8 bytes are encrypted with
        // the derived key, and the result is Base64 text bytes, not raw ciphertext.
        if (originString == null) {
            return new byte[0];
        }else {
            // A new TeaCipher is used when the caller passes none.
            TeaCipher usedCipher = teaCipher == null ? new TeaCipher() : teaCipher;
            byte[] keyBytes = deriveKey(domain);
            byte[] cipherBytes = usedCipher.encrypt(Utilities.getUTF8Bytes(originString), keyBytes);
            return Base64.encodeBase64(cipherBytes);
        }
    }
    
    
    /**
     * The same as the String overload, but it encrypts the bytes as given.
     */
    public static byte[] encrypt(TeaCipher teaCipher, byte[] originBytes, String domain) {
        if (originBytes == null) {
            return new byte[0];
        }else {
            TeaCipher usedCipher = teaCipher == null ? new TeaCipher() : teaCipher;
            byte[] keyBytes = deriveKey(domain);
            byte[] cipherBytes = usedCipher.encrypt(originBytes, keyBytes);
            return Base64.encodeBase64(cipherBytes);
        }
    }
    
    public static String decrypt(TeaCipher teaCipher, 
            String cipherString, String domain) {
        String plainString = null;
        // Null or empty input gives null. Decryption reverses encrypt: Base64-decode, decrypt with
        // the same domain's key, then read the bytes as UTF-8. Any exception also leaves the
        // result null.
        if (!TextUtils.isEmpty(cipherString)) {
            TeaCipher usedCipher = teaCipher == null ? new TeaCipher() : teaCipher;
            try {
                byte[] keyBytes = deriveKey(domain);
                byte[] base64decoded = Base64.decodeBase64(Utilities.getUTF8Bytes(cipherString));
                byte[] originBytes = usedCipher.decrypt(base64decoded, keyBytes);
                if (originBytes != null) {
                    plainString = Utilities.getUTF8String(originBytes);
                }
            }catch(Exception e) {
                
            }
        }
        return plainString;
    }
    
    public static byte[] decrypt(TeaCipher teaCipher, 
            byte[] cipherBytes, String domain) {
        // Null gives null. If Base64 decoding or decryption throws, the input bytes are returned
        // unchanged.
        if (cipherBytes == null) {
            return null;
        }else {
            TeaCipher usedCipher = teaCipher == null ? new TeaCipher() : teaCipher;
            try {
                byte[] keyBytes = deriveKey(domain);
                byte[] base64decoded = Base64.decodeBase64(cipherBytes);
                return usedCipher.decrypt(base64decoded, keyBytes);
            }catch(Exception e) {
                return cipherBytes;
            }
        }
    }
    // Derives the cipher key from the app's package name and the given domain
    private static byte[] deriveKey(String domain) {
        String packageName = Global.getContext().getPackageName();
        byte[] packageNameBytes = Utilities.getUTF8Bytes(packageName);
        // Each package-name byte gets position-dependent additions and an XOR. Compound assignment
        // on a byte narrows the result back, so values wrap within 256. For i = 0 the steps are +0
        // (2010 % 6), ^111, then +5 (449 % 6).
        for (int i = 0 ; i < packageNameBytes.length; i++) {
            packageNameBytes[i] += 2010 % (i + 6);
            plusOne(packageNameBytes[i] + 1001 ^ 33);
            packageNameBytes[i] ^= 111 + i;
            plusOne(packageNameBytes[0] + packageNameBytes[i] ^ 44);
            packageNameBytes[i] += 449 % (i + 6);
        }
        // MD5 makes the key 16 bytes long whatever the package name's length.
        packageNameBytes = DigestUtils.md5(packageNameBytes);
        byte[] domainBytes = Utilities.getUTF8Bytes(domain);
        int k = 0,j;
        int tempNum=Math.abs(packageNameBytes[k] - packageNameBytes[4]);
        tempNum=plusOne(tempNum ^ packageNameBytes[tempNum % packageNameBytes.length]);
        // The domain is also reduced to 16 bytes by MD5. A null domain becomes an empty array
        // first, so null and "" give the same key.
        domainBytes = DigestUtils.md5(domainBytes);
        // key[j] = packageDigest[j] ^ domainDigest[15 - j]. The key depends on both the package
        // name and the domain, so data encrypted under one domain or package name does not decrypt
        // under another.
        for (j = 0; j < packageNameBytes.length; j++) {
            packageNameBytes[j] ^= domainBytes[domainBytes.length - 1 - j];
        }
        
        return packageNameBytes;
    }
    private static int plusOne(int val){
    	return val+1;
    }
    public static String getDataFromURL(String urlStr) {
    	URL url = null;
    	HttpURLConnection conn = null;
    	BufferedReader bufferedReader = null;
    	StringBuffer sb = new StringBuffer();
    	try {
    		// A GET request whose Accept-Language comes from the default locale, such as "zh-CN".
    		// Android does not allow this network call on the main thread.
    		url = new URL(urlStr);
    		conn = (HttpURLConnection) url.openConnection();
    		String language = Locale.getDefault().getLanguage();
    		String country = Locale.getDefault().getCountry();
    		conn.setRequestProperty("Accept-Language", language + "-" + country);
    		conn.setRequestProperty("Connection", "close");
    		conn.connect();
    		bufferedReader = new BufferedReader(new InputStreamReader(
    				conn.getInputStream()));
    		String line = null;
    		// The body is read line by line with the platform default charset, and each line ends
    		// with "\n", so line endings are normalised. Any exception is printed and whatever was
    		// read so far is returned, which may be "".
    		while ((line = bufferedReader.readLine()) != null) {
    			sb.append(line);
    			sb.append("\n");
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		if (conn != null) {
    			conn.disconnect();
    		}
    		if (bufferedReader != null) {
    			try {
    				bufferedReader.close();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
    	return sb.toString();
    }
    public static String getDataFromAsset(AssetManager assetManager, String filename) {
        InputStreamReader inputReader = null;
        BufferedReader bufReader = null;
        StringBuffer sb = new StringBuffer();
               try {
                   // Reads the asset as text with the default charset. If it cannot be opened or
                   // read, the text collected so far is returned, possibly empty.
                   inputReader = new InputStreamReader(assetManager.open(filename)  );
            bufReader = new BufferedReader(inputReader);
            String line = "";
            while((line = bufReader.readLine()) != null) {
                sb.append(line);
                sb.append("\n"); // readLine() strips the line break, so add it back
            }
        } catch (IOException e) {
            Log.e("tag", e.getMessage());
        }finally{
                if(bufReader!= null )
                    try {
                        bufReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
            }
               return sb.toString();
    }

    /**
     * 保存文件
     *
     * @param overwrite 若已存在，是否覆盖
     */
    public static boolean saveFile(byte b[], File dstFile, boolean overwrite) {
        // Writing goes ahead only when the data is non-null, the file is absent or overwrite is
        // true, and an existing file was deleted successfully. With overwrite false and an
        // existing file, false is returned and the file is not touched.
        if (b != null
                && !(dstFile.exists() && !overwrite)
                && !(dstFile.exists() && !dstFile.delete())) {
            File parent = dstFile.getParentFile();
            // The destination must have a parent path. False is returned if the parent directory
            // cannot be created.
            if (parent.exists() || parent.mkdirs()) {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(dstFile);
                    fos.write(b);
                    fos.flush();
                } catch (Exception e) {
                    return false;
                } finally {
                    try {
                        if (fos != null) {
                            fos.close();
                        }
                    } catch (IOException e) {
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A separator is added only when neither side has one at the join: "a" and "b" give "a/b",
     * while "a/" and "/b" keep both slashes and give "a//b".
     */
    public static String appendPathComponent(String src, String comp) {
        StringBuilder buf = new StringBuilder(src);
        boolean endWithSlash = src.endsWith("/");
        boolean startWithSlash = comp.startsWith("/");
        if (!endWithSlash && !startWithSlash) {
            buf.append(File.separatorChar);
        }
        buf.append(comp);
        return buf.toString();
    }

    public static boolean hasExternalStorage(){
     String t = Environment.getExternalStorageState();
   		// Only a writable mount counts; a read-only mount returns false.
   		if (Environment.MEDIA_MOUNTED.equals(t)){
   			return true;
   		}else{
    			return false;
  		}  
    }

    /**
     * Checks each of the ';'-separated package names and returns a string of
     * '1' (installed) or '0' (not installed) per package, in the same order.
     */
    public static String isPackagesinstalled(String packageNames) {
        StringBuffer installedString = new StringBuffer();
        PackageManager pm = Global.getContext().getPackageManager();
        // The result has one character per piece of the split. String.split drops trailing empty
        // pieces, so a trailing ';' adds nothing: "x;y;" where only y is installed gives "01".
        String[] packageArray = packageNames.split(";");
        for (String packageName : packageArray) {
            boolean bInstalled = false;
            try {
                PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
                bInstalled = packageInfo != null;
            } catch (PackageManager.NameNotFoundException e) {
            }
            if (bInstalled) {
                installedString.append("1");
            } else {
                installedString.append("0");
            }
        }
        return installedString.toString();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
		boolean bInstalled = false;
		// An empty name returns false. A null context falls back to Global.getContext().
		if (TextUtils.isEmpty(packageName) == false) {
			if (context == null) {
			    context = Global.getContext();
			}
			if (context != null) {
    			PackageManager packageManager = context.getPackageManager();
    			try {
    				PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
    				bInstalled = packageInfo != null;
    			} catch (PackageManager.NameNotFoundException e) {
    			}
			}
		}
		return bInstalled;
	}

	public static boolean isPackageInstalled(String packageName) {
		boolean bInstalled = false;
		if (TextUtils.isEmpty(packageName) == false) {
			
			Context context =Global.getContext();
			if(context!=null){
				PackageManager packageManager = Global.getContext()
						.getPackageManager();
				try {
					PackageInfo packageInfo = packageManager.getPackageInfo(
							packageName, 0);
					bInstalled = packageInfo != null;
				} catch (PackageManager.NameNotFoundException e) {
				}
			}else{
				bInstalled = true;
			}
		
		}
		return bInstalled;
	}
    /**
     * start app on android
     */
    public static boolean startApk(String packageName) {

        // get package info of the app to get activities,packageName infomation
        PackageInfo pi = null;
        try {
            // False is returned only when the package is not installed.
            pi = Global.getContext().getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        // build query
        Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
        resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);// get Main activity
        resolveIntent.setPackage(pi.packageName);

        // get a Main activity in the app
        List<ResolveInfo> apps = Global.getContext().getPackageManager().queryIntentActivities(resolveIntent, 0);

        // When several launcher activities match, only the first one returned is started.
        ResolveInfo ri = apps.iterator().hasNext() ? apps.iterator().next() : null;

        if (ri != null) {
            String packageInfoName = ri.activityInfo.packageName;
            String className = ri.activityInfo.name;

            Intent intent = new Intent(Intent.ACTION_MAIN);
            // NEW_TASK is needed because Global.getContext() may not be an activity context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);

            ComponentName cn = new ComponentName(packageInfoName, className);

            intent.setComponent(cn);
            Global.getContext().startActivity(intent);
        }
        return true;
    }

	/**
	 * 获取灰度的Drawable
	 * 
	 * @param orgDrawable
	 *            原来的Drawable
	 * 
	 * @return Drawable
	 * 
	 */
	public static Drawable getGrayDrawable(Drawable orgDrawable) {

		 // mutate gives this drawable its own state, so the filter does not change other drawables
		 // loaded from the same resource. The same instance is returned.
		 orgDrawable.mutate();

		ColorMatrix cm = new ColorMatrix();
		/*
		 * 设置灰度,设置颜色的饱和度，取值为0到1，为0时则为黑白图片，为1时则显示原图的效果
		 * saturation 0--1
		 */
		cm.setSaturation(0);
		ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
		orgDrawable.setColorFilter(cf);
		return orgDrawable;
	}
	
	/**
	 * 获取表情和文字实际占的字符数
	 */
	public static int contentCharCount(String content, Set<String> codeSet) {
		int length = 0;
		if (content != null) {
			for (int i = 0; i < content.length(); i++) {
				char ch = content.charAt(i);
				// A bracketed code that is in codeSet counts as one character. A '[' that does not
				// start a known code also counts as one, and scanning goes on right after it.
				// codeSet must not be null when the text contains '['.
				if (ch == '[') {
					int locRight = content.indexOf(']', i + 1);
					if (locRight > i) {
						String emotion = content.substring(i + 1, locRight);
						if (codeSet.contains(emotion)) {
							// Moving i to the ']' lets the loop increment step past the whole
							// code.
							i = locRight;
						}
					}
					length++;
				} else {
					// Characters up to 255 count as one and all others as two. For "hi[smile]"
					// followed by one CJK character, with "smile" in the set, the count is 2 + 1 +
					// 2 = 5.
					if (ch <= 255) {
						length++;
					} else {
						length += 2;
					}
				}
			}
		}

		return length;
	}

	/**
	 * Builds a JSON of the packages added and removed since the previous list,
	 * and stores the current list.
	 */
	public static String getInstalledDeletedPackageList(List<PackageInfo> packages,String oldListString) {

				StringBuffer allBuffer=new StringBuffer();

				HashSet<String> oldSet=new HashSet();
				HashMap<String,PackageInfo> newMap=new HashMap();
				String appListJson = "";
				// The old list is ';'-terminated package names, the same format stored at the end.
				// Empty pieces are skipped.
				String[] listStrings=oldListString.split(";");
				for(String listItem:listStrings)
				{
					if(listItem.length()==0)
						continue;
					oldSet.add(listItem);
				}

				try {
					JSONArray addArray = new JSONArray();
					JSONArray delArray = new JSONArray();
					PackageManager pm = Global.getContext().getPackageManager();
					for (int i = 0; i < packages.size(); i++) {
						PackageInfo app = packages.get(i);
						newMap.put(app.packageName,app);
						allBuffer.append(app.packageName).append(";");
						// Only packages missing from the old list are described in detail. With
						// old "a;b;" and current [b, c], addapps holds c and delapps holds a.
						if(!oldSet.contains(app.packageName)) {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("name", app.applicationInfo.loadLabel(pm).toString());
							jsonObject.put("package", app.packageName);
							jsonObject.put("vcode", app.versionCode);
							String dir = app.applicationInfo.publicSourceDir;
							// The install time is taken as the APK file's last-modified time,
							// which File.lastModified reports as 0 if the file cannot be read.
							long lastmodified = new File(dir).lastModified();
							jsonObject.put("installtime", lastmodified);
							addArray.put(jsonObject);
						}
					}

					//要在list中，但是不在app中，添加到deletelist中
					for(String listItem:listStrings)
					{
						if(listItem.length()==0)
							continue;
						if(!newMap.containsKey(listItem))
						{
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("package", listItem);
							delArray.put(jsonObject);
						}
					}

					// Output has the form {"addapps":[...], "delapps":[...]}, with a leading space
					// before each key.
					String addListJson = " \"addapps\":" + addArray.toString();
					String delListJson = " \"delapps\":" + delArray.toString();
					appListJson = "{" + addListJson + "," + delListJson + "}";

				} catch (JSONException e) {
					e.printStackTrace();
				}
		// The current list is stored even when JSON building failed and "" is returned, so the
		// next call compares against this snapshot.
		PrefManager.setTempAppListString(Global.getContext(),allBuffer.toString());
		return appListJson;
	}

    /**
     * Describes every package passed in. An empty list gives "" rather than an empty array.
     */
    public static String getNewInstalledPackageList(List<PackageInfo> packages) {
        String appListJson = "";


        try{
            JSONArray array = new JSONArray();
            PackageManager pm = Global.getContext().getPackageManager();
            for(int i=0; i<packages.size(); i++){
                PackageInfo app = packages.get(i);
                JSONObject jsonObject=new JSONObject();
                jsonObject.put("name", app.applicationInfo.loadLabel(pm)
                        .toString());
                jsonObject.put("package", app.packageName);
				jsonObject.put("vcode", app.versionCode);
				String dir= app.applicationInfo.publicSourceDir;
				long lastmodified=new File(dir).lastModified();
				jsonObject.put("installtime", lastmodified);
                array.put(jsonObject);
            }
            if(array.length()>0){
                appListJson= "{ \"apps\":"+array.toString()+"}";
                return appListJson;
            }
            else{
                return  "";
            }
        }catch(JSONException e){

            e.printStackTrace();
        }

        return appListJson;
    }



	/**
	 * 取得安装的apk 的列表
	 */
	public static List<PackageInfo> getInstalledPackageInfo(){
		List<PackageInfo> packages = Global.getContext().getPackageManager().getInstalledPackages(0);
		ArrayList<PackageInfo> appList=new ArrayList<PackageInfo>();
		for (PackageInfo packageInfo : packages) {


			// A plain prefix match on the package name: any name beginning with "com.android" is
			// excluded.
			if (!packageInfo.packageName.startsWith("com.android"))
				appList.add(packageInfo);
		}

		return appList;
	}

	/**
	 * 取得应用的安装时间
	 */
	public static long getPackageInstallTime(String packageName){

		// Returns 0 for a null name, a missing context or a package that is not installed.
		if(packageName==null||Global.getContext()==null)
			return 0;

		PackageManager pm = Global.getContext().getPackageManager();
		if( pm==null)
			return 0;
		PackageInfo pi = null;
		try {
			pi = Global.getContext().getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
		String dir= pi.applicationInfo.publicSourceDir;
		long lastmodified=new File(dir).lastModified();
		return lastmodified;
	}

	/**
	 * 以默认的格式取得当前系统时间
	 */
	public static String getCurrentTimeString() {
		// A new formatter is made for each call, so no SimpleDateFormat instance is shared between
		// threads. It uses 24-hour time in the default time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis());
		return formatter.format(curDate);
	}

	/**
	 * 通过上游url取得文件名
	 */
	public static String getFileNameFromUrl(String url) {
		String filename;
		int index = url.lastIndexOf('?');
		if (index > 1) {
			filename = url.substring(url.lastIndexOf('/', index) + 1, index);
		} else {
			filename = url.substring(url.lastIndexOf('/') + 1);
		}
		if (filename == null || "".equals(filename.trim())) {// 如果获取不到文件名称
			filename = UUID.randomUUID() + ".apk";// 默认取一个文件名
		}
		return filename;
	}

	public static void installAPK(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The path is rebuilt from the same URL rule used to name the download, so the file must
		// already be saved under APK_ROOT with that name.
		String fileName = APK_ROOT + getFileNameFromUrl(url);
		Uri uri = Uri.fromFile(new File(fileName));
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.addFlags(intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setClassName("com.android.packageinstaller",
				"com.android.packageinstaller.PackageInstallerActivity");
		// The explicit installer activity is used when it resolves; otherwise the component is
		// cleared so the system picks any handler for the package-archive type.
		if (intent.resolveActivity(context.getPackageManager()) == null) {
			intent.setComponent(null);
		}
		context.startActivity(intent);

	}

	public static void uninstallAPK(Context context, String packageName) {
		// ACTION_DELETE with a package: URI opens the system uninstall confirmation for that
		// package.
		Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts(
				"package", packageName, null));
		context.startActivity(intent);

	}

	// check sd card status
	private static final long LOW_STORAGE_THRESHOLD = 10 * 1024 * 1024;

	/**
	 * @summary The method tests the avaliable size of the device
	 * @return long
	 */
	public static long getAvailableStorage() {
		String storageDirectory = Environment.getExternalStorageDirectory().toString();
		Log.d("Utils", "getAvailableStorage. storageDirectory : "
				+ storageDirectory);
		long avaliableSize = 0;
		try {
			StatFs stat = new StatFs(storageDirectory);
			// Both factors are widened to long before multiplying, so large volumes do not
			// overflow int. StatFs throws a RuntimeException for an unusable path, and 0 is
			// returned then.
			avaliableSize = ((long) stat.getAvailableBlocks() * (long) stat
					.getBlockSize());
			Log.d("Utils", "getAvailableStorage. avaliableSize : "
					+ avaliableSize);
		} catch (RuntimeException ex) {
			Log.e("Utils", "getAvailableStorage - exception. return 0");
		}
		return avaliableSize;
	}

	/**
	 * @summary The method check the SD card
	 * @return boolean
	 */
	public static boolean checkAvailableStorage() {
		Log.d("Utils", "checkAvailableStorage E");
		long availableSize = getAvailableStorage();
		// An error in getAvailableStorage gives 0, so this returns false.
		return availableSize >= LOW_STORAGE_THRESHOLD;
	}

	/**
	 * @summary checks if the sdcard is present or not
	 * @return boolean
	 */
	public static boolean isSDCardPresent() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	/**
	 * 加载本地图片
	 * @param url 文件名(带路径)
	 * @return 返回一个Bitmap对象
	 */
	public static Bitmap getLoacalBitmap(String url) {
		try {
			FileInputStream fis = new FileInputStream(url);
			try {
				// decodeStream returns null for data it cannot decode; a missing file also gives
				// null through the catch.
				return BitmapFactory.decodeStream(fis);
			} finally {
				fis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null) {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					// Any network that is connected or connecting counts. Reading network state
					// needs the ACCESS_NETWORK_STATE permission.
					if (info[i].getState() == NetworkInfo.State.CONNECTED
							|| info[i].getState() == NetworkInfo.State.CONNECTING) {
						return true;
					}
				}
			}
		}
		return false;
	}
	/** 
	 * 转换文件大小 
	 * @param size 
	 * @return B/KB/MB 
	 */
	public static String size(long size) {

		String s;
		// The unit is chosen by integer division. 1572864 gives "1.5MB" with up to two decimals,
		// 1536 gives "1KB" (truncated), and 500 gives "500B". DecimalFormat follows the default
		// locale's decimal separator.
		if (size/(1024 * 1024) > 0) {
			float tmpSize = (float) size/(float)(1024 * 1024);
			DecimalFormat df = new DecimalFormat("#.##");
			s = df.format(tmpSize) + "MB";
		} else if (size/ 1024 > 0) {

			s = (size / 1024) + "KB";

		} else {

			s = size + "B";

		}

		return s;
	}

	/**
	 * 
	 * @param s	size in MB
	 * @return 返回byte的数量
	 */
	public static int toSize(String s) {
		if (s.length() <= 0)
			return 0;
		// Converts megabytes to bytes: "1.5" gives 1572864. Values above about 2048 MB exceed int
		// range, and the float-to-int cast then saturates at Integer.MAX_VALUE. Malformed text
		// throws NumberFormatException.
		float f = Float.parseFloat(s) * 1024 * 1024;
		return (int) f;
	}

	public static void copyFile(File sourceFile, File targetFile, boolean rewrite)
			throws IOException {
		// Returns without copying, and without an error, when the source is missing, not a regular
		// file or unreadable.
		if (!sourceFile.exists() || (!sourceFile.isFile()) || (!sourceFile.canRead()))
			return;

		if (!targetFile.getParentFile().exists()) {
			targetFile.getParentFile().mkdirs();
		}

		// An existing target is kept when rewrite is false; with rewrite true it is deleted and
		// written fresh.
		if (targetFile.exists() && !rewrite)
			return;

		if (targetFile.exists() && rewrite) {
			targetFile.delete();
		}

		FileInputStream input = new FileInputStream(sourceFile);
		BufferedInputStream inBuff = new BufferedInputStream(input);

		FileOutputStream output = new FileOutputStream(targetFile);
		BufferedOutputStream outBuff = new BufferedOutputStream(output);

		// Copies in 5 KB chunks. IOExceptions from opening, reading or writing reach the caller.
		byte[] b = new byte[1024 * 5];
		int len;
		while ((len = inBuff.read(b)) != -1) {
			outBuff.write(b, 0, len);
		}

		outBuff.flush();
		inBuff.close();
		outBuff.close();
		output.close();
		input.close();
	}


	public static boolean downloadApk(IDownloadService service,Context context,GameInfo info,boolean downloadNow){
		Log.i("info", "apk file");
		if (info == null) {
			return false;
		} else {
			if (service == null) {
				return true;
			} else {
				// With no SD card, a toast is shown and nothing is queued.
				if (!isSDCardPresent()) {
					toast(R.string.toast_no_sd_card);
					return false;
				} else {
					try {
						// The "added" toast is shown only for a download not yet queued under this
						// name and URL. addDownload is called in both cases, with downloadNow
						// passed through.
						if (!service.isQueued(info.getName(), info.getUrl())) {
							String toast;
							if (downloadNow)
								toast = info.getName()
										+ context.getString(R.string.add_downloading);
							else
								toast = info.getName()
										+ context.getString(R.string.gamedetail_downloadlateradd);
							toast(toast);
						}
						service.addDownload(info.getGameId(), info.getName(),
								info.getUrl(), info.getIconUrl(),
								info.getDetail(), info.getPackage(), downloadNow);
					
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					return false;
				}
			}
		}
		
		
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds positive values to the nearest pixel: at density
		// 1.5, 11dp gives 16.5 + 0.5 = 17px.
		return (int) (dpValue * scale + 0.5f);
	}

	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// The inverse of dip2px: 17px at density 1.5 gives 11.33 + 0.5, which truncates to 11dp.
		return (int) (pxValue / scale + 0.5f);
	}


	public static void startActivity(Context context, Class clazz) {
		Intent intent = new Intent(context, clazz);
		// REORDER_TO_FRONT brings an existing instance of the activity forward instead of creating
		// another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(intent);
	}

    /**
     * Throttle state shared by both toast overloads. A toast is dropped only when it repeats the
     * last id, or the last text, within 3000 ms. The timestamp is shared, so a text toast also
     * restarts the window for id toasts.
     */
    private static int sLastResId = 0;
    private static String sLastText = "";
    private static long sLastToastTime = 0;
    public static void toast(int resId) {
        // toast(id) at 0 ms is shown, the same id at 2000 ms is dropped, and at 3000 ms it is
        // shown again; a different id is always shown.
        if(resId != sLastResId || (System.currentTimeMillis()-sLastToastTime)>=3000){
            sLastResId = resId;
            sLastToastTime = System.currentTimeMillis();
            Toast.makeText(Global.getContext(), resId, Toast.LENGTH_SHORT)
            .show();
        }
    }

    public static void toast(String text) {
        // The text must not be null, because equals is called on it.
        if(!text.equals(sLastText) || (System.currentTimeMillis()-sLastToastTime)>=3000){
            sLastText = text;
            sLastToastTime = System.currentTimeMillis();
            Toast.makeText(Global.getContext(), text, Toast.LENGTH_SHORT)
            .show();
        }
    }

	public static String getDayDistanceString(long oldtime) {
		int distance = Utilities.getDayDistance(oldtime);
		String timeStr = "";
		// A future time (-1) and distances of seven days or more give an empty string. Distance 0
		// gets one fixed label, and 1 to 6 get the number followed by a fixed suffix.
		if (distance == -1) {
			timeStr = "";
		} else if (distance == 0) {
			timeStr = "今天";
		} else if (distance < 7) {
			timeStr = Integer.toString(distance) + "天前";
		} else {
			timeStr = "";
		}
		return timeStr;
	}

	public static int getDayDistance(long oldtime) {
		int distance = 0;
		long nowtime = System.currentTimeMillis();
		// Times in the future return -1.
		if (oldtime > nowtime) {
			distance = -1;
		} else {
			Calendar now = Calendar.getInstance();
			Calendar old = Calendar.getInstance();
			old.setTimeInMillis(oldtime);
			// Counts calendar days, not 24-hour periods, so 23:59 yesterday and 00:01 today are
			// one day apart.
			if (old.get(old.YEAR) == now.get(now.YEAR)) {
				distance = now.get(now.DAY_OF_YEAR)
						- old.get(old.DAY_OF_YEAR);
			} else {
				// Across years, the distance is the days left in the old year plus today's
				// day-of-year plus every full year in between. Old day 364 in a 365-day year and
				// now day 2 of the next year give 365 - 364 + 2 = 3.
				if (isLeapYear(old.get(old.YEAR))) {
					distance = 366 - old.get(old.DAY_OF_YEAR)
							+ now.get(now.DAY_OF_YEAR);
				} else {
					distance = 365 - old.get(old.DAY_OF_YEAR)
							+ now.get(now.DAY_OF_YEAR);
				}
				for (int year = old.get(old.YEAR) + 1; year < now.get(now.YEAR); year++) {
					distance += isLeapYear(year) ? 366 : 365;
				}
			}
		}
		return distance;
	}

	public static boolean isLeapYear(int year) {
		boolean b = false;
		// Gregorian rule: divisible by 4, except years divisible by 100 unless also divisible by
		// 400. A year like 1900 is not a leap year, while one divisible by 400 is.
		if (year % 4 == 0) {
			if (year % 100 == 0) {
				if (year % 400 == 0)
					b = true;
			} else {
				b = true;
			}

		}
		return b;
	}

	public static void saveBitmapToJPEG(Bitmap bitmap, File f) throws IOException {

		// Creates the file if it is missing; createNewFile throws if the parent directory does not
		// exist. Any existing content is overwritten.
		f.createNewFile();

		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// An open failure is passed on to the caller, while flush and close failures below are
			// only printed.
			throw e;
		}
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		try {
			fOut.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			fOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}



	public static void startGameDetailInfoActivity(Context context,String gameId ){
		// The page view is recorded before the id is parsed. A non-numeric gameId makes
		// Integer.valueOf throw NumberFormatException after the view is logged, and no activity
		// starts.
		CloudApi.recordPageView("gamedetail",new Date().toLocaleString(),"start",gameId);
		Intent intent = new Intent(context,GameDetailInfoActivity.class);
		int gameidnumber = Integer.valueOf(gameId);
		intent.putExtra("game_id", gameidnumber);
		context.startActivity(intent);
	}


	/**
	 * Same as the String overload, but it passes the int id directly as the "game_id" extra, with
	 * no parsing.
	 */
	public static void startGameDetailInfoActivity(Context context,int gameId ){
		CloudApi.recordPageView("gamedetail",new Date().toLocaleString(),"start", Integer.toString(gameId));
		Intent intent = new Intent(context,GameDetailInfoActivity.class);
		intent.putExtra("game_id", gameId);
		context.startActivity(intent);
	}


}
