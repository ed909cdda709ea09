// The shrinker's (R8) unboxed-enum helper for the app's own enums, moved out under the name
// androidx.fragment.app.z1. It is no AndroidX class: an enum constant is kept as its ordinal + 1.
package androidx.fragment.app;

public final class z1 {

    /** The ordinal of an unboxed enum value (value - 1). */
    public static int a(int value) {
        return value - 1;
    }

    /** The values() of an unboxed enum with n constants: {1..n}. */
    public static int[] b(int n) {
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
