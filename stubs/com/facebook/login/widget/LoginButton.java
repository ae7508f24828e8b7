// Stand-in for the Facebook LoginButton (sign-in service, served only as an AAR): a Button whose
// click runs the caller's listener, then logs in through LoginManager.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private OnClickListener externalListener;
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(v -> {
            if (externalListener != null) {
                externalListener.onClick(v);
            }
            if (callback != null) {
                LoginManager.getInstance().logIn(callback);
            }
        });
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        externalListener = listener;
    }

    /**
     * Ignored here, unlike the SDK, which requests these permissions at login.
     */
    public void setPermissions(String... permissions) {
    }

    public void setLoginBehavior(LoginBehavior loginBehavior) {
    }

    /**
     * The callback manager is ignored; the login answers this callback directly.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
