/*
 * Device stand-in: the phone's network statistics service ("netstats"), which Robolectric does not
 * publish. It keeps the usage records that a run adds and answers each summary query of the real
 * NetworkStatsManager with the records of the queried network, subscriber and time range.
 */
package com.user.derekpoon.networkusage;

import android.net.ConnectivityManager;
import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

public class NetworkStatsStandIn {

    private final List<Record> mRecords = new ArrayList<>();

    /** Registers a new, empty service; call it before MainActivity starts. */
    public static NetworkStatsStandIn install() {
        NetworkStatsStandIn service = new NetworkStatsStandIn();
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class,
                ReflectionHelpers.createDelegatingProxy(INetworkStatsService.class, service));
        return service;
    }

    /**
     * Adds a record of networkType (ConnectivityManager.TYPE_MOBILE or TYPE_WIFI) between start
     * and end, in epoch millis.
     */
    public void addRecord(int networkType, String subscriberId, long start, long end,
                          long rxBytes, long txBytes, boolean roaming) {
        Record record = new Record();
        record.mMobile = networkType == ConnectivityManager.TYPE_MOBILE;
        record.mSubscriberId = subscriberId;
        record.mStart = start;
        record.mEnd = end;
        record.mRxBytes = rxBytes;
        record.mTxBytes = txBytes;
        record.mRoaming = roaming;
        mRecords.add(record);
    }

    public INetworkStatsSession openSessionForUsageStats(int flags, String callingPackage) {
        return ReflectionHelpers.createDelegatingProxy(INetworkStatsSession.class, this);
    }

    /** The records of the template's network, and for mobile of its subscriber, that lie within start and end. */
    public NetworkStats getSummaryForAllUid(NetworkTemplate template, long start, long end, boolean includeTags) {
        boolean mobile = template.getMatchRule() == NetworkTemplate.MATCH_MOBILE;
        NetworkStats stats = new NetworkStats(SystemClock.elapsedRealtime(), mRecords.size());
        for (Record record : mRecords) {
            if (record.mMobile != mobile
                    || mobile && !template.getSubscriberIds().contains(record.mSubscriberId)
                    || record.mStart < start || record.mEnd > end) {
                continue;
            }
            stats.insertEntry(NetworkStats.IFACE_ALL, NetworkStats.UID_ALL, NetworkStats.SET_DEFAULT,
                    NetworkStats.TAG_NONE, NetworkStats.METERED_ALL,
                    record.mRoaming ? NetworkStats.ROAMING_YES : NetworkStats.ROAMING_NO,
                    NetworkStats.DEFAULT_NETWORK_ALL, record.mRxBytes, 0, record.mTxBytes, 0, 0);
        }
        return stats;
    }

    public void close() {
    }

    private static class Record {
        boolean mMobile;
        String mSubscriberId;
        long mStart;
        long mEnd;
        long mRxBytes;
        long mTxBytes;
        boolean mRoaming;
    }
}
