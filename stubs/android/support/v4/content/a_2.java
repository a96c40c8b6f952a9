package android.support.v4.content;

import android.content.Context;

/** Stand-in for the support library's ContextCompat under its obfuscated name: Context.checkSelfPermission. */
public class a_2 {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
