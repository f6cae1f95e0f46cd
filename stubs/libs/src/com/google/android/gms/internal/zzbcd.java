// Stand-in for com.google.android.gms.internal.zzbcd (an obfuscated Play services client class that
// play-services-basement 17.0.0 no longer holds): only the members that zzbcm reads.
package com.google.android.gms.internal;

import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A client's connection state: connected, or the last failure. zzbcm reports both outcomes to it
 * under its lock.
 */
final class zzbcd {

    /** Runs the work handed to it once the client is connected. */
    static final class Runner {
        void zza(zzbck task) {
            task.run();
        }
    }

    final Lock zzaCv = new ReentrantLock();
    final Runner zzaDh = new Runner();

    boolean connected = false;
    ConnectionResult failure = null;
    int attempts = 0;

    /** Whether a failure can be resolved, so that the connection is tried again. */
    boolean zzi(ConnectionResult connectionResult) {
        return connectionResult.hasResolution();
    }

    /** Forgets the last failure before another attempt. */
    void zzpZ() {
        failure = null;
    }

    /** Starts another attempt. */
    void zzpX() {
        attempts++;
    }

    /** Records a failure that cannot be resolved. */
    void zzh(ConnectionResult connectionResult) {
        connected = false;
        failure = connectionResult;
    }
}
