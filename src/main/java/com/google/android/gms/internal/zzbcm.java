/*
 * Forwards connection callbacks to the zzbcd owner passed in. On connect it hands a new zzbck
 * built from that owner to zzaDh.zza. On failure it holds the owner's zzaCv lock and either runs
 * zzpZ then zzpX or passes the result to zzh, depending on what zzi returns; suspension does
 * nothing.
 */
package com.google.android.gms.internal;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

final class zzbcm implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private zzbcd zzaDp;

    zzbcm(zzbcd owner) {
        this.zzaDp = owner;
    }

    @Override
    public final void onConnected(Bundle bundle) {
        this.zzaDp.zzaDh.zza(new zzbck(this.zzaDp));
    }

    @Override
    public final void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // The unlock sits in finally, so the lock is released even if zzi, zzpZ, zzpX or zzh
        // throws.
        this.zzaDp.zzaCv.lock();
        try {
            if (this.zzaDp.zzi(connectionResult)) {
                this.zzaDp.zzpZ();
                this.zzaDp.zzpX();
            } else {
                this.zzaDp.zzh(connectionResult);
            }
        } finally {
            this.zzaDp.zzaCv.unlock();
        }
    }

    @Override
    public final void onConnectionSuspended(int cause) {
    }
}
