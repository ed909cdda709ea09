// The app's own code, which the shrinker (R8) moved out as an unboxed-enum values helper under the
// name androidx.concurrent.futures.b_2: the values() of the UI message enum, kept as {1..n}. It is no
// AndroidX class. n covers every message code posted through SessionController.postMessage (1..76).
package androidx.concurrent.futures;

import androidx.fragment.app.z1;

public final class b_2 {

    public static int[] _values() {
        return z1.b(76);
    }
}
