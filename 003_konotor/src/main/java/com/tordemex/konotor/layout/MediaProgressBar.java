package com.tordemex.konotor.layout;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.SeekBar;

/**
 * Seek bar that follows PlayerHolder.mediaPlayer from a background thread. Set playButton and
 * activity before calling animateProgressBar, since the thread uses both.
 */
public class MediaProgressBar extends SeekBar {

    public ImageView playButton;
    public Activity activity;
    volatile Boolean playing = true;
    private String title;

    public MediaProgressBar(Context context) {
        super(context);
    }

    public MediaProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MediaProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void animateProgressBar() {
        // Set to true here, before the thread starts, so a bar stopped earlier can be animated
        // again and a stop that comes before the thread runs is kept.
        playing = true;
        MediaProgressThread progressThread = new MediaProgressThread(this);
        progressThread.start();
    }

    /**
     * Only clears the flag. The running thread sees it within about 50 ms and then resets the bar.
     */
    public void stopProgressBar() {
        playing = false;
    }
}
