package com.pelnevan.M6;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: does the host's part and starts Papago from its launcher intent, with the extras
 * name, lat and lon where they are given as -D properties; taps the middle of the screen, draws
 * a few frames and saves the last as target/papago.png. Run with: mvn -q test -Dtest=PapagoStart
 */
@RunWith(RobolectricTestRunner.class)
public class PapagoStart
{
	@Test
	public void start() throws Exception
	{
		PapagoRun.install();
		Intent intent = PapagoRun.launcher();
		if (System.getProperty("name") != null)
		{
			intent.putExtra("name", System.getProperty("name"));
		}
		for (String key : new String[] {"lat", "lon"})
		{
			// Long.getLong gives null for a missing or non-numeric property, which is then left
			// out. Values are whole numbers, like 25033964.
			if (Long.getLong(key) != null)
			{
				intent.putExtra(key, Long.getLong(key).longValue());
			}
		}

		// Not used as a rule, so nothing is uninstalled at the end.
		PapagoRun run = new PapagoRun();
		Papago papago = run.start(intent);
		// a tap in the middle, where the stand-in engine marks the map
		papago.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, Papago.dsp.widthPixels / 2,
				Papago.dsp.heightPixels / 2, 0));
		Bitmap frame = null;
		// Each step runs one main-looper task and draws, and only the third frame is saved.
		for (int i = 0; i < 3; i++)
		{
			shadowOf(Looper.getMainLooper()).runOneTask();
			frame = run.frame();
		}
		File png = new File("target", "papago.png");
		FileOutputStream out = new FileOutputStream(png);
		frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Papago's map is saved as " + png.getAbsolutePath());
		run.controller.pause().stop().destroy();
	}
}
