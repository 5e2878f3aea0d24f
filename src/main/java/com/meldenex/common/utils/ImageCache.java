/*
 * Keeps decoded bitmaps in memory under string ids, in one LRU cache shared by all ImageCache
 * instances. The first constructor call creates that cache under a class lock, sized in bytes to
 * half the app's memory class; later instances reuse it and ignore their context. Entries are
 * timestamped on insert and dropped when read more than an hour later. Each entry weighs its
 * bitmap's byte size.
 */
package com.meldenex.common.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import androidx.collection.LruCache;

import java.util.Locale;
import java.util.logging.Logger;

public final class ImageCache {
	private static final Logger LOG = Logger.getLogger(ImageCache.class.getName());

	/* default time to expire an image */
	private static final long EXPIRE_MILLIS = 60 * 60 * 1000;

	private static CacheImpl cache = null;

	/**
	 * ctor.
	 *
	 */
	public ImageCache(Context context) {
		synchronized (ImageCache.class) {
			if (cache == null) {
				final ActivityManager am = (ActivityManager) context.getSystemService(android.content.Context.ACTIVITY_SERVICE);

				final float memoryClass = am.getMemoryClass();
                /* use 50% of cache memory */
                final float memoryCapacityInMB = memoryClass / 2;


				cache = new CacheImpl((int) (memoryCapacityInMB * 1024 * 1024));
			}
		}
	}


    /**
     * return the bitmap for the given image id, null if not found
     */
    public Bitmap getBitmap(final String imageId) {

        if (null == imageId) {
            return null;
        }

        final ImageCache.CacheEntryValue value = cache.get(imageId);
        if (null == value) {
            return null;
        }

        return value.image;
    }


    /**
     * put a bitmap to the cache with a unique image id.
     */
    public void putBitmap(final String imageId, final Bitmap bitmap) {
        if (null == imageId) {
            return;
        }

        // A null id is ignored, while a null bitmap throws IllegalArgumentException.
        if (bitmap == null) {
            throw new IllegalArgumentException("imageId, imgOpt and/or image argument is null");
        }
        final CacheEntryValue value = new CacheEntryValue(bitmap, System.currentTimeMillis());
        // Putting an existing id replaces the entry and restarts its one-hour lifetime.
        cache.put(imageId, value);
    }

    /**
	 * flush all elements in the cache.
	 */
	public void flush() {
		synchronized (cache) {
			cache.evictAll();
		}
	}

	/**
	 * trim the cache to the half of its size.
	 */
	public void trimToHalf() {
		synchronized (cache) {
			cache.trimToHalf();
		}
	}

	private static class CacheImpl {
		private final LruCache<String, ImageCache.CacheEntryValue> lru;

		public CacheImpl(final int capacityInBytes) {
			LOG.info(String.format(Locale.US, "Creating image (in memory) cache with capacity %.1f MiB", capacityInBytes / (1024.0f * 1024.0f)));
			this.lru = new LruCache<String, ImageCache.CacheEntryValue>(capacityInBytes) {
				@Override
				protected int sizeOf(final String imgId, final ImageCache.CacheEntryValue value) {
					return value.getSize();
				}
			};

		}


		/**
		 * get the value for the given image id
		 * 
		 * @param imageId
		 * @return image data
		 */
		public ImageCache.CacheEntryValue get(final String imageId) {
			final ImageCache.CacheEntryValue value = this.lru.get(imageId);
			if (null == value) {
				return null;
			}

			/* check if the entry is expired */
			if (value.timestamp + EXPIRE_MILLIS < System.currentTimeMillis()) {
				remove(imageId);
				return null;
			}

			return value;
		}


		public ImageCache.CacheEntryValue put(final String imageId, final ImageCache.CacheEntryValue value) {
			return this.lru.put(imageId, value);
		}


		public ImageCache.CacheEntryValue remove(final String imageId) {
			return this.lru.remove(imageId);
		}


		public void evictAll() {
			this.lru.evictAll();
		}


		public void trimToHalf() {
			// Shrinks the contents, not the limit: with a 128 MiB maximum, least recently used
			// entries are removed until at most 64 MiB remain, and later puts can grow back to 128
			// MiB.
			final int size = this.lru.maxSize() / 2;
            this.lru.trimToSize(size);
		}
	}

    private static class CacheEntryValue {
        private final long timestamp;
        private final Bitmap image;


        public CacheEntryValue(final Bitmap image, final long timestamp) {
            this.timestamp = timestamp;
            this.image = image;
        }

        public int getSize() {
            // Before KitKat the byte count is used; from KitKat on, the allocation size is used,
            // which can be larger for reused bitmaps.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return image.getByteCount();
            } else {
                return image.getAllocationByteCount();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString() {
            return "CacheEntryValue{" +
                    "imageSize=" + image.getWidth() + "x" + image.getHeight() +
                    ", imageSize(kB)=" + (float) Math.floor(10 * getSize() / 1024.0f + 0.5f) / 10.0f +
                    ", timestamp=" + timestamp +
                    '}';
        }

    }
}
