// Stand-in for ML Kit face detection: the detector, under the minified name c_2 (a: the client,
// A: process an image). Detection is an engine not rebuilt here: it finds no faces.
package d.b.c.a.b;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

public class c_2 {
    public static c_2 a() {
        return new c_2();
    }

    public Result A(d.b.c.a.a.a image) {
        return new Result(new ArrayList<>());
    }

    /** The detection's outcome (f: on success, d: on failure). */
    public static class Result {
        private final List<a> faces;

        Result(List<a> faces) {
            this.faces = faces;
        }

        public Result f(OnSuccessListener<List<a>> listener) {
            // Calls back at once on the caller's thread; a real Task calls back later, on the main
            // thread.
            listener.onSuccess(faces);
            return this;
        }

        public Result d(OnFailureListener listener) {
            return this;
        }
    }
}
