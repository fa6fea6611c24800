package Extensions;

import Runtime.MMFRuntime;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Invisible zero-width popup that tracks the soft keyboard: because it resizes with the input
 * method, the bottom of its visible frame shows where the keyboard starts.
 */
public class KeyboardHeight extends PopupWindow {

    public interface HeightListener {
        void onHeightChanged(int height, int scaledHeight, int orientation);
    }

    private Activity mActivity;
    private View parentView;
    private View rootView;
    private HeightListener listener;
    private int heightMax;
    private int lastHeight;

    public KeyboardHeight (Activity activity){
        super(activity);

        this.mActivity = activity;
        this.rootView = new View(activity);

        // Configure the layout parameters
        this.rootView.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));

        // Configure popup view
        this.setContentView(rootView);

        // Allows setting of layout height
        this.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Attaches to input method
        this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        // Get the activity's content view
        this.parentView = activity.findViewById(android.R.id.content);

        // Set the background color
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Set width to 0 and height to max
        this.setWidth(0);
        this.setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        // Every layout pass of the popup recomputes the height, so the listener can be called
        // repeatedly with the same value.
        this.rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                handleGlobalLayout();
            }
        });

    }

    /**
     * Calling before the content view has a window token does nothing; call again later, as repeat
     * calls are ignored once showing.
     */
    public KeyboardHeight init(){
        // Show the popup only once the parent view is attached to a window
        if (!isShowing() && this.parentView.getWindowToken() != null) {
            showAtLocation(this.parentView, Gravity.NO_GRAVITY, 0, 0);
        }

        return this;
    }

    public KeyboardHeight setHeightListener(HeightListener listener) {
        this.listener = listener;
        return this;
    }

    public void handleGlobalLayout() {
        Point screenSize = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);

        int orientation = getScreenOrientation();

        // Compute the keyboard height
        // It is the difference height of the entire screen and the actual view space
        int keyboardHeight = screenSize.y - rect.bottom;

        Log.d("MMFRuntime", "Size: "+keyboardHeight);

        // check keyboard: a shown keyboard's height, and its return to zero once it hides
        if (listener != null && (keyboardHeight != 0 || lastHeight != 0)) {
            lastHeight = keyboardHeight;
            // The cast truncates the quotient: 821 with scaleY 2.0 gives 410.
            int height = (int) (keyboardHeight / MMFRuntime.inst.scaleY);
            listener.onHeightChanged(keyboardHeight, height, orientation);
        }
    }

    /**
     * Get the screen orientation
     *
     * @return the screen orientation
     */
    private int getScreenOrientation() {
        // Returns the Configuration orientation constant, passed through unchanged.
        return mActivity.getResources().getConfiguration().orientation;
    }
}
