/*
 * Calling attachInterface in the constructor registers this object under its descriptor. A
 * same-process queryLocalInterface for that descriptor then returns the object itself instead of a
 * proxy.
 */
package binder;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** A binder that registers itself as the local interface under its descriptor. */
public class BinderBase extends Binder implements IInterface {

  public BinderBase(String descriptor) {
    attachInterface(this, descriptor);
  }

  @Override
  public IBinder asBinder() {
    return this;
  }
}
