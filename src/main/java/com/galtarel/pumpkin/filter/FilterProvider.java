/*
 * Lazily creates one DefaultImageFilter while ENABLED is true and returns that same cached
 * instance on every later call, otherwise null.
 */
package com.galtarel.pumpkin.filter;

public class FilterProvider {
    private static final Boolean ENABLED  = true;
    private static ImageFilter  instance = null;

    public static synchronized ImageFilter getInstance() {
        if (instance != null)
            return instance;

        if (ENABLED)
            instance = new DefaultImageFilter();

        return instance;
    }
}
