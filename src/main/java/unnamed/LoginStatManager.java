/*
 * Runs the client's start-up exchange with its server and keeps the results in record stores:
 * login, a fallback verify exchange, page configuration, the splash image, the statistics upload
 * and user-started update checks. The constructor restores saved state and calls retryLastRequest,
 * which sends a login when verification data is stored and a verify request otherwise. Every
 * request goes out through postRequest to the transport, and replies come back through onResponse.
 * onResponse splits each reply into length-prefixed packets and routes each one by matching its
 * request id against the per-function sequence fields, so a failed login leads to one verify
 * request, a verify answer leads to a new login, and a successful login leads to sendStat. Static
 * fields such as guid, qua, channel and the stat bytes are shared by all instances; guid stays
 * null until loadGuid or parseGuid sets it, and the constructor and sendLogin both read it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * Registered with the transport as listener 2. onResponse does the real work, onEventText only
 * re-fetches label-0 requests, and onEventList and onHeaders ignore their events.
 */
public final class LoginStatManager implements ResponseListener {

    // placeholder key; supply the real value
    private static byte[] configKey = new byte[16];

    //URL update. null means can not update,otherwise means has an update.
    private String updateUrl;

    //当前版本是否需要强制更新。
    private boolean forceUpdate;

    //上一次保存的 lastVersionMD5。
    private static String lastVersionMd5 = null;

    //login,stat,updatePageConfig,splash,verify,update 6个功能,各自一份独立的网络传输请求编号。
    private int loginSeq = 0, statSeq = 0, pageConfigSeq = 0, splashSeq = 0, verifySeq = 0,
            updateSeq = 0, reserveSeq = 0;

    //GUID与uin。
    private static byte[] guid, uin = new byte[0];

    //递增的网络请求编号.
    private static int requestIdCounter = 1;

    //字符串形式的渠道标识。
    private static String channel = null;

    //代理请求耗时统计。
    private long totalProxyTime = 0;
    /**
     * Counts the proxied responses timed in onResponse. buildStatPacket divides totalProxyTime by
     * it, and clearUpdateUrl sets both back to zero.
     */
    private int proxyCount = 0;

    //网络传输接口
    private Clock transport;
    /**
     * Shows the update and failure dialogs, and refreshes the first page after page-config or
     * label-0 responses.
     */
    private MainController notifier;
    /**
     * Supplies the screen and viewport sizes for the login, page-config and splash requests, and
     * receives the repaint and notifyLoop calls.
     */
    private GameCanvas canvas;

    /**
     * Filled once by buildQua and then reused, so arguments passed to later buildQua calls have no
     * effect.
     */
    private static String qua = null;
    /**
     * Filled on first use by buildLocaleCode with a decrypted string and reused afterwards.
     */
    private static String localeCode = null;
    //是否已处理过登录返回中的更新信息。
    private boolean updateChecked;
    /**
     * Trace text of login, proxy, splash and stat events; this class only appends to it.
     */
    private StringBuffer log = new StringBuffer();

    // placeholder keys; supply the real values
    private static byte[] statData, statKey = new byte[8],
            verifyKey = new byte[8];
    /**
     * Bytes sent as sMark in the login request. They are restored from record 524293 and replaced
     * whenever applyVerify succeeds.
     */
    private byte[] verifyData;
    /**
     * Id sent as iVerifyId together with verifyData. When it is nonzero and verifyData is present,
     * retryLastRequest logs in directly instead of verifying first.
     */
    private int verifyId;

    /**
     * Makes the splash request go out only on the first sendStat call, either alone or appended to
     * the stat packet.
     */
    private boolean firstStat = true;

    /**
     * Statistics bit mask saved at record 524311: bit 0x1 turns on URL records, 0x4 outer-domain
     * counts and 0x8 inner (wap) domain counts. The login reply's iStatValue is written back only
     * when it differs from this value.
     */
    private int statFlags;
    // placeholder key; supply the real value
    private static byte[] cryptKey = new byte[16];
    /**
     * The update-check request still in flight, kept so cancelUpdate can cancel it; it is cleared
     * when its response arrives.
     */
    private HttpRequest pendingUpdate;

    /**
     * Set just before the one verify request sent after a failed login and never reset here, so
     * one instance sends that fallback verify at most once.
     */
    private boolean verifyPending = false;
    /**
     * True when the "rmsver" store has a first record; sent to the server as bSave in every common
     * header.
     */
    public static boolean rmsAvailable;
    /**
     * Supplies lastStartTime, the start of the interval reported as iUseTime, which clearUpdateUrl
     * resets.
     */
    private MainController appContext = MainController.getInstance();

    /**
     * Order matters here: the listener is registered before any request is posted, saved state is
     * restored before retryLastRequest runs, and setTransportUrl needs guid to be set already.
     */
    public LoginStatManager() {
        notifier = MainController.getInstance();
        canvas = GameCanvas.getInstance();
        transport = MainController.getInstance().renderer;
        transport.addListener(2, this);
        // Called only for its side effects: it sets lastVersionMd5, which sendLogin sends back,
        // and removes saved start-page records that are too short.
        loadServerAddress();
        char[] savedToken = null;
        // The auth token that onResponse saved after a successful login. Handing it back to the
        // transport here lets the first request carry it.
        savedToken = RmsUtil.getPrimaryStore().getCharArray(65540);
        if (transport != null && savedToken != null) {
            transport.setAuthToken(new String(savedToken));
        }
        setTransportUrl(CodecUtils.toHexString(guid));
        // Fills the cached localeCode now, so later putCommonFields calls reuse it.
        if (transport != null) {
            buildLocaleCode();
        }
        byte[] testRR;
        if ((testRR = RmsUtil.readFirstRecord("rmsver", 1)) == null) {
            rmsAvailable = false;
        } else {
            rmsAvailable = true;
        }
        verifyData = RmsUtil.getPrimaryStore().getPayload(524293);
        verifyId = RmsUtil.getPrimaryStore().getInt(524292);
        statFlags = RmsUtil.getPrimaryStore().getInt(524311);
        // Only positive masks are applied. Flags are switched on here but never switched off, so a
        // cleared bit leaves the collector as it was.
        if (statFlags > 0) {
            StatsCollector sc = StatsCollector.getInstance();
            if ((statFlags & 0x1) == 0x1) {
                sc.enabled = true;
            }
            if ((statFlags & 0x4) == 0x4) {
                sc.domainStatsEnabled = true;
            }
            if ((statFlags & 0x8) == 0x8) {
                sc.wapStatsEnabled = true;
            }
        }
        // Starts the network exchange as soon as the manager is built.
        retryLastRequest();
    }

    /**
     * Fills the user-base struct that every request carries: guid, qua, locale code, channel, uin,
     * the fixed server version 2, and whether the record store exists.
     */
    public static void putCommonFields(MttStruct mttStruct) {
        mttStruct.put("sGUID", guid);
        // buildQua caches its result in qua itself, so both branches put the same string; the font
        // height is read only on the very first call.
        if (qua == null) {
            qua = buildQua(ServerGateway.getMode(), ServerGateway.getCounter(), TextRenderer.smallFont.getHeight());
            mttStruct.put("sQUA", qua);
        } else {
            mttStruct.put("sQUA", qua);
        }
        mttStruct.put("sLC", buildLocaleCode());
        mttStruct.put("sChannel", getChannel());
        mttStruct.put("sUin", CodecUtils.decodeModifiedUtf(uin, 0, uin.length));
        mttStruct.put("iServerVer", new Integer(2));
        mttStruct.put("bSave", new Boolean(rmsAvailable));
    }

    /**
     * Returns the start-page content that saveServerAddress saved from a page-config reply, and
     * reloads lastVersionMd5 from the record saved with it.
     */
    private String loadServerAddress() {
        String serverAddress = null;
        byte[] temp;
        try {
            temp = RmsUtil.getPrimaryStore().getPayload(524289);
            if (temp == null) {
                serverAddress = null;
                lastVersionMd5 = null;
            } else {
                serverAddress = CodecUtils.decodeModifiedUtf(temp, 0, temp.length);
                temp = RmsUtil.getPrimaryStore().getPayload(524290);
                lastVersionMd5 = CodecUtils.decodeModifiedUtf(temp, 0, temp.length);
            }
        } catch (Throwable t) {
            // Any read or decode failure drops both the text and the md5, so the fallback below
            // runs.
            serverAddress = null;
            lastVersionMd5 = null;
            t.printStackTrace();
        }

        //当从RMS得到的服务器地址为空时，使用默认的URL
        if (serverAddress == null || serverAddress.length() < 20) {
            // A saved text under 20 characters counts as invalid. Both records are removed, the
            // md5 is dropped so the next login sends an empty lastVersionMD5, and the bundled
            // "/data" resource is read instead; for example, a 12-character saved value leads
            // straight to the resource.
            lastVersionMd5 = null;
            RmsUtil.getPrimaryStore().remove(524289);
            RmsUtil.getPrimaryStore().remove(524290);
            serverAddress = readEncryptedResource("/data");
        }
        return serverAddress;
    }

    /**
     * Writes the start-page content and its md5 only when the md5 differs from the one already
     * known, so repeated replies with the same md5 cause no writes. It returns false in every
     * case. lastVersionMd5 is updated before the write, so a failed write is not tried again for
     * the same md5.
     */
    private static boolean saveServerAddress(String address, String md5) {
        if (md5 != null && address != null && address.length() > 0 && !md5.equals(lastVersionMd5)) {
            lastVersionMd5 = md5;
            try {
                RmsUtil.getPrimaryStore().putBytes(524289, CodecUtils.encodeUtf8(address), true);
                RmsUtil.getPrimaryStore().putBytes(524290, CodecUtils.encodeUtf8(md5), true);
                RmsUtil.getPrimaryStore().reopen();
            } catch (Exception t) {
                t.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Turns search entries into parallel name and link arrays and stores them in ServerGateway
     * slot 0. An empty or null list leaves the old entries in place.
     */
    private static void applySearchDomains(Vector searchDomains) {
        String tempNames[], tempValues[];
        if (searchDomains == null || searchDomains.size() == 0) {
            return;
        }
        tempNames = new String[searchDomains.size()];
        tempValues = new String[tempNames.length];
        for (int i = 0; i < tempNames.length; i++) {
            MttStruct mttStruct = (MttStruct) searchDomains.elementAt(i);
            tempNames[i] = (String) mttStruct.get("sAllName");
            tempValues[i] = (String) mttStruct.get("sHref");
            if (!tempValues[i].startsWith("http://")) {
                tempValues[i] = "http://" + tempValues[i];
            }
        }
        ServerGateway.storeNames(0, tempNames, tempValues);
        ServerGateway.release();
    }

    //保存列表到RMS中，并记录时间。
    //type:1 - 关键词 ； 2 - 域名 ； 3 - 统计URL ； 4 - 外部域名
    private static void saveDomainList(Vector list, int timeInt, int type) {
        // Serialises the list as a 4-byte count followed by one writeUTF string per entry, then
        // stores it with its timestamp and hands the list to ServerGateway; for example, three
        // keywords give a count of 3 followed by three UTF strings. An empty or null list leaves
        // the stored list unchanged.
        if (list == null || list.size() == 0) {
            return;
        }
        ByteArrayOutputStream bais = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bais);
        byte[] data = null;
        int sz = list.size();
        String url = "";
        try {
            dos.writeInt(sz);
            for (int i = 0; i < sz; i++) {
                url = "";
                // For type 4, only Web entries (eType 5) contribute their sExtDomain. Other
                // entries are written as empty strings, so the count still matches the number of
                // strings written.
                if (4 == type) {//外部缩略域名提取
                    MttStruct struct = (MttStruct) list.elementAt(i);
                    if (struct != null && ((Integer) struct.get("eType")).intValue() == 5) {//   5:Web
                        url = (String) struct.get("sExtDomain");
                    }
                } else {
                    url = (String) list.elementAt(i);
                }
                dos.writeUTF(url);
            }
            dos.close();
            dos = null;
            data = bais.toByteArray();
            bais.close();
            bais = null;
            // Types 2, 3 and 4 share the timestamp record 524297, which sendLogin later sends back
            // as iDomainTime; one page-config reply gives all three the same value.
            if (data != null && data.length > 0) {
                if (1 == type) {
                    RmsUtil.getPrimaryStore().putBytes(524296, data, true);
                    RmsUtil.getPrimaryStore().setInt(524295, timeInt);
                    ServerGateway.saveEntries(list);
                } else if (2 == type) {
                    RmsUtil.getPrimaryStore().putBytes(524298, data, true);
                    RmsUtil.getPrimaryStore().setInt(524297, timeInt);
                    ServerGateway.loadEntries(list);
                } else if (3 == type) {
                    RmsUtil.getPrimaryStore().putBytes(524300, data, true);
                    RmsUtil.getPrimaryStore().setInt(524297, timeInt);
                    ServerGateway.clearEntries(list);
                } else if (4 == type) {
                    RmsUtil.getPrimaryStore().putBytes(524313, data, true);
                    RmsUtil.getPrimaryStore().setInt(524297, timeInt);
                    ServerGateway.clearEntries(list);
                }
            }
        } catch (IOException e) {
            // On a write failure the streams are closed and nothing is stored.
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            e.printStackTrace();
        }
        return;
    }

    /**
     * Builds the serialised statistics struct from the collector's current counts, returning null
     * when any step throws. sendStat does not use this packet; it sends the bytes kept by
     * storeStatData.
     */
    public final byte[] buildStatPacket() {
        byte[] newData = null;
        try {
            StatsCollector sc = StatsCollector.getInstance();
            MttStruct totalFlow = sc.getStats();
            Clock t = Clock.getInstance();
            if (t != null) {
                totalFlow.put("sAPN", String.valueOf(Clock.getMode()));
            }
            // Use time in whole seconds since lastStartTime, which clearUpdateUrl moves to the
            // current time; 90,500 ms gives 90.
            long useTime = (System.currentTimeMillis() - appContext.lastStartTime) / 1000;

            // The timing struct holds the collector's average direct transfer time and the mean
            // proxy time. For example, 3,000 ms over 4 proxied responses gives 750; with no
            // proxied responses, -1 is sent.
            MttStruct client_info = MttStruct.create((short) 13);
            //直接上网的传输时间
            client_info.put("iAvgDirectTime", new Integer((int) sc.getAverage()));
            //代理服务器的传输时间
            client_info.put("iAvgProxyTime",
                    proxyCount > 0 ? new Integer((int) (totalProxyTime / proxyCount)) : new Integer(-1));

            MttStruct mttStruct = MttStruct.create((short) 12);
            mttStruct.put("iUseTime", new Integer((int) useTime));
            // The common fields go into the stUB struct nested in the packet rather than into the
            // packet itself.
            LoginStatManager.putCommonFields((MttStruct) mttStruct.get("stUB"));
            Vector v = (Vector) mttStruct.get("stTotal"); //总流量
            v.addElement(totalFlow);
            Hashtable ht;
            //对外域名点击统计
            if (sc.domainStatsEnabled && (ht = sc.getDomainStats()) != null) {
                // Outer and inner domain counts are copied only when their flag is on and the
                // collector returns a map; only the map values are sent, not the keys.
                Vector outerv = (Vector) mttStruct.get("stOuterPv");
                Enumeration es = ht.elements();
                while (es.hasMoreElements()) {
                    outerv.addElement(es.nextElement());
                }
            }
            //内部域名点击统计
            if (sc.wapStatsEnabled && (ht = sc.getWapDomainStats()) != null) {
                Vector innerv = (Vector) mttStruct.get("stInnerPv");
                Enumeration es = ht.elements();
                while (es.hasMoreElements()) {
                    innerv.addElement(es.nextElement());
                }
            }
            // URL records are copied into vEntryPv only when bit 0x1 has enabled URL statistics.
            if (sc.enabled) {
                Vector urls = sc.getUrlRecords();
                int urlsLength = urls.size();
                Vector urlRecords = (Vector) mttStruct.get("vEntryPv");
                for (int i = 0; i < urlsLength; i++) {
                    urlRecords.addElement(urls.elementAt(i));
                }
            }

            mttStruct.put("stTime", client_info);
            JceOutputStream jos = new JceOutputStream();
            mttStruct.writeTo(jos);
            newData = jos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newData;
    }

    /**
     * Maps the iStatus of an update reply to state and a dialog: 0 clears updateUrl, 1 stores sURL
     * and shows sText as a warning, and 2 does the same and also sets forceUpdate. isForce is true
     * for a user-started check and false for the reply embedded in login, so the "latest version"
     * and failure dialogs appear only for user-started checks.
     */
    private void handleUpdateResponse(MttStruct updateRsp, boolean isForce) {
        // Cleared first, so an earlier forced update does not outlive a newer reply that is not
        // forced.
        forceUpdate = false;
        //服务器未给出明确结果时，根据是否由用户引发重置该值。
        if (3 == ((Integer) updateRsp.get("iStatus")).intValue()) {
            if (isForce) {
                updateRsp.put("iStatus", new Integer(1));
            } else {
                updateRsp.put("iStatus", new Integer(0));
            }
        }
        // For example, status 3 in a user-started check becomes 1 and is handled as an optional
        // update; in the login reply it becomes 0 and nothing is shown.
        if (((Integer) updateRsp.get("iStatus")).intValue() == 0) {
            this.updateUrl = null;
            if (isForce) {
                notifier.showDialog("This is the latest version. ",
                        1, MainController.noticeIdG);
            }
        } else if (((Integer) updateRsp.get("iStatus")).intValue() == 1) {
            this.updateUrl = (String) updateRsp.get("sURL");
            notifier.showDialog((String) updateRsp.get("sText"),
                    1, MainController.warningId);
        } else if (((Integer) updateRsp.get("iStatus")).intValue() == 2) {
            this.forceUpdate = true;
            this.updateUrl = (String) updateRsp.get("sURL");
            notifier.showDialog((String) updateRsp.get("sText"),
                    1, MainController.infoId);
        } else if (isForce) {
            showUpdateFailure();
        }
    }

    /**
     * Handles every transport response: a label-0 response is stored whole, and any other response
     * is split into packets that are routed by request id.
     */
    public final void onResponse(HttpRequest request) {
        String label = request.getLabel();
        byte[] rspData = null;
        // Label 0 is handled apart from the per-function ids, which nextRequestId hands out
        // starting at 1. Its body goes to secondary record 2097153, and the first page is redrawn.
        if (label.equals(String.valueOf(0))) {
            rspData = request.getResponseBytes();
            try {
                RmsUtil.getSecondaryStore().putBytes(2097153, rspData, true);
                RmsUtil.getSecondaryStore().reopen();
                notifier.refreshFirstPage();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }
        // Responses from a URL that ServerGateway slot 4 recognises are timed for the proxy
        // average reported in the stat packet.
        if (ServerGateway.checkEntry(4, request.getUrl())) {
            //代理的统计
            totalProxyTime += System.currentTimeMillis() - request.getStartTime();
            proxyCount++;
        }
        request.getResponseBytes();
        rspData = request.getRawBytes();

        // At least 4 bytes are needed to read the first packet length.
        if (rspData == null || rspData.length < 4) {
            return;
        }
        WupPacket rspStream = null;
        int packetLen, headLen, totalLen;
        byte[] packet;
        boolean hasLogin = false;
        packetLen = headLen = totalLen = 0;
        packet = null;
        try {
            hasLogin = false;
            totalLen = rspData.length;
            // Each packet starts with a 4-byte length that counts the prefix itself, because the
            // copy begins at headLen and headLen then moves by the full length. For a 30-byte
            // response holding packets of 18 and 12 bytes: 18 is read at offset 0 and bytes 0 to
            // 17 are decoded, then 12 is read at offset 18 and bytes 18 to 29 are decoded; with no
            // bytes left, packetLen becomes 0 and the loop ends.
            packetLen = CodecUtils.readInt(rspData, headLen);
            boolean isSuccess = false;
            // A length of 4 or less, or a packet running past the end of the data, stops the loop
            // without error, so a truncated tail is dropped.
            while (packetLen > 4 && totalLen >= headLen + packetLen) {
                packet = new byte[packetLen];
                System.arraycopy(rspData, headLen, packet, 0, packetLen);
                headLen += packetLen;
                rspStream = new WupPacket();
                rspStream.decode(packet);
                // The status is read from key -1. Only 0 counts as success; a missing status is
                // handled like a failure.
                Integer statusCode = (Integer) rspStream.get(new Integer(-1), "");
                MttStruct rsp;
                if (statusCode != null && statusCode.intValue() == 0) {
                    // Ids are compared with the latest sequence number of each function, so a
                    // reply to an older request of the same kind matches nothing and is ignored.
                    if (rspStream.getRequestId() == this.loginSeq) {
                        isSuccess = true;
                        try {
                            transport.retryCount = 0;
                            rsp = (MttStruct) rspStream.get(MttStruct.create((short) 18), "stLRsp");
                            // constResult refers to the same array as newGuid, so the check below
                            // also sees the server's GUID.
                            byte[] newGuid = (byte[]) rsp.get("sGUID"), constResult = newGuid;
                            // A non-empty GUID is copied into the shared guid and written to
                            // "guid_db" through saveGuid; its hex form then goes to the transport.
                            if (newGuid != null && newGuid.length != 0) {
                                //GUID存库
                                guid = new byte[newGuid.length];
                                System.arraycopy(newGuid, 0, guid, 0, newGuid.length);
                                saveGuid();
                            }
                            if (constResult != null && constResult.length > 0) {
                                setTransportUrl(CodecUtils.toHexString(constResult));
                            }
                            byte[] vAuth = (byte[]) rsp.get("vAuth");
                            String strAuth = StringUtil.fromBytes(vAuth);
                            //登录凭证，交给传输层并保存到RMS
                            if (strAuth != null && strAuth.length() != 0) {
                                // The token goes to the transport for later requests and to record
                                // 65540, where the constructor reads it on the next start.
                                if (this.transport != null && strAuth != null) {
                                    this.transport.setAuthToken(strAuth);
                                }
                                RmsUtil.getPrimaryStore().setCharArray(65540, strAuth.toCharArray());
                            }
                            // iTime is in seconds. Widening to long before multiplying by 1000
                            // keeps the product from overflowing int. For iTime 1,000 and a clock
                            // of 5,000,000 ms, startTime becomes 4,000,000, which is also saved at
                            // record 524304.
                            long serverTime = ((Integer) rsp.get("iTime")).intValue();
                            long serverMillis = serverTime * 1000;
                            ServerGateway.startTime = System.currentTimeMillis() - serverMillis;
                            RmsUtil.getPrimaryStore().setLong(524304, ServerGateway.startTime);
                            // As in the constructor, flags are only switched on here. The mask is
                            // saved so the next start applies it before any login.
                            int newStatValue = (Integer) rsp.get("iStatValue");
                            log.append("Login OK,iStatValue=" + newStatValue + "\n\n");
                            StatsCollector sc = StatsCollector.getInstance();
                            if ((newStatValue & 0x1) == 0x1) {
                                sc.enabled = true;
                            }
                            if ((newStatValue & 0x4) == 0x4) {
                                sc.domainStatsEnabled = true;
                            }
                            if ((newStatValue & 0x8) == 0x8) {
                                sc.wapStatsEnabled = true;
                            }
                            if (statFlags != newStatValue) {
                                RmsUtil.getPrimaryStore().setInt(524311, newStatValue);
                            }
                            Vector temp = (Vector) rsp.get("vProxyList");
                            String[] tempArray, tempUrls;
                            tempArray = new String[temp.size()];
                            if (tempArray.length > 0) {
                                tempUrls = new String[tempArray.length];
                                for (int i = 0; i < tempArray.length; i++) {
                                    String testProxy;
                                    testProxy = (String) temp.elementAt(i);
                                    if (testProxy.startsWith("http://") == false) {
                                        testProxy = "http://" + testProxy;
                                        log.append("proxy ip:" + testProxy + "\n");
                                    }
                                    tempArray[i] = testProxy;
                                    tempUrls[i] = "";
                                }
                                ServerGateway.storeNames(4, tempUrls, tempArray);
                                ServerGateway.release();
                            }
                            temp = (Vector) rsp.get("vRelayList");
                            tempArray = new String[temp.size()];
                            if (tempArray.length > 0) {
                                tempUrls = new String[tempArray.length];
                                for (int i = 0; i < tempArray.length; i++) {
                                    String testUrl;
                                    testUrl = (String) temp.elementAt(i);
                                    if (testUrl.startsWith("http://") == false) {
                                        testUrl = "http://" + testUrl;
                                        log.append("3w ip:" + testUrl + "\n");
                                    }
                                    tempUrls[i] = testUrl + "/wup";
                                    tempArray[i] = "";
                                }
                                ServerGateway.storeNames(5, tempArray, tempUrls);
                                ServerGateway.release();
                            }
                            log.append("\n");
                            // A verify block embedded in the login reply is copied into a type-29
                            // struct shaped like a verify reply, so applyVerify can read it. The
                            // vParameter bytes become a string in the platform's default charset.
                            // The result of applyVerify is ignored here, so no new login follows
                            // from it.
                            MttStruct vs = (MttStruct) rsp.get("stVerifyRspExt");
                            if (vs != null) {
                                MttStruct verifyReq = MttStruct.create((short) 29);
                                verifyReq.put("iVerifyId", vs.get("iVerifyId"));
                                verifyReq.put("iCommand", vs.get("iCommand"));
                                verifyReq.put("iServerTime", vs.get("iServerTime"));
                                verifyReq.put("sParameter", new String((byte[]) vs.get("vParameter")));
                                applyVerify(verifyReq);
                            }
                            RmsUtil.getPrimaryStore().reopen();
                            // The embedded update reply is handled once per instance.
                            // updateChecked also makes later sendLogin calls skip the page-config
                            // request.
                            if (!updateChecked) {
                                rsp = (MttStruct) rsp.get("stUpdateRsp");
                                handleUpdateResponse(rsp, false);
                                updateChecked = true;
                                if (RmsUtil.getSecondaryStore().hasMarkerRecord(2097154)) {
                                    byte[] deployUrl = RmsUtil.getSecondaryStore().getPayload(2097154);
                                    CodecUtils.decodeModifiedUtf(deployUrl, 0, deployUrl.length);
                                }
                                //检查字段是否存在,不存在就初始化
                                if (RmsUtil.getPrimaryStore().getInt(524303) == 0) {
                                    RmsUtil.getPrimaryStore().setInt(524303, 1);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }//处理SplashScreen信息
                    else if (rspStream.getRequestId() == splashSeq) {
                        try {
                            log.append("Splash rsp!\n");
                            rsp = (MttStruct) rspStream.get(MttStruct.create((short) 25), "rsp");
                            if (rsp != null) {
                                // A zero-length picture leaves every stored splash field as it
                                // was.
                                int size = ((byte[]) rsp.get("vPicData")).length;
                                log.append("Splash pic len:" + size + "\n");
                                if (size > 0) {
                                    // The image size limit depends on screen area: a 240 by 320
                                    // screen (76,800 pixels) allows 20,480 bytes, while a larger
                                    // area such as 360 by 640 allows 30,720.
                                    int MAX_SIZE = (canvas.getWidth() * canvas.getHeight()) <= 76800 ? 20480
                                            : 30720;
                                    // An image over the limit is not stored and any earlier image
                                    // is removed, but the timing fields and both md5 values are
                                    // still saved, so the next splash request reports this image's
                                    // md5.
                                    if (size <= MAX_SIZE) {
                                        RmsUtil.getPrimaryStore()
                                                .putBytes(524305, (byte[]) rsp.get("vPicData"), true);
                                    } else {
                                        RmsUtil.getPrimaryStore().remove(
                                                524305);
                                    }
                                    RmsUtil.getPrimaryStore()
                                            .setInt(524306,
                                            ((Integer) rsp
                                            .get("iEffectTime"))
                                            .intValue());
                                    RmsUtil.getPrimaryStore()
                                            .setInt(524307,
                                            ((Integer) rsp
                                            .get("iInvalidTime"))
                                            .intValue());
                                    RmsUtil.getPrimaryStore()
                                            .setInt(524308,
                                            ((Byte) rsp
                                            .get("iShowSecond"))
                                            .byteValue());
                                    RmsUtil.getPrimaryStore()
                                            .putBytes(524309,
                                            ((String) rsp.get("sPicMd5"))
                                            .getBytes("UTF-8"),
                                            true);
                                    RmsUtil.getPrimaryStore()
                                            .putBytes(524310,
                                            ((String) rsp.get("sCondMd5"))
                                            .getBytes("UTF-8"),
                                            true);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (rspStream.getRequestId() == this.pageConfigSeq) {
                        try {
                            rsp = (MttStruct) rspStream.get(MttStruct.create((short) 20), "rsp");
                            MttStruct rspItem;
                            rspItem = (MttStruct) rsp.get("stBrowserRsp");
                            //Start page（主页）信息有效，保存到RMS
                            if (((Byte) rspItem.get("resultCode")).byteValue() == 0) {
                                // The start page is saved only with result code 0, and
                                // saveServerAddress skips the write when its md5 equals the one
                                // already held.
                                log.append("Start page OK,length="
                                        + ((String) rspItem.get("content")).length()
                                        + ".\n");
                                saveServerAddress((String) rspItem.get("content"),
                                        (String) rspItem.get("lastVersionMD5"));
                            }
                            //Search（搜索栏）信息有效，保存到RMS
                            rspItem = (MttStruct) rsp.get("stSearchRsp");
                            // Search domains and their time are saved only on result code 0; the
                            // time is sent back as iSearchTime in the next page-config request.
                            if (((Byte) rspItem.get("resultCode")).byteValue() == 0) {
                                applySearchDomains((Vector) rspItem.get("vSearchInfo"));
                                RmsUtil.getPrimaryStore().setInt(
                                        524294,
                                        ((Integer) rspItem.get("iSearchTime")).intValue());
                            }
                            //Keywords（搜索关键词）
                            rspItem = (MttStruct) rsp.get("stKeywordRsp");
                            // The keyword and domain blocks may be absent. The three domain lists
                            // are saved with the same iDomainTime.
                            if (rspItem != null) {
                                saveDomainList((Vector) rspItem.get("vWordInfo"),
                                        ((Integer) rspItem.get("iKeywordTime")).intValue(),
                                        1);
                            }
                            //域名列表
                            rspItem = (MttStruct) rsp.get("stDomainRsp");
                            if (rspItem != null) {
                                int timeStamp = (Integer) rspItem.get("iDomainTime");
                                saveDomainList((Vector) rspItem.get("vDomain"), timeStamp, 2);
                                saveDomainList((Vector) rspItem.get("vStatUrl"), timeStamp, 3);
                                saveDomainList((Vector) rspItem.get("vExtDomain"), timeStamp, 4);
                            }
                            RmsUtil.getPrimaryStore().reopen();
                            // The first page is redrawn only after all lists are stored.
                            notifier.refreshFirstPage();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } //处理Verify信息
                    else if (rspStream.getRequestId() == this.verifySeq) {
                        // A usable verify reply stores new verification data through applyVerify
                        // and immediately logs in again with it.
                        rsp = (MttStruct) rspStream.get(MttStruct.create((short) 29), "rsp");
                        if (applyVerify(rsp)) {
                            sendLogin(verifyId, verifyData);
                        }
                    } else if (rspStream.getRequestId() == updateSeq) {
                        // Handled as user-started, because only checkUpdate sets updateSeq.
                        rsp = (MttStruct) rspStream.get(MttStruct.create((short) 27), "uRsp");
                        handleUpdateResponse(rsp, true);
                        pendingUpdate = null;
                    }
                } else if (rspStream.getRequestId() == this.loginSeq) {
                    // Only marked here; the verify request is sent after all packets are read, so
                    // several packets in one response still lead to one request.
                    hasLogin = true;//登录返回失败，之后先发送verify请求。
                } else if (rspStream.getRequestId() == updateSeq) {
                    //显示错误对话框。
                    showUpdateFailure();
                    // The failure dialog is followed by a full repaint.
                    canvas.repaintAll();
                }
                // The next length is read only when more than 4 bytes remain; otherwise 0 ends the
                // loop.
                if (totalLen - headLen > 4) {
                    packetLen = CodecUtils.readInt(rspData, headLen);
                } else {
                    packetLen = 0;
                }
            }
            // After all packets: a failed login triggers the one verify request this instance
            // allows; otherwise, a successful login sends stats while useWap is off. sendStat
            // turns useWap on, so after its first run, later logins here do not send stats.
            if (hasLogin && !verifyPending) {
                verifyPending = true;
                sendVerifyRequest();
            } else if (isSuccess && !StatsCollector.getInstance().useWap) {
                sendStat();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after normal processing and after caught exceptions, but not after the early
        // returns for label 0 or a short response.
        canvas.notifyLoop();
    }

    /**
     * Produces new verification data from a command and saves it at records 524292 and 524293 as
     * well as in the fields; it returns true only when data was stored. Command 1 takes a slice of
     * a bundled resource and command 2 an application property; other commands and a null struct
     * store nothing.
     */
    private boolean applyVerify(MttStruct mtt) {
        if (mtt == null) {
            return false;
        }
        int vid = (Integer) mtt.get("iVerifyId");
        int err = (Integer) mtt.get("iCommand");
        if (err == 1) {
            //参数：资源名,起始位置,结束位置
            String[] values =
                    CodecUtils.split((String) mtt.get("sParameter"), ",");
            try {
                InputStream is =
                        getClass().getResourceAsStream("/" + values[0]);
                byte[] cache = UiUtils.readFully(is);
                is.close();
                // The range is inclusive and clamped: a negative start becomes 0, and an end
                // before start or past the last byte becomes the last index. With a 100-byte
                // resource and the parameter "res,10,500", end becomes 99 and 90 bytes are kept.
                int start = Integer.parseInt(values[1]);
                int end = Integer.parseInt(values[2]);
                if (start < 0) {
                    start = 0;
                }
                if (end < start || end > cache.length - 1) {
                    end = cache.length - 1;
                }
                byte[] result = new byte[end - start + 1];
                System.arraycopy(cache, start, result, 0, result.length);
                byte[] decryptedData = DomainCookies.unmaskBytes(result);
                RmsUtil.getPrimaryStore().setInt(524292, vid);
                RmsUtil.getPrimaryStore().putBytes(524293, decryptedData, true);
                verifyId = vid;
                verifyData = decryptedData;
                return true;
            } catch (Exception ioe) {
                // A short parameter list, a non-numeric bound, or a start past the end of the
                // resource ends here with false and nothing changed.
                return false;
            }
        }//cmd==2
        else if (err == 2) {
            //应用相关参数
            String property = canvas.getMidlet().getAppProperty((String) mtt.get("sParameter"));
            // A missing property is used as empty text, so command 2 always stores data and
            // returns true.
            if (property == null) {
                property = "";
            }
            byte[] result = DomainCookies.unmaskBytes(CodecUtils.encodeUtf8(property));
            RmsUtil.getPrimaryStore().setInt(524292, vid);
            RmsUtil.getPrimaryStore().putBytes(524293, result, true);
            verifyId = vid;
            verifyData = result;
            return true;
        }
        return false;
    }

    /**
     * Passes the given string, which at both call sites is the hex form of the GUID, to the
     * transport's setGuid. Without a transport it does nothing.
     */
    private void setTransportUrl(String url) {
        if (transport != null) {
            transport.setGuid(url);
        }
    }

    /**
     * Sends the common header, wrapped in a type-2 struct, serialised and transformed with
     * verifyKey, as the single "v" entry of a "verify" call. verifySeq is set before posting so
     * onResponse can match the reply. A failure is printed and nothing is sent.
     */
    private void sendVerifyRequest() {
        MttStruct ub = MttStruct.create((short) 6);
        putCommonFields(ub);
        MttStruct mtt = MttStruct.create((short) 2);
        mtt.put("stUB", ub);
        try {
            JceOutputStream jos = new JceOutputStream();
            mtt.writeTo(jos);
            byte[] result = jos.toByteArray();
            Encryptor encryptor = new Encryptor();
            byte[] aux = encryptor.transform(verifyKey, result, 1);
            Object[][] map = new Object[][]{{"v", aux}};
            this.verifySeq = nextRequestId();
            byte[] out =
                    encodeRequest("utf-8", "verify", verifySeq, "v", map);
            postRequest(String.valueOf(verifySeq), out, false);
        } catch (Exception t) {
            t.printStackTrace();
        }
    }

    /**
     * One counter serves every function, so all sequence fields get distinct ids starting at 1;
     * synchronized keeps concurrent callers from receiving the same id.
     */
    public static synchronized int nextRequestId() {
        return requestIdCounter++;
    }

    /**
     * Builds the getSplash call with the viewport size and the two md5 values saved from the last
     * splash reply, and records its id in splashSeq. Callers post it alone or after the stat
     * packet.
     */
    private byte[] buildSplashRequest() {
        MttStruct config = MttStruct.create((short) 9);
        MttStruct ub = (MttStruct) config.get("stUB");
        putCommonFields(ub);
        config.put("iWidth", new Integer(canvas.getViewport().width));
        config.put("iHeight", new Integer(canvas.getViewport().height));
        byte[] tempSplashMd5 = RmsUtil.getPrimaryStore().getPayload(524309);
        config.put("sPicMd5", StringUtil.fromBytes(tempSplashMd5));
        tempSplashMd5 = RmsUtil.getPrimaryStore().getPayload(524310);
        config.put("sCondMd5", StringUtil.fromBytes(tempSplashMd5));
        splashSeq = nextRequestId();
        byte[] ver =
                encodeRequest("utf-8", "getSplash", splashSeq, "config",
                new Object[][]{{"req", config}});
        return ver;
    }

    /**
     * Packs named values into one request packet; the first argument becomes the encode name. Any
     * encoding failure gives null, which requestSplash, sendStat and sendLogin treat as nothing to
     * send.
     */
    private static byte[] encodeRequest(String version, String function,
            int requestId, String servantName, Object[][] array) {
        byte[] result = null;
        WupPacket jis = new WupPacket();
        jis.setEncodeName(version);
        jis.setFuncName(function);
        jis.setRequestId(requestId);
        jis.setServantName(servantName);
        try {
            if (array != null) {
                for (int i = 0, length = array.length; i < length; i++) {
                    jis.put((String) array[i][0], array[i][1]);
                }
            }
            result = jis.encode();
        } catch (Exception t) {
            result = null;
            t.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a login request and, until the update reply has been handled, a page-config request,
     * and posts them together in one body.
     */
    private void sendLogin(int vId, byte[] result) {
        MttStruct stLReq = MttStruct.create((short) 1);
        putCommonFields((MttStruct) stLReq.get("stUB"));
        stLReq.put("sOrigGUID", guid);
        //GUID与随机字节交错后加密
        byte[] source = new byte[((byte[]) stLReq.get("sOrigGUID")).length << 1];
        // The GUID bytes go to even positions and random bytes to odd ones before encryption, so a
        // 16-byte GUID gives a 32-byte buffer g0 r0 g1 r1 and so on. The byte cast keeps only the
        // low 8 bits of each random value.
        byte[] origin = (byte[]) stLReq.get("sOrigGUID");
        for (int i = 0; i < origin.length; i++) {
            source[i << 1] = origin[i];
        }
        Random rand = new Random();
        for (int i = 0; i < origin.length; i++) {
            source[(i << 1) + 1] = (byte) Math.abs(rand.nextInt());
        }
        Cipher cipher = new Cipher();
        byte[] dest = cipher.encrypt(source, cryptKey);
        stLReq.put("vCrypt", dest);
        stLReq.put("iWidth", new Integer(canvas.getWidth()));
        stLReq.put("iHeight", new Integer(canvas.getHeight()));
        stLReq.put("sChannel", getChannel());
        //中继协议版本从1开始
        stLReq.put("eRelayProtoVer", new Integer(1));
        // sMark and iVerifyId carry the data from the last verify exchange, either loaded from the
        // store or set by applyVerify.
        stLReq.put("sMark", result);
        stLReq.put("iVerifyId", new Integer(vId));
        byte[] loginRequest = null, updateRequest = null;
        loginSeq = nextRequestId();
        loginRequest =
                encodeRequest("utf-8", "login", loginSeq, "login",
                new Object[][]{{"stLReq", stLReq}});
        int lastRequestId;
        // The page-config request is built only while updateChecked is false; afterwards the login
        // goes out alone.
        if (!this.updateChecked) {
            MttStruct rds = MttStruct.create((short) 4);
            rds.put("stUserBase", (MttStruct) stLReq.get("stUB"));
            // Browser
            MttStruct browser = (MttStruct) rds.get("stBrowserReq");
            browser.put("version",
                    new Integer(2));
            int startpage_charwidth = TextRenderer.smallFont
                    .charWidth('\u56fd');
            // The content width requested is twice the number of wide characters that fit. A
            // 240-pixel viewport with 12-pixel characters gives 2 × (234 / 12) = 38; the byte cast
            // wraps values over 127.
            int size = (2 * ((canvas.getViewport().width - 1 - 5) / startpage_charwidth));
            byte sizeByte = (byte) size;
            browser.put("size", new Byte(sizeByte));
            // An unknown md5 is sent as empty text.
            if (lastVersionMd5 != null && lastVersionMd5.length() > 0) {
                browser.put("lastVersionMD5", lastVersionMd5);
            } else {
                browser.put("lastVersionMD5", "");
            }
            // Search Domains.
            MttStruct searchReq = (MttStruct) rds.get("stSearchReq");
            searchReq.put("version", new Integer(1));
            searchReq.put("iSearchTime", new Integer(RmsUtil.getPrimaryStore()
                    .getInt(524294)));
            // A stored time of -1 is sent as 0; the same rule applies to the keyword and domain
            // times below.
            if (-1 == ((Integer) searchReq.get("iSearchTime")).intValue()) {
                searchReq.put("iSearchTime", new Integer(0));
            }
            MttStruct static_reg = (MttStruct) rds.get("stStaticConfigReq");
            static_reg.put(
                    "iKeywordTime",
                    new Integer(RmsUtil.getPrimaryStore().getInt(
                    524295)));
            if (-1 == ((Integer) static_reg.get("iKeywordTime")).intValue()) {
                static_reg.put("iKeywordTime", new Integer(0));
            }
            // The plugin time is always sent as -1.
            static_reg.put("iPluginTime", new Integer(-1));
            static_reg.put("iDomainTime", new Integer(RmsUtil.getPrimaryStore()
                    .getInt(524297)));
            if (-1 == ((Integer) static_reg.get("iDomainTime")).intValue()) {
                static_reg.put("iDomainTime", new Integer(0));
            }
            pageConfigSeq = nextRequestId();
            updateRequest =
                    encodeRequest("utf-8", "getPageConfig", pageConfigSeq, "config",
                    new Object[][]{{"req", rds}});
        }
        // The body is labelled with loginSeq when the login part was written, and otherwise with
        // pageConfigSeq. onResponse routes packets by the ids inside them, so the label matters
        // only for the label checks in onResponse, onEventText and postRequest.
        lastRequestId = pageConfigSeq;
        boolean loginWritten = false;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (loginRequest != null && loginRequest.length > 0) {
            try {
                out.write(loginRequest);
                lastRequestId = loginSeq;
                transport.retryCount = 0;
                loginWritten = true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The page-config packet is appended after the login packet in the same body.
        if (updateRequest != null && updateRequest.length > 0) {
            try {
                out.write(updateRequest);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        try {
            out.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        byte[] data = out.toByteArray();
        if (data != null && data.length > 0) {
            // The request's failed flag is set only when a login packet was included.
            String url = postRequest(String.valueOf(lastRequestId), data, loginWritten);
            log.append("Had sent login request,url=" + url + ".\n\n");
        }
    }

    /**
     * Reads the channel from an application property once and caches it; a missing, empty or
     * non-integer value becomes "0".
     */
    private static String getChannel() {
        if (channel == null) {
            channel = GameCanvas.getInstance().getMidlet().getAppProperty("Tencent-Channel");
            if (channel == null || channel.length() == 0) {
                channel = "0";
            } else {
                try {
                    Integer.parseInt(channel);
                } catch (Exception e) {
                    channel = "0";
                }
            }
        }
        return channel;
    }

    /**
     * Posts the splash request alone, labelled with its own id.
     */
    private void requestSplash() {
        byte[] result = buildSplashRequest();
        if (result != null && result.length > 0) {
            postRequest(String.valueOf(splashSeq), result, false);
        }
    }

    /**
     * Uploads the stat bytes kept by storeStatData, transformed with statKey, as a "stat" call,
     * and on the first call also requests the splash screen. Every call removes record 262148 and
     * updates collection state: the first call turns useWap on, and later calls clear the
     * collected counters through clearUpdateUrl.
     */
    public final void sendStat() {
        StatsCollector sc = StatsCollector.getInstance();

        byte[] result = getStatData();
        // Fewer than 2 stored bytes mean there is nothing to send. The bookkeeping below still
        // runs, and the first call still requests the splash on its own.
        if (result == null || result.length == 0) {
            clearGuidRecord();
            if (sc.useWap == false) {
                sc.useWap = true;
            } else {
                clearUpdateUrl();
            }
            if (firstStat) {
                firstStat = false;
                requestSplash();
            }
            return;
        }
        //加密发送
        Encryptor encryptor = new Encryptor();
        byte[] aux = encryptor.transform(statKey, result, 1);
        this.statSeq = nextRequestId();
        byte[] output =
                encodeRequest("utf-8", "stat", statSeq, "stat", new Object[][]{{"crypt", aux}});
        // The same bookkeeping as in the empty case, done before posting.
        clearGuidRecord();
        if (sc.useWap == false) {
            sc.useWap = true;
        } else {
            clearUpdateUrl();
        }
        if (output != null && output.length > 0) {
            transport.retryCount = 0;
            int usedRequestId = this.statSeq;
            //第一次统计时，把splash请求拼接在统计请求之后一起发送
            if (firstStat) {
                // On the first call the splash packet is appended to the stat packet and the body
                // is labelled with splashSeq; onResponse still routes each packet by its own id.
                firstStat = false;
                byte[] splash = buildSplashRequest();
                if (splash != null && splash.length > 0) {
                    byte[] newComb = new byte[output.length + splash.length];
                    System.arraycopy(output, 0, newComb, 0, output.length);
                    System.arraycopy(splash, 0, newComb, output.length, splash.length);
                    output = newComb;
                    usedRequestId = splashSeq;
                }
            }
            // Posted with the failed flag set.
            String url = postRequest(String.valueOf(usedRequestId), output, true);
            log.append("Stat info,url=" + url + "," + new Date() + "\n\n");
            return;
        }
        // Reached only when encodeRequest returned nothing; the splash is then requested on its
        // own.
        if (firstStat) {
            firstStat = false;
            requestSplash();
        }
    }

    /**
     * Clears collected statistics: the enabled URL records and domain maps, the collector's
     * counters and the proxy timing. It also moves lastStartTime to now, so the next iUseTime
     * counts from this moment.
     */
    private void clearUpdateUrl() {
        StatsCollector sc = StatsCollector.getInstance();
        Vector vct;
        Hashtable ht;
        if (sc.enabled && (vct = sc.getUrlRecords()) != null) {
            vct.removeAllElements();
        }
        //对外域名访问统计
        if (sc.domainStatsEnabled && (ht = sc.getDomainStats()) != null) {
            Enumeration em = ht.keys();
            Object key = null;
            while (em.hasMoreElements()) {
                key = em.nextElement();
                ht.remove(key);
            }
        }
        if (sc.wapStatsEnabled && (ht = sc.getWapDomainStats()) != null) {
            Enumeration em = ht.keys();
            Object key = null;
            while (em.hasMoreElements()) {
                key = em.nextElement();
                ht.remove(key);
            }
        }
        if (appContext != null) {
            appContext.lastStartTime = System.currentTimeMillis();
        }
        sc.resetStats();
        sc.resetTotals();
        totalProxyTime = 0;
        proxyCount = 0;
    }

    /**
     * User-started update check: posts the common header as an "update" call. postRequest keeps
     * the request in pendingUpdate because its label equals updateSeq, and the reply is handled
     * with isForce true.
     */
    public final void checkUpdate() {
        //准备通用请求数据
        MttStruct updateReq = MttStruct.create((short) 6);
        putCommonFields(updateReq);
        updateSeq = nextRequestId();
        byte[] result =
                encodeRequest("utf-8", "update", updateSeq, "login",
                new Object[][]{{"ub", updateReq}});
        postRequest(String.valueOf(updateSeq), result, false);
    }

    /**
     @param label 请求的序号
     @param request 请求数据
     @param isStat 写入请求的 failed 标记
     @return 请求发送到的 URL
     */
    private String postRequest(String label, byte[] request, boolean isStat) {
        // Every request goes to the address ServerGateway returns for slot 4, the slot that
        // onResponse fills with the proxy list from login.
        String url = null;
        url = ServerGateway.getString(4);
        HttpRequest mipRequest = new HttpRequest(100, url, request);
        mipRequest.setMethod("POST");
        // Sent as POST with 10 retries and caching on.
        mipRequest.setRetryCount(10);
        mipRequest.putHeader("Content-Type", "application/multipart-formdata");
        mipRequest.setCacheEnabled(true);
        mipRequest.failed = isStat;
        mipRequest.setLabel(label);
        if (transport != null) {
            transport.fetch(mipRequest);
        }
        // Any request labelled with the current updateSeq is kept, so cancelUpdate can stop it.
        if (String.valueOf(updateSeq).equals(label)) {
            pendingUpdate = mipRequest;
        }
        return url;
    }

    //提示错误
    private void showUpdateFailure() {
        // A type-3 dialog; clearing updateUrl makes getUpdateUrl report that no update is on
        // offer.
        notifier.showDialog("Failed to check for updates. Please try again later. ",
                3, MainController.noticeIdG);
        ((Canvas) canvas).repaint();
        updateUrl = null;
    }

    public final void clearGuidRecordAndUrl() {
        // Clears only updateUrl; the GUID and stat records are untouched.
        this.updateUrl = null;
    }

    public final void cancelUpdate() {
        this.updateUrl = null;

        // Besides dropping the URL, cancels an update check still in flight.
        if (pendingUpdate != null) {
            pendingUpdate.cancel();
            pendingUpdate = null;
        }
    }

    public final String getServerAddress() {
        // Re-reads the store on every call, with the same fallback and removal of short records as
        // at construction.
        return loadServerAddress();
    }

    public static void refreshFavorites() {
        String names[] = DownloadHistory.getNames();
        String links[] = DownloadHistory.getUrls();
        // Registers at most the first four history entries under "mttfavorite", and only when
        // names and links have equal length. The "More history" default entry is registered in
        // every case.
        if (names != null && links != null && names.length == links.length) {
            String namesView[], linksView[];
            if (names.length > 4) {
                namesView = new String[4];
                linksView = new String[namesView.length];
                System.arraycopy(names, 0, namesView, 0, namesView.length); // 前四条
                System.arraycopy(links, 0, linksView, 0, linksView.length);
            } else {
                namesView = names;
                linksView = links;
            }
            Browser.registerHandler("mttfavorite",
                    linksView, namesView);
        }
        Browser.registerHandlerDefault("mttfavorite",
                (short) 1,
                "More history ",
                "OpenHistory",
                "");
    }

    public static void refreshLayout() {
        // Reloads the speed-dial entries.
        SpeedDialScreen.loadDials();
    }

    public static final String buildQua(int mode, int split, int height) {
        // Builds the client identity string once and caches it in qua; the arguments are used only
        // on that first call.
        if (qua == null) {
            String model = PlatformInfo.getPlatformName();
            if (model != null) {
                model = model.trim();
                char[] rawChars = model.toCharArray();
                StringBuffer buff = new StringBuffer();
                int i;
                for (i = 0; i < rawChars.length; i++) {
                    // Characters at or below space and the separators / _ & | - are dropped, since
                    // & splits the fields below; if nothing is left, the trimmed name is kept. For
                    // "Ab-C 12/x" the result is "AbC12x".
                    if (rawChars[i] > 32 //空格
                            && rawChars[i] != '/'
                            && rawChars[i] != '_'
                            && rawChars[i] != '&'
                            && rawChars[i] != '|'
                            && rawChars[i] != '-') {
                        buff.append(rawChars[i]);
                    }
                }
                if (buff.length() > 0) {
                    model = buff.toString();
                }
            }
            // Missing names, and generic names equal to "j2me" or starting with "midp" in any
            // case, become "NA". Longer names are then cut to 20 characters.
            if (model == null || model.length() == 0 || model.toLowerCase().equals("j2me") || model.toLowerCase().startsWith("midp")) {
                model = "NA";
            }
            if (model.length() > 20) {
                model = model.substring(0, 20);
            }
            // mode and split each contribute their value shifted right by 4, written in decimal,
            // followed by the font height: mode 0x35, split 0x20 and height 16 give "3216".
            qua =
                    "KQB20_GA/200006&KMTT_3/200006&JV2&" + (mode >>> 4) + (split >>> 4) + height + '&' + model
                    + '&' + getChannel() + '&' + PlatformInfo.appId + "&V3";
        }
        return qua;
    }

    private static String buildLocaleCode() {
        // Decrypts the platform's cipher bytes with its token bytes on first use and caches the
        // text.
        if (localeCode == null) {
            Cipher cipher = new Cipher();
            localeCode = StringUtil.fromBytes(cipher.decrypt(PlatformInfo.cipherBytes, PlatformInfo.tokenBytes));
        }
        return localeCode;
    }

    public final String getUpdateUrl() {
        // null means no update is on offer.
        return this.updateUrl;
    }

    public final void onEventText(int type, HttpRequest request, String result) {
        // A text event for a label-0 request re-fetches the same request; events for other labels
        // are ignored.
        if (String.valueOf(0).equals(request.getLabel())) {
            log.append("Login exception,change proxy ip.\n\n");
            transport.fetch(request);
        }
    }

    public final void onEventList(int type, HttpRequest request, Vector list) {
    }

    public final boolean isForceUpdate() {
        // True only after an update reply with status 2, until the next update reply resets it.
        return forceUpdate;
    }

    //读取加密并压缩的资源，解密解压后转为字符串；失败时返回空串。
    private String readEncryptedResource(String url) {
        // The resource is decrypted with configKey, then decompressed, then decoded; a failure at
        // any step gives an empty string.
        String content = "";
        try {
            InputStream is = getClass().getResourceAsStream(url);
            byte[] data = UiUtils.readFully(is);
            is.close();
            is = null;
            Cipher c = new Cipher();
            byte[] decryptedData = c.decrypt(data, configKey);
            data = null;
            byte[] plain = Compression.decompress(decryptedData);
            content = CodecUtils.decodeModifiedUtf(plain, 0, plain.length);
            decryptedData = null;
        } catch (Exception ex) {
            content = "";
        }
        return content;
    }

    public final void retryLastRequest() {
        // Logs in directly when verification data from an earlier run is saved; otherwise starts
        // with a verify request.
        if (verifyId != 0 && verifyData != null) {
            sendLogin(verifyId, verifyData);
        } else {
            sendVerifyRequest();
        }
    }

    public final void onHeaders(HttpRequest request, Vector header) {
    }

    public static void loadGuid() {
        byte[] guidContent;
        // When "guid_db" has no record, guid becomes a new 16-byte array, the stat record is
        // removed and the new GUID is saved. Otherwise the GUID is parsed and the saved stat bytes
        // are loaded.
        if ((guidContent = RmsUtil.readFirstRecord("guid_db", 1)) == null) {
            guid = new byte[0x10];
            clearGuidRecord();
            saveGuid();
        } else {
            parseGuid(guidContent);
            loadStatData();
        }
    }

    private static void clearGuidRecord() {
        // Removes record 262148, the record where storeStatData keeps the stat bytes; the
        // in-memory copy stays.
        RmsUtil.getPrimaryStore().remove(262148);
    }

    public static void saveGuid() {
        // Writes a 4-byte length followed by the GUID bytes as the first record of "guid_db", the
        // format parseGuid reads. Failures are printed.
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            int gLength = guid.length;
            dos.writeInt(gLength);
            if (gLength > 0) {
                dos.write(guid);
            }
            byte[] result = baos.toByteArray();
            dos.close();
            baos.close();
            RmsUtil.writeFirstRecord(result, "guid_db", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void parseGuid(byte[] content) {
        // A length outside 1 to 32 replaces guid with a new 16-byte array. Null or empty content
        // leaves guid unchanged.
        if (content != null && content.length > 0) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(content));
                int length = dis.readInt();
                if (length <= 0 || length > 0x20) {
                    guid = new byte[0x10];
                } else {
                    guid = new byte[length];
                    dis.read(guid);
                }
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void storeStatData(byte[] data) {
        // Keeps the bytes in memory and at record 262148 for the next start; null is ignored.
        if (data != null) {
            statData = data;
            try {
                RmsUtil.getPrimaryStore().putBytes(262148, data, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static synchronized void loadStatData() {
        byte[] data;
        // A missing or empty record leaves an empty array.
        if ((data = RmsUtil.getPrimaryStore().getPayload(262148)) == null || data.length <= 0) {
            statData = new byte[0];
            return;
        } else {
            try {
                statData = data;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static synchronized byte[] getStatData() {
        // Fewer than 2 bytes count as no data: a new empty array is returned and sendStat sends
        // nothing.
        if (statData != null && statData.length >= 2) {
            return statData;
        }
        return new byte[0];
    }
}
