/*
 * Keeps the download_info and favorite_info tables in step with a static in-memory list of
 * FileInfo records, and reports download changes to registered listeners. The first instance loads
 * every download row into sDataList. Methods with Cache in their name read or edit that list,
 * while their plain counterparts query SQLite through DBHelper and close the database before
 * returning. Writers such as saveInfo, updateInfo and delete change the row and the cached entry,
 * then call the static update, which passes the change to each DBListener. Favorites live only in
 * the database and never enter the cache.
 */
package cn.ixvivex.download;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DBHelperUtil {
	/**
	 * Per-instance helper. Each database method opens a readable or writable database through it
	 * and calls closeDb when done, so consecutive calls reopen the database.
	 */
	private DBHelper dbHelper;
	/**
	 * Listeners are guarded by locking mListeners. update iterates mListenersCopy instead, so
	 * callbacks run without the lock. The copy is replaced, never changed, so a thread still
	 * iterating the old one is not disturbed.
	 */
	private static List<DBListener> mListeners = new LinkedList<DBListener>();
	private static volatile List<DBListener> mListenersCopy = new LinkedList<DBListener>();
	/**
	 * Set by add, remove and clearAll so that the next update rebuilds mListenersCopy from
	 * mListeners. The rebuild clears it again once the copy has been taken.
	 */
	private static boolean mListenerChanged = false;
	
	/**
	 * Static cache shared by all instances. The first constructor call fills it from getLoadInfo,
	 * so it starts out ordered by state. saveInfo and the getCacheInfo lookups append to it, and
	 * cacheDelete removes from it.
	 */
	static List<FileInfo> sDataList;
	
	public DBHelperUtil(Context context){
		dbHelper = new DBHelper(context);
		// Only the first instance loads the cache; later instances reuse the loaded list as it is.
		if (sDataList == null) {
			sDataList = getLoadInfo();
		}
	}

	public static void add(DBListener l) {
		synchronized (mListeners) {
			// Inserting at index 0 means update notifies the most recently added listener first.
			mListeners.add(0, l);
			mListenerChanged = true;
		}
	}

	public static void remove(DBListener l) {
		synchronized (mListeners) {
			// LinkedList.remove drops only the first equal entry, so a listener added twice must
			// be removed twice.
			if (!mListeners.isEmpty()) {
				mListeners.remove(l);
				mListenerChanged = true;
			}
		}
	}
	
	public static void clearAll() {
		synchronized (mListeners) {
			mListeners.clear();
			mListenerChanged = true;
		}
	}
	
	/**
	 * Passes one download change to every registered listener, rebuilding the snapshot first if
	 * the set has changed. Callers pass -1 for both sizes when only the state is known;
	 * updateInfo(state, url), updateInfoByPackageName and delete all do this.
	 */
	public static void update(String url, int fileSize, int completeSize, int state) {
		if (mListenerChanged) {
			synchronized (mListeners) {
				mListenersCopy = new LinkedList<DBListener>(mListeners);
				mListenerChanged = false;
			}
		}
		// Reading the volatile field once means a rebuild on another thread cannot swap lists in
		// the middle of the loop.
		List<DBListener> copy = mListenersCopy;
		int size = copy.size();
		for (int i = 0; i < size; i++) {
			DBListener l = copy.get(i);
			l.notification(url, fileSize, completeSize, state);
		}
	}
	
    /**
     * Counts rows with this url and returns true for one or more. Because it closes the database,
     * callers such as saveInfo have to open it again with getWritableDatabase.
     */
    public synchronized boolean hasInfo(String urlstr){
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        String sql = "select count(*)  from download_info where url=?";
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{urlstr});
        // count(*) always yields one row, so moveToFirst succeeds even when nothing matches and
        // getInt(0) then reads 0.
        cursor.moveToFirst();
        int count = cursor.getInt(0);                  
        cursor.close();          
        closeDb();                   
        return count == 0 ? false : true;                  
    }

	/**
	 * Same count-based test as hasInfo, keyed on package_name.
	 */
	public synchronized boolean hasPackage(String packageName) {
		SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        String sql = "select count(*)  from download_info where package_name=?";
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{packageName});
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        closeDb();                   
        return count == 0 ? false : true;   
	}
	
	/**
	 * Size of the in-memory list, with no database access; getLoadInfoCount asks SQLite instead.
	 */
	public int getCacheLoadInfoCount() {
		return sDataList.size();
	}
	
	public synchronized int getLoadInfoCount() {
    	int count = 0;
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        String sql = "select count(*)  from download_info";
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{});
        // count(*) returns exactly one row, so this loop runs once.
        while(cursor.moveToNext()){
        	count = cursor.getInt(0);             	
        }
        cursor.close();      
        closeDb();                   
        return count;   
    }
	
	/**
	 * Counts cached entries in state DOWNLOADING, the cache counterpart of getLoadingInfoCount.
	 */
	public int getCacheLoadingInfoCount() {
	    int count = 0;
        for (FileInfo info : sDataList) {
            if (info.state == DBHelper.DOWNLOADING) {
                count++;
            }
        }
        return count;
    }
	
    public synchronized int getLoadingInfoCount() {
        int count = 0;
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        String sql = "select count(*)  from download_info where state=0";
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[] {});
        while (cursor.moveToNext()) {
            count = cursor.getInt(0);                  
        }
        cursor.close();
        closeDb();                   
        return count;
    }
	
	/**
	 * True when every cached entry is DOWNLOADED or DOWNLOADINSTALLED. An empty cache also gives
	 * true, just as an empty table does in isAllDownloaded.
	 */
	public boolean isCacheAllDownloaded() {
        for (FileInfo info : sDataList) {
            if (info.state != DBHelper.DOWNLOADED && info.state != DBHelper.DOWNLOADINSTALLED) {
                return false;
            }
        }
        return true;
	}
	
	public synchronized boolean isAllDownloaded() {
        int count = 0;
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        // 1 and 5 are DBHelper.DOWNLOADED and DOWNLOADINSTALLED, so a count of 0 means nothing is
        // left unfinished.
        String sql = "select count(*)  from download_info where state<>1 and state<>5";
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[] {});
        while (cursor.moveToNext()) {
            count = cursor.getInt(0);
        }
        cursor.close();
        closeDb();
        return count == 0 ? true : false;
    }
	
	/**
	 * Wraps each match in new FileInfo(info) instead of returning the cached object. Entries with
	 * gameId 0 are skipped, which matches the gameid<>0 filter in getDownLoadedInfo.
	 */
	public List<FileInfo> getCacheDownLoadedInfo() {
        List<FileInfo> list = new ArrayList<FileInfo>();
        for (FileInfo info : sDataList) {
            if (info.state == DBHelper.DOWNLOADED && info.gameId != 0) {
                list.add(new FileInfo(info));
            }
        }
        return list;
    }
	
	public synchronized List<FileInfo> getDownLoadedInfo() {
        List<FileInfo> list = new ArrayList<FileInfo>();
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        // This column order fixes the cursor indexes 0 to 9 passed to the FileInfo constructor.
        // Every download_info query in this class uses the same column list and the same index
        // mapping.
        String sql = "select gameid,name,url,iconurl,path,detail,file_size,complete_size,state,package_name from download_info where state=1 and gameid<>0 ";
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[] {});
        while (cursor.moveToNext()) {
            FileInfo tmp = new FileInfo(cursor.getInt(0), cursor.getString(1),
                    cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5),
                    cursor.getInt(6), cursor.getInt(7), cursor.getInt(8),
                    cursor.getString(9));
            list.add(tmp);
        }
        cursor.close();
        closeDb();
        return list;
    }
	
	/**
	 * The in-progress view covers DOWNLOADING, DOWNLOADPAUSE, DOWNLOADFAILED and DOWNLOADNOMEM,
	 * the same states 0, 2, 3 and 4 that getDownLoadingInfo selects.
	 */
	public List<FileInfo> getCacheDownLoadingInfo() {
        List<FileInfo> list = new ArrayList<FileInfo>();
        for (FileInfo info : sDataList) {
            if (info.state == DBHelper.DOWNLOADING
                    || info.state == DBHelper.DOWNLOADPAUSE
                    || info.state == DBHelper.DOWNLOADFAILED
                    || info.state == DBHelper.DOWNLOADNOMEM) {
                list.add(new FileInfo(info));
            }
        }
        return list;
    }
	
	public synchronized List<FileInfo> getDownLoadingInfo() {
        List<FileInfo> list = new ArrayList<FileInfo>();
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        String sql = "select gameid,name,url,iconurl,path,detail,file_size,complete_size,state,package_name from download_info where state=0 or state=2 or state=3 or state=4";
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[] {});
        while (cursor.moveToNext()) {
            FileInfo tmp = new FileInfo(cursor.getInt(0), cursor.getString(1),
                    cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5),
                    cursor.getInt(6), cursor.getInt(7), cursor.getInt(8),
                    cursor.getString(9));
            list.add(tmp);
        }
        cursor.close();
        closeDb();
        return list;
    }
	
	/**
	 * Cached entries in state DOWNLOADINSTALLED, each wrapped in a new FileInfo like the other
	 * filtered getters.
	 */
	public List<FileInfo> getCacheInstalledInfo() {
        List<FileInfo> list = new ArrayList<FileInfo>();
        for (FileInfo info : sDataList) {
            if (info.state == DBHelper.DOWNLOADINSTALLED) {
                list.add(new FileInfo(info));
            }
        }
        return list;
    }
	
	public synchronized List<FileInfo> getInstalledInfo() {
        List<FileInfo> list = new ArrayList<FileInfo>();
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        String sql = "select gameid,name,url,iconurl,path,detail,file_size,complete_size,state,package_name from download_info where state=5";
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[] {});
        while (cursor.moveToNext()) {
            FileInfo tmp = new FileInfo(cursor.getInt(0), cursor.getString(1),
                    cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5),
                    cursor.getInt(6), cursor.getInt(7), cursor.getInt(8),
                    cursor.getString(9));
            list.add(tmp);
        }
        cursor.close();
        closeDb();
        return list;
    }
	
	/**
	 * A new list that holds the cached objects themselves, unlike the filtered getters, so setters
	 * called on its elements change the cache.
	 */
	public List<FileInfo> getCacheLoadInfo() {
        List<FileInfo> list = new ArrayList<FileInfo>();
        list.addAll(sDataList);
        return list;
    }

    public synchronized List<FileInfo> getLoadInfo(){

        List<FileInfo> list = new ArrayList<FileInfo>();
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        // Ordering by state puts DOWNLOADING rows (0) first, then DOWNLOADED (1), and so on. The
        // cache starts in this order.
        String sql = "select gameid,name,url,iconurl,path,detail,file_size,complete_size,state,package_name from download_info order by state";
        Cursor cursor = sqliteDatabase.rawQuery(sql,new String[]{});
        while(cursor.moveToNext()){
            FileInfo tmp = new FileInfo(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8), cursor.getString(9));
            list.add(tmp);
        }
        cursor.close();
        closeDb();
        return list;
    }
    
    public synchronized void saveInfo(FileInfo info){

        // Inserts and caches only when the url is absent. The notification happens either way.
        boolean absent = !hasInfo(info.getUrl());
        if (absent) {
            SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
            String sql = "insert into download_info(gameid,name,url,iconurl,path,detail,file_size,complete_size,state,package_name) values (?,?,?,?,?,?,?,?,?,?)";
            Object obj[] = {info.getGameId(),info.getName(),info.getUrl(),info.getIconUrl(),info.getPath(),info.getDetail(),info.getFileSize(),info.getCompleteSize(),info.getState(),info.getPackageName()};
            sqliteDatabase.execSQL(sql,obj);
        }
        update(info.getUrl(), info.getFileSize(), info.getCompleteSize(), info.getState());
        closeDb();
        // The cache is appended only after a real insert, so saving a url that is already stored
        // adds no second entry.
        synchronized(sDataList) {
            if (absent) {
                sDataList.add(info);
            }
        }
    }
    
    /**
     * Searches the cache by url. On a miss it falls back to getInfo and appends the row it finds,
     * so later lookups hit the cache. It returns the cached object itself, so changes made to it
     * land in the cache.
     */
    public FileInfo getCacheInfo(String url) {
        FileInfo result = null;
        for (FileInfo info : sDataList) {
            if (info.getUrl().equals(url)) {
                return info;
            }
        }
        result = getInfo(url);
        if (result != null) {
            sDataList.add(result);
        }
        return result;
    }
    
    public synchronized FileInfo getInfo(String urlstr){

        FileInfo info = null;
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        String sql = "select gameid,name,url,iconurl,path,detail,file_size,complete_size,state,package_name from download_info where url=?";
        Cursor cursor = sqliteDatabase.rawQuery(sql,new String[]{urlstr});
        // If several rows share this url, the last one read is returned.
        while(cursor.moveToNext()){
                info = new FileInfo(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(7), cursor.getInt(8),cursor.getString(9));
        }
        cursor.close();
        closeDb();
        return info;
    }
    
    /**
     * Same cache-then-database lookup as the url version, keyed on gameId.
     */
    public FileInfo getCacheInfo(int gameId) {
        FileInfo result = null;
        for (FileInfo info : sDataList) {
            if (info.getGameId() == gameId) {
                return info;
            }
        }
        result = getInfo(gameId);
        if (result != null) {
            sDataList.add(result);
        }
        return result;
    }
    
    public synchronized FileInfo getInfo(int gameId){

        FileInfo info = null;
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        String sql = "select gameid,name,url,iconurl,path,detail,file_size,complete_size,state,package_name from download_info where gameid=?";
        Cursor cursor = sqliteDatabase.rawQuery(sql,new String[]{Integer.toString(gameId)});
        while(cursor.moveToNext()){
            info = new FileInfo(cursor.getInt(0), cursor.getString(1),
                    cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5),
                    cursor.getInt(6), cursor.getInt(7), cursor.getInt(8),
                    cursor.getString(9));
        }
        cursor.close();
        closeDb();
        return info;
    }
    
    /**
     * Same lookup keyed on package name. equals is called on each cached package name, so those
     * names need to be non-null.
     */
    public FileInfo getCacheInfoByPackageName(String packageName) {
        FileInfo result = null;
        for (FileInfo info : sDataList) {
            if (info.getPackageName().equals(packageName)) {
                return info;
            }
        }
        result = getInfoByPackageName(packageName);
        if (result != null) {
            sDataList.add(result);
        }
        return result;
    }
    
    public synchronized  FileInfo getInfoByPackageName(String packageName) {
        FileInfo info = null;
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        String sql = "select gameid,name,url,iconurl,path,detail,file_size,complete_size,state,package_name from download_info where package_name=?";
        Cursor cursor = sqliteDatabase.rawQuery(sql,new String[]{packageName});
        while(cursor.moveToNext()){
            info = new FileInfo(cursor.getInt(0), cursor.getString(1),
                    cursor.getString(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5),
                    cursor.getInt(6), cursor.getInt(7), cursor.getInt(8),
                    cursor.getString(9));
        }
        cursor.close();
        closeDb();
        return info;
    }
    
    /**
     * Changes only the in-memory object; the updateInfo methods write the row.
     */
    public void updateCacheInfo(FileInfo info, int fileSize, int completeSize, int state) {
        info.setFileSize(fileSize);
        info.setState(state);
        info.setCompleteSize(completeSize);
    }
    
    /**
     * Progress update for a url that already has a row; unknown urls are ignored. The cached entry
     * is updated first. The row is written only when the entry does not read back as DOWNLOADING
     * with this fileSize. Otherwise only listeners hear about the progress, and the sizes reach
     * the row later, when updateInfo(state, url) copies the cached values.
     */
    public synchronized void updateInfo(int fileSize, int completeSize, int state, String urlstr){

        if (hasInfo(urlstr)) {
            // -1 in either size marks a state-only change, which goes to the other overload.
            if (fileSize == -1 || completeSize == -1) {
                updateInfo(state, urlstr);
                return;
            }
            FileInfo tmp = getCacheInfo(urlstr);
            if (tmp != null) {
                updateCacheInfo(tmp,fileSize,completeSize,state);
                if (tmp.getState() == DBHelper.DOWNLOADING && tmp.getFileSize() == fileSize) {
                    update(urlstr, fileSize, completeSize, state);
                } else {
                    SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
                    String sql = "update download_info set file_size=?,complete_size=?,state=? where url=?";
                    Object obj[] = {fileSize,completeSize,state,urlstr};
                    sqliteDatabase.execSQL(sql,obj);
                    update(urlstr, fileSize, completeSize, state);
                    closeDb();
                }
            }
        }
    }
    
    public void updateCacheInfo(int state, String urlstr) {
        FileInfo info = getCacheInfo(urlstr);
        if (info != null) {
            info.setState(state);
        }
    }
    
    /**
     * Writes a new state for a url that has a row, and also decides whether the row's sizes should
     * come from the cache. Only the state is written when either lookup is null, or when the cache
     * trails the row in both file size and completed size. Otherwise the cached sizes are written
     * too. Example: row 100/40 and cache 100/80 gives 100<100 false, so 100, 80 and the state are
     * stored.
     */
    public synchronized void updateInfo(int state, String urlstr){
        if(hasInfo(urlstr)){
            FileInfo info = getInfo(urlstr);
            FileInfo tmp = getCacheInfo(urlstr);
            if (info == null || tmp == null || (tmp.fileSize < info.fileSize && tmp.completeSize < info.completeSize)) {
                SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
                String sql = "update download_info set state=? where url=?";
                Object obj[] = { state,urlstr};
                sqliteDatabase.execSQL(sql,obj);
            } else {
                SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
                String sql = "update download_info set file_size=?,complete_size=?,state=? where url=?";
                Object obj[] = { tmp.fileSize,tmp.completeSize,state,urlstr};
                sqliteDatabase.execSQL(sql,obj);
            }
            updateCacheInfo(state, urlstr);
            // Listeners receive -1 sizes because only the state is being reported here.
            update(urlstr, -1, -1, state);
            closeDb();
        }
    }
    
    public void updateCacheInfoByPackageName(int state, String packageName) {
        FileInfo info = getCacheInfoByPackageName(packageName);
        if (info != null) {
            info.setState(state);
        }
    }
    
    /**
     * Same decision as updateInfo(state, url), but rows are matched by package_name. The
     * notification carries the stored row's url because update takes a url.
     */
    public synchronized void updateInfoByPackageName(int state, String packageName) {
        if(hasPackage(packageName)){
            FileInfo info = getInfoByPackageName(packageName);
            FileInfo tmp = getCacheInfoByPackageName(packageName);
            if (info == null || tmp == null || (tmp.fileSize < info.fileSize && tmp.completeSize < info.completeSize)) {
                SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
                String sql = "update download_info set state=? where package_name=?";
                Object obj[] = { state,packageName};
                sqliteDatabase.execSQL(sql,obj);
            } else {
                String sql = "update download_info set file_size=?,complete_size=?,state=? where package_name=?";
                Object obj[] = { tmp.fileSize, tmp.completeSize, state,packageName};
                SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
                sqliteDatabase.execSQL(sql, obj);
            }
            updateCacheInfoByPackageName(state, packageName);
            update(info.getUrl(), -1, -1, state);
            closeDb();
        }
    }
    
    /**
     * Closes the helper's connection. The database methods call this before returning.
     */
    public void closeDb() {
        dbHelper.close();
    }
    
    /** Removes the first cached entry with the given url.
     * @param url download url of the entry
     */
    public void cacheDelete(String url) {
        int index = 0;
        for (FileInfo info : sDataList) {
            if (info.getUrl().equals(url)) {
                break;
            }
            index++;
        }
        // index equals size when no url matched, so nothing is removed in that case.
        if (index < sDataList.size()) {
            sDataList.remove(index);
        }
    }
    
    /**
     * Deletes every row with this url, then the first matching cache entry, then notifies
     * listeners with state DOWNLOADREMOVE and -1 sizes.
     */
    public synchronized void delete(String url){
        SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
        sqliteDatabase.delete("download_info", "url=?", new String[]{url});  
        closeDb();
        cacheDelete(url);
        update(url, -1, -1, DBHelper.DOWNLOADREMOVE);
    }
	
    /**
     * Same count-based test as hasInfo, run against favorite_info by gameid.
     */
    public synchronized boolean isGameFavorite(int gameId){  
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        String sql = "select count(*)  from favorite_info where gameid=?";
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[]{Integer.toString(gameId)});
        cursor.moveToFirst();
        int count = cursor.getInt(0);                  
        cursor.close();          
        closeDb();                   
        return count == 0 ? false : true;     
    }
    
    /**
     * select * returns favorite_info columns in creation order. Index 0 (_id) is skipped, and
     * indexes 1 to 7 are gameid through package_name. favorite_info has no path, complete_size or
     * state columns, so the FileInfo gets an empty path, 0 and DOWNLOADREMOVE for them.
     */
    public synchronized List<FileInfo> getGameFavoriteList(){
        List<FileInfo> list = new ArrayList<FileInfo>();
        SQLiteDatabase sqliteDatabase = dbHelper.getReadableDatabase();
        String sql = "select * from favorite_info ";
        Cursor cursor = sqliteDatabase.rawQuery(sql, new String[] {});
        while (cursor.moveToNext()) {
            FileInfo tmp = new FileInfo(cursor.getInt(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), "",
                    cursor.getString(5), cursor.getInt(6), 0,
                    DBHelper.DOWNLOADREMOVE, cursor.getString(7));
            list.add(tmp);
        }
        cursor.close();
        closeDb();
        return list;
    }
    
    /**
     * Inserts only when no favorite row has this gameId, so repeated calls add nothing. Neither
     * the cache nor the listeners are involved.
     */
    public synchronized void addGameFavorite(FileInfo info){
        if (!isGameFavorite(info.getGameId())) {
            SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
            String sql = "insert into favorite_info(gameid,name,url,iconurl,detail,file_size,package_name) values (?,?,?,?,?,?,?)";
            Object obj[] = {info.getGameId(),info.getName(),info.getUrl(),info.getIconUrl(),info.getDetail(),info.getFileSize(),info.getPackageName()};
            sqliteDatabase.execSQL(sql,obj);
            closeDb();
        }
    }
    
    /**
     * Deletes every favorite row with this gameId. If no row matches, nothing changes.
     */
    public synchronized void removeGameFavorite(int gameId){
        SQLiteDatabase sqliteDatabase = dbHelper.getWritableDatabase();
        sqliteDatabase.delete("favorite_info", "gameid=?", new String[]{Integer.toString(gameId)});
        closeDb();
    }
	
	
}
