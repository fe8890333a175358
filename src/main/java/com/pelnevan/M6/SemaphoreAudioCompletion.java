/*
 * Releases a finished SemaphorePlayer, then adds a permit to its semaphore, the second after the
 * one from prepare.
 */
package com.pelnevan.M6;

import android.media.MediaPlayer;

class SemaphoreAudioCompletion implements  MediaPlayer.OnCompletionListener
{
	public SemaphoreAudioCompletion()
	{    
	}
	@Override
	public void onCompletion(MediaPlayer mediaplayer) {
		mediaplayer.release();

		((SemaphorePlayer) mediaplayer).sem.release();
	}
}
