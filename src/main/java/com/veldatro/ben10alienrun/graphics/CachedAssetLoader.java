/*
 * Extends AssetLoader with an LruCache that holds bitmaps which were preloaded or released, so a
 * later load can reuse them without decoding again. preload only queues a request. run decodes one
 * preload into the cache on each pass when no regular load is waiting. When a load finds its
 * resource in the cache, the bitmap moves from the cache into loaded. On the last unload, the
 * bitmap moves from loaded back into the cache instead of being recycled. The worker runs at
 * background thread priority.
 */
package com.veldatro.ben10alienrun.graphics;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.LruCache;

import com.veldatro.ben10alienrun.activities.MainActivity;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

public class CachedAssetLoader extends AssetLoader {
	private volatile Queue<int[]> cacheload;
	private volatile LruCache<Integer, Bitmap> cache;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public CachedAssetLoader(Context context) {
		super(context);
		cacheload = new LinkedList<int[]>();
		// sizeOf is not overridden, so the limit is 30 bitmaps whatever their size; evicted
		// bitmaps are not recycled here.
		cache = new LruCache<Integer, Bitmap>(30);
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public synchronized void dump() {
		for(int i = 0; i < loaded.size(); i++) {
		}
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public synchronized void preload(int resid, int blur) {
		cacheload.add(new int[] {resid, blur});
	}
	
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		ispause = false;
		while (!isdestroy) {
			try {
				boolean wait = false;
				boolean skip = false;
				boolean add = false;
				int[] key = null;
				synchronized (this) {
					if (!unloadqueue.isEmpty()) {
						skip = true;
					} else if (toload.isEmpty()) {
						wait = true;
					} else {
						isloading = true;
						key = toload.poll();
						if (loaded.get(key[0]) == null)
							add = true;
					}
				}
				if (!skip) {
					if (wait) {
						// when idle, decode a preload request into the cache
						int[] cachekey;
						synchronized (this) {
							cachekey = cacheload.poll();
						}
						// An empty preload queue, or a resource that is already cached or loaded,
						// falls through to the idle sleep.
						if(cachekey != null && cache.get(cachekey[0]) == null && loaded.get(cachekey[0]) == null) {
							BitmapFactory.Options cbfo = new BitmapFactory.Options();
							cbfo.inSampleSize = MainActivity.bfo.inSampleSize * cachekey[1];
							try {
							Bitmap b = BitmapFactory.decodeResource(
									activity.getResources(), cachekey[0], cbfo);
							cache.put(cachekey[0], b);
							} catch(OutOfMemoryError e) {
								
							}
						} else {
							try {
								Thread.sleep(50);
							} catch (Exception e) {
							}
						}
					} else {
						if (add) {
							Bitmap bmp;
							BitmapFactory.Options bfo;
							bfo = new BitmapFactory.Options();
							bfo.inSampleSize = MainActivity.bfo.inSampleSize * key[1];
							if(cache.get(key[0]) != null) {
								bmp = cache.get(key[0]);
								// Taking the bitmap out of the cache makes loaded its only holder,
								// so a later cache eviction cannot touch a bitmap in use.
								cache.remove(key[0]);
							} else {
								try {
									bmp = BitmapFactory.decodeResource(
											activity.getResources(), key[0], bfo);
								} catch (OutOfMemoryError e) {
									dump();
									if (last_oom)
										throw e;
									last_oom = true;
									synchronized (this) {
										toload.add(key);
									}
									bmp = null;
									try {
										Thread.sleep(100);
									} catch (Exception e2) {
									}
								}
							}
							
							synchronized (this) {
								if (bmp != null) {
									loaded.append(key[0], bmp);
									last_oom = false;
								}
							}
						}
					}
				}
			} catch (NoSuchElementException e) {
			}
			isloading = false;
			// handle every pending unload request before going on
			while (true) {
				synchronized (this) {
					try {
						if (!unloadqueue.isEmpty()) {
							int resid = unloadqueue.poll();
							if (retain.get(resid, 0) > 1) {
								retain.put(resid, retain.get(resid, 0) - 1);
							} else if (retain.get(resid, 0) <= 0) {
								retain.put(resid, retain.get(resid, 0) - 1);
							} else {
								int[] n;
								boolean found = false;
								for (int i = 0; i < toload.size(); i++) {
									n = toload.poll();
									if (n[0] == resid && !found) {
										found = true;
										retain.put(resid, retain.get(resid, 0) - 1);
									} else {
										toload.add(n);
									}
								}
								if (!found) {
									if (loaded.get(resid) != null) {
										// The last reference parks the bitmap in the cache rather
										// than recycling it. If a queued request was cancelled
										// instead, any decoded bitmap stays in loaded.
										cache.put(resid, loaded.get(resid));
										loaded.remove(resid);
										retain.put(resid, retain.get(resid, 0) - 1);
									} else {
										// load request removed before load took
										// place
										retain.put(resid, retain.get(resid, 0) - 1);
									}
								}
							}
							continue;
						}
					} catch (NoSuchElementException e) {
					}
				}
				break;
			}
			synchronized (this) {
				if (last_size != loaded.size()) {
					last_size = loaded.size();
					dump();
				}
			}
			synchronized (this) {
				if (ispause) {
					return;
				}
			}
		}
		// Only bitmaps in loaded are recycled on destroy; cached ones are left in the cache.
		for (int i = 0; i < loaded.size(); i++) {
			loaded.valueAt(i).recycle();
		}
	}
}
