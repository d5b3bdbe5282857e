package com.tormevan.android.DoItTomorrow;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

public class AddTaskActivity extends Activity
{
	private DITApplication application;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_task);
		application = (DITApplication) getApplication();
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new CancelClickListener(this));
		
		EditText editText = (EditText) findViewById(R.id.et_task);
		
		editText.setOnFocusChangeListener(new TaskFocusListener(this));
		
		// The save listener is given the EditText itself rather than its text, because nothing has
		// been typed yet when onCreate runs.
		Button saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(new SaveTaskListener(this, editText));

		
	}
}
