/*
 * Callbacks that report, by URL, whether a DownloadThread's download succeeded or failed.
 */
package cn.ixvivex.download;

public interface DownloadThreadListener {
	public void downloadFinished(String url);
	public void downloadFailed(String url);
}
