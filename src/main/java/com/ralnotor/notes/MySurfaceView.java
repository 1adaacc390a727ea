package com.ralnotor.notes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The wave of the listening screen is drawn on this surface; isItOk is cleared while the screen is
 * stopped, so the drawing loop ends.
 */
public class MySurfaceView extends SurfaceView {

    /**
     * Static, so one flag is shared by every instance of this view.
     */
    public static boolean isItOk = false;
    public SurfaceHolder holder;

    public MySurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
    }
}
