/*
 * Lazily created singleton that accumulates usage statistics in MttStruct records: page views and
 * traffic for wap, web and resource requests, per-URL entry counts, and per-domain tallies.
 * recordFlow adds each request's byte total to the global record and, when enabled, to the domain
 * tables. Wap and web views also advance a flush schedule whose thresholds cycle through
 * RETRY_STEPS. flush either stores a packet through LoginStatManager and sends it once large
 * enough, or sends whenever any wap or web view was counted.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

public final class StatsCollector {
    private static StatsCollector instance;
    private MttStruct stats;
    private Vector urlRecords;
    public boolean enabled;
    public boolean domainStatsEnabled;
    public boolean wapStatsEnabled;
    public long totalValue;
    public long count;
    private Hashtable domainStats;
    private Hashtable wapDomainStats;
    /**
     * Thresholds used in turn. The first view flushes at once and moves to index 1. The 4th call
     * after that exceeds 3 and flushes, then the 6th, 8th and 11th. The index then wraps to 0, so
     * the 3rd call flushes next.
     */
    private static int[] RETRY_STEPS = {2, 3, 5, 7, 10};
    private int stepIndex;
    /**
     * Counts scheduleFlush calls since the last flush; flush resets it to zero.
     */
    private int callCount;
    public boolean useWap;
    /**
     * Makes the first counted view flush immediately, ignoring the thresholds.
     */
    private boolean firstCall;

    private StatsCollector() {
        this.stats = MttStruct.create((short) 26);
        this.urlRecords = new Vector();
        this.totalValue = 0L;
        this.count = 0L;
        this.domainStats = new Hashtable(8);
        this.wapDomainStats = new Hashtable();
        this.stepIndex = 0;
        this.callCount = 0;
        this.useWap = false;
        this.firstCall = true;
    }

    public static StatsCollector getInstance() {
        if (instance == null) {
            instance = new StatsCollector();
        }
        return instance;
    }

    public final Hashtable getDomainStats() {
        return this.domainStats;
    }

    public final MttStruct getStats() {
        return this.stats;
    }

    public final void recordError() {
        this.stats.put("iErrorPV", CodecUtils.increment((Integer) this.stats.get("iErrorPV")));
    }

    /**
     * Integer division rounds down, for example total 10 over count 4 gives 2; a zero count
     * returns 0 instead of dividing.
     */
    public final long getAverage() {
        if (this.count != 0L) {
            return this.totalValue / this.count;
        } else {
            return 0L;
        }
    }

    public final Vector getUrlRecords() {
        return this.urlRecords;
    }

    public final Hashtable getWapDomainStats() {
        return this.wapDomainStats;
    }

    /**
     * Installs a new record, so references obtained earlier from getStats keep pointing at the old
     * one.
     */
    public final void resetStats() {
        this.stats = MttStruct.create((short) 26);
    }

    public final void resetTotals() {
        this.totalValue = 0L;
        this.count = 0L;
    }

    /**
     * Records are kept only when enabled, both codes differ from -1 and the URL is non-empty. A
     * matching URL and (entry, entryType) pair increments iPV. A new pair under a known URL is
     * appended with iPV 1. An unknown URL gets a new record holding one such entry.
     */
    public final synchronized void recordUrlEntry(int entry, int entryType, String url) {
        if (this.enabled && entry != -1 && entryType != -1 && url != null && url.length() > 0) {
            int count = this.urlRecords.size();
            for (int i = 0; i < count; i++) {
                MttStruct record = (MttStruct) this.urlRecords.elementAt(i);
                if (url.equals((String) record.get("sURL"))) {
                    Vector entries = (Vector) record.get("stURLPV");
                    int subCount = entries.size();
                    for (int j = 0; j < subCount; j++) {
                        MttStruct existing = (MttStruct) entries.elementAt(j);
                        if (entry == ((Integer) existing.get("iEntry")).intValue() && entryType == ((Integer) existing.get("eEntryType")).intValue()) {
                            existing.put("iPV", CodecUtils.increment((Integer) existing.get("iPV")));
                            return;
                        }
                    }
                    MttStruct newEntry = MttStruct.create((short) 28);
                    newEntry.put("iEntry", new Integer(entry));
                    newEntry.put("eEntryType", new Integer(entryType));
                    newEntry.put("iPV", new Integer(1));
                    entries.addElement(newEntry);
                    return;
                }
            }
            MttStruct newRecord = MttStruct.create((short) 8);
            newRecord.put("sURL", url);
            MttStruct entry2 = MttStruct.create((short) 28);
            entry2.put("iEntry", new Integer(entry));
            entry2.put("eEntryType", new Integer(entryType));
            entry2.put("iPV", new Integer(1));
            ((Vector) newRecord.get("stURLPV")).addElement(entry2);
            this.urlRecords.addElement(newRecord);
        }
    }

    /**
     * Maps 51, 52, 53 and 57 to 100, 101, 103 and 104; every other code gives -1, which
     * recordUrlEntry ignores.
     */
    public static int toEntryType(int code) {
        switch (code) {
            case 51:
                return 100;
            case 52:
                return 101;
            case 53:
                return 103;
            case 54:
            case 55:
            case 56:
            default:
                return -1;
            case 57:
                return 104;
        }
    }

    private void scheduleFlush() {
        if (this.firstCall) {
            this.firstCall = false;
            flush();
            return;
        }
        this.callCount++;
        if (this.callCount > RETRY_STEPS[this.stepIndex]) {
            flush();
        }
    }

    /**
     * Captures and zeroes the call count and advances stepIndex, wrapping from the last step back
     * to 0, before sending anything.
     */
    public final void flush() {
        LoginStatManager helper = MainController.getInstance().navigation;
        int count = this.callCount;
        this.callCount = 0;
        if (this.stepIndex < RETRY_STEPS.length - 1) {
            this.stepIndex++;
        } else {
            this.stepIndex = 0;
        }
        if (this.useWap) {
            byte[] data = helper.buildStatPacket();
            LoginStatManager.storeStatData(data);
            // The packet is sent once it exceeds 1024 bytes, or 500 when the record store is
            // unavailable.
            int limit = 1024;
            if (!LoginStatManager.rmsAvailable) {
                limit = 500;
            }
            if (data != null && data.length > limit) {
                helper.sendStat();
            }
            // When 5 or more calls had accumulated, the primary record store is reopened after
            // storing.
            if (count >= RETRY_STEPS[2]) {
                RmsUtil.getPrimaryStore().reopen();
                return;
            }
            return;
        }
        StatsCollector collector = getInstance();
        MttStruct record = collector.stats;
        // On the non-wap path, a send happens only if at least one wap or web view has been
        // counted.
        if (((Integer) record.get("iWapPV")).intValue() > 0 || ((Integer) record.get("iWebPV")).intValue() > 0) {
            helper.sendStat();
        }
    }

    /**
     * Flow is the request's raw, sent and received byte totals added and narrowed to int. Types 1
     * and 2 schedule a flush; type 3 does not; any other type returns before domain tallies.
     */
    public final synchronized void recordFlow(byte type, HttpRequest request, boolean enabled) {
        if (!enabled) {
return;
}
        int flow = (int) request.rawBytes + request.sentBytes + request.receivedBytes;
        if (type == 1) {
            this.stats.put("iWapPV", CodecUtils.increment((Integer) this.stats.get("iWapPV")));
            this.stats.put("iWapFlow", CodecUtils.add((Integer) this.stats.get("iWapFlow"), flow));
            scheduleFlush();
        } else if (type == 2) {
            this.stats.put("iWebPV", CodecUtils.increment((Integer) this.stats.get("iWebPV")));
            this.stats.put("iWebFlow", CodecUtils.add((Integer) this.stats.get("iWebFlow"), flow));
            scheduleFlush();
        } else if (type == 3) {
            this.stats.put("iResPv", CodecUtils.increment((Integer) this.stats.get("iResPv")));
            this.stats.put("iResFlow", CodecUtils.add((Integer) this.stats.get("iResFlow"), flow));
        } else {
            return;
        }
        Hashtable table = this.domainStats;
        String url = request.getUrl();
        Hashtable wapTable = this.wapDomainStats;
        StatsCollector collector = getInstance();
        if ((!collector.domainStatsEnabled && !collector.wapStatsEnabled) || table == null || url == null) {
            return;
        }
        String domain = url;
        if (!domain.startsWith("http://")) {
            int idx = domain.indexOf("http://");
            if (idx > 0) {
                domain = domain.substring(idx);
            }
        }
        if (domain.startsWith("http://")) {
            String host = UrlHelper.getOrigin(domain);
            if (host.startsWith("http://")) {
                host = host.substring(7);
            }
            int colon = host.indexOf(':');
            String port = "";
            if (colon > 0) {
                port = host.substring(colon);
                host = host.substring(0, colon);
            }
            if (host.endsWith(".qq.com")) {
                host = DomainUtil.stripQqSubdomain(host);
            }
            if (port.length() > 0) {
                host = new StringBuffer(String.valueOf(host)).append(port).toString();
            }
            MttStruct record = null;
            if (collector.domainStatsEnabled) {
                record = (MttStruct) table.get(host);
                if (record == null) {
                    record = MttStruct.create((short) 11);
                    record.put("sDomain", host);
                    table.put(host, record);
                }
            }
            MttStruct wapRecord = null;
            // The wap table is keyed by the whole URL, not the host, and only for URLs DomainUtil
            // accepts. It counts one view plus the flow whatever the type.
            if (collector.wapStatsEnabled) {
                boolean isValid = DomainUtil.isTrustedDomain(domain);
                if (isValid) {
                    wapRecord = (MttStruct) wapTable.get(domain);
                    if (wapRecord == null) {
                        wapRecord = MttStruct.create((short) 11);
                        wapRecord.put("sDomain", domain);
                        wapTable.put(domain, wapRecord);
                    }
                    wapRecord.put("iWapPV", CodecUtils.add((Integer) wapRecord.get("iWapPV"), 1));
                    wapRecord.put("iFlow", CodecUtils.add((Integer) wapRecord.get("iFlow"), flow));
                }
            }
            // The host record gets the flow first, then one view in the counter matching the type.
            if (collector.domainStatsEnabled) {
                record.put("iFlow", CodecUtils.add((Integer) record.get("iFlow"), flow));
            }
            switch (type) {
                case 1:
                    if (collector.domainStatsEnabled) {
                        record.put("iWapPV", CodecUtils.add((Integer) record.get("iWapPV"), 1));
                    }
                    break;
                case 2:
                    if (collector.domainStatsEnabled) {
                        record.put("iWebPV", CodecUtils.add((Integer) record.get("iWebPV"), 1));
                    }
                    break;
                case 3:
                    if (collector.domainStatsEnabled) {
                        record.put("iResPv", CodecUtils.add((Integer) record.get("iResPv"), 1));
                    }
                    break;
            }
        }
    }

    /**
     * Adds only traffic, with no view count; zero or negative amounts are ignored.
     */
    public final void recordResourceFlow(int flow) {
        if (flow <= 0) {
return;
}
        this.stats.put("iResFlow", CodecUtils.add((Integer) this.stats.get("iResFlow"), flow));
    }
}
