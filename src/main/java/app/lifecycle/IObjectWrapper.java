package app.lifecycle;

import android.os.IBinder;
import android.os.IInterface;

import binder.BinderBase;

/**
 * Binder interface of a wrapped object.
 */
public interface IObjectWrapper extends IInterface {

  /**
   * Base for local implementations. It registers under the same descriptor that fromBinder
   * queries.
   */
  static abstract class ObjectWrapperStub extends BinderBase implements IObjectWrapper {

    public ObjectWrapperStub() {
      super("com.google.android.gms.dynamic.IObjectWrapper");
    }

    /** Returns the local implementation when there is one, otherwise a proxy for the binder. */
    public static IObjectWrapper fromBinder(IBinder binder) {
      if (binder == null) {
        return null;
      }
      // A binder from this process returns its own object, so no proxy is needed.
      IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
      if (localInterface instanceof IObjectWrapper) {
        return (IObjectWrapper) localInterface;
      }
      return new ObjectWrapperProxy(binder);
    }

  }
}
