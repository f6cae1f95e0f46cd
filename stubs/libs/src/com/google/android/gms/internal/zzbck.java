// Stand-in for com.google.android.gms.internal.zzbck (an obfuscated Play services client class that
// play-services-basement 17.0.0 no longer holds): only the members that zzbcm uses.
package com.google.android.gms.internal;

/** Marks its owner connected; zzbcm hands it to the owner's runner on onConnected. */
final class zzbck implements Runnable {

    private final zzbcd owner;

    zzbck(zzbcd owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.zzaCv.lock();
        try {
            owner.connected = true;
            owner.failure = null;
        } finally {
            owner.zzaCv.unlock();
        }
    }
}
