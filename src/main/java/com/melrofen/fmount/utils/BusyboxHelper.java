/*
 * Builds shell command strings that call a busybox binary stored in the app's private files
 * directory. The directory path is cached in the static FolderpairActivity.filesPath, which is
 * filled from the context on first use and then shared by both command builders. passThrough
 * returns its command unchanged, so runBusybox only returns the text of a command and callers must
 * run it themselves.
 */
package com.melrofen.fmount.utils;

import android.content.Context;

import com.melrofen.fmount.FolderpairActivity;

public class BusyboxHelper {
  // Encoded byte data
  public static final byte[] encodedPayload = new byte[] { 25, 33, 32, 49, 105, 7, 32, 37, 39, 20, 75, 4, 27, 14, 73,
      40, 95, 87, 68, 42, 36, 113, 4, 54, 32, 34, 39, 38, 97, 61, 81, 34, 40, 39, 58, 39, 99, 1, 36, 49, 97, 37, 45,
      36, 79, 10, 89, 71, 93, 112, 7, 16, 68, 31, 88, 89, 23, 93, 87, 12, 2, 83, 14, 87, 27, 95, 115, 1, 25, 53, 34,
      14, 41, 11, 85, 48, 106, 71, 0, 22, 55, 2, 14, 96, 57, 18, 92, 39, 8, 29, 19, 16, 46, 61, 81, 3, 65, 2, 97, 79,
      34, 52, 91, 25, 70, 43, 73, 23, 65, 49, 47, 80, 91, 78, 46, 81, 4, 80, 63, 2, 44, 55, 66, 13, 28, 53, 63, 55, 71,
      21, 7, 80, 79, 17, 19, 19, 26, 37, 81, 107, 26, 25, 14, 17, 35, 33, 17, 116, 106, 101, 23, 48, 92, 2, 88, 57, 71,
      71, 98, 31, 20, 109, 13, 30, 39, 70, 99, 31, 30, 21, 48, 20, 62, 35, 112, 115, 79, 111, 73, 28, 49, 105, 23, 21,
      78, 119, 41, 38, 0, 100, 24, 28, 87, 105, 6, 11, 13, 57, 85, 19, 42, 14, 22, 111, 83, 20, 48, 82, 20, 48, 17, 14,
      12, 101, 57, 57, 8, 4, 52, 7, 36, 42, 43, 20, 78, 78, 59, 45, 57, 20, 6, 37, 63, 79, 22, 28, 48, 16, 92, 62, 8,
      119, 100, 15, 93, 24, 15, 29, 38, 82, 104, 63, 26, 22, 18, 90, 59, 80, 24, 16, 80, 12, 26, 73, 79, 89, 50, 71,
      77, 25, 41, 83, 4, 13, 83, 60, 60, 88, 54, 83, 46, 33, 69, 82, 43, 5, 66, 57, 127, 117, 125, 68, 64, 24, 70, 25,
      73, 34, 12, 28, 51, 99, 88, 93, 45, 105, 95, 31, 38, 12, 41, 0, 51, 26, 71, 33, 33, 14, 33, 25, 30, 114, 87, 102,
      65, 73, 56, 99, 35, 87, 36, 51, 59, 0, 16, 16, 51, 28, 4, 39, 26, 82, 16, 70, 46, 59, 11, 46, 1, 7, 38, 36, 26,
      35, 56, 53, 29, 76, 3, 41, 20, 105, 3, 16, 111, 13, 21, 34, 29, 11, 35, 25, 14, 13, 20, 42, 60, 113, 64, 66, 66,
      35, 17, 61, 3, 125, 105, 55, 46, 55, 53, 53 };
  // Encoded byte data
  public static final byte[] encodedPayloadTwo = new byte[] { 25, 33, 46, 21, 109, 44, 81, 44, 38, 32, 81, 50, 32, 44,
      66, 92, 34, 113, 49, 42, 36, 113, 20, 49, 32, 87, 47, 43, 97, 40, 42, 33, 12, 63, 56, 39, 71, 55, 44, 54, 102, 31,
      50, 7, 101, 116, 51, 32, 18, 79, 2, 25, 28, 34, 68, 65, 33, 63, 80, 17, 57, 40, 23, 97, 2, 26, 113, 26, 88, 22,
      18, 49, 35, 3, 112, 24, 82, 39, 33, 35, 61, 10, 118, 63, 71, 11, 23, 7, 51, 43, 13, 41, 57, 24, 97, 96, 122, 85,
      123, 104, 117, 13, 31, 24, 43, 88, 20, 7, 15, 39, 1, 17, 38, 124, 103, 92, 84, 81, 90, 48, 38, 7, 87, 5, 92, 48,
      7, 48, 86, 18, 58, 2, 16, 50, 5, 45, 14, 31, 85, 109, 33, 38, 58, 86, 4, 0, 10, 88, 77, 46, 20, 21, 9, 49, 53, 7,
      98, 71, 76, 6, 70, 29, 53, 24, 31, 22, 20, 22, 62, 44, 60, 9, 55, 32, 70, 98, 81, 68, 17, 33, 71, 89, 4, 3, 73,
      114, 47, 1, 7, 112, 62, 71, 53, 103, 48, 5, 61, 17, 87, 86, 46, 27, 21, 83, 74, 17, 17, 43, 21, 3, 105, 45, 47,
      113, 34, 45 };

  /**
   * Returns the absolute path of the busybox binary without checking that the file is there.
   */
  public static final String getBusyboxPath(Context context) {
    // Fills the shared cache lazily so later calls, here or in runBusybox, skip the context
    // lookup; once set, the cached path is never refreshed.
    if (FolderpairActivity.filesPath == null) {
      FolderpairActivity.filesPath = context.getFilesDir().toString();
    }
    return FolderpairActivity.filesPath + "/busybox";
  }

  /**
   * Prefixes the command with the busybox path and a space, so "ls -l /storage/" becomes filesPath
   * + "/busybox ls -l /storage/".
   */
  public static final String runBusybox(Context context, String command) {
    if (FolderpairActivity.filesPath == null) {
      FolderpairActivity.filesPath = context.getFilesDir().toString();
    }
    // The command is appended as given, so it must already be valid shell text.
    return passThrough(context, FolderpairActivity.filesPath + "/busybox " + command);
  }

  /**
   * Hands back the given command exactly as passed; the context is not read.
   */
  public static final String passThrough(Context context, String command) {
    return command;
  }
}
