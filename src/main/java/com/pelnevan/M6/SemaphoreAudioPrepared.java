/*
 * Adds one permit to a prepared SemaphorePlayer's semaphore; it does not start playback itself.
 */
package com.pelnevan.M6;

import android.media.MediaPlayer;

class SemaphoreAudioPrepared implements MediaPlayer.OnPreparedListener
{
	public SemaphoreAudioPrepared()
	{
		
	}
	
	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
         ((SemaphorePlayer) mediaplayer).sem.release();
	}
}
