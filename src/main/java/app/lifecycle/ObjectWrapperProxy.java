/*
 * Wraps a binder from another process, and asBinder hands back that same binder, as the fromBinder
 * test checks with assertSame.
 */
package app.lifecycle;

import android.os.IBinder;

/** The remote side of an {@link IObjectWrapper}: a binder of another process. */
final class ObjectWrapperProxy implements IObjectWrapper {

  private final IBinder remote;

  ObjectWrapperProxy(IBinder remote) {
    this.remote = remote;
  }

  @Override
  public IBinder asBinder() {
    return remote;
  }
}
