// Stand-in for the FreeDrawView drawing library (com.rm.freedrawview), which no reachable registry
// serves: a View that draws the finger's strokes, can undo the last one, save and restore them, and
// render the drawing into a Bitmap.
package com.rm.freedrawview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

public class FreeDrawView extends View {

    public interface DrawCreatorListener {

        void onDrawCreated(Bitmap draw);

        void onDrawCreationError();
    }

    private final ArrayList<float[]> paths = new ArrayList<float[]>();
    private float[] currentPath;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PathDrawnListener pathDrawnListener;

    public FreeDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    public void setOnPathDrawnListener(PathDrawnListener listener) {
        pathDrawnListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                currentPath = new float[] {event.getX(), event.getY()};
                paths.add(currentPath);
                if (pathDrawnListener != null) {
                    pathDrawnListener.onPathStart();
                }
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (currentPath == null) {
                    return false;
                }
                currentPath = Arrays.copyOf(currentPath, currentPath.length + 2);
                currentPath[currentPath.length - 2] = event.getX();
                currentPath[currentPath.length - 1] = event.getY();
                paths.set(paths.size() - 1, currentPath);
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    currentPath = null;
                    if (pathDrawnListener != null) {
                        pathDrawnListener.onNewPathDrawn();
                    }
                }
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (float[] points : paths) {
            Path path = new Path();
            path.moveTo(points[0], points[1]);
            for (int i = 2; i < points.length; i += 2) {
                path.lineTo(points[i], points[i + 1]);
            }
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Drops the last stroke for good; the library keeps undone strokes so redoLast can restore
     * them, which this stub has no call for.
     */
    public void undoLast() {
        if (!paths.isEmpty()) {
            paths.remove(paths.size() - 1);
            currentPath = null;
            invalidate();
        }
    }

    public FreeDrawSerializableState getCurrentViewStateAsSerializable() {
        return new FreeDrawSerializableState(new ArrayList<float[]>(paths));
    }

    public void restoreStateFromSerializable(FreeDrawSerializableState state) {
        paths.clear();
        paths.addAll(state.paths);
        currentPath = null;
        invalidate();
    }

    /**
     * Calls the listener at once on the caller's thread, while the library builds the bitmap in a
     * background task and answers later.
     */
    public void getDrawScreenshot(DrawCreatorListener listener) {
        if (getWidth() <= 0 || getHeight() <= 0) {
            listener.onDrawCreationError();
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        draw(canvas);
        listener.onDrawCreated(bitmap);
    }
}
