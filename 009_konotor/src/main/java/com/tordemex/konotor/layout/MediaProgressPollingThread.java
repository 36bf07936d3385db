/*
 * Runs off the UI thread to follow playback on a MediaProgressBar. It marks the bar as playing,
 * sets its maximum to the track duration, then polls the shared PlayerHolder.mediaPlayer every 50
 * ms to move the progress. When playback stops it resets the bar, and the thumb and icon changes
 * go through runOnUiThread.
 */
package com.tordemex.konotor.layout;

import com.tordemex.konotor.access.R;
import com.tordemex.konotor.asynctask.PlayerHolder;
import com.tordemex.konotor.config.CommonUtils;

final class MediaProgressPollingThread extends Thread {
	
	private MediaProgressBar bar;
	
	MediaProgressPollingThread(MediaProgressBar bar){
		this.bar = bar;
	}
	
	@Override
	public void run() {
		try {
			
			// The flag and the button tag are set before polling starts. Setting bar.playing to
			// false elsewhere ends the loop at its next check.
			bar.playing = true;
			bar.playButton.setTag(Boolean.TRUE);
            bar.setMax(PlayerHolder.mediaPlayer.getDuration());
            bar.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	bar.setThumbOffset(1);
                    bar.playButton.setImageResource(R.drawable.stop_yellow);
                }
            });
			
            while (bar.playing && PlayerHolder.mediaPlayer.isPlaying()) {
                sleep(50);
                if(!PlayerHolder.mediaPlayer.isPlaying()){
                	break;
                }
                try {
                    // A failed position read is logged and polling goes on.
                    bar.setProgress(PlayerHolder.mediaPlayer.getCurrentPosition());
                }catch (final Exception ex) {
                    CommonUtils.logException(ex);
                }
            }

            bar.setProgress(0);
            bar.playButton.setTag(Boolean.FALSE);
            bar.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	bar.setThumbOffset(9999);
                    bar.playButton.setImageResource(R.drawable.play_green);
                }
            });
		
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
			
	}

}
