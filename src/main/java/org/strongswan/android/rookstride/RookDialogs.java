/*
 * Supplies an AlertDialog builder whose custom views are always wrapped in a ScrollView body that
 * caps its own height to the visible window. When shown, the dialog switches the window to resize
 * for the soft keyboard, lets the title wrap over several lines, and gives each button normal-case
 * 15sp text and a 48dp by 64dp minimum size. The body recomputes its height limit on each measure,
 * watching global layout for changes in visible window height, and may hide the title panel when
 * space is very tight.
 */
package org.strongswan.android.rookstride;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.strongswan.android.R;

/** Shared Material modal contract: no AppCompat alert-title bleed and scrollable, never clipped. */
public final class RookDialogs {
  /**
   * Tag set on every wrapping body, so other code can find it in a view tree.
   */
  public static final String BODY_TAG = "rookstride.dialog.body";

  private RookDialogs() {}

  public static AlertDialog.Builder builder(Activity activity) {
    return new Builder(activity);
  }

  public static ScrollView scrolling(Activity activity, View view) {
    // A view that is already a Body is returned as is, so setView never nests two scroll bodies.
    if (view instanceof Body) return (Body) view;
    Body body = new Body(activity);
    body.setClipToPadding(false);
    body.addView(view);
    return body;
  }

  private static int dp(Context context, float value) {
    return Math.round(value * context.getResources().getDisplayMetrics().density);
  }

  private static final class Builder extends AlertDialog.Builder {
    private final Activity activity;

    Builder(Activity activity) {
      super(activity);
      this.activity = activity;
    }

    @Override public AlertDialog.Builder setView(View view) {
      // Every view passed to setView is wrapped before AlertDialog sees it.
      return super.setView(scrolling(activity, view));
    }

    @Override public AlertDialog create() {
      AlertDialog dialog = super.create();
      // Title and buttons are looked up in the show listener because the dialog only holds those
      // views once it is shown.
      dialog.setOnShowListener(shown -> {
        Window window = dialog.getWindow();
        if (window != null) window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        TextView alertTitle = dialog.findViewById(R.id.alertTitle);
        if (alertTitle != null) {
          alertTitle.setSingleLine(false);
          alertTitle.setMaxLines(Integer.MAX_VALUE);
          alertTitle.setEllipsize(null);
        }
        for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL }) {
          Button button = dialog.getButton(which);
          if (button != null) {
            button.setAllCaps(false);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // Both the TextView and View minimums are set so neither one keeps a smaller theme
            // value.
            button.setMinHeight(dp(activity, 48));
            button.setMinimumHeight(dp(activity, 48));
            button.setMinWidth(dp(activity, 64));
            button.setMinimumWidth(dp(activity, 64));
          }
        }
      });
      return dialog;
    }
  }

  private static final class Body extends ScrollView {
    private Boolean titleWasVisible;
    private int lastVisibleHeight;
    /**
     * Requests a new layout only when the visible frame height actually changes, for example when
     * the keyboard opens, so repeated layout passes do not loop.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener usableWindow = () -> {
      Rect frame = new Rect();
      getWindowVisibleDisplayFrame(frame);
      if (frame.height() > 0 && frame.height() != lastVisibleHeight) {
        lastVisibleHeight = frame.height();
        requestLayout();
      }
    };

    Body(Context context) {
      super(context);
      setTag(BODY_TAG);
    }

    @Override protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      getViewTreeObserver().addOnGlobalLayoutListener(usableWindow);
    }

    @Override protected void onDetachedFromWindow() {
      // The listener is removed while the observer is still the attached one, before super
      // detaches the view.
      getViewTreeObserver().removeOnGlobalLayoutListener(usableWindow);
      super.onDetachedFromWindow();
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
      Rect frame = new Rect();
      getWindowVisibleDisplayFrame(frame);
      int available = frame.height() > 0 ? frame.height() : getResources().getDisplayMetrics().heightPixels;
      View root = getRootView();
      View title = root.findViewById(R.id.topPanel);
      View buttons = root.findViewById(R.id.buttonPanel);
      // Compact when the visible frame ends more than 100dp above the bottom of the display.
      boolean compact = getResources().getDisplayMetrics().heightPixels - frame.bottom > dp(getContext(), 100);
      if (title != null) {
        // The title's first visibility is recorded once, so a title this code hid can be shown
        // again but one that started hidden is never forced visible.
        if (titleWasVisible == null) titleWasVisible = title.getVisibility() == View.VISIBLE;
        if (titleWasVisible) {
          // Hides the title only in compact mode with under 240dp of visible height.
          title.setVisibility(compact && available < dp(getContext(), 240) ? View.GONE : View.VISIBLE);
        }
      }
      int chrome = (title != null && title.getVisibility() != View.GONE ? title.getMeasuredHeight() : 0)
          + (buttons != null ? buttons.getMeasuredHeight() : 0) + dp(getContext(), compact ? 24 : 56);
      int reserved = Math.max(dp(getContext(), compact ? 80 : 176), chrome);
      // At density 2 with 1600px available and 300px chrome, non-compact: reserved = max(352, 412)
      // = 412, limit = max(48, min(960, 1188)) = 960px. The 24dp floor keeps the body visible on
      // tiny frames.
      int limit = Math.max(dp(getContext(), 24), Math.min(Math.round(available * 0.6f), available - reserved));
      int requested = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED ? limit :
          Math.min(limit, MeasureSpec.getSize(heightSpec));
      // AT_MOST lets short content stay short while longer content scrolls within the limit.
      super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(requested, MeasureSpec.AT_MOST));
    }
  }
}
