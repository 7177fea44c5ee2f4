// Stand-in for Anko: its toast helpers under the minified name a (a: by string resource, b: by text).
package org.jetbrains.anko;

import android.content.Context;
import android.widget.Toast;

public class a {
    public static Toast a(Context context, int message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }

    public static Toast b(Context context, CharSequence message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.show();
        return toast;
    }
}
