// Stand-in for the Google Play In-app Billing AIDL interface (IInAppBillingService).
package com.android.vending.billing;

import android.os.IBinder;
import android.os.IInterface;

public interface IInAppBillingService extends IInterface {

    abstract class Stub extends android.os.Binder implements IInAppBillingService {

        /** null for a null binder; otherwise a bare wrapper around the binder (no billing calls). */
        public static IInAppBillingService asInterface(final IBinder binder) {
            if (binder == null) return null;
            return new IInAppBillingService() {
                public IBinder asBinder() {
                    return binder;
                }
            };
        }
    }
}
