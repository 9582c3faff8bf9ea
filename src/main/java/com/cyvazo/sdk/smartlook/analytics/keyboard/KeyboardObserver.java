package com.cyvazo.sdk.smartlook.analytics.keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.cyvazo.sdk.smartlook.analytics.recording.capture.ViewUtils;
import com.cyvazo.sdk.smartlook.analytics.recording.event.ViewFrame;

import java.lang.ref.WeakReference;

/**
 * Static-only holder that tracks one global layout listener at a time and reports keyboard show
 * and hide transitions to a KeyboardListener.
 */
public abstract class KeyboardObserver {

    /**
     * Held weakly; while the listener is registered, the view tree observer keeps it reachable.
     */
    private static WeakReference<ViewTreeObserver.OnGlobalLayoutListener> listenerRef = null;
    private static ViewFrame lastKeyboardFrame;

    private KeyboardObserver() {
    }

    /**
     * Starts observing keyboard changes inside the provided {@link Activity}
     *
     * @param activity         instance of an {@link Activity} to be observed for keyboard presence
     * @param keyboardListener instance of {@link KeyboardListener} which will be notified about
     *                         keyboard changes
     * @return error code indicating errors during method execution or 0 if no error occured
     */
    public static int startObserving(Activity activity, KeyboardListener keyboardListener) {
        // Return codes: 1 no activity, 2 unsupported soft input mode, 3 no content view, 0
        // listener registered.
        if (activity == null) {
            return 1; // ERROR
        }

        WindowManager.LayoutParams windowAttrs = activity.getWindow().getAttributes();

        // Only activities with an adjust-resize, unspecified or forward-navigation soft input mode are observed;
        // the adjust bits are compared apart from the state and forward-navigation bits

        int adjustMode = windowAttrs.softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;

        if (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE != adjustMode &&
                adjustMode != 0 &&
                WindowManager.LayoutParams.SOFT_INPUT_IS_FORWARD_NAVIGATION != windowAttrs.softInputMode) {
            return 2;
        }

        View activityContentView = ViewUtils.getContentView(activity);

        if (activityContentView == null) {
            return 3;
        }

        ViewTreeObserver.OnGlobalLayoutListener layoutListener = createLayoutListener(keyboardListener, activityContentView);

        activityContentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        // Only the latest listener is tracked, so stopObserving removes only the one from the most
        // recent successful start.
        listenerRef = new WeakReference<>(layoutListener);

        return 0;
    }

    /**
     * Stops observing keyboard changes inside the provided {@link Activity}
     *
     * @param activity instance of an {@link Activity} to be observed for keyboard presence
     */
    public static void stopObserving(Activity activity) {
        if (listenerRef == null) {
            return;
        }

        ViewTreeObserver.OnGlobalLayoutListener layoutListener = listenerRef.get();

        View activityContentView = ViewUtils.getContentView(activity);
        if (activityContentView != null) {
            activityContentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }

        // Clearing and nulling the reference makes a repeated stopObserving call return early.
        listenerRef.clear();
        listenerRef = null;
    }

    @NonNull
    private static ViewTreeObserver.OnGlobalLayoutListener createLayoutListener(
            final KeyboardListener keyboardListener,
            final View activityContentView
    ) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            private final Rect frame = new Rect();
            // Starts as hidden, so a first layout pass with no keyboard reports nothing.
            private boolean keyboardVisible = false;

            @Override
            public final void onGlobalLayout() {
                activityContentView.getWindowVisibleDisplayFrame(frame);

                // Example: root height 2000, visible frame height 1200; 800 hidden pixels exceed
                // 300 (15 %), so the keyboard counts as visible.
                int screenHeight = activityContentView.getRootView().getHeight();

                // The keyboard counts as visible when it hides more than 15 % of the root view

                boolean keyboardVisible = screenHeight - frame.height() > (screenHeight * 0.15);

                // Only state changes are reported; repeated layout passes with the same state stay
                // silent.
                if (keyboardVisible == this.keyboardVisible) {
                    return;
                }
                else {
                    this.keyboardVisible = keyboardVisible;
                }

                keyboardListener.onKeyboardChanged(
                        visibilityAction(keyboardVisible),
                        computeKeyboardFrame(screenHeight, frame, keyboardVisible)
                );
            }
        };
    }

    /**
     * The keyboard occupies the area from the bottom of the visible frame to the bottom of the
     * root view. Example: bottom 1200, root height 2000 gives y 1200 and height 800. A hide reuses
     * the last frame shown.
     */
    private static ViewFrame computeKeyboardFrame(
            int screenHeight,
            Rect visibleFrame,
            boolean keyboardVisible
    ) {
        if (keyboardVisible) {
            lastKeyboardFrame = new ViewFrame(
                    visibleFrame.left,
                    visibleFrame.bottom,
                    visibleFrame.right - visibleFrame.left,
                    screenHeight - visibleFrame.bottom
            );

            return new ViewFrame(lastKeyboardFrame);
        }
        else {
            // A hide before any show yields an empty frame.
            if (lastKeyboardFrame == null) {
                return new ViewFrame();
            }
            else {
                return lastKeyboardFrame;
            }
        }
    }

    private static String visibilityAction(boolean keyboardVisible) {
        return keyboardVisible ? "show" : "hide";
    }

    public interface KeyboardListener {
        void onKeyboardChanged(
                String visibilityAction,
                ViewFrame keyboardFrame
        );
    }
}
