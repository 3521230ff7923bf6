// Stand-in for gomobile's Java runtime (go.Seq), which no registry serves.
// The real one loads the Go library; here the Tailnet binding is a Robolectric shadow
// (stubs/robolectric/com/talnorix/stubs/ShadowTailnet.java), so there is nothing to load.
package go;

import android.content.Context;

public abstract class Seq {
  private static Context context;

  private Seq() {}

  /** Loads the Go runtime in the real binding; the stand-in has none to load. */
  public static void touch() {}

  /**
   * Only keeps the context, where gomobile's Seq passes it on to the Go side.
   */
  public static void setContext(Context value) { context = value; }
}
