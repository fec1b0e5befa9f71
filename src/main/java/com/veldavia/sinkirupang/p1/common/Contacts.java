/*
 * Runs thin queries against the device contacts provider. Three methods hand back an open cursor
 * for the caller to read and close: phone rows sorted by name, the group table, and data rows that
 * are either phone numbers or group memberships. getGroupSummaryCount returns a cursor of the rows
 * whose DATA1 equals the given value. The last two methods return the first column of the first
 * match as a string, or "" when nothing matches.
 */
package com.veldavia.sinkirupang.p1.common;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

public class Contacts {
	/**
	 * Has one row per phone number, so a contact with two numbers appears twice, each time with
	 * the same CONTACT_ID.
	 */
	public static Cursor contactList(Context con) {
		String[] PROJECTION = new String[] { 
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
		};
		// COLLATE LOCALIZED orders names by the device locale's rules rather than by raw character
		// codes.
		String SORT = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
				+ " COLLATE LOCALIZED ASC";
		
		Cursor cursor = con.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				PROJECTION,
				null,
				null,
				// 오름-내림차순
				SORT);
		return cursor;
	}

	public static Cursor contactGroupList(Context con) {
		String[] PROJECTION = new String[] { 
				ContactsContract.Groups._ID,
				ContactsContract.Groups.TITLE,
				ContactsContract.Groups.ACCOUNT_NAME,				
				ContactsContract.Groups.ACCOUNT_TYPE,				
				ContactsContract.Groups.DELETED,				
				ContactsContract.Groups.GROUP_VISIBLE				
		};

		Cursor cursor = con.getContentResolver().query(
				ContactsContract.Groups.CONTENT_URI,
				PROJECTION,
				null,
				null,
				null);
		return cursor;
	}
	
	/**
	 * For group-membership rows DATA1 holds the group's row id, while for phone rows it holds the
	 * number; column 0, MIMETYPE, tells the two apart.
	 */
	public static Cursor contactGroupList1(Context con) {
		String[] PROJECTION = new String[] {ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1};
		String SELECTION = ContactsContract.Data.MIMETYPE
				+ "=? or "
						+ "" + ContactsContract.Data.MIMETYPE
						+ "=?";
		String[] ARGS = new String[] {
			ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
			ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE
		};

		Cursor cursor = con.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				PROJECTION,
				SELECTION,
				ARGS,
				null);
		return cursor;
	}
	public static Cursor getGroupSummaryCount(Context con, String where) {
		String[] PROJECTION = new String[] {
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME
        };
		
		// The value is inserted as is, without quotes; a numeric group id such as 5 gives the
		// selection DATA1=5.
		String SELECTION = ContactsContract.Data.DATA1 + "=" + where ;

		Cursor cursor = con.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				PROJECTION,
				SELECTION,
				null,
				null);
		return cursor;
	}
	/**
	 * Matches the display name exactly and returns the first number found, or "" if there is none.
	 * The cursor is closed before returning.
	 */
	public static String contactGroupTel(Context con, String name) {
		String[] PROJECTION = new String[] { 
				ContactsContract.CommonDataKinds.Phone.NUMBER
		};

		String SELECT = "display_name = ?";
		String[] ARGS = new String[] {
			name
		};

		Cursor cursor = con.getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				PROJECTION,
				SELECT,
				ARGS,
				null);
		String str = "";
		// moveToFirst returns false on an empty cursor, so str keeps "" and the loop body never
		// runs.
		while(cursor.moveToFirst()) {
			str = cursor.getString(0);
			break;
		}
		cursor.close();
		return str;
	}
	
	public static String contactGroupTitle(Context con, String number) {
		String[] PROJECTION = new String[] { 
				ContactsContract.Groups.TITLE
		};

		// number is used as the group's row id; for example, "3" selects the group whose _id is 3.
		String SELECT = "_id=" + number;
		

		Cursor cursor = con.getContentResolver().query(
				ContactsContract.Groups.CONTENT_URI,
				PROJECTION,
				SELECT,
				null,
				null);

		String str = "";
		while(cursor.moveToFirst()) {
			str = cursor.getString(0);
			break;
		}
		
		return str;
	}
}
