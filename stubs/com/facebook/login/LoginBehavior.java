// Stand-in for the Facebook login behaviour (sign-in service, served only as an AAR).
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
