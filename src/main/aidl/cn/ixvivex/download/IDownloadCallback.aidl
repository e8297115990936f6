package cn.ixvivex.download;

/** A download record changed; fileSize/completeSize of -1 mean only the state changed (0..6 as in DBHelper). */
interface IDownloadCallback {
	void downloadNotify(String url, int fileSize, int completeSize, int state);
}
