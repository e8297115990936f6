/*
 * A mutable record for one download row. Its fields are package-visible, so classes in the same
 * package can set them directly. String columns become empty strings at construction, so their
 * getters never return null. The comparator sorts by install time, which it loads lazily and
 * caches on the instance.
 */
package cn.ixvivex.download;

import cn.ixvivex.Utilities;

import java.util.Comparator;

/**
 * One download record of download_info (and of favorite_info). The constructor takes the columns in
 * DBHelperUtil's select order. installTime is not stored; it is filled from the package on demand.
 */
public class FileInfo {
	int gameId;
	String name;
	String url;
	String iconUrl;
	String path;
	String detail;
	int fileSize;
	int completeSize;
	int state;
	String packageName;
	long installTime;

	/** Newest install first; a missing install time is looked up from the package. */
	public static final Comparator<FileInfo> sInstallTimeComparator = new Comparator<FileInfo>() {
		@Override
		public int compare(FileInfo a, FileInfo b) {
			long ta = a.fillInstallTime(), tb = b.fillInstallTime();
			// Reversed order: times 200 and 100 give -1, which puts the later install first. Equal
			// times give 0.
			return ta < tb ? 1 : (ta > tb ? -1 : 0);
		}
	};

	public FileInfo(int gameId, String name, String url, String iconUrl, String path, String detail,
			int fileSize, int completeSize, int state, String packageName) {
		this.gameId = gameId;
		// Null columns become empty strings here, so the copy constructor never passes null on
		// either.
		this.name = nonNull(name);
		this.url = nonNull(url);
		this.iconUrl = nonNull(iconUrl);
		this.path = nonNull(path);
		this.detail = nonNull(detail);
		this.fileSize = fileSize;
		this.completeSize = completeSize;
		this.state = state;
		this.packageName = nonNull(packageName);
	}

	public FileInfo(FileInfo o) {
		this(o.gameId, o.name, o.url, o.iconUrl, o.path, o.detail, o.fileSize, o.completeSize, o.state, o.packageName);
		// Copied separately because the column constructor does not take it.
		installTime = o.installTime;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}

	private long fillInstallTime() {
		// 0 means not yet looked up. A lookup that also returns 0 is retried on the next call.
		if (installTime == 0) {
			installTime = Utilities.getPackageInstallTime(packageName);
		}
		return installTime;
	}

	public int getGameId() { return gameId; }
	public String getName() { return name; }
	public String getUrl() { return url; }
	public String getIconUrl() { return iconUrl; }
	public String getPath() { return path; }
	public String getDetail() { return detail; }
	public int getFileSize() { return fileSize; }
	public int getCompleteSize() { return completeSize; }
	public int getState() { return state; }
	public String getPackageName() { return packageName; }
	public long getInstallTime() { return installTime; }

	public void setFileSize(int fileSize) { this.fileSize = fileSize; }
	public void setCompleteSize(int completeSize) { this.completeSize = completeSize; }
	public void setState(int state) { this.state = state; }
	public void setInstallTime(long installTime) { this.installTime = installTime; }
}
