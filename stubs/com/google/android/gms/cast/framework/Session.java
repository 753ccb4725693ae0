// Stand-in for the Google Cast SDK, which is not served here: no cast device is ever found, so no
// session ever starts.
package com.google.android.gms.cast.framework;

public abstract class Session {
}
