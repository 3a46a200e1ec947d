package com.welletro.pocketcloudfree.utils;

import com.welletro.pocketcloudfree.helper.LogWrapper;

public class DebugUtils {

  /**
   * Returns the current call stack.
   * 
   * @return A string array containing the filenames and line numbers of the
   *         call stack.
   */
  public static String[] stackTrace() {
    // The returned frames include the calls inside this utility itself. The caller's own frame is
    // not the first entry.
    StackTraceElement[] elements = Thread.currentThread().getStackTrace();
    String[] trace = new String[elements.length];

    int i = 0;
    for (StackTraceElement element : elements) {
      trace[i++] = new String(element.toString());
    }

    return trace;
  }

  /**
   * Logs the current call stack at the INFO level.
   */
  public static void dumpStackTrace() {
    String[] trace = stackTrace();
    // Each frame becomes its own log line, prefixed with "| " so a trace is easy to pick out.
    for (String element : trace) {
      LogWrapper.i("| " + element);
    }
  }
}
