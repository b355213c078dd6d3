package com.melrofen.fmount.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.b.a.a_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class MountFixer {
  /**
   * Returns the first line whose mount point matches and that meets the first matching rule, or ""
   * if none does. Supports both "dev mnt type ..." and "dev on mnt type ..." layouts.
   */
  private static String findMountEntry(String[] vold, String filesystem) {
    String mountStr = "";
    for (int i = 0; i < vold.length; i++) {
      String[] procLine = vold[i].split("\\s+"); // split lines on any number of spaces
      if (procLine.length >= 2) {
        int arrayShift = procLine[1].equals("on") ? 1 : 0; // handle BSD style (fred on /mnt/asdf
                                                           // asdf)
        // "dev on mnt type fstype" puts the file system one field further
        int typeShift = procLine.length > 2 + arrayShift && procLine[2 + arrayShift].equals("type") ? 1 : 0;

        if (procLine[1 + arrayShift].equals(filesystem) && vold[i].contains("fmask") && vold[i].contains("dmask")) {
          // Matches the filesystem and has fmask and dmask specified
          mountStr = vold[i];
          break;
        }
        if (procLine[1 + arrayShift].equals(filesystem) && procLine[2 + arrayShift + typeShift].equals("fuseblk")) {
          // Matches the filesystem and is a fuseblk mount
          mountStr = vold[i];
          break;
        }
        if (procLine[1 + arrayShift].equals(filesystem) && vold[i].contains("umask") && vold[i].contains("texfat")) {
          // Last fallback: a texfat mount with umask
          mountStr = vold[i];
          break;
        }
      }
    }
    return mountStr;
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public static void fixSdcardPermissions(Context context) {
    // Return if not necessary
    if (!BindMounter.isEmulatedStorage(context)) {
      return;
    }

    String fixCommand = "";
    ArrayList<String> commands;

    String baseDir = SystemHelper.getStorageRoots(context, false)[0];

    if (!baseDir.equals("/") && !baseDir.equals("")) {
      // Up to 5 attempts, each followed by a 2 second pause.
      int tries = 5;

      while (tries != 0) {
        String mountCommand = MountUtils.getMountCommand() + " | " + BusyboxHelper.getBusyboxPath(context) + " grep "
            + shellQuote(baseDir);
        String[] mounts = SystemHelper.runCommands(false, new String[] { BusyboxHelper.passThrough(context, mountCommand) });

        // An empty mount listing means the last fix attempt may have left the storage unmounted,
        // so that same command is run again.
        if (mounts.length == 0) {
          // Something is broken.. nothing was found
          MountUtils.debugLog("ERROR: I got nothing back from my mount vold query!");
          if (!fixCommand.equals("")) {
            // Repeat the last fix command
            commands = new ArrayList<String>();
            commands.add(fixCommand);
            SystemHelper.patchDebuggerd(false, commands, context);
          }
        } else {
          String mountStr = findMountEntry(mounts, baseDir);

          // If it has correct permissions, or it couldn't be found, we return immediately
          if (hasCorrectPermissions(context, mountStr) || mountStr.equals("")) {
            return;
          }

          String[] parts = mountStr.split("\\s+");
          int arrayShift = 0; // handle BSD style (fred on /mnt/asdf asdf)
          String mountOptions = "";
          String uidStr = "";
          String gidStr = "";
          if (parts[1].equals("on"))
            arrayShift = 1;

          int typeShift = 0;

          // A literal "type" token shifts the options one field further. For example, in "dev on
          // /mnt type vfat rw,uid=1000" the options are at index 5.
          if (parts[2 + arrayShift].equals("type")) {
            typeShift += 1;
          }

          if (mountStr.contains("utf8")) {
            mountOptions += ",utf8";
          }
          MountUtils.debugLog("Permission was wrong.. fixing");

          // Grab uid & gid if present
          if (parts[3 + arrayShift + typeShift].contains("uid=")) {
            // Keeps "uid=" and the id up to the next option. For example, "rw,uid=1023,gid=1023"
            // gives ",uid=1023".
            uidStr = "," + parts[3 + arrayShift + typeShift].substring(
                parts[3 + arrayShift + typeShift].indexOf("uid=")).split("[,)]")[0];
          }
          if (parts[3 + arrayShift + typeShift].contains("gid=")) {
            gidStr = "," + parts[3 + arrayShift + typeShift].substring(
                parts[3 + arrayShift + typeShift].indexOf("gid=")).split("[,)]")[0];
          }

          MountUtils.debugLog("uid is " + uidStr + " and gid is " + gidStr);

          commands = new ArrayList<String>();
          String[] processes = findProcessesUsing(context, parts[1 + arrayShift]);
          String debugString = "";
          for (String process : processes) {
            debugString += process + " ";
          }
          MountUtils.debugLog("busy PIDs: " + debugString);

          // Processes holding the mount point are killed first, so the unmount that follows is not
          // refused as busy.
          if (processes != null) {
            for (int i = 0; i < processes.length; i++) {
              processes[i] = "kill -9 " + processes[i];
            }
            SystemHelper.executeCommands(processes);
          }

          // fuseblk sdcard1 mounts are left alone unless mount.exfat exists.
          if (mountStr.contains("fuseblk") && mountStr.contains("sdcard1")) {
            // fuseblk mount: remount it with mount.exfat, if that is installed
            if (a_2.a("/system/bin/mount.exfat")) {
              // mount.exfat is available
            } else {
              // return if not
              return;
            }
            commands.add(MountUtils.getUmountCommand() + " " + shellQuote(parts[1 + arrayShift]));
            commands.add("sleep 1");
            commands.add("mount.exfat " + shellQuote(parts[0]) + " " + shellQuote(parts[1 + arrayShift]));
            fixCommand = "mount.exfat " + shellQuote(parts[0]) + " " + shellQuote(parts[1 + arrayShift]);
            MountUtils.debugLog("sending command: " + fixCommand);
          } else {
            // It is the normal mount instead, so we just replicate it but make it include 0000
            // permissions
            commands.add(MountUtils.getUmountCommand() + " " + shellQuote(parts[1 + arrayShift]));
            commands.add("toolbox sleep 1");
            // Recreates the mount with the same type, device, uid, gid and utf8 option, but with
            // dmask and fmask set to 0000. Every field is shell-quoted.
            fixCommand = MountUtils.getMountCommand() + " -t " + shellQuote(parts[2 + arrayShift + typeShift])
                + " -o " + shellQuote("dmask=0000,fmask=0000" + uidStr + gidStr + mountOptions) + " "
                + shellQuote(parts[0]) + " " + shellQuote(parts[1 + arrayShift]);

            MountUtils.debugLog("Sending command: " + fixCommand);

            commands.add(fixCommand);
          }
          SystemHelper.patchDebuggerd(false, commands, context);
        }

        try {
          Thread.sleep(2000);
        } catch (Exception e) {
          // do nothing
        }
        tries--;
      }

      // Attempts have been made, let's re-get the stats
      String[] mounts = SystemHelper.runCommands(false, new String[] { MountUtils.getMountCommand() });

      // The final check reads the unfiltered mount output, without the grep used inside the loop.
      String finalEntry = findMountEntry(mounts, baseDir);

      if (finalEntry.equals("") && !fixCommand.equals("")) {
        // No mount was found although a fix command was created earlier, so try it one more time
        MountUtils.debugLog("Something horrible happened.. one last desperate attempt to remount");

        commands = new ArrayList<String>();
        commands.add(fixCommand);
        SystemHelper.patchDebuggerd(false, commands, context);
      }

      if (!(hasCorrectPermissions(context, finalEntry)) && !finalEntry.equals("")) {
        MountUtils.showPermissionErrorNotification(context);
      }
    }
  }

  private static boolean hasCorrectPermissions(Context context, String state) {
    boolean success = false;
    MountUtils.debugLog("Checking permission of sdcard");
    // The listed manufacturers on Jelly Bean MR1 or later need exactly 0000. Other devices accept
    // any mask that contains "000".
    if (MountUtils.hasJellyBeanMr1()
        && (Build.MANUFACTURER.equalsIgnoreCase("lge") || Build.MANUFACTURER.equalsIgnoreCase("asus")
            || Build.MANUFACTURER.equalsIgnoreCase("archos") || Build.MANUFACTURER.equalsIgnoreCase("mbx")
            || Build.MANUFACTURER.equalsIgnoreCase("bq"))
        && (((!state.contains("fmask=0000") || !state.contains("dmask=0000")) && state.contains("fmask"))
            || (!state.contains("umask=0000") && state.contains("umask")))) {
      MountUtils.debugLog("LG Not correct");
    } else if (((!state.contains("fmask=000") || !state.contains("dmask=000")) && state.contains("fmask"))
        || (!state.contains("umask=000") && state.contains("umask"))) {
      MountUtils.debugLog("not correct!");
    } else if (!state.contains("fuseblk") || !state.contains("/storage/sdcard1")
        || isSdcard1Accessible(context, state)) {
      // fuseblk sdcard1 mounts must also be accessible
      MountUtils.debugLog("looking good");
      success = true;
    }
    return success;
  }

  private static boolean isSdcard1Accessible(Context context, String mountString) {
    boolean isAccessible = false;
    String results[] = SystemHelper.runCommands(false,
        new String[] { BusyboxHelper.runBusybox(context, "ls -l /storage/") });

    // Just check that we find sdcard1 and that it has some permissions set
    for (int i = 0; i < results.length; i++) {
      if (results[i].contains("sdcard1")) {
        // Any sdcard1 line whose mode does not start with "d---" counts as accessible.
        if (!results[i].startsWith("d---")) {
          isAccessible = true;
          break;
        }
      }
    }
    return isAccessible;
  }

  private static String[] findProcessesUsing(Context context, String filename) {
    Set<String> processes = new HashSet<String>();
    // first let's run fuser -m /mnt/pathname and see what we find
    String[] results = SystemHelper.runCommands(true,
        new String[] { BusyboxHelper.runBusybox(context, "fuser -m " + shellQuote(filename)) });
    // Only the first line of fuser output is read. Every all-digit token in it is taken as a PID.
    if (results.length > 0) {
      // This is the line with the PIDs that are locking it
      String[] fuserFields = results[0].split("\\s+");
      for (int t = 0; t < fuserFields.length; t++) {
        if (isPid(fuserFields[t])) {
          processes.add(fuserFields[t]);
        }
      }
    }

    // Then do the lsof command
    String command = "lsof | " + BusyboxHelper.getBusyboxPath(context) + " grep " + shellQuote(filename);
    results = SystemHelper.runCommands(true, new String[] { BusyboxHelper.passThrough(context, command) });
    for (int i = 0; i < results.length; i++) {
      String[] lsofFields = results[i].split("\\s+");
      // In lsof output, the PID is taken from the second column.
      if (lsofFields.length > 2 && isPid(lsofFields[1])) {
        processes.add(lsofFields[1]);
      }
    }

    return processes.toArray(new String[processes.size()]);
  }

  private static boolean isPid(String value) {
    return value != null && value.matches("\\d+");
  }

  private static String shellQuote(String value) {
    // Wraps the value in single quotes and turns each embedded quote into '\''. For example, it's
    // becomes 'it'\''s'.
    return "'" + value.replace("'", "'\\''") + "'";
  }

}
