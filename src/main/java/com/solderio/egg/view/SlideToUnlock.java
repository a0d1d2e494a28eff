/*
 * Inflates its layout into itself, keeps the seekbar and the two end labels, and turns a finished
 * drag into an unlock or lock callback. The only state kept between callbacks is the progress when
 * the drag began, which decides whether a release counts as a change.
 */
package com.solderio.egg.view;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.solderio.egg.R;

/**
 * A slide bar (seekbar 0 to 100) with a text at each end. Released at 100 it stays there and
 * unlocks if the slide started below 100; released anywhere else it springs back to 0 and locks if
 * the slide started from 100.
 */
public class SlideToUnlock extends RelativeLayout {

    /**
     * Public so callers can set the position from code; such changes raise no tracking callbacks,
     * so they never unlock or lock.
     */
    public SeekBar seekbar;
    private TextView leftView;
    private TextView rightView;
    /**
     * Must be set before the first drag ends, since a release calls it directly.
     */
    private OnUnlockListener onUnlockListener;
    /**
     * Progress when the current drag began; 100 means the bar started at the unlocked end.
     */
    private int startProgress;

    public interface OnUnlockListener {
        void onUnlock();

        void onLock();
    }

    public SlideToUnlock(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_slide_to_unlock, this);
        seekbar = (SeekBar) findViewById(R.id.slide_seekbar);
        leftView = (TextView) findViewById(R.id.slide_left_text);
        rightView = (TextView) findViewById(R.id.slide_right_text);

        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                startProgress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Dragging from 0 to 100 unlocks, and 100 to 100 does nothing; 100 to 60 springs
                // back to 0 and locks, while 0 to 60 springs back silently.
                if (seekBar.getProgress() == 100) {
                    if (startProgress < 100) {
                        onUnlockListener.onUnlock();
                    }
                } else {
                    seekBar.setProgress(0);
                    if (startProgress == 100) {
                        onUnlockListener.onLock();
                    }
                }
            }
        });
    }

    public void setOnUnlockListener(OnUnlockListener onUnlockListener) {
        this.onUnlockListener = onUnlockListener;
    }

    public void setLeftViewText(String text) {
        leftView.setText(text);
    }

    public void setRightViewText(String text) {
        rightView.setText(text);
    }

    public void setTextViewColor(int colorResId) {
        // Resolves the colour resource once and gives both end labels the same colour.
        int color = ContextCompat.getColor(getContext(), colorResId);
        leftView.setTextColor(color);
        rightView.setTextColor(color);
    }
}
