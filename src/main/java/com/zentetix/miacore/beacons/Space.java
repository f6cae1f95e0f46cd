/*
 * Links a set of configured beacon regions to the AltBeacon service and turns its callbacks into
 * scheduled events. The constructor starts the compass and, when regions exist, registers parsers
 * and binds; onBeaconServiceConnect then monitors every region and ranges those already active.
 * Entering a region marks it active, schedules its entering background actions and starts ranging,
 * while exiting reverses this. Ranging results are matched to configured beacons of active
 * regions, and their proximity actions are scheduled. The regions and activeRegions lists are the
 * shared state, and destroy tears all of it down.
 */
package com.zentetix.miacore.beacons;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.RemoteException;

import com.zentetix.miacore.beacons.actions.Action;
import com.zentetix.miacore.beacons.actions.BackgroundAction;
import com.zentetix.miacore.beacons.actions.ProximityAction;
import com.zentetix.miacore.beacons.actions.ScanData;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;

public class Space implements BeaconConsumer, MonitorNotifier, RangeNotifier {

    /* Properties ---------------------------------------------------------------------------------------------------*/

    private Context context;
    /**
     * Created only when the region list is non-empty; every event scheduled in this class is sent
     * to it.
     */
    private Scheduler scheduler;
    private Compass   compass;

    /**
     * All configured regions; addActiveRegion copies matching entries from here into
     * activeRegions, so both lists then hold the same Region objects.
     */
    private ArrayList<Region> regions;
    /**
     * Regions currently entered; ranging results are matched only against these.
     */
    private ArrayList<Region> activeRegions;

    /* Methods ------------------------------------------------------------------------------------------------------*/

    public void destroy() {
        // Teardown order: stop the compass, stop ranging and monitoring for each configured region
        // while still bound, unbind, then empty both lists.
        this.compass.stop();

        for(Region r:regions) {

            // Rebuilt from UUID and major with a null third identifier, so any minor matches, the
            // same way onBeaconServiceConnect built the region it started.
            org.altbeacon.beacon.Region b = new org.altbeacon.beacon.Region(
                    r.getRegionIdentifier(),
                    org.altbeacon.beacon.Identifier.parse(r.getProximityUUID()),
                    org.altbeacon.beacon.Identifier.fromInt(r.getMajor()),
                    null
            );

            // The try sits inside the loop, so a RemoteException for one region is printed and the
            // remaining regions are still stopped.
            try {

                if (BeaconManager.getInstanceForApplication(context)!=null && BeaconManager.getInstanceForApplication(context).isBound(this)) {
                    BeaconManager.getInstanceForApplication(context).stopRangingBeaconsInRegion(b);
                    BeaconManager.getInstanceForApplication(context).stopMonitoringBeaconsInRegion(b);
                }

            }
            catch (RemoteException e) { e.printStackTrace(); }

        }

        if (BeaconManager.getInstanceForApplication(context)!=null && BeaconManager.getInstanceForApplication(context).isBound(this))
            BeaconManager.getInstanceForApplication(context).unbind(this);

        this.clearActiveRegions();
        this.clearRegions();
    }

    /* Bindable methods ---------------------------------------------------------------------------------------------*/

    public ArrayList<Region> getActiveRegions() {

        // Created lazily and returned directly, so callers see and change the live list.
        if (activeRegions==null)
            activeRegions = new ArrayList<Region>();

        return activeRegions;
    }

    public Compass getCompass() { return compass; }

    public void clearRegions() {

        // Ensures a list exists before clearing, so later loops over regions never meet null.
        if (this.regions==null)
            this.regions = new ArrayList<Region>();

        this.regions.clear();
    }

    public void clearActiveRegions() {

        if (this.activeRegions==null)
            this.activeRegions = new ArrayList<Region>();

        this.activeRegions.clear();
    }

    public Region addActiveRegion(org.altbeacon.beacon.Region region) {

        // Returns null when the region is null, already active or matches no configured region;
        // otherwise returns the matching configured Region, now appended to activeRegions.
        Region r = null;

        if (region==null)
            return r;

        String uuid  = "";
        int major = -1;

        // Each identifier is read in its own try: if it is missing or not convertible, the
        // exception is printed and the default stays. For example, a library region without id2
        // keeps major -1 and so matches only a configured region whose major is -1.
        try { uuid = region.getId1().toUuid().toString(); } catch (Exception e) { e.printStackTrace(); }
        try { major = region.getId2().toInt(); } catch (Exception e) { e.printStackTrace(); }

        if (this.regions==null)
            this.regions = new ArrayList<Region>();

        if (this.activeRegions==null)
            this.activeRegions = new ArrayList<Region>();

        // Checked before the search, so a repeated enter callback never adds the same region twice
        // and didEnterRegion does not schedule its actions again.
        if (this.isActiveRegion(region))
            return r;

        for(Region rItem:regions) {

            // Matches on UUID ignoring case plus major; the minor plays no part.
            if (rItem.getProximityUUID().equalsIgnoreCase(uuid) && rItem.getMajor()==major) {

                r = rItem;
                this.activeRegions.add(rItem);

                break;
            }
        }

        return r;
    }

    public Region removeActiveRegion(org.altbeacon.beacon.Region region) {

        Region r = null;

        if (region==null)
            return r;

        String uuid  = "";
        int major = -1;

        try { uuid = region.getId1().toUuid().toString(); } catch (Exception e) { e.printStackTrace(); }
        try { major = region.getId2().toInt(); } catch (Exception e) { e.printStackTrace(); }

        if (this.regions==null)
            this.regions = new ArrayList<Region>();

        if (this.activeRegions==null)
            this.activeRegions = new ArrayList<Region>();

        // Regions that are not active return null, so an exit for them schedules no leaving
        // actions.
        if (!this.isActiveRegion(region))
            return r;

        for(Region rItem:activeRegions) {

            if (rItem.getProximityUUID().equalsIgnoreCase(uuid) && rItem.getMajor()==major) {

                r = rItem;
                // The loop must break right after this removal; continuing a for-each over the
                // list once it has been changed can throw ConcurrentModificationException.
                this.activeRegions.remove(rItem);

                break;
            }
        }

        return r;
    }

    public boolean isActiveRegion(org.altbeacon.beacon.Region region) {

        // Uses the same UUID and major extraction and match as addActiveRegion, but only reads
        // activeRegions.
        boolean active = false;

        if (region==null)
            return active;

        String uuid  = "";
        int major = -1;

        try { uuid = region.getId1().toUuid().toString(); } catch (Exception e) { e.printStackTrace(); }
        try { major = region.getId2().toInt(); } catch (Exception e) { e.printStackTrace(); }

        if (this.regions==null)
            this.regions = new ArrayList<Region>();

        if (this.activeRegions==null)
            this.activeRegions = new ArrayList<Region>();

        for(Region rItem:activeRegions) {

            if (rItem.getProximityUUID().equalsIgnoreCase(uuid) && rItem.getMajor()==major) {

                active = true;

                break;
            }
        }

        return active;
    }

    /* Class methods ------------------------------------------------------------------------------------------------*/

    public Space(Context context, ArrayList<Region> regions, ArrayList<Region> activeRegions) {

        // regions must be non-null, since its size is read below; a null activeRegions becomes an
        // empty list.
        this.context = context;
        this.regions = regions;

        if (activeRegions!=null)
            this.activeRegions = activeRegions;
        else
            this.activeRegions = new ArrayList<Region>();

        // The compass runs for every Space, even one with no regions; destroy stops it.
        compass = new Compass(this.context);
        compass.start();

        // With no regions, no scheduler is made and the service is never bound, so no callbacks
        // are set up.
        if (this.regions.size()>0) {

            scheduler = new Scheduler(this.context);

            // Both layouts are appended to the shared manager's parser list before bind is called.
            BeaconManager.getInstanceForApplication(this.context).getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
            BeaconManager.getInstanceForApplication(this.context).getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

            Logger.onChannel(Channel.DEBUG, "BCN binding beacon service");

            BeaconManager.getInstanceForApplication(this.context).setRegionStatePeristenceEnabled(true);
            BeaconManager.getInstanceForApplication(this.context).bind(this);
        }
    }

    public static Space createFromMap(Context context, HashMap[] map, ArrayList<Region> activeRegions) {

        // A null map array yields an empty region list, giving a Space that neither binds nor
        // creates a scheduler.
        ArrayList<Region> r = new ArrayList<Region>();

        if (map!=null) {
            for(HashMap h:map)
                r.add(Region.createFromMap(h));
        }

        return new Space(context, r, activeRegions);
    }

    // interface - BeaconConsumer
    @Override
    public Context getApplicationContext() { return context; }

    @Override
    public void onBeaconServiceConnect() {

        // Registers this object for both kinds of callback before any monitoring or ranging
        // starts.
        BeaconManager.getInstanceForApplication(this.context).addMonitorNotifier(this);
        BeaconManager.getInstanceForApplication(this.context).addRangeNotifier(this);

        // For every configured region, monitoring is stopped while bound and then started, so a
        // repeated connect restarts each region.
        for(Region region:regions) {
            org.altbeacon.beacon.Region r = new org.altbeacon.beacon.Region(
                    region.getRegionIdentifier(),
                    org.altbeacon.beacon.Identifier.parse(region.getProximityUUID()),
                    org.altbeacon.beacon.Identifier.fromInt(region.getMajor()),
                    null
            );

            try {

                if (BeaconManager.getInstanceForApplication(this.context)!=null && BeaconManager.getInstanceForApplication(this.context).isBound(this))
                    BeaconManager.getInstanceForApplication(this.context).stopMonitoringBeaconsInRegion(r);

                BeaconManager.getInstanceForApplication(this.context).startMonitoringBeaconsInRegion(r);
            }
            catch (RemoteException e) { e.printStackTrace(); }
        }

        // Ranging starts here only for regions already marked active, such as those given to the
        // constructor; other regions begin ranging from didEnterRegion.
        for(Region region:activeRegions) {

            org.altbeacon.beacon.Region r = new org.altbeacon.beacon.Region(
                    region.getRegionIdentifier(),
                    org.altbeacon.beacon.Identifier.parse(region.getProximityUUID()),
                    org.altbeacon.beacon.Identifier.fromInt(region.getMajor()),
                    null
            );

            try {

                if (BeaconManager.getInstanceForApplication(this.context)!=null && BeaconManager.getInstanceForApplication(this.context).isBound(this))
                    BeaconManager.getInstanceForApplication(this.context).stopRangingBeaconsInRegion(r);

                BeaconManager.getInstanceForApplication(this.context).startRangingBeaconsInRegion(r);
            }
            catch (RemoteException e) { e.printStackTrace(); }
        }

    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int i) {
        Logger.onChannel(Channel.DEBUG, "BCN bindService");
        return getApplicationContext().bindService(intent, serviceConnection, i);
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        Logger.onChannel(Channel.DEBUG, "BCN unbindService");
        getApplicationContext().unbindService(serviceConnection);
    }

    // interface - MonitorNotifier
    @Override
    public void didEnterRegion(org.altbeacon.beacon.Region region) {

        // addActiveRegion returns null for unknown or already active regions, so actions are
        // scheduled only on the first entry.
        Region r = addActiveRegion(region);

        if (r==null)
            return;

        for(Action a:r.getActions()) {

            // Only background actions typed REGION_ENTERING fire here; proximity actions wait for
            // ranging results.
            if (a instanceof BackgroundAction && a.getActionType()== Action.Type.REGION_ENTERING)
                Event.schedule(a).in(r).to(this.scheduler);
        }

        try {

            // Ranging uses the region object from the callback and starts only while bound.
            if (BeaconManager.getInstanceForApplication(this.context)!=null && BeaconManager.getInstanceForApplication(this.context).isBound(this))
                BeaconManager.getInstanceForApplication(this.context).startRangingBeaconsInRegion(region);
        }
        catch (RemoteException e) { e.printStackTrace(); }
    }

    @Override
    public void didExitRegion(org.altbeacon.beacon.Region region) {

        Region r = removeActiveRegion(region);

        if (r==null)
            return;

        for(Action a:r.getActions()) {

            if (a instanceof BackgroundAction && a.getActionType()== Action.Type.REGION_LEAVING)
                Event.schedule(a).in(r).to(this.scheduler);
        }

        try {

            if (BeaconManager.getInstanceForApplication(this.context)!=null && BeaconManager.getInstanceForApplication(this.context).isBound(this))
                BeaconManager.getInstanceForApplication(this.context).stopRangingBeaconsInRegion(region);
        }
        catch (RemoteException e) { e.printStackTrace(); }
    }

    /**
     * Left empty: state changes are handled only through didEnterRegion and didExitRegion.
     */
    @Override
    public void didDetermineStateForRegion(int i, org.altbeacon.beacon.Region region) { }

    // interface - RangeNotifier
    @Override
    public void didRangeBeaconsInRegion(Collection<org.altbeacon.beacon.Beacon> beacons, org.altbeacon.beacon.Region region) {

        if (beacons==null || beacons.size()<=0)
            return;

        // The region argument is not used, and every ranged beacon is compared with every
        // configured beacon of every active region. Example: an active region with major 5 holding
        // a beacon with minor 7 and major 5 matches a ranged beacon whose id1 equals the region
        // UUID, id2 is 5 and id3 is 7.
        for(Region r:getActiveRegions()) {

            for(Beacon b:r.getBeacons()) {

                for(org.altbeacon.beacon.Beacon ab:beacons) {

                    // Missing identifiers compare as an empty string or 0, so they match only
                    // configured values that are empty or 0.
                    if (                                                                                        // all should match
                            (ab.getId1()!=null ? ab.getId1().toString() : "").equalsIgnoreCase(r.getProximityUUID()) &&  // region uuid
                            (ab.getId2()!=null ? ab.getId2().toInt() : 0)==r.getMajor() &&                      // region.major
                            (ab.getId3()!=null ? ab.getId3().toInt() : 0)==b.getMinor() &&                      // beacon.minor
                            b.getMajor()==r.getMajor()                                                          // beacon.major
                    ) {

                        // ScanData derives an action type from the beacon's signal; only proximity
                        // actions of that same type are scheduled, carrying the data, beacon and
                        // region.
                        ScanData data = ScanData.createFromBeacon(ab);

                        for(Action a:b.getActions()) {

                            if (a instanceof ProximityAction && a.getActionType()==data.getActionType())
                                Event.schedule(a).with(data).of(b).in(r).to(scheduler);
                        }
                    }

                }

            }

        }
    }
}
