/*
 * Shows frames of a map that native code writes into PapagoJNI.bmp_buffer, flipped vertically on
 * screen. initBitmapBody must create the bitmap first, or onDraw draws nothing. Resume then starts
 * a redraw loop that Stop ends.
 */
package com.pelnevan.M6;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.view.View;

class BitmapView extends View
{
	private int screen_w = 320;
	private int screen_h = 480 ;
	private static final int TEXT_SIZE = 24;
	private static final int DELAY_TIME = 0;
	private boolean b_is_stopping = true;
	  long lastTime = 0;
	private final Paint paint = new Paint();

	private final Handler handler = new Handler();

	private final Runnable updateScreen = new Runnable() {
		public void run() {
			if (b_is_stopping == false) {
				update();
			}
		}
	};
	private Bitmap bmp = null;

	public BitmapView(Context context) {
		super(context);
		// Mirrors rows: with heightPixels 800, bitmap row 0 lands at y 800 and row 799 at y 1.
		m_matrix.setScale(1.0f, -1.0f);
		m_matrix.postTranslate(0, Papago.dsp.heightPixels);
	}

	public void initBitmapBody(int w, int h)
	{
		screen_w = w;
		screen_h = h;
		bmp = Bitmap.createBitmap(screen_w, screen_h, Bitmap.Config.RGB_565);
	}

	private void update() {
		invalidate();

		// Each run of updateScreen calls update again, which reposts it, so redraws repeat until
		// Stop sets b_is_stopping.
		handler.post(updateScreen);
	}

	Matrix m_matrix = new Matrix();

	@Override
	public void onDraw(Canvas canvas) {
		if(bmp != null)
		{
			PapagoJNI.updateMap();
			// The copy advances the buffer's position; each frame copies from the start.
			PapagoJNI.bmp_buffer.rewind();
			bmp.copyPixelsFromBuffer(PapagoJNI.bmp_buffer);
			canvas.drawBitmap(bmp, m_matrix, null);
		}
	}

	public void Stop() {
		b_is_stopping = true;
	}

	public void Resume() {
		// The flag check keeps a second Resume from starting a second post loop.
		if ( b_is_stopping == true) {
			b_is_stopping = false;
			update();
		}
	}
}
