// Stand-in for AHBottomNavigation (com.aurelhubert:ahbottomnavigation), whose only build here is
// for the old support library: only what the app calls.
package com.aurelhubert.ahbottomnavigation;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;

/** Turns a menu resource into bar items, one per menu entry, in menu order. */
public class AHBottomNavigationAdapter {
    private final Menu menu;

    public AHBottomNavigationAdapter(Activity activity, int menuRes) {
        menu = new PopupMenu(activity, null).getMenu();
        activity.getMenuInflater().inflate(menuRes, menu);
    }

    /**
     * Adds an item with the entry's title and icon for each menu entry.
     *
     * @param colors per-entry colours for a colored bar, or null
     */
    public void setupWithBottomNavigation(AHBottomNavigation bottomNavigation, int[] colors) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem entry = menu.getItem(i);
            int color = colors != null && i < colors.length ? colors[i] : 0;
            String title = entry.getTitle() == null ? "" : entry.getTitle().toString();
            bottomNavigation.addItem(new AHBottomNavigationItem(title, entry.getIcon(), color));
        }
    }
}
