/*
 * Fetches one URL over HTTP on its own thread into the app cache directory. Data goes first to a
 * temporary file named dest plus "temp", which is then copied to dest and deleted. The outcome is
 * reported once through DownloadThreadListener as downloadFinished or downloadFailed, and
 * removeListener silences these reports.
 */
package cn.ixvivex.download;

import android.content.Context;

import cn.ixvivex.Utilities;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

public class DownloadThread extends Thread {
	private static String TEMP_SUFFIX = "temp";
	Context mContext;
	DownloadThreadListener mDownloadListener;
	String mUrl;
	String mDest;
	private AndroidHttpClient client;
	
	public DownloadThread(Context context, DownloadThreadListener downloadListener, String url , String dest) {
		mContext = context;
		mDownloadListener = downloadListener;
		mUrl = url;
		mDest = dest;
	}
	
	public void removeListener() {
		mDownloadListener = null;
	}
	
	public void run()
	{
		if(!Utilities.isNetworkAvailable(mContext))
		{
			if(mDownloadListener != null) {
				mDownloadListener.downloadFailed(mUrl);
			}
			return;
		}
		String downloadUrl = mUrl;
		if(downloadUrl == null||
				downloadUrl.length() == 0||
				!downloadUrl.startsWith("http://"))
		{
			if(mDownloadListener != null) {
				mDownloadListener.downloadFailed(mUrl);
			}
			return;
		}
		HttpGet request = new HttpGet(downloadUrl);
		try {
			client = AndroidHttpClient.newInstance("DownloadThread");
			
			HttpResponse response = client.execute(request);
			// A status other than 200 is thrown as a ClientProtocolException so that it joins the
			// common failure path.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new ClientProtocolException(response.getStatusLine().toString());
			}
			HttpEntity entity = response.getEntity();
			entity.getContentLength();
			InputStream is = entity.getContent();
			FileOutputStream fos = null;
			// dest is a name relative to the cache directory, and the temporary file sits beside
			// it.
			File tempFile = new File(mContext.getCacheDir(), mDest + TEMP_SUFFIX);
			File destFile = new File(mContext.getCacheDir(), mDest);
			if (is != null) {
				fos = new FileOutputStream(tempFile);
				// Copies in 1024-byte chunks until read returns -1 at end of stream.
				byte[] buf = new byte[1024];
				int ch = -1;
				while ((ch = is.read(buf)) != -1) {
					fos.write(buf, 0, ch);
				}
			}
			fos.flush();
			if (fos != null) {
				fos.close();
			}
			
			// An existing destination is deleted before the copy, and the temporary file is
			// deleted after it.
			if(destFile.exists()){
				destFile.delete();
			}
			Utilities.copyFile(tempFile, destFile, true);
			tempFile.delete();
			if(mDownloadListener != null) {
				mDownloadListener.downloadFinished(mUrl);
			}
			
			
			
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			if(mDownloadListener != null) {
				mDownloadListener.downloadFailed(mUrl);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if(mDownloadListener != null) {
				mDownloadListener.downloadFailed(mUrl);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(mDownloadListener != null) {
				mDownloadListener.downloadFailed(mUrl);
			}
		} finally {
			// The HTTP client is closed in finally, whether the download ends in success or in any
			// caught exception.
			client.close();
		}
	}

}
