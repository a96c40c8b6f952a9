package android.support.v4.view;

import android.view.MenuItem;
import android.view.View;

/** Stand-in for the support library's MenuItemCompat under its obfuscated name: MenuItem.setActionView. */
public class m {
    public static MenuItem b(MenuItem item, int resId) {
        return item.setActionView(resId);
    }

    public static MenuItem a(MenuItem item, View view) {
        return item.setActionView(view);
    }
}
