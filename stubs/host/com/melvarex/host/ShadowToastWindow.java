/*
 * Stand-in for the device's toast window (the host's part that Robolectric lacks: its own ShadowToast
 * records toasts but gives a text toast no view and shows nothing). As on a device for an app that
 * targets an SDK before 30, a text toast gets a view holding its text, and show() puts that view in a
 * window of its own for the toast's time on screen (2 s short, 3.5 s long, as the system keeps it),
 * then takes it away; cancel() takes it away at once. View.isShown() thus tells whether the toast is
 * on screen. Toasts are still recorded as Robolectric's ShadowToast records them. Registered in
 * src/test/resources/robolectric.properties (shadows=...).
 */
package com.melvarex.host;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowToastWindow extends ShadowToast {

    private static final int SHORT_MILLIS = 2000;
    private static final int LONG_MILLIS = 3500;

    @Implementation
    protected static Toast makeText(Context context, int resId, int duration) {
        // getString drops any styling of the resource text, whereas Toast.makeText takes it with
        // getText and keeps its spans.
        return makeText(context, context.getString(resId), duration);
    }

    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        TextView message = new TextView(context);
        message.setText(text);
        toast.setView(message);
        return toast;
    }

    @Override
    @Implementation
    protected void show() {
        super.show();
        final View view = getView();
        if (view == null) {
            return;
        }
        final WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        final Handler main = new Handler(Looper.getMainLooper());
        // Every toast gets its own window as soon as the looper runs, so toasts overlap, whereas
        // the system queues toasts and shows one at a time.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (view.getParent() != null || isCancelled()) {
                    return;
                }
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                windows.addView(view, params);
                main.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        hide(view, windows);
                    }
                }, getDuration() == Toast.LENGTH_LONG ? LONG_MILLIS : SHORT_MILLIS);
            }
        });
    }

    @Override
    @Implementation
    protected void cancel() {
        super.cancel();
        if (getView() != null) {
            hide(getView(), (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        }
    }

    private static void hide(View view, WindowManager windows) {
        if (view.getParent() != null) {
            windows.removeViewImmediate(view);
        }
    }
}
