/*
 * Holds one lazily created shared settings object whose cache size starts at 16*1024*1024 and can
 * be overwritten.
 */
package de.belvono.etit.sse.ginko;

public class CacheConfig {
	private CacheConfig(){}
	private static CacheConfig instance = null;
	public static CacheConfig getInstance(){
		if(instance == null ){
			instance = new CacheConfig();
		}
		return instance;
	}
	
	private int cacheSize = 16*1024*1024;
	public void setCacheSize(int cacheSize) {
		this.cacheSize = cacheSize;
	}
}
