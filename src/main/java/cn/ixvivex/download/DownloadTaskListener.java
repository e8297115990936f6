/*
 * Callbacks through which a DownloadTask reports its start, progress, completion, error code and
 * cancellation.
 */
package cn.ixvivex.download;

public interface DownloadTaskListener {
	public void updateProgress( DownloadTask task );
	public void finishDownload( DownloadTask task );
	public void preDownload(DownloadTask task);
	public void errorDownload(DownloadTask task, int error);
	public void cancelDownload(DownloadTask task);
	
}
