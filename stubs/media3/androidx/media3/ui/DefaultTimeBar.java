// Stand-in for androidx.media3.ui.DefaultTimeBar: a drawn bar that D-pad left/right scrub while it has focus.
package androidx.media3.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Scrubs only from keys, unlike Media3, whose bar also scrubs by touch and draws ad markers.
 */
public class DefaultTimeBar extends View implements TimeBar {
    private static final long STOP_SCRUBBING_TIMEOUT_MS = 1000;
    private static final int KEY_COUNT_INCREMENT = 20;

    private final CopyOnWriteArrayList<OnScrubListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable stopScrubbing = () -> stopScrubbing(false);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int playedColor = 0xFFFFFFFF;
    private int scrubberColor = 0xFFFFFFFF;
    private long duration;
    private long position;
    private long bufferedPosition;
    private boolean scrubbing;
    private long scrubPosition;

    public DefaultTimeBar(Context context) {
        super(context);
        setFocusable(true);
    }

    public void setPlayedColor(int playedColor) {
        this.playedColor = playedColor;
        invalidate();
    }

    public void setScrubberColor(int scrubberColor) {
        this.scrubberColor = scrubberColor;
        invalidate();
    }

    @Override
    public void addListener(OnScrubListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setPosition(long position) {
        this.position = position;
        invalidate();
    }

    @Override
    public void setBufferedPosition(long bufferedPosition) {
        this.bufferedPosition = bufferedPosition;
        invalidate();
    }

    @Override
    public void setDuration(long duration) {
        this.duration = duration;
        if (scrubbing && duration <= 0) stopScrubbing(true);
        invalidate();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isEnabled() && duration > 0) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                long step = (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1) * Math.max(1, duration / KEY_COUNT_INCREMENT);
                if (!scrubbing) {
                    scrubbing = true;
                    scrubPosition = position;
                    for (OnScrubListener listener : listeners) listener.onScrubStart(this, scrubPosition);
                }
                scrubPosition = Math.max(0, Math.min(duration, scrubPosition + step));
                for (OnScrubListener listener : listeners) listener.onScrubMove(this, scrubPosition);
                handler.removeCallbacks(stopScrubbing);
                handler.postDelayed(stopScrubbing, STOP_SCRUBBING_TIMEOUT_MS);
                invalidate();
                return true;
            }
            if (scrubbing && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)) {
                stopScrubbing(false);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (scrubbing) stopScrubbing(true);
        super.onDetachedFromWindow();
    }

    private void stopScrubbing(boolean canceled) {
        handler.removeCallbacks(stopScrubbing);
        if (!scrubbing) return;
        scrubbing = false;
        position = scrubPosition;
        for (OnScrubListener listener : listeners) listener.onScrubStop(this, scrubPosition, canceled);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float height = Math.max(4, getHeight() / 7f);
        float top = (getHeight() - height) / 2;
        float left = getPaddingLeft() + getHeight() / 2f;
        float right = getWidth() - getPaddingRight() - getHeight() / 2f;
        if (right <= left) return;
        long shown = scrubbing ? scrubPosition : position;
        float played = duration > 0 ? left + (right - left) * Math.max(0, Math.min(1f, shown / (float) duration)) : left;
        float buffered = duration > 0 ? left + (right - left) * Math.max(0, Math.min(1f, bufferedPosition / (float) duration)) : left;
        // Fixed unplayed and buffered colors here, while Media3 lets both be set.
        paint.setColor(0x33FFFFFF);
        canvas.drawRect(left, top, right, top + height, paint);
        paint.setColor(0xCCFFFFFF);
        canvas.drawRect(left, top, buffered, top + height, paint);
        paint.setColor(playedColor);
        canvas.drawRect(left, top, played, top + height, paint);
        if (duration > 0) {
            paint.setColor(scrubberColor);
            canvas.drawCircle(played, getHeight() / 2f, (hasFocus() || scrubbing ? 2.5f : 1.5f) * height, paint);
        }
    }
}
