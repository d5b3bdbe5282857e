/*
 * Full-screen preview of one home-screen widget size. The "image_drawable" extra picks the picture
 * and a "(Preview)" label whose first word is coloured, and tapping the picture closes the screen.
 */
package com.tormevan.android.DoItTomorrow.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormevan.android.DoItTomorrow.R;

public class WidgetPriviewActivity extends Activity{
	public final static String TAG = WidgetPriviewActivity.class.getSimpleName();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_preview);

		final ImageView img = (ImageView) findViewById(R.id.img);
		img.setOnClickListener(new View.OnClickListener() {

	@Override
	public void onClick(View v) {
	
		finish();
	
				}
			});
		
		TextView label = (TextView) findViewById(R.id.label);
		 
		// 1 means small and 3 means medium; any other value, including a missing extra (0), shows
		// the large preview.
		int img_type = this.getIntent().getIntExtra("image_drawable", 0);
		int img_id = R.drawable.widget_preview_1;
		switch(img_type)
		{
		case 1:
			img_id = R.drawable.widget_preview_1;

			Spannable smallText = new SpannableString("Small (Preview)");
			// The span covers characters 0 to 5, the word "Small"; the medium case uses 6 to cover
			// "Medium".
			smallText.setSpan(new ForegroundColorSpan(Color.parseColor("#cad44e")),0,5,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			label.setText(smallText);
			break;
		case 3:
			img_id = R.drawable.widget_preview_3;
			Spannable mediumText = new SpannableString("Medium (Preview)");
			mediumText.setSpan(new ForegroundColorSpan(Color.parseColor("#cad44e")),0,6,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			label.setText(mediumText);
			break;
		default:
			img_id = R.drawable.widget_preview_4;
			Spannable largeText = new SpannableString("Large (Preview)");
			largeText.setSpan(new ForegroundColorSpan(Color.parseColor("#cad44e")),0,5,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			label.setText(largeText);
			break;
		}			
		img.setBackgroundResource(img_id);
	}

	
}
