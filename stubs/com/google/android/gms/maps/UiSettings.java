/* Stand-in for Google Maps' UiSettings: keeps the two flags the app sets. */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean flagA, flagB;

    public void a(boolean enabled) {
        flagA = enabled;
    }

    public void b(boolean enabled) {
        flagB = enabled;
    }
}
