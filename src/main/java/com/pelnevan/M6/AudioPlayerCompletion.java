/*
 * Frees each MediaPlayer it listens to once playback reaches the end.
 */
package com.pelnevan.M6;

import android.media.MediaPlayer;

class AudioPlayerCompletion implements MediaPlayer.OnCompletionListener
{
	public AudioPlayerCompletion()
	{    
	}
	
	@Override
	public void onCompletion(MediaPlayer mediaplayer) {
		mediaplayer.release();
	}
}
