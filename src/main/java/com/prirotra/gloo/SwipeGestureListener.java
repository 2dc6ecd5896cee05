/*
 * Detects fling gestures for MainActivity, with thresholds taken from the visible window width
 * when the listener is built. Only a left-to-right horizontal fling is consumed: it shows a toast
 * and returns true. Every other fling returns false, so it is not handled here.
 */
package com.prirotra.gloo;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.Toast;

public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener {
	
    /**
     * These defaults are replaced in the constructor. Because the fields are static, each new
     * listener resets them for every instance.
     */
    private static int SWIPE_MIN_DISTANCE = 300;
    private static int SWIPE_THRESHOLD_VELOCITY = 700;
    Context parent = null;
    
    MainActivity	mainAct = null;
    
    public SwipeGestureListener(MainActivity parent) {
		this.parent = parent.getApplicationContext();
		this.mainAct = parent;
		// swipe thresholds scale with the visible window width

		Rect rectgle= new Rect();
		Window window= mainAct.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		int visibleWidth= rectgle.width();
		// For a 1080-pixel-wide visible frame this gives a distance of 108 px and a velocity of
		// 216 px/s.
		SWIPE_MIN_DISTANCE = (int)(visibleWidth* 0.10f);
		SWIPE_THRESHOLD_VELOCITY = SWIPE_MIN_DISTANCE* 2;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // Start X is greater than end X here, so this is a right-to-left fling, and it is not
        // consumed.
        if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

        	return false;

        } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

            // End X is greater than start X, so this is the one direction that shows a toast and
            // consumes the event.
            Toast.makeText(parent, "swipe", Toast.LENGTH_LONG).show();
            return true;
        } else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

        	return false;
        } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {

        }
        return false;
    }
}
