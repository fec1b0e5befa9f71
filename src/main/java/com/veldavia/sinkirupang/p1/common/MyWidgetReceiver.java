package com.veldavia.sinkirupang.p1.common;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class MyWidgetReceiver extends AppWidgetProvider {

	/**
	 * Starting the service again is harmless, and it keeps the widget image in step after each
	 * periodic update.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIDs) {
		// 지정한 시간마다 최신 정보를 설정할 UI를 제어할때 사용
		// 지정한 시간 주기마다 onUpdate() 이벤트가 발생한다.

		Intent intent_clock = new Intent(context, MyWidgetService.class);
		context.startService(intent_clock);
	}

	/**
	 * Stops the service when a widget instance is removed, even if other instances of the widget
	 * remain.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Intent intent_clock = new Intent(context, MyWidgetService.class);
		context.stopService(intent_clock);
	}
}
