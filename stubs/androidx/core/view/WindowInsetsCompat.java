// Replacement for AndroidX WindowInsetsCompat (served only as an AAR): wraps the framework's
// WindowInsets.
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

import java.util.Objects;

public final class WindowInsetsCompat {
    public static final WindowInsetsCompat CONSUMED = new WindowInsetsCompat(WindowInsets.CONSUMED);

    private final WindowInsets insets;

    WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    /**
     * Package-private in this stub, whereas AndroidX makes toWindowInsets public.
     */
    WindowInsets toWindowInsets() {
        return insets;
    }

    public Insets getInsets(int typeMask) {
        android.graphics.Insets i = insets.getInsets(typeMask);
        return Insets.of(i.left, i.top, i.right, i.bottom);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WindowInsetsCompat && Objects.equals(insets, ((WindowInsetsCompat) o).insets);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(insets);
    }

    @Override
    public String toString() {
        return String.valueOf(insets);
    }

    public static final class Type {
        private Type() {
        }

        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }

        public static int displayCutout() {
            return WindowInsets.Type.displayCutout();
        }

        public static int ime() {
            return WindowInsets.Type.ime();
        }
    }
}
