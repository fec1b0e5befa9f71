/*
 * Lets the user pick one of six labelled sounds from a list, previewing each tap. The chosen row
 * index (0 to 5) is stored as "siren_mp3" only when save is pressed. The adapter draws each row
 * with a check view, records it in positionView and shows the check when checkPosition marks that
 * row; on the first render pass the saved index is marked once, guarded by oneCheck. A tap goes
 * through goneCheck, which moves the mark, starts the preview through CommonData and updates
 * siren_position for the save button.
 */
package com.veldavia.sinkirupang.p1;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavia.sinkirupang.p1.common.CommonData;

import java.util.ArrayList;
import java.util.HashMap;

public class SinkiruSiren extends Activity {

	Activity act;
	
	SharedPreferences share = null;
	SharedPreferences.Editor edit = null;
	
	/**
	 * Starts at the saved index, so saving without a tap keeps the stored choice.
	 */
	int siren_position;
	
	/**
	 * Maps each row position to the check view it was last drawn with; rows are inflated anew on
	 * every getView, so a redraw replaces the entry.
	 */
	HashMap<Integer, View> positionView = new HashMap<Integer, View>();
	
	/**
	 * Set once the saved index has been marked, or on the first tap, so later redraws follow
	 * checkPosition instead of re-marking the saved row.
	 */
	boolean oneCheck = false;
	
	boolean[] checkPosition;
@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.sinkiru_siren);
	act = this;
	share = getSharedPreferences("com.veldavia.sinkirupang.p1", MODE_PRIVATE);
	edit = share.edit();
	
	siren_position = share.getInt("siren_mp3", 0);
	
	ListView sirenList = (ListView) findViewById(R.id.siren_list);
	
	findViewById(R.id.siren_save).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(CommonData.mp != null) {
				CommonData.stopMediaPlayer();
			}
			oneCheck = false;
			edit.putInt("siren_mp3", siren_position);
			edit.commit();
			finish();
		}
	});
	
	findViewById(R.id.siren_cancel).setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(CommonData.mp != null) {
				CommonData.stopMediaPlayer();
			}
			finish();
		}
	});
	
	ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String,String>>();
	// The row index, not the label, is what gets saved and passed to the player: index 0 is
	// "Scream" and index 5 is "Ringtones2".
	for (int i=1; i<=6;i++) {
		
		HashMap<String, String> hm = new HashMap<String, String>();
		
		switch (i) {
		case 1:
			hm.put("key", "Scream");
			break;
		case 2:
			hm.put("key", "Siren1");
			break;
		case 3:
			hm.put("key", "Siren2");
			break;
		case 4:
			hm.put("key", "Bowwow");
			break;
		case 5:
			hm.put("key", "Ringtones1");
			break;
		case 6:
			hm.put("key", "Ringtones2");
			break;
		}

		data.add(hm);
	}
	
	checkPosition = new boolean[data.size()];
	
	for(int i=0;i<data.size();i++) {
		checkPosition[i] = false;
	}

	sirenList.setAdapter(new SirenAdapter(data));
}

@Override
protected void onDestroy() {
	// a preview left playing (back button) stops with the screen
	CommonData.stopMediaPlayer();
	super.onDestroy();
}

public class SirenAdapter extends BaseAdapter {

	ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String,String>>();
	
	public SirenAdapter(ArrayList<HashMap<String, String>> items) {
		super();
		this.data = items;
		
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// convertView is not reused; each call inflates a fresh row.
		View view = CommonData.inflate(act, R.layout.sinkiru_siren_item);
		
		final TextView item1 = (TextView) view.findViewById(R.id.siren_item1);
		final TextView item2 = (TextView) view.findViewById(R.id.siren_item2);
		
		final LinearLayout siren_layout = (LinearLayout) view.findViewById(R.id.siren_layout);
		
		siren_layout.setTag(position);
		
		item1.setText(data.get(position).get("key"));
		
		positionView.put(position, item2);
		
		if(checkPosition[position]) {
			item2.setVisibility(View.VISIBLE);
		} else {
			item2.setVisibility(View.GONE);
		}
		
		if(!oneCheck) {
			if(position == share.getInt("siren_mp3", 0)) {
				item2.setVisibility(View.VISIBLE);
				oneCheck = true;
				checkPosition[position] = true;
			}
		}
		
		Log.d("positon", position + ",,,,,");
		siren_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				oneCheck = true;
				goneCheck(position, item2, data.size());
			}
		});
		return view;
	}
}

/**
 * The tapped row is marked while the other rows' check views are hidden and their flags cleared.
 * Any running preview is stopped before the tapped one plays.
 */
private void goneCheck(int position, TextView item, int total) {
	checkPosition[position] = true;
	item.setVisibility(View.VISIBLE);
	if(CommonData.mp != null) {
		CommonData.stopMediaPlayer();
	}
	siren_position = position;
	CommonData.playMediaPlayer(act, position, CommonData.SIREN_TEST);
	
	for(int i=0; i<positionView.size();i++) {
		Log.i("i", i + ",,,");
		if(position != i) {
			positionView.get(i).setVisibility(View.GONE);
		}
	}
	
	for(int i=0; i<total; i++) {
		Log.i("i", i + ",,,");
		if(position != i) {
			checkPosition[i] = false;
		}
	}

}
}
