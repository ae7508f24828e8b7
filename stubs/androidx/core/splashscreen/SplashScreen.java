// Stand-in for AndroidX SplashScreen (served only as an AAR): the system splash belongs to the
// device, so installing it changes nothing here.
package androidx.core.splashscreen;

import android.app.Activity;

public final class SplashScreen {
    private SplashScreen() {
    }

    public static SplashScreen installSplashScreen(Activity activity) {
        return new SplashScreen();
    }
}
