/*
 * Holds a single shared instance that owns a MediaCacheManager and the next item to show.
 * Constructing one registers it for getInstance, and release clears it.
 */
package com.samsung.srjo.redemption.fragments;

import com.samsung.srjo.redemption.model.BaseItem;

public class CachedMediaItems {
	private static CachedMediaItems sInstance;
	private final MediaCacheManager cacheManager;
	private BaseItem nextItem;
	
	CachedMediaItems(){
		this(new MediaCacheManager());
	}
	
	private CachedMediaItems(MediaCacheManager mediaCacheManager) {
		cacheManager = mediaCacheManager;
		// getInstance returns null until a constructor has run and again after release.
		sInstance = this;
	}
	
	public static CachedMediaItems getInstance(){
		return sInstance;
	}
	
	public MediaCacheManager getCacheManager() {
		return cacheManager;
	}
	
	public BaseItem getNextItem() {
		return nextItem;
	}
	
	/**
	 * Returns this so the call can be chained.
	 */
	CachedMediaItems setNextItem(BaseItem nextItem) {
		this.nextItem = nextItem;
		return this;
	}
	
	public void release(){
		sInstance = null;
		cacheManager.release();
		nextItem = null;
	}
	
}
