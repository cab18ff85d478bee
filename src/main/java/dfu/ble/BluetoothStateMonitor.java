/*
 * Watches the system's Bluetooth adapter broadcasts and passes on/off changes to one listener.
 * register stores the application context, subscribes the receiver to state changes and keeps the
 * listener. isBluetoothEnabled queries the adapter only after a successful register, and
 * unregister drops the subscription.
 */
package dfu.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BluetoothStateMonitor
{
    // MEMBERS
    //

    public boolean mRegistered;
    public BluetoothStateListener mListener;
    public Context mContext;
    public final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the final STATE_ON and STATE_OFF values reach the listener; transitional
            // states, and a missing extra (read as ERROR), fall through the switch without a call.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {

                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {

                    case BluetoothAdapter.STATE_ON: mListener.onStateChanged(true); break;
                    case BluetoothAdapter.STATE_OFF: mListener.onStateChanged(false); break;


                }
            }
        }
    };

    // METHODS
    //

    public BluetoothStateMonitor()
    {
    }

    public boolean register(Context aContext, BluetoothStateListener aListener)
    {
        // A null context or listener registers nothing and leaves mRegistered false, so
        // isBluetoothEnabled then reports false.
        mRegistered = ((aContext != null) && (aListener != null));
        if (!mRegistered) return mRegistered;

        // The receiver is registered on the application context, so it does not depend on the
        // lifetime of the context the caller passed in.
        mContext = aContext.getApplicationContext();
        IntentFilter aFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mReceiver, aFilter);
        mListener = aListener;

        return mRegistered;
    }

    public boolean isBluetoothEnabled()
    {
        if (!mRegistered) return false;

        BluetoothManager btManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = btManager.getAdapter();

        // A device with no adapter reports false instead of throwing.
        return (btAdapter != null) && btAdapter.isEnabled();
    }

    public boolean unregister()
    {
        // A null mContext marks "not registered", so calling this twice is harmless; the method
        // returns true either way.
        if (mContext != null) {
            mContext.unregisterReceiver(mReceiver);
            mContext = null;
            mRegistered = false;
        }

        return true;
    }

    public interface BluetoothStateListener
    {
        void onStateChanged(boolean aEnabled);
    }
}
