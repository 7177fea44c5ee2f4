// Stand-in for ML Kit (vision common): the image to analyse, under the minified name a
// (a(bitmap, rotation): from a bitmap).
package d.b.c.a.a;

import android.graphics.Bitmap;

public class a {
    final Bitmap bitmap;
    final int rotationDegrees;

    private a(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    /**
     * Any rotation is accepted; ML Kit rejects all but 0, 90, 180 and 270.
     */
    public static a a(Bitmap bitmap, int rotationDegrees) {
        return new a(bitmap, rotationDegrees);
    }
}
