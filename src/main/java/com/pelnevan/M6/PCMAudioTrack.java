package com.pelnevan.M6;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;

/**
 * Consumer of PlayPCMBlock's queue: plays each queued file, raw 16-bit mono PCM, whole through one
 * streaming AudioTrack before taking the next.
 */
class PCMAudioTrack implements Runnable
{
    static final int SAMPLE_RATE = 16000;

    private final BlockingQueue<String> queue;

    PCMAudioTrack(BlockingQueue<String> q) { queue = q; }

    @Override
	public void run()
	{
		// Reads from each file are done in chunks of this minimum buffer size.
		int size = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
		byte[] buffer = new byte[size];
		try
		{
			while(true)
			{
				String audiofile = queue.take();
				// A file taken while stopping is dropped unplayed, so the queue still drains.
				if(PapagoJNI.b_is_stopping)
				{
					continue;
				}
				track.play();
				try
				{
					FileInputStream fin = new FileInputStream(audiofile);
					int len;
					// read returns -1 at the end, so an empty file writes nothing. An IOException
					// skips the rest of the file, but the track is still stopped below.
					while((len = fin.read(buffer)) > 0)
					{
						track.write(buffer, 0, len);
					}
					fin.close();
				}
				catch(IOException e)
				{
				}
				// in stream mode stop() lets what was written play out
				track.stop();
			}
		}
		catch(InterruptedException e)
		{
			// Interrupting this thread is the only way out of the loop, and the track is released
			// only here.
			track.release();
			return;
		}
	}
}
