// Stand-in for AHBottomNavigation (com.aurelhubert:ahbottomnavigation), whose only build here is
// for the old support library: only what the app calls.
package com.aurelhubert.ahbottomnavigation;

import android.graphics.drawable.Drawable;

/** One entry of the bar: title, icon, and the bar colour used while it is selected if colored. */
public class AHBottomNavigationItem {
    private final String title;
    private final Drawable drawable;
    private final int color;

    public AHBottomNavigationItem(String title, Drawable drawable) {
        this(title, drawable, 0);
    }

    public AHBottomNavigationItem(String title, Drawable drawable, int color) {
        this.title = title;
        this.drawable = drawable;
        this.color = color;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public int getColor() {
        return color;
    }
}
