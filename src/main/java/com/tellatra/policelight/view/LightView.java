/*
 * Draws a two-band light and animates it with a background thread. A thread started on window
 * focus calls postInvalidate every 300 ms, so onDraw runs again and flips isRedOnTop each time,
 * swapping red and blue between the halves. Detaching interrupts and drops that thread, and
 * blinking starts only once focus arrives.
 */
package com.tellatra.policelight.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class LightView extends View implements Runnable {

    public LightView(Context context) {
        super(context);
    }

    public LightView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LightView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private Rect rect1;
    private Rect rect2;
    private Paint paint1;
    private Paint paint2;
    /**
     * Only onDraw reads and flips this, so any redraw the system triggers on its own also swaps
     * the colors.
     */
    private boolean isRedOnTop = true;
    private Thread thread;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.rgb(30, 34, 37));
        // Integer division means that for an odd height such as 801, the top band covers rows 0 to
        // 399 and the bottom starts at 400, with no gap.
        rect1 = new Rect(0, 0, getWidth(), getHeight() / 2);
        paint1 = new Paint();
        paint1.setStyle(Paint.Style.FILL);
        rect2 = new Rect(0, getHeight() / 2, getWidth(), getHeight());
        paint2 = new Paint();
        paint2.setStyle(Paint.Style.FILL);

        // swap red and blue between the two halves on every redraw
        if (isRedOnTop) {
            paint1.setColor(Color.rgb(255, 37, 9));
            paint2.setColor(Color.rgb(8, 67, 255));
            isRedOnTop = false;
        } else {
            paint2.setColor(Color.rgb(255, 37, 9));
            paint1.setColor(Color.rgb(8, 67, 255));
            isRedOnTop = true;
        }

        canvas.drawRect(rect1, paint1);
        canvas.drawRect(rect2, paint2);
    }


    @Override
    public void run() {
        // The loop ends when onDetachedFromWindow interrupts the thread.
        while (true) {
            // postInvalidate can be called from this non-UI thread, because it queues the redraw
            // on the UI thread.
            this.postInvalidate();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // An interrupt that arrives outside sleep leaves the interrupt flag set, so the
                // next sleep throws at once and the loop still ends.
                return;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // start the blinking thread once, on the first focus while attached
        if (hasFocus && thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // stop blinking with the screen; the next focus gain after a new attach starts it again
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }
}
