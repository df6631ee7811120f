/*
 * Caches bitmaps by string key in a synchronized, access-ordered map and keeps a running total of
 * their pixel bytes. put adds the new size, first subtracting any entry it replaces, then trims
 * from the least recently used end until the total fits; get also counts as a use. The limit is a
 * quarter of the runtime's maximum heap.
 */
package com.galtarel.pumpkin;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BitmapLruCache {
    /**
     * The true argument orders iteration from least to most recently accessed, which is the order
     * trimToSize evicts in.
     */
    private Map<String, Bitmap> cache = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
    private long currentSize = 0, maxSize = 1000000L;

    public  BitmapLruCache() {
        setMaxSize(Runtime.getRuntime().maxMemory()/4);
    }

    /**
     * With a 100-byte limit and entries of 60, 50 and 40 bytes in that order, removing the 60
     * leaves 90 and the loop stops.
     */
    private void trimToSize() {
        if (currentSize > maxSize) {
            Iterator<Map.Entry<String, Bitmap>> iter = cache.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Bitmap> entry = iter.next();
                currentSize -= sizeOf(entry.getValue());
                iter.remove();
                if (currentSize <= maxSize) break;
            }
        }
    }
    public void evictAll(){
        try {
            cache.clear();
            currentSize = 0;
        }
        catch(NullPointerException e){
            e.printStackTrace();
            return;
        }


    }
    public Bitmap get(String id) {
        try {
            if (!cache.containsKey(id))
                return null;
            //the map is access-ordered, so reading marks the entry as most recently used
            return cache.get(id);
        }
        catch(NullPointerException e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Row bytes times height gives the pixel buffer size; a null bitmap counts as 0.
     */
    long sizeOf(Bitmap value) {
        if(value==null) return 0;
        else
            return value.getRowBytes() * value.getHeight();
    }

    public void put(String id, Bitmap bitmap) {
        try{
            // Subtracting the old value first keeps a replaced key from being counted twice.
            if (cache.containsKey(id))
                currentSize -= sizeOf(cache.get(id));
            cache.put(id, bitmap);
            currentSize += sizeOf(bitmap);
            trimToSize();
        }

        catch(Throwable th){
            th.printStackTrace();
        }
    }
    public void setMaxSize(long size){
        maxSize = size;
    }

}
