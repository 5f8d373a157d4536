/*
 * Shows a list of users in a ListView through a SimpleAdapter over searchResultData, and prepares
 * a TextToSpeech engine set to Chinese. searchResult refills that shared list from User objects
 * and notifies the adapter, so the field and the adapter must keep referring to the same list.
 * onInit sets the speech language once the engine reports in, and onDestroy shuts the engine down.
 */
package com.selderix.tool.nfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.velderex.card.R;
import com.velderex.card.obj.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("NewApi")
public class RankingActivity extends Activity implements TextToSpeech.OnInitListener{
	private MyApplication app;
	protected Button schoolButton;
	protected Button classButton;
	private ListView listView;
	private TextToSpeech speak = null; 
	/**
	 * The adapter holds this same list, so it is cleared and refilled in place. Assigning a new
	 * list would not reach the adapter.
	 */
	private List<HashMap<String, Object>> searchResultData = new ArrayList<HashMap<String, Object>>();

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app = (MyApplication) this.getApplication();
		setContentView(R.layout.ranking);
		
		schoolButton = (Button) this.findViewById(R.id.button_school);
		classButton = (Button) this.findViewById(R.id.button_class);
		listView = (ListView) this.findViewById(R.id.listView);
		// Keys bind to views by position: name to R.id.name, block to R.id.block, teacher to
		// R.id.teacher. The id key is stored in each row but not shown.
		SimpleAdapter adapter = new MyAdapter(this, searchResultData, R.layout.ranking_item, new String[] { "name", "block", "teacher" }, new int[] {
				R.id.name, R.id.block, R.id.teacher });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener());
		
		// Passing this as the OnInitListener makes the engine call onInit when its setup
		// completes.
		speak = new TextToSpeech(this, this);
		
		initListener();
	}

	/**
	 * Each User becomes one row map. teacher is always the empty string, so that view shows blank
	 * text.
	 */
	private void searchResult(List<User> results) {
		searchResultData.clear();
		for (User user : results) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", user.getId());
			map.put("name", user.getName());
			map.put("block", user.getGradeName());
			map.put("teacher", "");
			searchResultData.add(map);
		}

		// notifyDataSetChanged must follow the in-place edit for the ListView to redraw its rows.
		SimpleAdapter adapter = (SimpleAdapter) listView.getAdapter();
		adapter.notifyDataSetChanged();
	}

	private void initListener() {

		classButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			}
		});
		schoolButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onInit(int status) {
        speak.setLanguage(Locale.CHINESE);//设置中文
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// shutdown releases the engine. speak is null only if onCreate did not reach the
		// constructor.
		if(speak != null){
			speak.shutdown();
		}
	}

	private final class ItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			ListView listView = (ListView) parent;
			// getItemAtPosition returns the row map from searchResultData, including its id key.
			HashMap<String, Object> data = (HashMap<String, Object>) listView.getItemAtPosition(position);
		}
	}

	/**
	 * Adds nothing to SimpleAdapter, because getView defers to the superclass.
	 */
	private class MyAdapter extends SimpleAdapter {

		public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}
	}
}
