/*
 * Keeps recently used GIF drawables by URL in one shared least-recently-used map of at most 50
 * soft references, and can stop or restart all of them together. urlQueue mirrors the map's keys
 * so pause and resume can walk them. putGif, eviction and clearAll keep the two in step. The
 * paused flag makes a GIF added while paused stop at once.
 */
package com.baidu.hi.image;

import android.annotation.SuppressLint;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.droidsonroids.gif.GifDrawable;

public class GifDrawableCache {

	private static final int CAPACITY = 50;
	
	private final AtomicBoolean paused = new AtomicBoolean(false);
	
	final Queue<String> urlQueue = new ConcurrentLinkedQueue<String>();
	
	/**
	 * Access order is on, so get moves an entry to the newest end. After the put that makes the
	 * size 51, the least recently used entry is dropped, and its URL is dropped from urlQueue.
	 */
	private final Map<String, SoftReference<GifDrawable>> cache = Collections.synchronizedMap(new LinkedHashMap<String, SoftReference<GifDrawable>>(CAPACITY, 0.75f, true){

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, SoftReference<GifDrawable>> eldest) {
			if(size() > CAPACITY){
				urlQueue.remove(eldest.getKey());
				return true;
			}
			return false;
		}
		
	});

	
	private static volatile GifDrawableCache instance;
	
	public static GifDrawableCache getInstance(){
		if(instance == null){
			synchronized (GifDrawableCache.class) {
				if(instance == null){
					instance = new GifDrawableCache();
				}
			}
		}
		return instance;
	}

	private GifDrawableCache(){}
	
	public GifDrawable getGif(String url){
		synchronized (GifDrawableCache.class) {
			SoftReference<GifDrawable> reference  = cache.get(url);
			if(reference != null){
				GifDrawable gif = reference.get();
				// A cleared or recycled drawable counts as a miss.
				if(gif != null && !gif.isRecycled()){
					return gif;
				}
			}
			return null;
		}
	}
	
	public void putGif(String url, GifDrawable gif){
		if(gif == null){
			return;
		}
		// Removing the URL first moves a re-added URL to the tail, so the queue never holds it
		// twice.
		urlQueue.remove(url);
		urlQueue.add(url);
		cache.put(url, new SoftReference<GifDrawable>(gif));
		if(paused.get() && gif.isRunning()){
			gif.stop();
		}
	}
	
	public void clearAll(){
		urlQueue.clear();
		cache.clear();
	}
	
	@SuppressLint("NewApi")
	public void pause(){
		paused.set(true);
	    for (String url : urlQueue) {
	    	GifDrawable gif = getGif(url);
	    	if(gif != null){
	    		gif.stop();
	    	}
	    }
	}
	
	@SuppressLint("NewApi")
	public void resume(){
		paused.set(false);
		 for (String url : urlQueue) {
		   GifDrawable gif = getGif(url);
		   if(gif != null){
			   gif.start();
		   }
		 }
	}
}
