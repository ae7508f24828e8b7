// Stand-in for the Google sign-in button (sign-in service, served only as an AAR): a FrameLayout
// holding one Button; its clicks reach the listener set on this view.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.FrameLayout;

public class SignInButton extends FrameLayout {
    public static final int SIZE_WIDE = 1;
    public static final int COLOR_AUTO = 2;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        Button button = new Button(context);
        button.setText("Sign in with Google");
        button.setOnClickListener(v -> performClick());
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setSize(int buttonSize) {
    }

    public void setColorScheme(int colorScheme) {
    }
}
