/*
 * Each touch event goes from onTouch to a GestureDetector built in the constructor. Its onFling
 * measures the travel between the first and last events, picks the axis that moved further and
 * calls one of four empty hooks, which a subclass overrides.
 */
package com.zenveza.gmanrainy.emuithemestore.listeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a fling over the view into onSwipeTop, onSwipeRight, onSwipeLeft or onSwipeBottom, after
 * the direction it mostly went.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
    /**
     * The least distance (px) and speed (px/s) a fling needs to count as a swipe.
     */
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Without claiming the down event no fling follows
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // With either event missing no travel can be measured, so the fling is left
                // unhandled.
                if (e1 == null || e2 == null) {
                    return false;
                }
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // A tie, such as 120 px on each axis, goes to the vertical branch.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) onSwipeRight();
                        else onSwipeLeft();
                        return true;
                    }
                } else if (Math.abs(diffY) > SWIPE_DISTANCE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    // Screen y grows downward, so a positive diffY is a swipe to the bottom.
                    if (diffY > 0) onSwipeBottom();
                    else onSwipeTop();
                    return true;
                }
                // A fling that is too short or too slow on its axis, for example 80 px, is not
                // consumed.
                return false;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * The hooks do nothing by default, so only the directions overridden react.
     */
    public void onSwipeTop() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeBottom() {
    }
}
