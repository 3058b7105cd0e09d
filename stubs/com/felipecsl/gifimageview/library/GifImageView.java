// Replacement for felipecsl's GifImageView (not served): an ImageView that decodes GIF bytes
// (GifDecoder) and plays their frames with each frame's delay on a main-thread Handler loop.
package com.felipecsl.gifimageview.library;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GifDecoder gif;
    private int frameIndex;
    private boolean animating;

    private final Runnable showNextFrame = new Runnable() {
        @Override
        public void run() {
            setImageBitmap(gif.frames.get(frameIndex));
            int delay = gif.delays.get(frameIndex);
            frameIndex = (frameIndex + 1) % gif.frames.size();
            // A single frame is just shown; there is nothing to animate.
            if (gif.frames.size() > 1) {
                handler.postDelayed(this, delay);
            }
        }
    };

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the first frame; a running animation carries on with the new frames. */
    public void setBytes(byte[] bytes) {
        handler.removeCallbacks(showNextFrame);
        gif = new GifDecoder(bytes);
        frameIndex = 0;
        if (gif.frames.isEmpty()) {
            setImageDrawable(null);
            return;
        }
        if (animating) {
            handler.post(showNextFrame);
        } else {
            setImageBitmap(gif.frames.get(0));
        }
    }

    public void startAnimation() {
        if (animating) {
            return;
        }
        animating = true;
        if (gif != null && !gif.frames.isEmpty()) {
            handler.post(showNextFrame);
        }
    }

    /** Keeps the frame on show. */
    public void stopAnimation() {
        animating = false;
        handler.removeCallbacks(showNextFrame);
    }
}
