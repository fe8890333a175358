/*
 * Robolectric tests that launch the Papago activity through the PapagoRun rule and check its
 * startup. The checks cover the dialog shown after PapagoRun.uninstall, a posted notification, the
 * ordered native calls recorded by newCalls, and the tserver.args file. They also cover which
 * engine library copy ends up in app-private storage and gets mapped into the process, and the
 * orientation of rendered frames. Engine fixtures are written with PapagoRun.engine before
 * run.start, so startup sees them.
 */
package com.pelnevan.M6;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Rule
	public PapagoRun run = new PapagoRun();
	File files = RuntimeEnvironment.getApplication().getFilesDir();
	/**
	 * Target path of the engine copy in the app's private files directory, compared against the
	 * sdcard copy.
	 */
	File privateEngine = new File(files, Papago.PAPAGO_LIB);

	@Test
	public void withoutNaviFolderShowsNoSdCardDialog()
	{
		PapagoRun.uninstall();
		Robolectric.buildActivity(Papago.class, PapagoRun.launcher()).create();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_dialog_nosdcard),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void startsEngineAndTServer() throws Exception
	{
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		run.controller = Robolectric.buildActivity(Papago.class, PapagoRun.launcher()).create();
		// The notification with id 54 must already exist after create alone, before start and
		// resume.
		assertNotNull(shadowOf(nm).getNotification(54));
		run.controller.start().resume();
		// The list must match exactly and in this order, so any extra or reordered native call
		// fails the test.
		assertEquals(Arrays.asList("jniGetImei null", "jniInit /sdcard R51_09Q204_", "jniIPCTInit " + files + " ttunnel"),
				run.newCalls());
		File args = new File(files, "tserver.args");
		// The args file is polled for with PapagoRun.until instead of being read at once.
		PapagoRun.until(args::exists);
		assertEquals(Arrays.asList(files.toString(), "ttunnel", "/sdcard/Navi/CNPackage.dat"),
				Files.readAllLines(args.toPath()));
	}

	@Test
	public void copiesSdCardEngineWhenNoPrivateCopy() throws Exception
	{
		run.start();
		assertArrayEquals(Files.readAllBytes(PapagoRun.ENGINE), Files.readAllBytes(privateEngine.toPath()));
		assertTrue(maps().contains(privateEngine.getPath()));
	}

	@Test
	public void copiesNewerSdCardEngineOverPrivateOne() throws Exception
	{
		// The sdcard engine is written with (2, 0) against the private (1, 5), and its bytes are
		// expected to replace the private copy.
		PapagoRun.engine(new File(Papago.NAVI_FOLDER, Papago.PAPAGO_LIB), 2, 0);
		PapagoRun.engine(privateEngine, 1, 5);
		run.start();
		assertArrayEquals(Files.readAllBytes(Paths.get(Papago.NAVI_FOLDER, Papago.PAPAGO_LIB)),
				Files.readAllBytes(privateEngine.toPath()));
	}

	@Test
	public void keepsPrivateEngineWhenSdCardOneIsOlder() throws Exception
	{
		// Here (1, 4) against (1, 5) must leave the private bytes unchanged.
		PapagoRun.engine(new File(Papago.NAVI_FOLDER, Papago.PAPAGO_LIB), 1, 4);
		PapagoRun.engine(privateEngine, 1, 5);
		byte[] before = Files.readAllBytes(privateEngine.toPath());
		run.start();
		assertArrayEquals(before, Files.readAllBytes(privateEngine.toPath()));
	}

	@Test
	public void loadsDataLocalEngineOfSameVersion() throws Exception
	{
		PapagoRun.engine(PapagoRun.LOCAL_ENGINE, 1, 0);
		run.start();
		assertTrue(maps().contains(PapagoRun.LOCAL_ENGINE.getPath()));
	}

	@Test
	public void drawsFramesUpright()
	{
		Papago papago = run.start();
		papago.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 100, 50, 0));
		// Two consecutive frames must both show the touch colour at row 50 and the other colour at
		// the mirrored row heightPixels - 50, so a frame drawn flipped fails.
		for (int i = 0; i < 2; i++)
		{
			Bitmap frame = run.frame();
			assertEquals(Color.rgb(255, 0, 0), frame.getPixel(100, 50));
			assertEquals(Color.rgb(41, 170, 255), frame.getPixel(100, Papago.dsp.heightPixels - 50));
		}
	}

	/**
	 * Each file mapped into the test process is listed in /proc/self/maps, so finding a path there
	 * shows that the library was loaded.
	 */
	static String maps() throws Exception
	{
		return new String(Files.readAllBytes(Paths.get("/proc/self/maps")));
	}
}
