/*
 * Keeps API response bodies in process-wide static maps keyed by request path plus parameters,
 * with a second map of store times so entries expire after four hours. setCache always stores, but
 * getCache only answers while caching is enabled, and it starts disabled. Both build the key the
 * same way, so lookups need the same path and parameter order that was used when storing.
 */
package cn.ixvivex.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApiCache {

	private static Map<String, String> sCache = new HashMap<String, String>();
	private static Map<String, Long> sCacheTime = new HashMap<String, Long>();	
	/**
	 * Four hours in milliseconds, which is 14,400,000.
	 */
	private static final long CACHETIME = 4 * 60 * 60 * 1000;
	private static boolean sEnableCache = false;
	private static final String[] noCachePath = {"test_no_cache/",};
	
	public static void enableCache(){
		sEnableCache = true;
	}
	
	public static void disableCache(){
		sEnableCache = false;
	}
	
	public static String getCache(String path, String... keyValues) {
		String cached = null;
		if (sEnableCache) {
			// Paths containing a listed fragment are never served from the cache, although
			// setCache still stores them.
			for (int i = 0; i < noCachePath.length; i++) {
				if (path.contains(noCachePath[i]))
					return cached;
			}
			StringBuffer buf = new StringBuffer(path);
			if (keyValues != null) {
				for (int i = 0; i < keyValues.length; i++) {
					// Skips call_id and the value after it. For example, path "a/" with
					// ("id","3","call_id","99") gives the key "a/id3", so calls that differ only
					// in call_id share one entry.
					if ("call_id".equals(keyValues[i])) {
						i ++;
					}
					else
						buf.append(keyValues[i]);
				}
			}
			String key = buf.toString();
			cached = sCache.get(key);
			if(sCacheTime.containsKey(key)){
				long currentTime =System.currentTimeMillis();
				long cachedTime = sCacheTime.get(buf.toString());
				// Expired entries are removed from both maps when they are read.
				if(currentTime - cachedTime > CACHETIME){
					sCache.remove(key);
					sCacheTime.remove(key);
					return null;
				}
			}
		}
		return cached;
	}
	
	public static void setCache(String body, String path, String... keyValues) {
		StringBuffer buf = new StringBuffer(path);
		if (keyValues != null) {	
			for (int i = 0; i < keyValues.length; i++) {
				if ("call_id".equals(keyValues[i])) {
					i ++;
				}
				else
					buf.append(keyValues[i]);
			}
		}
		sCache.put(buf.toString(), body);
		long currentTime = System.currentTimeMillis();
		sCacheTime.put(buf.toString(), currentTime);
	}

	/**
	 * 删除路径为path的cache
	 * @param path
	 */
	public static void clearCache(String path){
		// Keys are collected first because removing from sCache while iterating its entry set
		// would throw ConcurrentModificationException.
		List<String> keys = new ArrayList<String>();
		for(Map.Entry<String, String> entry : sCache.entrySet()){
			String key = entry.getKey();
			if(key.startsWith(path))
				keys.add(key);
		}
		for(String key:keys){
			sCache.remove(key);
			sCacheTime.remove(key);
		}
	}
	
	public static void clearCache(){
		sCache.clear();
		sCacheTime.clear();
	}
}
