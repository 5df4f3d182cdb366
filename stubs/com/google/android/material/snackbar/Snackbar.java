/*
 * Stand-in for com.google.android.material.snackbar.Snackbar (Material is served only as an AAR):
 * a bar with a message and an optional action button at the bottom of the given view's content.
 * A new bar replaces the one shown; timed bars go away after their time.
 */
package com.google.android.material.snackbar;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class Snackbar {
  public static final int LENGTH_INDEFINITE = -2;
  public static final int LENGTH_SHORT = -1;
  public static final int LENGTH_LONG = 0;

  private static Snackbar shown;

  private final ViewGroup parent;
  private final LinearLayout bar;
  private final TextView message;
  private final int duration;

  private Snackbar(View view, CharSequence text, int duration) {
    parent = findParent(view);
    this.duration = duration;
    bar = new LinearLayout(view.getContext());
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setBackgroundColor(Color.rgb(0x32, 0x32, 0x32));
    message = new TextView(view.getContext());
    message.setTextColor(Color.WHITE);
    message.setText(text);
    bar.addView(message, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
  }

  /** The content frame that holds the view, or the top of its tree. */
  private static ViewGroup findParent(View view) {
    ViewGroup fallback = null;
    View current = view;
    while (current != null) {
      if (current instanceof FrameLayout) {
        if (current.getId() == android.R.id.content) {
          return (ViewGroup) current;
        }
        fallback = (ViewGroup) current;
      }
      current = current.getParent() instanceof View ? (View) current.getParent() : null;
    }
    return fallback;
  }

  public static Snackbar make(View view, CharSequence text, int duration) {
    return new Snackbar(view, text, duration);
  }

  public static Snackbar make(View view, int resId, int duration) {
    return new Snackbar(view, view.getResources().getText(resId), duration);
  }

  public Snackbar setBackgroundTint(int color) {
    bar.setBackgroundColor(color);
    return this;
  }

  /** Adds the action button; a tap runs the listener and closes the bar. */
  public Snackbar setAction(CharSequence text, View.OnClickListener listener) {
    // A null listener or empty text still adds a button here, whereas the library hides the action
    // in that case.
    Button action = new Button(bar.getContext());
    action.setText(text);
    action.setOnClickListener(v -> {
      listener.onClick(v);
      dismiss();
    });
    bar.addView(action);
    return this;
  }

  public void show() {
    if (shown != null) {
      shown.dismiss();
    }
    shown = this;
    parent.addView(bar, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    if (duration != LENGTH_INDEFINITE) {
      bar.postDelayed(this::dismiss, duration == LENGTH_SHORT ? 1500 : 2750);
    }
  }

  public void dismiss() {
    if (bar.getParent() != null) {
      ((ViewGroup) bar.getParent()).removeView(bar);
    }
    if (shown == this) {
      shown = null;
    }
  }
}
