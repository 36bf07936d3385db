/*
 * Drives a MediaProgressBar from a worker thread. It marks the play button busy and sizes the bar
 * to the player's duration. Every 50 ms it copies the playback position into the bar, until the
 * bar is stopped or playback ends, and then resets the bar and button. Icon and thumb changes go
 * through the activity's UI thread, while the tag and progress values are set from the worker
 * thread.
 */
package com.tordemex.konotor.layout;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.PlayerHolder;
import com.tordemex.konotor.config.CommonUtils;

final class MediaProgressThread extends Thread {
    private MediaProgressBar progressBar;

    MediaProgressThread(MediaProgressBar progressBar) {
        this.progressBar = progressBar;

    }

    @Override
    public final void run() {
        try {
            // The tag is set before the loop, so other code reading it sees the button as active
            // for the whole run.
            progressBar.playButton.setTag(true);
            progressBar.setMax(PlayerHolder.mediaPlayer.getDuration());
            progressBar.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setThumbOffset(1);
                    progressBar.playButton.setImageResource(R.drawable.stop_yellow);
                }
            });
            // Either exit ends the loop: stopProgressBar clears playing, and the end of playback
            // clears isPlaying.
            while ((progressBar.playing)
                    && (PlayerHolder.mediaPlayer.isPlaying())) {
                sleep(50);
                // Checked again after the sleep, so a track that ended during the pause skips the
                // position read.
                if (!PlayerHolder.mediaPlayer.isPlaying()) {
                    break;
                }
                try {
                    progressBar
                            .setProgress(PlayerHolder.mediaPlayer.getCurrentPosition());

                } catch (Exception e) {
                    CommonUtils.logException(e);
                }
            }
            // Reached on both exits; a zero bar and a false tag return the button to idle.
            progressBar.setProgress(0);
            progressBar.playButton.setTag(false);
            progressBar.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setThumbOffset(9999);
                    progressBar.playButton.setImageResource(R.drawable.play_green);
                }
            });

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
