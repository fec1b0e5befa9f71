/*
 * Shows a list of questions and returns the tapped one to the activity that started it. The
 * "pickerNo" preference chooses the source: 0 loads eight localized security questions, and 1
 * loads "product_List0" onward, with the count taken from "product_List_Size". A tap sets result
 * RESULT_RETURN with the text in "returns" and the row index in "returnsNo", then finishes.
 */
package com.veldavia.sinkirupang.p1.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavia.sinkirupang.p1.R;

import java.util.ArrayList;
import java.util.HashMap;

public class PickerView extends Activity {
	Activity act;
	SharedPreferences share = null;
	SharedPreferences.Editor edit = null;
	/**
	 * Static, so it outlives each activity; if pickerNo is neither 0 nor 1 it is not cleared and
	 * the previous launch's list is shown.
	 */
	public static ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sinkiru_picker);

		act = this;

		share = act.getSharedPreferences("com.veldavia.sinkirupang.p1",
				Context.MODE_PRIVATE);
		edit = share.edit();

		if (share.getInt("pickerNo", 0) == 0) {
			String[] question = { CommonData.getLocaleString(act, R.string.ask_father_name),
					CommonData.getLocaleString(act, R.string.ask_favorite_color),
					CommonData.getLocaleString(act, R.string.ask_impressed_movie),
					CommonData.getLocaleString(act, R.string.ask_most_friend_name),
					CommonData.getLocaleString(act, R.string.ask_most_precious_thing),
					CommonData.getLocaleString(act, R.string.ask_most_like_song),
					CommonData.getLocaleString(act, R.string.ask_most_admire_person),
					CommonData.getLocaleString(act, R.string.ask_primary_school) };

			data.clear();
			for (int i = 0; i < question.length; i++) {
				HashMap<String, String> hm = new HashMap<String, String>();
				hm.put("question", question[i]);
				data.add(hm);
			}

		} else {

			if (share.getInt("pickerNo", 0) == 1) {
				data.clear();
				// A missing size preference reads as 0 and gives an empty list; a missing entry
				// shows as "".
				for (int i = 0; i < share.getInt("product_List_Size", 0); i++) {

					HashMap<String, String> hm = new HashMap<String, String>();
					hm.put("question", share.getString("product_List" + i, ""));
					data.add(hm);
				}
			}
		}
		ListView pickerList = (ListView) CommonData.getView(act,
				R.id.picker_list);

		pickerList.setAdapter(new PickerAdapter(data));
		act = this;

	}

	public class PickerAdapter extends BaseAdapter {

		ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();

		public PickerAdapter(ArrayList<HashMap<String, String>> d) {
			// Keeps the same list object as PickerView.data, so the clear and refill in onCreate
			// are what the adapter displays.
			data = d;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int index) {
			return data.get(index);
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(final int index, View convertView, ViewGroup parent) {

			// A new row is inflated on every call and convertView is not reused.
			View view = CommonData.inflate(act, R.layout.sinkiru_picker_item);

			TextView picker_item = (TextView) view
					.findViewById(R.id.picker_item_text);
			picker_item.setText(data.get(index).get("question"));

			// The tag is text_index; the click splits it at the last "_", so text may hold "_".
			view.setTag(data.get(index).get("question") + "_" + index);

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Intent intent = new Intent();
					String tag = v.getTag().toString();
					// For question "a_b" at row 3 the tag is "a_b_3", so "returns" gets "a_b" and
					// "returnsNo" gets the string "3".
					intent.putExtra("returns", tag.substring(0, tag.lastIndexOf("_")));
					intent.putExtra("returnsNo", tag.substring(tag.lastIndexOf("_") + 1));

					act.setResult(CommonData.RESULT_RETURN, intent);
					act.finish();
				}
			});
			return view;
		}

	}

}
