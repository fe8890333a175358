/*
 * A MediaPlayer that carries a semaphore, which its prepare and completion listeners release.
 */
package com.pelnevan.M6;

import android.media.MediaPlayer;

import java.util.concurrent.Semaphore;

class SemaphorePlayer extends MediaPlayer {
	 public Semaphore sem;
}
