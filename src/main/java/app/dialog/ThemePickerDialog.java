/*
 * Shows the theme names from a string-array resource as a list, with each row painted in its
 * theme's colour. Tapping a row stores that row's index under the "theme" preference, closes the
 * dialog and relaunches the host activity so that it starts again and can read the new value.
 * ThemeAdapter only colours the rows and stores nothing.
 */
package app.dialog;

import app.R;

import android.support.v4.content.ContextCompat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class ThemePickerDialog extends Dialog {

	Activity activity;
	
	public ThemePickerDialog(Context context) {
		super(context);
		// The cast throws ClassCastException unless the dialog is built with an Activity, which is
		// needed later to relaunch and finish it.
		activity = (Activity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_picker);
		setTitle("請選擇主題配色");
		
		ListView lv = (ListView) findViewById(R.id.theme_list);
		String[] themeNames = activity.getResources().getStringArray(R.array.theme_names);
		lv.setAdapter(new ThemeAdapter(activity, android.R.layout.simple_list_item_1, themeNames));

		lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				SharedPreferences.Editor editor = prefs.edit();
				// The stored value is the list position, so 0 means the first entry of
				// theme_names, 1 the second, and so on.
				editor.putInt("theme", position);
				// commit() writes synchronously, so the value is saved before the relaunched
				// activity is created and reads it.
				editor.commit();
				
				dismiss();
				// A fresh instance of the same activity class is started and the current one is
				// finished, so the chosen theme applies when the new one is created.
				Intent intent = new Intent(activity, activity.getClass());
				activity.startActivity(intent);
				activity.finish();
			}
		});
		
	}
	
	private class ThemeAdapter extends ArrayAdapter<Object>{
		
		Context context;

		public ThemeAdapter(Context context, int textViewResourceId, Object[] objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView) super.getView(position, convertView, parent);

			// This is the fallback for positions outside the switch: a sixth-or-later row, such as
			// position 7, keeps theme_color_4.
			int color = ContextCompat.getColor(context, R.color.theme_color_4);
			
			switch(position){
			case 0:
				color = ContextCompat.getColor(context, R.color.theme_color_0);
				break;
			case 1:
				color = ContextCompat.getColor(context, R.color.theme_color_1);
				break;
			case 2:
				color = ContextCompat.getColor(context, R.color.theme_color_2);
				break;
			case 3:
				color = ContextCompat.getColor(context, R.color.theme_color_3);
				break;
			case 4:
				color = ContextCompat.getColor(context, R.color.theme_color_4);
				break;
			case 5:
				color = ContextCompat.getColor(context, R.color.theme_color_5);
				break;
			}
			
			tv.setBackgroundColor(color);
			
			return tv;
		}
	
	}
	
}
