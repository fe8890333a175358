/*
 * Starts a player once asynchronous preparation finishes, or releases it unplayed if
 * PapagoJNI.b_is_stopping is set by then.
 */
package com.pelnevan.M6;

import android.media.MediaPlayer;

class AudioPlayerPrepared implements MediaPlayer.OnPreparedListener
{
	public AudioPlayerPrepared()
	{
	}
	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
        if(PapagoJNI.b_is_stopping)
        {
        	mediaplayer.release();
        }
        else
        {
            mediaplayer.start();
        }
	}
}
