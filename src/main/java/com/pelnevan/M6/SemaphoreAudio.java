package com.pelnevan.M6;

import java.util.concurrent.BlockingQueue;

/**
 * Consumer of PlaySoundBlock's queue: plays the queued players in turn, each only after the one
 * before has ended.
 */
class SemaphoreAudio implements Runnable
{
    private final BlockingQueue<SemaphorePlayer> queue;

    SemaphoreAudio(BlockingQueue<SemaphorePlayer> q) { queue = q; }

    @Override
	public void run()
	{
		try
		{
			while(true)
			{
				SemaphorePlayer sp = queue.take();
				// released by SemaphoreAudioPrepared, or twice by PlaySoundBlock for a player that
				// can't be prepared
				sp.sem.acquire();
				// A second permit marks a player that couldn't be prepared. Such a player, or any
				// taken while stopping, is released unplayed.
				if(PapagoJNI.b_is_stopping || sp.sem.tryAcquire())
				{
					sp.release();
					continue;
				}
				sp.start();
				// released by SemaphoreAudioCompletion
				sp.sem.acquire();
			}
		}
		catch(InterruptedException e)
		{
			return;
		}
	}
}
