/*
 * Receives download changes from DBHelperUtil.update; -1 sizes mean only the state changed.
 */
package cn.ixvivex.download;

public interface DBListener {
	public void notification(String url, int fileSize, int completeSize, int state);
}
