package com.velvozo.ad.GifView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

/**
 * Shows an animated GIF: setBytes decodes it, startAnimation shows its frames in turn on the main
 * thread, each after its own delay and each passed through OnFrameAvailable first. The animation
 * stops when the view leaves its window, and OnAnimationStop is called then.
 */
public class GifImageView extends ImageView implements Runnable {

    public interface OnFrameAvailable {
        Bitmap onFrameAvailable(Bitmap bitmap);
    }

    public interface OnAnimationStop {
        void onAnimationStop();
    }

    /** Set by AdMaglev for its GIF creative. */
    public boolean swtow;

    /**
     * Bound to the main looper, so run and setImageBitmap always execute on the UI thread,
     * whichever thread calls startAnimation.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private GifDecoder gifDecoder;
    private boolean animating;
    private String p;
    private OnFrameAvailable frameCallback;
    private OnAnimationStop animationStopCallback;

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The ad's P value, named in the log when its GIF cannot be decoded. */
    public void setP(String p) {
        this.p = p;
    }

    public void setOnFrameAvailable(OnFrameAvailable frameCallback) {
        this.frameCallback = frameCallback;
    }

    public void setOnAnimationStop(OnAnimationStop animationStopCallback) {
        this.animationStopCallback = animationStopCallback;
    }

    public void setBytes(byte[] bytes) {
        // Cleared first, so after a failed decode startAnimation has nothing to play.
        gifDecoder = null;
        if (bytes == null) {
            Log.w("GifImageView", "no GIF data, p=" + p);
            return;
        }
        StandardGifDecoder decoder = new StandardGifDecoder(new FrameBitmapProvider());
        // A read that reports success but yields zero frames is rejected as well.
        if (decoder.read(bytes) != GifDecoder.STATUS_OK || decoder.getFrameCount() < 1) {
            Log.w("GifImageView", "GIF could not be decoded, p=" + p);
            return;
        }
        gifDecoder = decoder;
    }

    public void startAnimation() {
        // The guard keeps a second call from posting another runnable, which would advance frames
        // twice per delay.
        if (gifDecoder == null || animating) {
            return;
        }
        animating = true;
        handler.post(this);
    }

    @Override
    public void run() {
        if (!animating) {
            return;
        }
        // advance runs before getNextFrame, so the first call shows frame 0.
        gifDecoder.advance();
        Bitmap frame = gifDecoder.getNextFrame();
        if (frameCallback != null) {
            frame = frameCallback.onFrameAvailable(frame);
        }
        if (frame != null) {
            setImageBitmap(frame);
        }
        int delay = gifDecoder.getNextDelay();
        // A delay of zero or less becomes 100 ms, so zero-delay GIFs do not repost at once and
        // flood the main thread.
        handler.postDelayed(this, delay > 0 ? delay : 100);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The stop callback fires only if an animation was running. Reattaching does not restart
        // it; startAnimation must be called again.
        if (animating) {
            animating = false;
            handler.removeCallbacks(this);
            if (animationStopCallback != null) {
                animationStopCallback.onAnimationStop();
            }
        }
    }

    /** Each frame gets a bitmap of its own, since the view keeps showing the previous one. */
    private static class FrameBitmapProvider implements GifDecoder.BitmapProvider {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        /**
         * Nothing is pooled. Released bitmaps and arrays are left to the garbage collector.
         */
        @Override
        public void release(Bitmap bitmap) {
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    }
}
