/*
 * Launches Papago and checks the order of its three sound paths. PlaySound plays at once, and
 * PlaySoundBlock queues media players that play one after another. PlayPCMBlock queues raw files
 * whose bytes reach the audio track in order. Players are recorded in creation order, so indexes 0
 * to 5 are beep, a, b, missing, b and c. Every byte written to any audio track is gathered. After
 * a pause, none of the three calls is expected to create a player or write bytes.
 */
package com.pelnevan.M6;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Sound from Papago's start. One launch a JVM: each launch starts its own audio consumers on
 * PapagoJNI's shared queues.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
	/**
	 * Filled by the create listener, so an index here is the order in which the players were made.
	 */
	List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	ByteArrayOutputStream written = new ByteArrayOutputStream();

	@Rule
	public PapagoRun run = new PapagoRun();

	String sound(String name, int duration)
	{
		// Registers the file with a duration and a 50 ms preparation delay, both in milliseconds,
		// so the shadow player can prepare it and play it to the end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name), new ShadowMediaPlayer.MediaInfo(duration, 50));
		return name;
	}

	State state(int player)
	{
		return shadowOf(players.get(player)).getState();
	}

	@Test
	public void playsInOrderAndNothingWhileStopping() throws Exception
	{
		// Both listeners are set before start, so players and tracks made at launch are seen too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.write(data, 0, data.length));
		run.start();

		PapagoJNI.PlaySound(sound("/sdcard/Navi/beep.wav", 100));
		// Waits for the non-blocking sound to start and end before any queued sound is added.
		PapagoRun.until(() -> state(0) == State.STARTED);
		PapagoRun.until(() -> state(0) == State.END);

		PapagoJNI.PlaySoundBlock(sound("/sdcard/Navi/a.wav", 300));
		PapagoJNI.PlaySoundBlock(sound("/sdcard/Navi/b.wav", 100));
		PapagoRun.until(() -> state(1) == State.STARTED);
		PapagoRun.until(() -> state(2) == State.PREPARED);
		// Player 2 must still be only prepared 100 ms later, while player 1's 300 ms are running.
		Thread.sleep(100);
		assertEquals(State.PREPARED, state(2));
		PapagoRun.until(() -> state(1) == State.END);
		PapagoRun.until(() -> state(2) == State.STARTED);
		PapagoRun.until(() -> state(2) == State.END);

		// a sound file that can't be opened: released unplayed, and the next one still plays
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/Navi/missing.wav"), new FileNotFoundException());
		PapagoJNI.PlaySoundBlock("/sdcard/Navi/missing.wav");
		PapagoJNI.PlaySoundBlock(sound("/sdcard/Navi/b.wav", 100));
		// The failing player is expected to end unplayed, and the next one still plays to its end.
		PapagoRun.until(() -> state(3) == State.END);
		PapagoRun.until(() -> state(4) == State.END);

		File a = new File(Papago.NAVI_FOLDER, "a.pcm"), b = new File(Papago.NAVI_FOLDER, "b.pcm");
		Files.write(a.toPath(), new byte[] {1, 2, 3, 4});
		Files.write(b.toPath(), new byte[] {5, 6, 7, 8, 9, 10});
		PapagoJNI.PlayPCMBlock(a.getPath());
		PapagoJNI.PlayPCMBlock(b.getPath());
		// The four and six bytes are expected to be written back to back, a's before b's.
		PapagoRun.until(() -> written.size() == 10);
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, written.toByteArray());

		// a stop between queueing and prepare: released unplayed, long before its 100 s would end
		PapagoJNI.PlaySoundBlock(sound("/sdcard/Navi/c.wav", 100000));
		run.controller.pause();
		PapagoRun.until(() -> state(5) == State.END);

		PapagoJNI.PlaySound(sound("/sdcard/Navi/beep.wav", 100));
		PapagoJNI.PlaySoundBlock(sound("/sdcard/Navi/a.wav", 100));
		PapagoJNI.PlayPCMBlock(a.getPath());
		Thread.sleep(200);
		// After the pause, no new player is expected, and no new bytes.
		assertEquals(6, players.size());
		assertEquals(10, written.size());
		run.controller.stop().destroy();
		// Cleared so the rule's after step does not pause and destroy the activity again.
		run.controller = null;
	}
}
