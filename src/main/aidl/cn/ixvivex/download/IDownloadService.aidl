package cn.ixvivex.download;

import cn.ixvivex.download.IDownloadCallback;

/** DownloadService's binder. mode of downloadOperation: DownloadService.MSG_*. */
interface IDownloadService {
	void addDownload(int gameId, String name, String url, String iconUrl, String detail, String packageName, boolean downloadNow);
	void saveAndExit();
	boolean isDownloading();
	void downloadOperation(String url, int mode);
	void abort();
	boolean isQueued(String name, String url);
	void removeDownload(String name, String url);
	int getDownloadStatus(int gameId);
	void registerCallback(IDownloadCallback cb);
	void unregisterCallback(IDownloadCallback cb);
}
