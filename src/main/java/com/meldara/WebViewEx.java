/*
 * WebView that reports the action code of each touch event to an optional callback and then passes
 * the event on to the normal WebView handling, so a listener can react to touches without
 * consuming them.
 */
package com.meldara;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

public class WebViewEx extends WebView {
    public static interface TouchEventCallback {

        public void onAction(int action);
    }

    private TouchEventCallback touchCallback;

    public WebViewEx(Context context) {
        super(context);
    }

    public WebViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no callback set, touches go straight to the WebView.
        if(touchCallback != null) {
            touchCallback.onAction(ev.getAction());
        }
        return super.onTouchEvent(ev);
    }

    public void setTouchEventCallback(TouchEventCallback callback) {
        this.touchCallback =callback;
    }
}
