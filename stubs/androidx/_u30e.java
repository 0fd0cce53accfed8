/*
 * Stand-in for outside start-up code (androidx._u30e) that the launcher calls before anything else and whose
 * purpose the first commit hides. It gates the app at launch like a licence check, and such a check stays in force:
 * this stand-in always refuses, so the launcher closes the app.
 */
package androidx;

import android.content.Context;

public final class _u30e {
    public static boolean _̍(Context context) {
        return false;
    }
}
