/*
 * Runs one HTTP download on a worker thread and reports to a DownloadTaskListener on the main
 * thread. execute calls preDownload, download does the work and returns a code, and a posted
 * runnable turns that code into exactly one of cancelDownload, finishDownload or errorDownload.
 * Sizes and flags are volatile because the worker writes them while the main thread reads them for
 * progress and cancel.
 */
package cn.ixvivex.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.ixvivex.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a URL into a file with progress. The 4-argument form (APKs) writes to dir/name-from-url
 * and continues a partial file there with a Range request; the named form (images) writes to a
 * temporary file and renames it only when complete. The work runs on a shared thread pool, so a long
 * download does not hold up the others; the listener is called on the main thread, preDownload
 * directly from execute(). A cancelled task ends with cancelDownload instead of finish or error.
 */
public class DownloadTask {
	/** errorDownload codes: DownloadService maps 1 to NOMEM, 2 to PAUSE and any other to FAILED. */
	public static final int ERROR_NO_SPACE = 1;
	public static final int ERROR_NETWORK = 2;
	public static final int ERROR_UNKNOWN = 3;
	private static final int TIMEOUT = 30 * 1000;
	private static final String TEMP_SUFFIX = ".temp";
	/**
	 * Cached pool: each running task gets its own thread, and idle threads are reused.
	 */
	static final ExecutorService sExecutor = Executors.newCachedThreadPool();

	private final Context mContext;
	private final String mUrl;
	private final File mFile;
	private final boolean mResume;
	private final DownloadTaskListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile int mState;
	private volatile boolean mCancelled;
	/**
	 * Plain field, written only in the main-thread runnable that delivers the final callback.
	 */
	private boolean mDone;
	private volatile HttpURLConnection mConnection;
	private volatile long mTotalSize, mDownloadSize, mPreviousSize, mStartTime, mEndTime;

	public DownloadTask(Context context, String url, String dirPath, DownloadTaskListener l)
			throws MalformedURLException {
		this(context, url, new File(dirPath, Utilities.getFileNameFromUrl(url)), true, l);
	}

	public DownloadTask(Context context, String url, String dirPath, String fileName,
			DownloadTaskListener l) throws MalformedURLException {
		this(context, url, new File(dirPath, fileName), false, l);
	}

	private DownloadTask(Context context, String url, File file, boolean resume,
			DownloadTaskListener l) throws MalformedURLException {
		// Built only to throw MalformedURLException early; the URL object is discarded.
		new URL(url);
		mContext = context;
		mUrl = url;
		mFile = file;
		mResume = resume;
		mListener = l;
	}

	public DownloadTask execute(Void... params) {
		mStartTime = System.currentTimeMillis();
		// preDownload runs on the caller's thread, before any work is queued.
		mListener.preDownload(this);
		sExecutor.execute(new Runnable() {
			public void run() {
				final int error = download();
				mEndTime = System.currentTimeMillis();
				mHandler.post(new Runnable() {
					public void run() {
						// Guards against a second final callback, so the listener hears one
						// outcome per task.
						if (mDone) return;
						mDone = true;
						// A cancel wins over the returned code, because download returns 0 when it
						// stops for a cancel.
						if (mCancelled) {
							mListener.cancelDownload(DownloadTask.this);
						} else if (error == 0) {
							mListener.finishDownload(DownloadTask.this);
						} else {
							mListener.errorDownload(DownloadTask.this, error);
						}
					}
				});
			}
		});
		return this;
	}

	/** Stops the work; the listener then gets cancelDownload unless the task already ended. */
	public boolean cancel(boolean mayInterruptIfRunning) {
		// Returns false if the task already ended or was cancelled. Disconnecting makes a blocked
		// read fail; without it the loop sees the flag only between reads.
		if (mDone || mCancelled) return false;
		mCancelled = true;
		HttpURLConnection conn = mConnection;
		if (mayInterruptIfRunning && conn != null) {
			conn.disconnect();
		}
		return true;
	}

	/** @return 0 when the file is complete, else an ERROR_* code */
	private int download() {
		if (!Utilities.isNetworkAvailable(mContext)) return ERROR_NETWORK;
		File dir = mFile.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) return ERROR_NO_SPACE;
		// Resumable tasks write in place. The named form writes name.temp next to the target.
		File target = mResume ? mFile : new File(dir, mFile.getName() + TEMP_SUFFIX);
		// Resume offset: 300000 bytes already on disk gives the header Range bytes=300000-.
		long start = mResume && target.exists() ? target.length() : 0;
		HttpURLConnection conn = null;
		InputStream in = null;
		FileOutputStream out = null;
		try {
			conn = (HttpURLConnection) new URL(mUrl).openConnection();
			mConnection = conn;
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (start > 0) conn.setRequestProperty("Range", "bytes=" + start + "-");
			if (mCancelled) return 0;
			int code = conn.getResponseCode();
			// A 416 with an offset means the server has no bytes past it, so the file on disk is
			// taken as complete at its present length.
			if (code == 416 && start > 0) {
				mTotalSize = mDownloadSize = mPreviousSize = start;
				return 0;
			}
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) return ERROR_UNKNOWN;
			// A 200 answer ignored the Range and sends the whole file, so writing restarts at 0
			// and the stream below truncates instead of appending.
			if (code == HttpURLConnection.HTTP_OK) start = 0;
			long length = conn.getContentLength();
			mDownloadSize = mPreviousSize = start;
			// An unknown length (-1) leaves the total at 0 until the end. For a 206 with start
			// 300000 and length 700000, the total is 1000000.
			mTotalSize = length < 0 ? 0 : start + length;
			// Only the bytes still to come are checked against free space.
			if (length > 0 && dir.getUsableSpace() < length) return ERROR_NO_SPACE;
			in = conn.getInputStream();
			try { out = new FileOutputStream(target, start > 0); } catch (IOException e) { return ERROR_UNKNOWN; }
			byte[] buf = new byte[8192];
			long lastPublish = 0;
			long lastPercent = -1;
			// The cancel flag is tested before each read, so a cancel stops at the next chunk of
			// at most 8192 bytes.
			for (int n; !mCancelled && (n = in.read(buf)) != -1; ) {
				try {
					out.write(buf, 0, n);
				} catch (IOException e) {
					// Free space below this chunk's size is reported as no space; anything else is
					// reported as unknown.
					return dir.getUsableSpace() < n ? ERROR_NO_SPACE : ERROR_UNKNOWN;
				}
				mDownloadSize += n;
				long now = System.currentTimeMillis();
				// Progress is posted when the whole percent changes, or at least every 500 ms, so
				// the main thread does not get one post per chunk.
				if (getDownloadPercent() != lastPercent || now - lastPublish >= 500) {
					lastPercent = getDownloadPercent();
					lastPublish = now;
					publishProgress();
				}
			}
			if (mCancelled) return 0;
			// With no length header, the bytes received count as the whole file.
			if (mTotalSize == 0) mTotalSize = mDownloadSize;
			// A stream that ended early is a network error. A resumable file keeps what it has for
			// the next Range request.
			if (mDownloadSize < mTotalSize) return ERROR_NETWORK;
			out.close();
			out = null;
			// The target is replaced only by a complete temp file, and the old file is deleted
			// before the rename.
			if (!mResume) {
				mFile.delete();
				if (!target.renameTo(mFile)) return ERROR_UNKNOWN;
			}
			return 0;
		} catch (IOException e) { // connecting or reading; writes are caught above
			return ERROR_NETWORK;
		} finally {
			try {
				if (out != null) out.close();
				if (in != null) in.close();
			} catch (IOException e) {
			}
			if (conn != null) conn.disconnect();
			// The temp file is deleted on every exit. After a successful rename it no longer
			// exists under that name.
			if (!mResume) target.delete();
		}
	}

	private void publishProgress() {
		mHandler.post(new Runnable() {
			public void run() {
				if (!mCancelled && !mDone) mListener.updateProgress(DownloadTask.this);
			}
		});
	}

	public String getUrl() {
		return mUrl;
	}

	/** 0 downloading, 1 paused, 2 stopped by the service (progress is then ignored). */
	public int getState() {
		return mState;
	}

	public void setState(int state) {
		mState = state;
	}

	public long getTotalSize() {
		return mTotalSize;
	}

	public long getDownloadSize() {
		return mDownloadSize;
	}

	public long getDownloadPercent() {
		// Integer percent: 250000 of 1000000 gives 25. The result is 0 while the total is unknown.
		return mTotalSize > 0 ? mDownloadSize * 100 / mTotalSize : 0;
	}

	/** Milliseconds since execute(), up to the end of the work. */
	public long getTotalTime() {
		return (mEndTime > 0 ? mEndTime : System.currentTimeMillis()) - mStartTime;
	}

	/** KB per second downloaded in this run. */
	public long getDownloadSpeed() {
		// Counts only the bytes added in this run, not resumed ones: 2048000 bytes in 4000 ms
		// gives 2048000*1000/1024/4000 = 500. The divisor is at least 1 ms.
		return (mDownloadSize - mPreviousSize) * 1000 / 1024 / Math.max(1, getTotalTime());
	}
}
