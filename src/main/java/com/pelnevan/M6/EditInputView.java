/*
 * Activity that logs its creation and shows the edittext_ime layout; it holds no input logic of
 * its own.
 */
package com.pelnevan.M6;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class EditInputView extends Activity {
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Log.d("Papago", "EditInputView");
       setContentView(R.layout.edittext_ime);


    }

}
