// Stand-in for the Facebook SDK CallbackManager (sign-in service, served only as an AAR). The
// stand-in's logins answer at once, so no activity result is ever theirs.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    private CallbackManager() {
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
