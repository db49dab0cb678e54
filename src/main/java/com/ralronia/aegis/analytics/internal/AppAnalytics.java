/*
 * Produces a Base64 string of integrity checks. Results from the "vdomain" native library, a scan
 * of `mount` output for read-write mounts and PackageManager lookups of package lists are gathered
 * as bits by computeFlags. getEncodedFlags packs them above a 3-bit header. If the library fails
 * to load, computeFlags returns 0 before any native call.
 */
package com.ralronia.aegis.analytics.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

public final class AppAnalytics {
  private static boolean nativeLoaded;

  static {
    try {
      System.loadLibrary("vdomain");
      nativeLoaded = true;
    } catch (UnsatisfiedLinkError e) {
      Log.d("AppAnalytics", Log.getStackTraceString(e));
    }
  }

  // Implemented in the "vdomain" native library
  private static native String t();
  private static native int r();
  private static native boolean d();
  private static native boolean e();
  private static native ArrayList<String> f();
  private static native ArrayList<String> c();
  private static native ArrayList<String> a();
  private static native ArrayList<String> b();

  private boolean isNativeLoaded() {
    return nativeLoaded;
  }

  public String getEncodedFlags(Context context) {
    final int flags = computeFlags(context);
    // Header bit 0 comes from d(), bit 1 is set when any flag is set, and bit 3 comes from e();
    // bit 2 is never set here.
    final int[] header = new int[] {
        (nativeLoaded && d() ? 1 : 0)
        | ((flags != 0 ? 1 : 0) << 1)
        | ((nativeLoaded && e() ? 1 : 0) << 3)
    };
    // Example: flags 4 (only the read-write mount) gives payload 32; with d() and e() false the
    // header is 2, so the bytes are 0x00 and 0x22 and the result is "ACI=". Flags up to 2047 still
    // fit in the two bytes.
    final int payload = flags << 3;
    final byte[] packet = new byte[] {
        (byte) ((header[0] | payload) >> 8 & 0xff),
        (byte) ((header[0] | payload) & 0xff)
    };
    return Base64.encodeToString(packet, Base64.NO_WRAP);
  }

  private int computeFlags(Context context) {
    int result = 0;
    if (!nativeLoaded) return result;
    // Native bits 1, 2 and 8 to 128 are copied as they are; bit 4 comes from the mount scan, and
    // bits 256, 512 and 1024 from the Java checks.
    int native_flags = r();
    boolean rw = hasReadWriteMount();
    if ((native_flags & 1) != 0) result |= 1;
    if ((native_flags & 2) != 0) result |= 2;
    if (rw) result |= 4;
    if ((native_flags & 8) != 0) result |= 8;
    if ((native_flags & 16) != 0) result |= 16;
    if ((native_flags & 32) != 0) result |= 32;
    if ((native_flags & 64) != 0) result |= 64;
    if ((native_flags & 128) != 0) result |= 128;
    if (isDeviceCompromised(context)) result |= 256;
    if (hasSpecialPackage(context)) result |= 512;
    if (hasHookPackage(context)) result |= 1024;
    return result;
  }

  private boolean hasSpecialPackage(Context context) {
    ArrayList<String> special_packages = b();
    // Starts empty, so a null or empty native list leads to no lookups and false.
    List<String> final_packages = new ArrayList<>(Collections.<String>emptyList());
    if (special_packages != null && !special_packages.isEmpty()) {
      final_packages.addAll(special_packages);
    }
    return anyPackageInstalled(context, final_packages);
  }

  private boolean isDeviceCompromised(Context context) {
    // Also counts as compromised when the library loaded but calling t() throws
    // UnsatisfiedLinkError.
    return hasRootPackage(context) || (isNativeLoaded() && !isNativeAvailable());
  }

  private boolean hasRootPackage(Context context) {
    ArrayList<String> root_packages = c();
    List<String> final_packages = new ArrayList<>(Collections.<String>emptyList());
    if (root_packages != null && !root_packages.isEmpty()) {
      final_packages.addAll(root_packages);
    }
    return anyPackageInstalled(context, final_packages);
  }

  private boolean hasHookPackage(Context context) {
    ArrayList<String> hook_packages = a();
    List<String> final_packages = new ArrayList<>(Collections.<String>emptyList());
    if (hook_packages != null && !hook_packages.isEmpty()) {
      final_packages.addAll(hook_packages);
    }
    return anyPackageInstalled(context, final_packages);
  }

  private boolean isNativeAvailable() {
    try {
      t();
      return true;
    } catch (UnsatisfiedLinkError ignore) {
      return false;
    }
  }

  private String[] readMountOutput() {
    try {
      Process process = Runtime.getRuntime().exec("mount");
      InputStream in = process.getInputStream();
      if (in == null) return null;
      // The "\\A" delimiter makes Scanner return the whole stream as one token; empty output
      // throws NoSuchElementException and yields null.
      return new Scanner(in).useDelimiter("\\A").next().split("\n");
    } catch (IOException | NoSuchElementException ignore) {
      return null;
    }
  }

  public boolean hasReadWriteMount() {
    boolean hasRWPerms = false;
    String[] output = readMountOutput();
    if (output == null) return false;
    for (String item : output) {
      String[] items = item.split(" ");
      // Lines look like "device on /path type fs (options)", so field 2 is the mount point and
      // field 5 the options; shorter lines are skipped.
      if (items.length < 6) continue;
      String mnt_point = items[2];
      String mnt_args = items[5];
      for (String mountPoint : f()) {
        if (!mnt_point.equalsIgnoreCase(mountPoint)) continue;
        // Stripping parentheses turns "(rw,seclabel)" into options that split to "rw".
        mnt_args = mnt_args.replace("(", "").replace(")", "");
        String[] mnt_arg_split = mnt_args.split(",");
        for (String mnt_arg : mnt_arg_split) {
          if (!mnt_arg.equalsIgnoreCase("rw")) continue;
          hasRWPerms = true;
          // This leaves only the options loop; scanning goes on, but the result stays true.
          break;
        }
      }
    }
    return hasRWPerms;
  }

  private boolean anyPackageInstalled(Context context, List<String> packages) {
    PackageManager pm = context.getPackageManager();
    boolean result = false;
    // Every package is checked, even after a match; one package that is found is enough to return
    // true.
    for (String uri : packages) {
      try {
        pm.getPackageInfo(uri, 0);
        result = true;
      } catch (PackageManager.NameNotFoundException ignore) {}
    }
    return result;
  }
}
