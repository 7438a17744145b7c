/*
 * Lets the user type a search keyword, showing past keywords while the field is empty and
 * autocomplete suggestions while it has text. onResume rebuilds the action bar search field on
 * each resume and wires its buttons, the text watcher and the keyboard search key. Search()
 * records the keyword in a per-gender history in shared preferences. It then returns the keyword
 * as a result to the caller named by the "WhatActivity" extra, or opens SearchTextActivity. The
 * history is a JSON array of strings, newest first.
 */
package com.melletec.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.melletec.R;
import com.melletec.TutusoConfig;
import com.melletec.adapter.AutoCompleteAdapter;
import com.melletec.lib.TutusoBaseFragmentActivity;
import com.melletec.util.MiscUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchTextInputActivity extends TutusoBaseFragmentActivity
		implements View.OnClickListener, TextWatcher, AdapterView.OnItemClickListener {

	private EditText mvEtSearch;

	private ListView mvListView;
	private ImageButton mvBtnClear;
	private TextView mvCancel, mvConfirm, mvClearRecord;
	private View mvOneWire;
	private AutoCompleteAdapter mListAdapter;
	/**
	 * Name of the preferences file; the two keys below hold the female and male histories, chosen
	 * by the configured gender.
	 */
	private static final String KEYWORD_HISTORY = "KEYWORD_HISTORY";
	private String KEYWORD_FEMALE_HISTORY = "FemaleHistory";
	private String KEYWORD_MALE_HISTORY = "MaleHistroy";
	/**
	 * Names the caller when started for a result; null when started through startActivity.
	 */
	private String WhatActivity = null;

	public static void startActivity(Activity context, String keyword) {
		Intent intent = new Intent(context, SearchTextInputActivity.class);
		intent.putExtra("keyword", keyword);
		context.startActivity(intent);
		// Passing 0 for both animations opens the screen without a transition.
		context.overridePendingTransition(0, 0);
	}

	public static void startActivityToResult(Activity context, String keyword, String WhatActivity, int requestCode) {
		Intent intent = new Intent(context, SearchTextInputActivity.class);
		intent.putExtra("WhatActivity", WhatActivity);
		intent.putExtra("keyword", keyword);
		context.startActivityForResult(intent, requestCode);
		context.overridePendingTransition(0, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_text_come);
		mvListView = (ListView) findViewById(R.id.search_come_listview);
		mvClearRecord = (TextView) findViewById(R.id.ClearRecord);
		mvOneWire = findViewById(R.id.onewrie);
		mvClearRecord.setOnClickListener(this);
		mvListView.setOnItemClickListener(this);
		mListAdapter = new AutoCompleteAdapter(this);
		mvListView.setAdapter(mListAdapter);
	}

	@Override
	protected void onResume() {
		View customNav = LayoutInflater.from(this).inflate(R.layout.actionbar_tile_search_come, null);
		// The keyword extra must be non-null, because its length is read below. On a later resume
		// the text typed so far is kept.
		String keyword = mvEtSearch == null ? getIntent().getExtras().getString("keyword") : mvEtSearch.getText().toString();
		// mvEtSearch and the buttons are replaced on every resume by views from the newly inflated
		// layout, so all listeners are attached to them again.
		WhatActivity = getIntent().getExtras().getString("WhatActivity");
		mvConfirm = (TextView) customNav.findViewById(R.id.confirm);
		mvCancel = (TextView) customNav.findViewById(R.id.cancel);
		mvBtnClear = (ImageButton) customNav.findViewById(R.id.search_come_clear);
		mvEtSearch = (EditText) customNav.findViewById(R.id.search_come_edittext);
		mvEtSearch.setText(keyword);
		mvEtSearch.setSelection(keyword.length());
		mvEtSearch.setFocusableInTouchMode(true);
		mvEtSearch.requestFocusFromTouch();
		mvEtSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH && mvEtSearch.getText().length() > 0) {
					Search();
				}
				// Returning false also lets the editor action take its default handling.
				return false;
			}
		});
		mvCancel.setOnClickListener(this);
		mvConfirm.setOnClickListener(this);
		mvBtnClear.setOnClickListener(this);

		mvEtSearch.addTextChangedListener(this);

		// Empty text shows only the cancel button plus any stored history. Non-empty text shows
		// confirm and clear and loads suggestions for that text.
		if (mvEtSearch.getText().length() > 0) {
			mvCancel.setVisibility(View.GONE);
		} else {
			mvConfirm.setVisibility(View.GONE);
			mvBtnClear.setVisibility(View.GONE);
			if (readHistory().size() > 0) {
				mListAdapter.setSearchRecord(readHistory());
				mvClearRecord.setVisibility(View.VISIBLE);
				mvOneWire.setVisibility(View.VISIBLE);
			}
		}

		if (keyword.length() > 0) {
			mvClearRecord.setVisibility(View.GONE);
			mListAdapter.loadAutocomplete(keyword);
			mvBtnClear.setVisibility(View.VISIBLE);
		}

		ActionBar bar = getSupportActionBar();
		bar.setDisplayShowCustomEnabled(true);
		bar.setDisplayShowHomeEnabled(false);
		bar.setHomeButtonEnabled(false);
		bar.setDisplayHomeAsUpEnabled(false);
		bar.setDisplayShowTitleEnabled(false);
		bar.setCustomView(customNav);

		super.onResume();
	}

	private void startTextResultActivity(String keyword) {
		SearchTextActivity.startActivity(this, keyword, true, null, null, false);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Setting the text fires onTextChanged, which loads suggestions, before Search() reads the
		// field.
		TextView textView = (TextView) view.findViewById(R.id.auto_textview);
		mvEtSearch.setText(textView.getText().toString());
		Search();
	}

	/**
	 * Saves the keyword first. The caller "photo" gets result code 101 with a "keywords" extra,
	 * and "SearchTextActivity" gets 102 with a "keyword" extra. Any other caller is replaced by a
	 * new SearchTextActivity with the filter shown.
	 */
	private void Search() {
		String keyword = mvEtSearch.getText().toString();
		saveHistory(keyword);
		if ("photo".equals(WhatActivity)) {
			Intent intent = new Intent(SearchTextInputActivity.this, SearchPicClothesActivity.class);
			intent.putExtra("keywords", mvEtSearch.getText().toString());
			setResult(101, intent);
			finish();
		} else if ("SearchTextActivity".equals(WhatActivity)) {
			Intent intent = new Intent(SearchTextInputActivity.this, SearchTextActivity.class);
			intent.putExtra("keyword", mvEtSearch.getText().toString());
			setResult(102, intent);
			finish();
		} else {
			startTextResultActivity(mvEtSearch.getText().toString());
		}
		MiscUtil.hideKeyboard(this);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs after each edit and applies the same visibility rules as onResume, so the buttons,
		// the history and the suggestions follow the field.
		if (s.length() < 1) {
			mvBtnClear.setVisibility(View.GONE);
			mvConfirm.setVisibility(View.GONE);
			mvCancel.setVisibility(View.VISIBLE);
			if (readHistory().size() > 0) {
				mListAdapter.setSearchRecord(readHistory());
				mvClearRecord.setVisibility(View.VISIBLE);
				mvOneWire.setVisibility(View.VISIBLE);
			}
		} else {
			mListAdapter.loadAutocomplete(mvEtSearch.getText().toString());
			mvCancel.setVisibility(View.GONE);
			mvConfirm.setVisibility(View.VISIBLE);
			mvBtnClear.setVisibility(View.VISIBLE);
			mvClearRecord.setVisibility(View.GONE);
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_come_clear:
			// The emptied text passes through onTextChanged, which replaces the suggestions with
			// the history.
			mvEtSearch.setText("");
			mvBtnClear.setVisibility(View.GONE);
			break;

		case R.id.confirm:
			Search();
			break;

		case R.id.cancel:
			MiscUtil.hideKeyboard(this);
			finish();
			overridePendingTransition(0, 0);
			break;

		case R.id.ClearRecord:
			clearHisotry();
			mListAdapter.clearData();
			mvClearRecord.setVisibility(View.GONE);
			mvOneWire.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Puts the new keyword first and appends the earlier entries except any equal to it, so a
	 * repeat moves to the front: with ["a","b"] stored, saving "b" stores ["b","a"]. An empty
	 * stored string starts a fresh array.
	 */
	public void saveHistory(String newKeyword) {
		SharedPreferences sp = getSharedPreferences(KEYWORD_HISTORY, MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		String history;
		if (TutusoConfig.getGender() == TutusoConfig.Female) {
			history = KEYWORD_FEMALE_HISTORY;
		} else {
			history = KEYWORD_MALE_HISTORY;
		}

		String historyJson = sp.getString(history, "");
		JsonArray keys = new JsonArray();
		keys.add(new JsonPrimitive(newKeyword));
		if (!historyJson.equals("")) {
			JsonParser parser = new JsonParser();
			JsonArray keysJson = parser.parse(historyJson).getAsJsonArray();
			for (JsonElement keyJson : keysJson) {
				if (!keyJson.getAsString().equals(newKeyword)) {
					keys.add(keyJson);
				}
			}
		}
		editor.putString(history, keys.toString()).commit();
	}

	/**
	 * Returns the keywords in stored order, newest first, or an empty list when nothing is stored
	 * for the current gender.
	 */
	public List<String> readHistory() {
		SharedPreferences sp = getSharedPreferences(KEYWORD_HISTORY, MODE_PRIVATE);
		String history;
		if (TutusoConfig.getGender() == TutusoConfig.Female) {
			history = KEYWORD_FEMALE_HISTORY;
		} else {
			history = KEYWORD_MALE_HISTORY;
		}
		String historyJson = sp.getString(history, "");

		List<String> keywords = new ArrayList<String>();
		if (!historyJson.equals("")) {
			JsonParser parser = new JsonParser();
			JsonArray keysJson = parser.parse(historyJson).getAsJsonArray();
			for (JsonElement keyJson : keysJson) {
				keywords.add(keyJson.getAsString());
			}
		}
		return keywords;

	}

	/**
	 * Removes only the current gender's history and leaves the other list in place.
	 */
	public void clearHisotry() {
		SharedPreferences sp = getSharedPreferences(KEYWORD_HISTORY, MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		if (TutusoConfig.getGender() == TutusoConfig.Female) {
			editor.remove(KEYWORD_FEMALE_HISTORY).commit();
		} else {
			editor.remove(KEYWORD_MALE_HISTORY).commit();
		}

	}
}
