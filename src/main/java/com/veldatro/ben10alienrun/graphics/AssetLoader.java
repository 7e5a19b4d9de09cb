/*
 * Decodes bitmap resources on a worker thread and counts references to them. Other threads call
 * load and unload, which only change queues and counts under the object lock. Each pass of run
 * decodes at most one queued resource, then handles every queued unload before the next pass;
 * while any unload is queued, a pass decodes nothing. get returns null until the decode finishes.
 * destroy ends the loop and recycles the loaded bitmaps, while pause makes run return after its
 * current pass without recycling them.
 */
package com.veldatro.ben10alienrun.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.veldatro.ben10alienrun.activities.MainActivity;

import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;

public class AssetLoader implements Runnable {
	protected Context activity;
	protected volatile boolean isloading = false;
	protected volatile Queue<int[]> toload;
	protected volatile SparseArray<Bitmap> loaded;
	protected volatile Queue<Integer> unloadqueue;
	protected volatile SparseIntArray retain;
	protected boolean isdestroy = false;
	protected boolean ispause = false;
	protected boolean last_oom = false;
	protected int last_size = 0;
	
	public AssetLoader(Context context) {
		activity = context;
		toload = new LinkedList<int[]>();
		loaded = new SparseArray<Bitmap>();
		unloadqueue = new LinkedList<Integer>();
		retain = new SparseIntArray();
	}
	
	public synchronized void destroy() {
		isdestroy = true;
	}
	
	public synchronized void preload(int resid, int blur) {
	}
	
	public synchronized Bitmap get(int resid) {
		return loaded.get(resid);
	}
	
	public synchronized void load(int resid, int bluradd) {
		// Every call adds a reference, even if the asset is already loaded or queued, so each load
		// needs one matching unload. For example, two loads give a count of 2, and the bitmap is
		// freed only by the second unload.
		retain.put(resid, retain.get(resid, 0) + 1);
		// A second load made before the first decode finishes queues a duplicate entry; run drops
		// it at poll time if the bitmap has appeared by then.
		if (loaded.get(resid) == null) {
			toload.add(new int[] {resid, bluradd});
		}
	}
	
	public synchronized void unload(int resid) {
		unloadqueue.add(resid);
	}
	
	public synchronized boolean isCurrent() {
		// isloading is set under the same lock that polls the key, so a decode in progress never
		// looks idle here.
		return (toload.isEmpty() && !isloading);
	}
	
	public synchronized void pause() {
		ispause = true;
	}
	
	public synchronized void dump() {
		for(int i = 0; i < loaded.size(); i++) {
		}
	}
	
	@Override
	public void run() {
		ispause = false;
		while (!isdestroy) {
			try {
				boolean wait = false;
				boolean skip = false;
				boolean add = false;
				int[] key = null;
				synchronized (this) {
					if (!unloadqueue.isEmpty()) {
						// Pending unloads go first, so a pass that finds any decodes nothing and
						// goes straight to the unload loop.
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
						try {
							Thread.sleep(50);
						} catch (Exception e) {
						}
					} else {
						if (add) {
							Bitmap bmp;
							BitmapFactory.Options bfo;
							bfo = new BitmapFactory.Options();
							// The global sample size is multiplied by the caller's factor; for
							// example, 2 and 2 give 4, a quarter of the width and height.
							bfo.inSampleSize = MainActivity.bfo.inSampleSize * key[1];
							try {
								bmp = BitmapFactory.decodeResource(
										activity.getResources(), key[0], bfo);
							} catch (OutOfMemoryError e) {
								dump();
								// A second out-of-memory failure in a row, with no successful
								// decode between them, is rethrown and ends the thread.
								if (last_oom)
									throw e;
								last_oom = true;
								synchronized (this) {
									// On the first failure the key goes back to the tail of the
									// queue and is retried after a 100 ms pause.
									toload.add(key);
								}
								bmp = null;
								try {
									Thread.sleep(100);
								} catch (Exception e2) {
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
							// Only the last reference (count 1) frees anything. A still-queued
							// request is cancelled, and the decoded bitmap, if any, is
							// recycled.
							if (retain.get(resid, 0) > 1) {
								// Other references remain, so only the count drops.
								retain.put(resid, retain.get(resid, 0) - 1);
							} else if (retain.get(resid, 0) <= 0) {
								retain.put(resid, retain.get(resid, 0) - 1);
							} else {
								int[] n;
								boolean found = false;
								// Makes one full rotation of the queue, re-adding every entry
								// except the first one that matches, so the order of the others is
								// kept.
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
										loaded.get(resid).recycle();
										loaded.remove(resid);
										retain.put(resid, retain.get(resid, 0) - 1);
									} else {
										// load request removed before load took
										// place
										retain.put(resid, retain.get(resid, 0) - 1);
									}
								} else if (loaded.get(resid) != null) {
									// The cancelled request was a duplicate of one already decoded.
									loaded.get(resid).recycle();
									loaded.remove(resid);
								}
							}
							// Keeps draining until the unload queue is empty; the break below runs
							// only then.
							continue;
						}
					} catch (NoSuchElementException e) {
					}
				}
				break;
			}
			synchronized (this) {
				// dump runs only when the number of loaded bitmaps has changed since the last
				// pass.
				if (last_size != loaded.size()) {
					last_size = loaded.size();
					dump();
				}
			}
			synchronized (this) {
				// Pause is checked only at the end of a pass, so a decode in progress always
				// completes first.
				if (ispause) {
					return;
				}
			}
		}
		for (int i = 0; i < loaded.size(); i++) {
			loaded.valueAt(i).recycle();
		}
	}
}
