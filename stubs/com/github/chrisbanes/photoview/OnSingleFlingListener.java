/* Stand-in for the PhotoView library's listener (see PhotoView in this folder). */
package com.github.chrisbanes.photoview;

import android.view.MotionEvent;

public interface OnSingleFlingListener {

    /** Returns true when the fling was handled. */
    boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
