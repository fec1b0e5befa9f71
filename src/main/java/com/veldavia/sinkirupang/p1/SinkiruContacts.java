/*
 * Lists device contacts filtered by the text typed into a search field and returns the tapped
 * contact's number to the calling activity. contactsList() rebuilds the shared contactsList from a
 * fresh cursor, keeping rows whose name matches searchText and dropping consecutive repeats. The
 * adapter reads contactsList directly, so the list has to be rebuilt before the adapter is
 * refreshed. Tapping a row sets the result CommonData.RESULT_RETURN with the number under
 * "returns" and closes the screen.
 */
package com.veldavia.sinkirupang.p1;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veldavia.sinkirupang.p1.common.CommonData;
import com.veldavia.sinkirupang.p1.common.Contacts;
import com.veldavia.sinkirupang.p1.common.InitialSearch;
import com.veldavia.sinkirupang.p1.common.MyLog;

import java.util.ArrayList;
import java.util.HashMap;

public class SinkiruContacts extends Activity implements View.OnClickListener {


	View.OnClickListener clicker;
	Activity act;
	String searchText = "";

	ArrayList<HashMap<String, String>> contactsList = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> contactsList1 = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sinkiru_contacts);

		act = this;
		clicker = this;

		final ContactsAdapter ca = new ContactsAdapter();
		final ListView contacts_list = (ListView)findViewById(R.id.contacts_list);
		TextView contacts_text = (TextView)findViewById(R.id.contacts_text);
		final TextView no_data = (TextView)findViewById(R.id.no_data);

		contacts_list.setAdapter(ca);

		contacts_text.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke queries the contacts again and rebuilds the list from scratch.
				searchText = s.toString();
				contactsList();

				if(contactsList.size() <=  0) {
					no_data.setVisibility(View.VISIBLE);	
					ca.notifyDataSetChanged();
					contacts_list.setAdapter(ca);
				} else {
					no_data.setVisibility(View.GONE);
					// Both branches refresh the adapter in the same way, so every entry already in
					// contactsList is shown.
					for(int i = 0;i<contactsList.size();i++) {
						if(InitialSearch.matchString(contactsList.get(i).get("name"), searchText)) {
							ca.notifyDataSetChanged();
							contacts_list.setAdapter(ca);
						} else {
							ca.notifyDataSetChanged();
							contacts_list.setAdapter(ca);
						}
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {
			}					
		});

		// Fills the list once before any typing, using the initial empty searchText.
		contactsList();

		findViewById(R.id.contacts_search).setOnClickListener(clicker);

	}

	private void contactsList() {
		Cursor c = Contacts.contactList(act);
		contactsList.clear();
		// These trackers start at "-" and -1 so the first row is taken as new. Only adjacent rows
		// are compared: column 3 values "A","A","B" keep two rows, but "A","B","A" keep all three.
		String  countryTel = "-";
		int	id = -1;
		while(c.moveToNext()) {

			if(InitialSearch.matchString(c.getString(1), searchText)) {
				MyLog.e("이름" , c.getString(0)+",,,,,"+c.getString(1)+",,,,,"+c.getString(3));
				// Skip consecutive rows repeating the same number, or the same contact id when no number is given
				if(c.getString(3) != null) {
					if(countryTel.equals(c.getString(3))) {
						MyLog.e("전화번호중복","중복");
					} else {
						countryTel = c.getString(3);
						HashMap<String, String> hm = new HashMap<String, String>();
						hm.put("name", c.getString(1));
						hm.put("tel", c.getString(2));	
						contactsList.add(hm);
					}
				} else	 {
					// Rows without a column 3 value are deduplicated by contact id instead,
					// tracked separately from countryTel.
					if(id == c.getInt(0)) {
						MyLog.e("id중복","중복");
					} else {						
						id = c.getInt(0);
						HashMap<String, String> hm = new HashMap<String, String>();
						hm.put("name", c.getString(1));
						hm.put("tel", c.getString(2));	
						contactsList.add(hm);
					} 
				}
			}
		}
		// Closed after each rebuild, since a new cursor is opened on every search.
		c.close();
	}

	/**
	 * Registered for the search button, but with no cases a click does nothing.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){

		}
	}

	public class ContactsAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return contactsList.size();
		}

		@Override
		public Object getItem(int position) {
			return contactsList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// Inflates a new row on every call instead of reusing convertView.
			View view = CommonData.inflate(act, R.layout.sinkiru_contacts_item);
			TextView tv_name = (TextView) view.findViewById(R.id.tv_name);
			TextView tv_phoneNumber = (TextView) view.findViewById(R.id.tv_phoneNumber);
			tv_name.setText(contactsList.get(position).get("name"));
			tv_phoneNumber.setText(contactsList.get(position).get("tel"));
			// The tag carries the number so the click handler can read it from the clicked view.
			view.setTag(contactsList.get(position).get("tel"));

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("returns", v.getTag().toString());
					setResult(CommonData.RESULT_RETURN, intent);
					finish();
				}
			});
			return view;
		}
	}


}
