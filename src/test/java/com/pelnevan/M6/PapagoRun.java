package com.pelnevan.M6;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the host's part in a run of Papago under Robolectric: puts the stand-in engine and tserver
 * on the SD card, starts Papago, steps its main looper (never idles it while the map is resumed)
 * and reads the engine's calls from the stand-in's log. As a rule, it installs before each test and
 * ends the run and uninstalls after it.
 */
class PapagoRun extends ExternalResource
{
	static final Path ENGINE = Paths.get("target", Papago.PAPAGO_LIB);
	static final File LOCAL_ENGINE = new File("/data/local/" + Papago.PAPAGO_LIB);
	static final String LOG = System.getenv("PAPAGO_LOG");

	ActivityController<Papago> controller;
	/**
	 * Starts at the log's current length, so calls from earlier runs are skipped.
	 */
	private long mark = LOG == null ? 0 : new File(LOG).length();

	@Override
	protected void before() throws IOException
	{
		install();
	}

	@Override
	protected void after()
	{
		// A test that destroys the activity itself sets controller to null, and is not destroyed
		// twice.
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
		uninstall();
	}

	/** Puts the built engine and tserver into /sdcard/Navi. */
	static void install() throws IOException
	{
		new File(Papago.NAVI_FOLDER).mkdirs();
		Files.copy(ENGINE, Paths.get(Papago.NAVI_FOLDER, Papago.PAPAGO_LIB), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Paths.get("stubs", Papago.PAPAGO_IPC_T_SERVER), Paths.get(Papago.NAVI_FOLDER, Papago.PAPAGO_IPC_T_SERVER),
				StandardCopyOption.REPLACE_EXISTING);
	}

	/** Removes /sdcard/Navi and /data/local/libpapago.so. */
	static void uninstall()
	{
		File[] files = new File(Papago.NAVI_FOLDER).listFiles();
		// listFiles gives null when the folder is missing.
		for (File file : files == null ? new File[0] : files)
		{
			file.delete();
		}
		new File(Papago.NAVI_FOLDER).delete();
		LOCAL_ENGINE.delete();
	}

	/** Writes the built engine to file with a trailer of the given version appended. */
	static void engine(File file, int major, int minor) throws IOException
	{
		file.getParentFile().mkdirs();
		// A 20-byte trailer holds its length, model 6, major, minor and the complement of 20,
		// little-endian, as FileUtility reads it.
		ByteBuffer trailer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(20).putInt(6).putInt(major)
				.putInt(minor).putInt(~20);
		// The copy is written first, and the trailer is appended after the engine's own bytes.
		Files.write(file.toPath(), Files.readAllBytes(ENGINE));
		Files.write(file.toPath(), trailer.array(), java.nio.file.StandardOpenOption.APPEND);
	}

	static Intent launcher()
	{
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), Papago.class);
	}

	Papago start(Intent intent)
	{
		controller = Robolectric.buildActivity(Papago.class, intent).create().start().resume();
		return controller.get();
	}

	Papago start()
	{
		return start(launcher());
	}

	/** Steps the main looper, letting time pass, until the condition holds; fails after 5 s. */
	static void until(BooleanSupplier condition)
	{
		for (int i = 0; !condition.getAsBoolean(); i++)
		{
			// 500 steps of 10 ms on the shadow clock give the 5 s. The real 10 ms sleep lets the
			// engine's and audio threads run.
			assertTrue("waited 5 s", i < 500);
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			shadowOf(Looper.getMainLooper()).runOneTask();
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The engine's calls since the last look (or since this run began), "method arguments" each. */
	List<String> newCalls()
	{
		try
		{
			byte[] log = Files.readAllBytes(Paths.get(LOG));
			// Only the bytes after mark are read, each line stripped of its "papago: " prefix.
			String text = new String(log, (int) mark, (int) (log.length - mark)).replace("papago: ", "");
			mark = log.length;
			// split on an empty text would give one empty call, hence the empty list. The list is
			// mutable.
			return text.isEmpty() ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(text.split("\n")));
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Lays out and draws the window as the screen would show it. */
	Bitmap frame()
	{
		View root = controller.get().findViewById(android.R.id.content);
		int width = Papago.dsp.widthPixels, height = Papago.dsp.heightPixels;
		// Measured at the exact screen size, since nothing lays the window out under Robolectric.
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}
}
