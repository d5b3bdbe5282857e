/*
 * Shows a small form for entering one task. The text field raises the soft keyboard when it gains
 * focus; Save adds the trimmed text through the application's task manager, stamped with the
 * current time; Cancel closes the screen. Each listener is a static nested class that holds the
 * activity it acts on.
 */
package com.tormevan.android.DoItTomorrow.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.tormevan.android.DoItTomorrow.DITApplication;
import com.tormevan.android.DoItTomorrow.R;
import com.tormevan.android.DoItTomorrow.utils.DITUtils;

public class AddTaskActivity extends Activity
{
	/**
	 * Kept so that SaveTaskListener can reach the task manager through its activity reference.
	 */
	private DITApplication application;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_task);
		// Cast to DITApplication, as the widget provider also does, to reach the task managers.
		application = (DITApplication) getApplication();
		Button cancelButton = (Button) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(new CancelClickListener(this));
		
		EditText editText = (EditText) findViewById(R.id.et_task);
		
		editText.setOnFocusChangeListener(new TaskFocusListener(this));
		
		Button saveButton = (Button) findViewById(R.id.save);
		// The save listener gets the field itself and reads its text only at click time.
		saveButton.setOnClickListener(new SaveTaskListener(this, editText));

		
	}

	/**
	 * Closes the screen without adding anything.
	 */
	static class CancelClickListener implements View.OnClickListener {
		private final Activity mActivity;

		CancelClickListener(Activity activity) {
			mActivity = activity;
		}

		@Override
		public void onClick(View v) {
			mActivity.finish();
		}
	}

	/**
	 * Opens the soft keyboard for the field once it has focus.
	 */
	static class TaskFocusListener implements View.OnFocusChangeListener {
		private final Activity mActivity;

		TaskFocusListener(Activity activity) {
			mActivity = activity;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				InputMethodManager imm = (InputMethodManager) mActivity
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// SHOW_IMPLICIT marks this as an implicit request for the keyboard, not one the
				// user explicitly asked for.
				imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}

	/**
	 * Adds the trimmed text to today, as the add button of the main screen does, then closes.
	 * Blank text adds nothing.
	 */
	static class SaveTaskListener implements View.OnClickListener {
		private final AddTaskActivity mActivity;
		private final EditText mEditText;

		SaveTaskListener(AddTaskActivity activity, EditText editText) {
			mActivity = activity;
			mEditText = editText;
		}

		@Override
		public void onClick(View v) {
			// Surrounding spaces are removed, so a field holding only spaces counts as blank.
			String text = String.valueOf(mEditText.getText()).trim();
			if (!text.equals("")) {
				mActivity.application.getTaskManager().addTask(text,
						DITUtils.getCurrentTime());
			}
			// The screen closes whether or not a task was added.
			mActivity.finish();
		}
	}
}
