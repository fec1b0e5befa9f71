/*
 * Opens the app's intro screen after the device boots, unless a task rooted in the app's own
 * package is already running.
 */
package com.veldavia.sinkirupang.p1.common;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldavia.sinkirupang.p1.SinkiruIntro;

import java.util.List;

public class StartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Only the boot-completed action does anything.
        if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // Checks at most 100 running tasks, matching each task's base activity package against
            // the app's package name.
            List<ActivityManager.RunningTaskInfo> taskList = manager.getRunningTasks(100);
            boolean running = false;
therefor:        for (int j = 0; j < taskList.size(); j++) {

                    MyLog.d("INFO", "base=" + taskList.get(j).baseActivity.getPackageName() + ",top=" + taskList.get(j).topActivity.getPackageName());

                    if (taskList.get(j).baseActivity.getPackageName().equals("com.veldavia.sinkirupang.p1")) {
                        running = true;
                        // Stops at the first match; one is enough to skip the launch.
                        break therefor;
                    }
                }

            if (!running) {

                Intent i1 = new Intent(context, SinkiruIntro.class);
                // The new-task flag is needed because the launch comes from a receiver's context,
                // not an activity.
                i1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i1);
            }

        }

    }
}
