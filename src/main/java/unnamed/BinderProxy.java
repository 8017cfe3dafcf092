/*
 * Holds a public IBinder field and returns it from asBinder.
 */
package unnamed;

import android.os.IBinder;

public final class BinderProxy implements BinderInterface {

    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return binder;
    }
}
