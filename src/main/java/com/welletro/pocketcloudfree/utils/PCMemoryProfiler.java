/*
 * Runs a background thread that repeatedly sleeps for the poll interval and then logs memory
 * figures, stopping once the owning activity reports it is finishing. Each cycle logs the
 * system-wide available memory, low-memory flag and threshold, then the private dirty, PSS and
 * shared dirty totals for every running app process, grouped by pid. A failure in any cycle is
 * logged and the loop goes on to the next one.
 */
package com.welletro.pocketcloudfree.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.welletro.pocketcloudfree.helper.LogWrapper;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Periodically logs memory information until the activity finishes.
 */
public class PCMemoryProfiler extends Thread {
  final Activity mActivity;
  final long pollRate;

  public PCMemoryProfiler(Activity activity, long pollRateMillis) {
    super("PCMemoryProfiler");
    mActivity = activity;
    this.pollRate = pollRateMillis;
  }

  @Override
  public void run() {

    LogWrapper.w("Starting profiler");
    // The finishing check runs only after a full sleep and dump, so one more dump can happen after
    // the activity starts finishing; an interrupt during sleep is caught below as an Exception and
    // does not end the loop.
    while (!mActivity.isFinishing()) {
      try {
        sleep(pollRate);
        dumpMemInfo();
      } catch (Exception e) {
        LogWrapper.e("Can't profile memory.", e);
      }
    }
    LogWrapper.w("Ending profiler.");
  }

  private void dumpMemInfo() {

    // get the ActivityManager
    ActivityManager activityManager = (ActivityManager) mActivity
        .getSystemService(Context.ACTIVITY_SERVICE);

    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

    activityManager.getMemoryInfo(memoryInfo);

    // get the info from the ActivityManager
    LogWrapper.i(" memoryInfo.availMem " + memoryInfo.availMem + "\n");
    LogWrapper.i(" memoryInfo.lowMemory " + memoryInfo.lowMemory + "\n");
    LogWrapper.i(" memoryInfo.threshold " + memoryInfo.threshold + "\n");

    // get the info from the currently running processes
    List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager
        .getRunningAppProcesses();
    // The TreeMap sorts the entries by ascending pid and keeps one name per pid, so the dump runs
    // in pid order.
    Map<Integer, String> pidMap = new TreeMap<Integer, String>();
    for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
      pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
    }

    Collection<Integer> keys = pidMap.keySet();

    for (int key : keys) {
      // One pid is queried per call so that each returned MemoryInfo is known to belong to that
      // pid; pids = {1234} yields one entry logged as pid 1234.
      int[] pids = new int[1];
      pids[0] = key;

      android.os.Debug.MemoryInfo[] memoryInfoArray = activityManager
          .getProcessMemoryInfo(pids);
      for (android.os.Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
        LogWrapper.i(String.format("** MEMINFO in pid %d [%s] **\n", pids[0],
            pidMap.get(pids[0])));
        LogWrapper.i(" pidMemoryInfo.getTotalPrivateDirty(): "
            + pidMemoryInfo.getTotalPrivateDirty() + "\n");
        LogWrapper.i(" pidMemoryInfo.getTotalPss(): "
            + pidMemoryInfo.getTotalPss() + "\n");
        LogWrapper.i(" pidMemoryInfo.getTotalSharedDirty(): "
            + pidMemoryInfo.getTotalSharedDirty() + "\n");
      }
    }
  }
}
