// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.l.a_2 is
// Assertions.
package com.google.android.b.l;

public final class a_2 {

    private a_2() {
    }

    /** Returns the reference, throwing NullPointerException when it is null. */
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /** Throws IllegalStateException when the expression is false. */
    public static void b(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }
}
