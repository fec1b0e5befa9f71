/*
 * Hosts a three-page ViewPager for the service, menu and link views, with three tab buttons kept
 * in step with the current page, and starts MyService when the activity is created. onCreate puts
 * shared objects into CommonData, inflates the three tab views and passes them with an AdView to
 * pagerMeth, which builds the pager and its MyPager adapter. Each page change saves its index
 * under "pagerPosition", and onResume restores it. Back press opens a dialog to cancel, hide the
 * task or quit, and quitting stops the service only while "service_start_stop" is false.
 */
package com.veldavia.sinkirupang.p1;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.veldavia.sinkirupang.p1.common.CommonData;
import com.veldavia.sinkirupang.p1.common.MyGio;
import com.veldavia.sinkirupang.p1.common.MyLog;
import com.veldavia.sinkirupang.p1.common.MyPager;
import com.veldavia.sinkirupang.p1.common.MyReceiver;
import com.veldavia.sinkirupang.p1.common.MyService;
import com.google.android.gms.ads.AdView;

/**
 * Main Activity Class
 */
public class SinkiruMain extends Activity implements View.OnClickListener 
{
	/**
	 * Activity pointer to SinkiruMain
	 */
	public static Activity act;

	/**
	 * Common preference value, which is used commonly in all classes
	 */
	SharedPreferences share = null;
	/**
	 * Editor shared by onPageSelected and the exit dialog; each put is followed by commit(), so
	 * the page index is written synchronously.
	 */
	SharedPreferences.Editor edit = null;
		
	LinearLayout center;
	ViewPager pager;

	Button serviceTab, menuTab, linkTab;
	View tab_service=null ,tab_menu=null ,tab_link=null ;

	AdView adView;

	MyPager myPager;

	View.OnClickListener clicker;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sinkiru_main);
		// act is static so other code can reach the running activity; the quit branch sets it to
		// null, and a null act makes onBackPressed finish directly without a dialog.
		act=this;
		clicker = this;

		// SinkiruPass opens the same preference file, and reads phoneNo from it.
		share = getSharedPreferences("com.veldavia.sinkirupang.p1", Activity.MODE_PRIVATE);
		edit = share.edit();

		// Initialize Main views
		adView=new AdView(act);

		center=(LinearLayout) findViewById(R.id.center);

		// Create the shared MyGio instance
		CommonData.mygio=new MyGio(act);

		// tab view initialize
		tab_service = CommonData.inflate(act, R.layout.sinkiru_service_tab);
		tab_menu = CommonData.inflate(act, R.layout.sinkiru_menu_tab);
		tab_link = CommonData.inflate(act, R.layout.sinkiru_link_tab);

		// Initialize Tabs
		serviceTab = (Button) findViewById(R.id.serviceTab);
		menuTab = (Button) findViewById(R.id.menuTab);
		linkTab = (Button) findViewById(R.id.linkTab);
		serviceTab.setOnClickListener(clicker);
		menuTab.setOnClickListener(clicker);
		linkTab.setOnClickListener(clicker);

		//Set default layout
		serviceTab.setSelected(true);
		// The Intent is kept in CommonData so the quit branch can pass the same one to
		// stopService.
		CommonData.serviceIntent = new Intent(act, MyService.class);
		CommonData.myreceiver = new MyReceiver();
		startService(CommonData.serviceIntent);

		// The count 3 matches the three tab views and the page indices 0 to 2 handled in
		// onPageSelected and onClick.
		pagerMeth(act, 3,tab_service,tab_menu,tab_link,adView);
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// The adapter is set again before jumping without animation to the saved page; 0, the
		// service page, is used when nothing has been saved.
		myPager.notifyDataSetChanged();
		pager.setAdapter(myPager);
		pager.setCurrentItem(share.getInt("pagerPosition", 0), false);
		// Recreates the shared MyGio only if CommonData.mygio is null at this point.
		if(CommonData.mygio==null)
		CommonData.mygio=new MyGio(act);
	}

	/**
	 * Pager setting method
	 * @param act Activity Pointer
	 * @param imageCount image count you want to show into the page at a time
	 * @param tab1 service tab view
	 * @param tab2 menu tab view
	 * @param tab3 link tab view
	 * @param ad ad view
	 */
	private void pagerMeth(Activity act,int imageCount, View tab1, View tab2, View tab3, AdView ad)
	{
		int pageCount = 0;


		if((imageCount % 3) == 0)
		{
			pageCount = (imageCount/3);
		}

		else if((imageCount % 3)!=0)
		{
			pageCount = (imageCount/3)+1;
		}
		if(imageCount==0)
		{
			pageCount=1;
		}
		for(int i =0; i<pageCount; i++)
		{

		}
		// The pager is created in code and added to the center layout rather than taken from the
		// XML.
		pager=new ViewPager(act);
		center.addView(pager);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() 
		{
			@Override
			public void onPageSelected(int position) 
			{
				// Remember the page and highlight the matching tab
				MyLog.d("arg0", String.valueOf(position));
				// Saving on every selection, whether it comes from a swipe or from a tab click
				// through setCurrentItem, lets onResume return to the same page.
				edit.putInt("pagerPosition", position);
				edit.commit();
				// Positions other than 0 to 2 leave the tab selection states unchanged.
				switch (position) 
				{
				case 0:
					serviceTab.setSelected(true);
					menuTab.setSelected(false);
					linkTab.setSelected(false);
					break;
				case 1:
					serviceTab.setSelected(false);
					menuTab.setSelected(true);
					linkTab.setSelected(false);
					break;
				case 2:
					serviceTab.setSelected(false);
					menuTab.setSelected(false);
					linkTab.setSelected(true);
					break;
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) 
			{
			}

			@Override
			public void onPageScrollStateChanged(int arg0) 
			{

			}

		});
		myPager=new MyPager(act, imageCount, tab1, tab2, tab3, ad);
		pager.setAdapter(myPager);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) 
	{
		// Each tab sets its own selection state and then moves the pager, after which
		// onPageSelected repeats the selection and saves the position.
		switch(v.getId())
		{
		case R.id.serviceTab:
			serviceTab.setSelected(true);
			menuTab.setSelected(false);
			linkTab.setSelected(false);
			pager.setCurrentItem(0);
			break;

		case R.id.menuTab:
			serviceTab.setSelected(false);
			menuTab.setSelected(true);
			linkTab.setSelected(false);
			pager.setCurrentItem(1);
			break;
		case R.id.linkTab:
			serviceTab.setSelected(false);
			menuTab.setSelected(false);
			linkTab.setSelected(true);
			pager.setCurrentItem(2);
		}	
	}

	@Override
	public void onBackPressed() {
		if(act!=null)
		{

			// The positive button, labelled cancel, only closes the dialog, the neutral one sends
			// the task to the background, and the negative one tries to quit.
			new AlertDialog.Builder(act)
			.setMessage(CommonData.getLocaleString(act, R.string.message_finish_sinkirupang_message))
			.setPositiveButton(CommonData.getLocaleString(act, R.string.message_cancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{

				}
			}).setNeutralButton(CommonData.getLocaleString(act, R.string.message_hide_sinkirupang), new DialogInterface.OnClickListener()
			{

				public void onClick(DialogInterface dialog, int which)
				{
					moveTaskToBack(true);
				}
			}).setNegativeButton(CommonData.getLocaleString(act, R.string.message_finish_sinkirupang), new DialogInterface.OnClickListener() 
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Quitting is refused with a toast while service_start_stop is true; otherwise
					// the saved page resets to 0 so the next start opens the service tab, and the
					// service is stopped after finish().
					if(!share.getBoolean("service_start_stop", false))
					{
						// move page to 1(first) page
						edit.putInt("pagerPosition", 0);
						edit.commit();

						adView.destroy();
						finish();
						stopService(CommonData.serviceIntent);
						act=null;
					}
					else {
						CommonData.toast(act, CommonData.getLocaleString(act, R.string.massage_push_stop_later), Toast.LENGTH_SHORT);
					}
				}
			}).show();;
		}
		else {
			finish();
		}
	}
	@Override
	protected void onDestroy() 
	{
		adView.destroy();
		super.onDestroy();
		// mygio is used without a null check here; onCreate creates it, and onResume recreates it
		// when it is null.
		CommonData.mygio.destroyGio();
		
	}
}
