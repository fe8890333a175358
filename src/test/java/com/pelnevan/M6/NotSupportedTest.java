/*
 * Launches Papago on a screen set to 200 by 300 dp and expects a dialog saying that this size is
 * not supported.
 */
package com.pelnevan.M6;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** In a JVM of its own: PapagoJNI.bmp_buffer keeps the size of the first screen. */
@RunWith(RobolectricTestRunner.class)
public class NotSupportedTest
{
	@Rule
	public PapagoRun run = new PapagoRun();

	@Test
	@Config(qualifiers = "w200dp-h300dp")
	public void smallScreenShowsNotSupportedDialog()
	{
		run.start();
		// At Robolectric's default mdpi density, the dp sizes from the qualifiers are the pixel
		// sizes that the message shows.
		assertEquals("This device's screen, 200x300, is not supported.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
