package com.pelnevan.M6;

import java.util.concurrent.BlockingQueue;

/**
 * Fallback consumer used on SDK "2": takes queued PCM file names and discards them, so
 * PlayPCMBlock producers don't block on the full queue.
 */
class PCMDummy implements Runnable
{
    private final BlockingQueue<String> queue;
    
    PCMDummy(BlockingQueue<String> q) { queue = q; }
	
    @Override
	public void run()
	{
		try
		{
			while(true)
			{
				// queued entries are only drained, nothing is played
				queue.take();
			}
		}
		catch(InterruptedException e)
		{
			return;
		}
	}
}
