/*
 * Offers the Sunmi printer entry points with no device behind them: isAvailable answers false and
 * print reports failure.
 */
package com.galtaza.midaone;

/** Always reports built-in (Sunmi) printing as unavailable. */
public final class SunmiPrinter {
  public interface OnOk { void run(); }
  public interface OnErr { void run(String code, String message); }

  private SunmiPrinter() {}

  public static boolean isAvailable() { return false; }

  /**
   * Calls err right away on the caller's thread with code SUNMI_UNAVAILABLE; ok is never called.
   */
  public static void print(byte[] stl, int copies, OnOk ok, OnErr err) {
    err.run("SUNMI_UNAVAILABLE",
        "Built-in (Sunmi) printing isn't enabled in this build yet. Please use a Network or Bluetooth printer, or contact support.");
  }
}
