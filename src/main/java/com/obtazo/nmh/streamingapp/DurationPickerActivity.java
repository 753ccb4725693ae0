/*
 * Lets the user choose how long each photo is shown, from 3 to 60 seconds. It builds one label per
 * second, starts the NumberPicker at the duration already stored in RenderSettings, and writes
 * every change straight back there. The activity returns no result; the chosen value lives only in
 * RenderSettings.
 */
package com.obtazo.nmh.streamingapp;

import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.obtazo.nmh.streamingapp.common.RenderSettings;

public class DurationPickerActivity extends AppCompatActivity {
/**
 * Both bounds are inclusive: picker indices 0 to 57 map to 3 to 60 seconds.
 */
private static int MaxSecond = 60 ;
private static int MinSecond = 3;
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
	
	setContentView(R.layout.activity_duration_picker);
	
	Bundle mBundle = this.getIntent().getExtras();
	
	Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	if (null != toolbar) {
		// Any exception from setting the toolbar title is ignored, so the back navigation below is
		// still set up.
		try{
			setSupportActionBar(toolbar);
			getSupportActionBar().setTitle(R.string.photo_duration);
		}catch(Exception e){
			
		}
		toolbar.setNavigationIcon(R.drawable.nav_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		}

		);
	}
	
	
	NumberPicker numberPicker = (NumberPicker) findViewById(R.id.pickerDuration);
	String secondStringFormat =  getResources().getString(R.string.duration_seconds);
	// 60 - 3 + 1 = 58 labels, one per whole second.
	String[] displayValues = new String[MaxSecond - MinSecond + 1];
	for (int i = MinSecond ; i <= MaxSecond ; ++i) {
		// Example: i = 5 fills index 2 with the format string, its [NUMBER] marker replaced by
		// "5".
		String string = secondStringFormat.replace("[NUMBER]", "" + i);
		displayValues[i - MinSecond] = string;
	}
	
	RenderSettings mSettings = RenderSettings.getInstance();
	// Example: a stored duration of 10 gives index 7; a stored value below 3 falls back to index
	// 0, which is 3 seconds.
	int index = mSettings.getPhotoDuration() - MinSecond;
	if (index < 0 || index > displayValues.length) {
		index = 0;
	}
	
	numberPicker.setDisplayedValues(displayValues);
	numberPicker.setMinValue(0);
	numberPicker.setMaxValue(displayValues.length - 1);
	numberPicker.setValue(index);
	
	// Saves on every change, so no confirm step is needed: index 7 stores 10 seconds.
	numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
		
		@Override
		public void onValueChange(NumberPicker picker,  int oldVal,  int newVal) {
			RenderSettings mSettings = RenderSettings.getInstance();
			mSettings.setPhotoDuration(newVal + MinSecond);
		}
	});
}

@Override
protected void onSaveInstanceState(Bundle savedInstanceState) {
	super.onSaveInstanceState(savedInstanceState);
}


private class OptionNode {
	public String text;
	public int value;
	
	OptionNode(final int value , final String text) {
		this.value = value;
		this.text = text;
	}
	
}


}
