package com.tordemex.popup;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Wraps a PopupWindow that closes on a touch outside it. Subclasses set the content view, call
 * preShow and then place the window themselves.
 */
public class BasePopup {
    protected Context context;
    protected PopupWindow window;
    protected WindowManager windowManager;
    private View rootView;

    public BasePopup(Context context) {
        this.context = context;
        window = new PopupWindow(context);
        window.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    window.dismiss();
                    return true;
                }
                return false;
            }
        });
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void setContentView(View root) {
        rootView = root;
        window.setContentView(root);
    }

    /**
     * Prepares the window before it is shown: content, a transparent background (needed for
     * outside touches to reach the window), wrap-content size, touchable and focusable.
     */
    protected void preShow() {
        if (rootView == null) {
            throw new IllegalStateException("setContentView was not called");
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        window.setContentView(rootView);
    }

    public void dismiss() {
        window.dismiss();
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        window.setOnDismissListener(listener);
    }
}
