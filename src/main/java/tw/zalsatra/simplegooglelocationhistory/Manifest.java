/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package tw.zalsatra.simplegooglelocationhistory;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="tw.zalsatra.simplegooglelocationhistory.permission.C2D_MESSAGE";
  }
}
