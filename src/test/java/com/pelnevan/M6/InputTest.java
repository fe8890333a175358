/*
 * Launches Papago under Robolectric and checks how engine requests become dialogs, an inline input
 * box or a started activity. It also checks how touches, button clicks, typing and keys return to
 * the engine as logged calls. A dialog the engine asks for opens at the next touch rather than at
 * once, so most tests make the request and then touch. Each test calls start itself, which lets
 * the location-settings test turn GPS off before launch.
 */
package com.pelnevan.M6;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

/** The engine's dialogs and text input, touch and keys, from Papago's start. */
@RunWith(RobolectricTestRunner.class)
public class InputTest
{
	@Rule
	public PapagoRun run = new PapagoRun();
	Papago papago;

	/**
	 * Drains the launch calls, so later checks see only the test's own.
	 */
	void start()
	{
		papago = run.start();
		run.newCalls();
	}

	void touch(int action, int x, int y)
	{
		// The arguments are down time, event time, action, x, y and meta state, with both times
		// zero.
		papago.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void click(AlertDialog dialog, int which, String call)
	{
		// The click reaches the engine through the main looper, so the helper waits until the
		// given call appears.
		dialog.getButton(which).performClick();
		PapagoRun.until(() -> run.newCalls().contains(call));
	}

	@Test
	public void touchSendsMouseMessagesAndShowsRequestedDialogOnce()
	{
		start();
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		touch(MotionEvent.ACTION_MOVE, 11, 21);
		touch(MotionEvent.ACTION_UP, 12, 22);
		// Expected action codes follow MotionEvent's: down 0, up 1 and move 2, each with the
		// touch's coordinates.
		assertEquals(asList("setMouseMessage 0 10 20", "setMouseMessage 2 11 21", "setMouseMessage 1 12 22"), run.newCalls());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		PapagoJNI.EditInput("Taipei", 10);
		// The requested dialog opens only at this touch.
		touch(MotionEvent.ACTION_DOWN, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.dismiss();
		touch(MotionEvent.ACTION_UP, 1, 1);
		// The later up touch must not open a second dialog after the first was dismissed.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(dialog.isShowing());
	}

	@Test
	public void entryDialogSendsTypedTextOrCancel()
	{
		start();
		PapagoJNI.SetEditTitle("City");
		PapagoJNI.EditInput("abcdefghijklmnopqrstuvwxyz", 0);
		touch(MotionEvent.ACTION_DOWN, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText text = (EditText) dialog.findViewById(R.id.username_edit);
		assertEquals("City", shadowOf(dialog).getTitle().toString());
		// Twenty-six letters with 0 as the second argument are expected to be cut to fifteen, with
		// the cursor after the last one.
		assertEquals("abcdefghijklmno", text.getText().toString());
		assertEquals(15, text.getSelectionStart());
		text.setText("Tainan");
		// OK sends the edited text, not the text first shown.
		click(dialog, AlertDialog.BUTTON_POSITIVE, "cbEditInput Tainan");

		PapagoJNI.EditNumber("0912345678", 4);
		touch(MotionEvent.ACTION_DOWN, 1, 1);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With 4 as the second argument, only the first four digits are expected.
		assertEquals("0912", ((EditText) dialog.findViewById(R.id.username_edit)).getText().toString());
		// Cancel sends "**1**" in place of any text.
		click(dialog, AlertDialog.BUTTON_NEGATIVE, "cbEditInput **1**");
	}

	@Test
	public void inputBoxSendsTypingOnlyWhileShown()
	{
		start();
		EditText box = (EditText) papago.findViewById(R.id.input_edit);
		PapagoJNI.ShowInput("Tai", 10);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals("Tai", box.getText().toString());
		run.newCalls();
		// Each change to the shown box sends the box's whole text, so appending "pei" to "Tai"
		// sends "Taipei".
		box.append("pei");
		assertEquals(asList("cbEditInput Taipei"), run.newCalls());

		PapagoJNI.HideInput();
		assertEquals(View.GONE, box.getVisibility());
		box.append("x");
		// Once the box is hidden, typing in it sends nothing.
		assertEquals(Collections.emptyList(), run.newCalls());
	}

	@Test
	public void showDialogThreeOpensEditInputViewOnTouch()
	{
		start();
		// Type 3 puts the text in the inline box at once; the touch then starts EditInputView.
		Papago.ShowDialog("Home", 10, 3);
		EditText box = (EditText) papago.findViewById(R.id.input_edit);
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals("Home", box.getText().toString());
		touch(MotionEvent.ACTION_DOWN, 1, 1);
		Intent next = shadowOf(papago).getNextStartedActivity();
		assertEquals(EditInputView.class.getName(), next.getComponent().getClassName());
		// Builds the started activity from the captured intent, to check that its layout has the
		// input field.
		EditInputView view = Robolectric.buildActivity(EditInputView.class, next).create().get();
		assertTrue(view.findViewById(R.id.input_edit) instanceof EditText);
	}

	@Test
	public void sysDialogTypeOneHasOnlyOkTypeTwoAddsCancel()
	{
		start();
		PapagoJNI.SysDialog("Route", "Arrived", 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Arrived", shadowOf(dialog).getMessage().toString());
		// Type 1 hides the cancel button; type 2 below shows it.
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		click(dialog, AlertDialog.BUTTON_POSITIVE, "cbSysDialogOK");

		PapagoJNI.SysDialog("Route", "Recalculate?", 2);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Recalculate?", shadowOf(dialog).getMessage().toString());
		assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		click(dialog, AlertDialog.BUTTON_NEGATIVE, "cbSysDialogCancel");
	}

	@Test
	public void gpsOffAtStartAsksToOpenLocationSettings()
	{
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Set before start, so the GPS check during launch sees the provider off.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(papago.getString(R.string.alert_dialog_gpssetting), shadowOf(dialog).getMessage().toString());
		// Cancel is expected to close the dialog without opening any settings screen.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		PapagoRun.until(() -> !dialog.isShowing());
		assertNull(shadowOf(papago).getNextStartedActivity());

		// Managed dialogs are kept by id, so showing id 4 again reuses the same dialog object
		// whose button is clicked next.
		papago.showDialog(4);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PapagoRun.until(() -> shadowOf(papago).peekNextStartedActivity() != null);
		// OK is expected to open the location source settings screen.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(papago).getNextStartedActivity().getAction());
	}

	@Test
	public void volumeKeysAdjustMusicAndBackMovesToBackground()
	{
		start();
		AudioManager audio = (AudioManager) papago.getSystemService(Context.AUDIO_SERVICE);
		// Volume starts at 5, so one step up and one step down give 6 and then 5.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		papago.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		papago.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		// Both back key events are expected to be consumed; the task then moves to the back while
		// the activity keeps running.
		assertTrue(papago.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(papago.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(papago).isTaskMovedToBack());
		assertFalse(papago.isFinishing());
	}
}
