// Stand-in for ML Kit face detection: a detected face, under the minified name a (a: its bounds).
package d.b.c.a.b;

import android.graphics.Rect;

public class a {
    private final Rect boundingBox;

    public a(Rect boundingBox) {
        this.boundingBox = boundingBox;
    }

    public Rect a() {
        return boundingBox;
    }
}
