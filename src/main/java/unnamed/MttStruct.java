/*
 * Builds and serializes a family of message structures that are described by a table rather than
 * by one class per type. create(typeId) assembles a structure from Slot objects. Each slot pairs a
 * position and a kind code with a label and a default payload, and child structures come from
 * further create calls. Callers read and replace payloads by label through get and put, then pass
 * the structure to writeTo or readFrom. Both walk the slot array in position order and hand each
 * payload to JceOutputStream or JceInputStream. The mode value chosen in create decides which of
 * those two directions actually does any work.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance returned by create owns a freshly built slot array and label index, and its child
 * structures come from their own create calls, so changing one message never alters another of the
 * same type.
 */
public final class MttStruct extends JceStruct {
    /**
     * Dotted name set by create, for example MTT.LoginReq for type 1; only getName reads it.
     */
    private String name;
    /**
     * Number that selected this layout in create; a slot kind equal to its negation declares a
     * list of this structure.
     */
    public short typeId;
    /**
     * Direction code checked by writeTo and readFrom. 1 makes readFrom return at once, 2 makes
     * writeTo return at once, and 0 lets both run. Mode 0 is used by MTT.BrokerDisplayInfo,
     * MTT.BookMark, MTT.BookMarkList, MTT.BrokerContentInfo and MTT.BrokerJSPDInfo.
     */
    private short mode;
    /**
     * The slot at position i has index i, because addSlot stores each slot at its own index; array
     * order is therefore the order in which tags are written and read.
     */
    private Slot[] slots;
    /**
     * Maps each slot label to its position in slots, so get and put can look a field up
     * by name; labels are unique within one structure.
     */
    private Hashtable fieldMap = new Hashtable();

    /**
     * Private, so structures only come from create. The size must equal the number of slots the
     * matching case adds, because writeTo and readFrom dereference every entry and an unfilled
     * position stays null.
     */
    private MttStruct(String name2, short typeId2, short mode2, int size) {
        this.name = name2;
        this.typeId = typeId2;
        this.mode = mode2;
        this.slots = new Slot[size];
    }

    /**
     * Returns the current payload for a label. create seeds each one with a default, such as an
     * empty String, an empty byte array, a boxed zero or a nested MttStruct.
     */
    public final Object get(String label) {
        Integer i;
        // An unknown label gives null. Since create never seeds a null payload, null here means
        // the label is not part of this structure unless a caller stored null through put.
        if ((i = (Integer) this.fieldMap.get(label)) != null) {
            return this.slots[i.intValue()].payload;
        }
        return null;
    }

    /**
     * Replaces a payload in place and reports whether the label exists; unknown labels are not
     * added, so the slot layout fixed by create never grows.
     */
    public final boolean put(String label, Object o) {
        Integer i;
        if ((i = (Integer) this.fieldMap.get(label)) != null) {
            // No type check is made, so the caller must supply the same kind of object as the
            // default, for example an Integer for iWidth or a byte array for sGUID, to keep the
            // payload consistent with the slot kind.
            this.slots[i.intValue()].payload = o;
            return true;
        }
        return false;
    }

    /**
     * Returns the dotted name given in create, such as MTT.PageConfigReq for type 4.
     */
    public final String getName() {
        return this.name;
    }

    /**
     * Passes only the payload and the slot index to the output stream, so the kind and flagged
     * values play no part in writing.
     */
    public final void writeTo(JceOutputStream os) throws IOException {
        // Mode 2 structures are only ever read
        if (this.mode == 2) {
            return;
        }
        // Ascending array order means tags go out as 0, 1, 2 and so on. A nested MttStruct payload
        // is handed to the stream like any other value.
        for (int i = 0; i < this.slots.length; i++) {
            os.write(this.slots[i].payload, this.slots[i].index);
        }
    }

    /**
     * Fills the slots from the input stream. Each slot's current payload serves as the template
     * for what the reader decodes, and the value returned replaces that payload.
     */
    public final void readFrom(JceInputStream is) throws IOException {
        // Mode 1 structures are only ever written
        if (this.mode == 1) {
            return;
        }
        for (int i = 0; i < this.slots.length; i++) {
            // The kind code picks the reading strategy. Scalar, byte-array and nested-structure
            // kinds read straight into the existing payload, list kinds first get a prototype
            // element added, and any other kind is skipped.
            switch (this.slots[i].kind) {
                case -41:
                case -31:
                case -28:
                case -26:
                case -23:
                case -21:
                case -16:
                case -11:
                case -8:
                    // A negative kind is a list of the structure with the negated type id;
                    // a prototype element tells the reader what to decode
                    ((Vector) this.slots[i].payload).addElement(create((short) (-this.slots[i].kind)));
                    // For stURLPV in MTT.ETPV the kind is -28, so create(28) supplies an MTT.URLPV
                    // element. Each negative kind listed above (-41, -31, -28, -26, -23, -21, -16,
                    // -11 and -8) negates to a number that create has a case for, so the prototype
                    // is never null.
                    this.slots[i].payload = is.read((Vector) this.slots[i].payload, this.slots[i].index, this.slots[i].flagged);
                    break;
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                    // Kinds 0 to 5 and 7 match the seeded nested MttStruct, byte array, Integer,
                    // String, Byte, Boolean and Short payloads. The flagged value is passed
                    // straight through to the reader together with the slot index.
                    this.slots[i].payload = is.read(this.slots[i].payload, this.slots[i].index, this.slots[i].flagged);
                    break;
                case 9:
                    // List of strings
                    ((Vector) this.slots[i].payload).addElement(new String(""));
                    // An empty String is the prototype here, so the elements of lists such as
                    // vDomain or vProxyList are read as strings.
                    this.slots[i].payload = is.read((Vector) this.slots[i].payload, this.slots[i].index, this.slots[i].flagged);
                    break;
                // Kind 6, used for vFastKey, vThirdUse, vImgCacheFNV, vPDInfo and vUrlList, has no
                // case and keeps its seeded empty Vector. Every one of those slots sits in a mode
                // 1 structure, which returns before this loop.
                default:
                    break;
            }
        }
    }

    /**
     * Returns a new structure for a known type number, or null for any number without a case, such
     * as 0, 7, 42 and above, or a negative value. Each case names the structure, picks its mode
     * and slot count, then adds Slot calls that list a position, a kind code, a boolean, a label
     * and a default payload.
     */
    public static MttStruct create(short typeId2) {
        MttStruct t = null;
        switch (typeId2) {
            case 1:
                MttStruct t2 = new MttStruct("MTT.LoginReq", typeId2, (short) 1, 10);
                // stUB is a fresh MTT.UserBase (type 6) holding its own defaults. Callers fill it
                // by calling get on the outer structure, then put on the returned child.
                t2.addSlot(new Slot(0, (short) 0, false, "stUB", create((short) 6)));
                t2.addSlot(new Slot(1, (short) 1, false, "sOrigGUID", new byte[0]));
                t2.addSlot(new Slot(2, (short) 1, false, "vCrypt", new byte[0]));
                t2.addSlot(new Slot(3, (short) 2, false, "iWidth", new Integer(0)));
                t2.addSlot(new Slot(4, (short) 2, false, "iHeight", new Integer(0)));
                t2.addSlot(new Slot(5, (short) 3, false, "sChannel", ""));
                t2.addSlot(new Slot(6, (short) 2, false, "eRelayProtoVer", new Integer(0)));
                t2.addSlot(new Slot(7, (short) 1, false, "sMark", new byte[0]));
                t2.addSlot(new Slot(8, (short) 2, false, "iVerifyId", new Integer(0)));
                t2.addSlot(new Slot(9, (short) 1, false, "vCharSet", new byte[0]));
                t = t2;
                break;
            case 2:
                MttStruct t3 = new MttStruct("MTT.VerifyReq", typeId2, (short) 1, 1);
                t3.addSlot(new Slot(0, (short) 0, false, "stUB", create((short) 6)));
                t = t3;
                break;
            case 3:
                MttStruct t4 = new MttStruct("MTT.SearchReq", typeId2, (short) 1, 2);
                t4.addSlot(new Slot(0, (short) 2, false, "version", new Integer(1)));
                t4.addSlot(new Slot(1, (short) 2, false, "iSearchTime", new Integer(-1)));
                t = t4;
                break;
            case 4:
                MttStruct t5 = new MttStruct("MTT.PageConfigReq", typeId2, (short) 1, 4);
                // Kind 0 slots build their child by calling create again, so each new
                // MTT.PageConfigReq also constructs MTT.UserBase, MTT.PageBrowserReq,
                // MTT.SearchReq and MTT.StaticConfigReq. No case nests a type that leads back to
                // itself, so the recursion always ends.
                t5.addSlot(new Slot(0, (short) 0, false, "stUserBase", create((short) 6)));
                t5.addSlot(new Slot(1, (short) 0, false, "stBrowserReq", create((short) 5)));
                t5.addSlot(new Slot(2, (short) 0, false, "stSearchReq", create((short) 3)));
                t5.addSlot(new Slot(3, (short) 0, false, "stStaticConfigReq", create((short) 10)));
                t = t5;
                break;
            case 5:
                MttStruct t6 = new MttStruct("MTT.PageBrowserReq", typeId2, (short) 1, 8);
                t6.addSlot(new Slot(0, (short) 2, false, "version", new Integer(3)));
                // size is kind 4 with a Byte payload of 24, so replacing it through put needs a
                // Byte rather than an Integer.
                t6.addSlot(new Slot(1, (short) 4, false, "size", new Byte((byte) 24)));
                t6.addSlot(new Slot(2, (short) 3, false, "lastVersionMD5", ""));
                t6.addSlot(new Slot(3, (short) 2, false, "special", new Integer(0)));
                // Display defaults here are 240 by 320 with font size 16 and row spacing 1, while
                // MTT.LoginReq starts its width and height at 0.
                t6.addSlot(new Slot(4, (short) 2, false, "iWidth", new Integer(240)));
                t6.addSlot(new Slot(5, (short) 2, false, "iHeight", new Integer(320)));
                t6.addSlot(new Slot(6, (short) 2, false, "iFontSize", new Integer(16)));
                t6.addSlot(new Slot(7, (short) 2, false, "iRowSpacing", new Integer(1)));
                t = t6;
                break;
            case 6:
                MttStruct t7 = new MttStruct("MTT.UserBase", typeId2, (short) 1, 12);
                t7.addSlot(new Slot(0, (short) 3, false, "sIMEI", ""));
                t7.addSlot(new Slot(1, (short) 1, false, "sGUID", new byte[0]));
                t7.addSlot(new Slot(2, (short) 3, false, "sQUA", ""));
                t7.addSlot(new Slot(3, (short) 3, false, "sLC", ""));
                t7.addSlot(new Slot(4, (short) 3, false, "sCellphone", ""));
                t7.addSlot(new Slot(5, (short) 3, false, "sUin", ""));
                t7.addSlot(new Slot(6, (short) 3, false, "sCellid", ""));
                t7.addSlot(new Slot(7, (short) 2, false, "iServerVer", new Integer(1)));
                t7.addSlot(new Slot(8, (short) 5, false, "bSave", new Boolean(false)));
                t7.addSlot(new Slot(9, (short) 3, false, "sChannel", ""));
                t7.addSlot(new Slot(10, (short) 3, false, "sLAC", ""));
                t7.addSlot(new Slot(11, (short) 3, false, "sUA", ""));
                t = t7;
                break;
            case 8:
                MttStruct t8 = new MttStruct("MTT.ETPV", typeId2, (short) 1, 2);
                t8.addSlot(new Slot(0, (short) 3, false, "sURL", ""));
                // MTT.ETPV is mode 1, so this list is only written. Callers add MTT.URLPV
                // structures from create(28) before writeTo, because nothing on the write path
                // adds elements.
                t8.addSlot(new Slot(1, (short) -28, false, "stURLPV", new Vector()));
                t = t8;
                break;
            case 9:
                MttStruct t9 = new MttStruct("MTT.SplashReq", typeId2, (short) 1, 5);
                t9.addSlot(new Slot(0, (short) 0, false, "stUB", create((short) 6)));
                t9.addSlot(new Slot(1, (short) 2, false, "iWidth", new Integer(0)));
                t9.addSlot(new Slot(2, (short) 2, false, "iHeight", new Integer(0)));
                t9.addSlot(new Slot(3, (short) 3, false, "sPicMd5", ""));
                t9.addSlot(new Slot(4, (short) 3, false, "sCondMd5", ""));
                t = t9;
                break;
            case 10:
                MttStruct t10 = new MttStruct("MTT.StaticConfigReq", typeId2, (short) 1, 4);
                t10.addSlot(new Slot(0, (short) 2, false, "iKeywordTime", new Integer(-1)));
                t10.addSlot(new Slot(1, (short) 2, false, "iDomainTime", new Integer(-1)));
                t10.addSlot(new Slot(2, (short) 2, false, "iPluginTime", new Integer(-1)));
                t10.addSlot(new Slot(3, (short) 2, false, "iPicTime", new Integer(-1)));
                t = t10;
                break;
            case 11:
                MttStruct t11 = new MttStruct("MTT.STPV", typeId2, (short) 1, 5);
                t11.addSlot(new Slot(0, (short) 3, false, "sDomain", ""));
                t11.addSlot(new Slot(1, (short) 2, false, "iWapPV", new Integer(0)));
                t11.addSlot(new Slot(2, (short) 2, false, "iWebPV", new Integer(0)));
                t11.addSlot(new Slot(3, (short) 2, false, "iResPv", new Integer(0)));
                t11.addSlot(new Slot(4, (short) 2, false, "iFlow", new Integer(0)));
                t = t11;
                break;
            case 12:
                MttStruct t12 = new MttStruct("MTT.STStat", typeId2, (short) 1, 10);
                t12.addSlot(new Slot(0, (short) 0, false, "stUB", create((short) 6)));
                t12.addSlot(new Slot(1, (short) 0, false, "stTime", create((short) 13)));
                // stTotal holds MTT.STTotal (26) entries, stOuterPv and stInnerPv both hold
                // MTT.STPV (11) entries, and vEntryPv holds MTT.ETPV (8) entries.
                t12.addSlot(new Slot(2, (short) -26, false, "stTotal", new Vector()));
                t12.addSlot(new Slot(3, (short) -11, false, "stOuterPv", new Vector()));
                t12.addSlot(new Slot(4, (short) -11, false, "stInnerPv", new Vector()));
                t12.addSlot(new Slot(5, (short) 2, false, "iUseTime", new Integer(0)));
                t12.addSlot(new Slot(6, (short) -8, false, "vEntryPv", new Vector()));
                // vFastKey and vThirdUse use kind 6 rather than a negative kind, so no element
                // structure is declared for them; writeTo hands the Vector over with whatever the
                // caller placed in it.
                t12.addSlot(new Slot(7, (short) 6, false, "vFastKey", new Vector()));
                t12.addSlot(new Slot(8, (short) 3, false, "sProtocol", ""));
                t12.addSlot(new Slot(9, (short) 6, false, "vThirdUse", new Vector()));
                t = t12;
                break;
            case 13:
                MttStruct t13 = new MttStruct("MTT.STTime", typeId2, (short) 1, 2);
                t13.addSlot(new Slot(0, (short) 2, false, "iAvgProxyTime", new Integer(0)));
                t13.addSlot(new Slot(1, (short) 2, false, "iAvgDirectTime", new Integer(0)));
                t = t13;
                break;
            case 14:
                // Mode 0 lets both writeTo and readFrom run. The kind 7 fields carry Short
                // payloads, so replacements must be Short values.
                MttStruct t14 = new MttStruct("MTT.BrokerDisplayInfo", typeId2, (short) 0, 5);
                t14.addSlot(new Slot(0, (short) 7, false, "wScreenWidth", new Short((short) 240)));
                t14.addSlot(new Slot(1, (short) 7, false, "wScreenHeight", new Short((short) 320)));
                t14.addSlot(new Slot(2, (short) 4, false, "cFontSize", new Byte((byte) 14)));
                t14.addSlot(new Slot(3, (short) 4, false, "cRowSpacing", new Byte((byte) 1)));
                t14.addSlot(new Slot(4, (short) 1, false, "vCharSetKey", new byte[0]));
                t = t14;
                break;
            case 15:
                // Where a structure mixes the two boolean values, the true slots come before the
                // false ones, as with the first two slots here. Request structures pass false
                // throughout, and the value is only forwarded to the reader.
                MttStruct t15 = new MttStruct("MTT.DomainRsp", typeId2, (short) 2, 6);
                t15.addSlot(new Slot(0, (short) 9, true, "vDomain", new Vector()));
                t15.addSlot(new Slot(1, (short) 2, true, "iDomainTime", new Integer(0)));
                t15.addSlot(new Slot(2, (short) 9, false, "vStatUrl", new Vector()));
                t15.addSlot(new Slot(3, (short) 9, false, "vReportUrl", new Vector()));
                t15.addSlot(new Slot(4, (short) 9, false, "vLbsDomain", new Vector()));
                // vExtDomain is read as a list of MTT.ExtDomain (41) structures through the -41
                // kind.
                t15.addSlot(new Slot(5, (short) -41, false, "vExtDomain", new Vector()));
                t = t15;
                break;
            case 16:
                MttStruct t16 = new MttStruct("MTT.Icon", typeId2, (short) 2, 2);
                t16.addSlot(new Slot(0, (short) 3, true, "sName", ""));
                t16.addSlot(new Slot(1, (short) 1, true, "sData", new byte[0]));
                t = t16;
                break;
            case 17:
                MttStruct t17 = new MttStruct("MTT.KeywordRsp", typeId2, (short) 2, 2);
                t17.addSlot(new Slot(0, (short) 9, true, "vWordInfo", new Vector()));
                t17.addSlot(new Slot(1, (short) 2, true, "iKeywordTime", new Integer(0)));
                t = t17;
                break;
            case 18:
                MttStruct t18 = new MttStruct("MTT.LoginRsp", typeId2, (short) 2, 10);
                t18.addSlot(new Slot(0, (short) 1, true, "sGUID", new byte[0]));
                t18.addSlot(new Slot(1, (short) 1, true, "vAuth", new byte[0]));
                t18.addSlot(new Slot(2, (short) 2, true, "iTime", new Integer(0)));
                t18.addSlot(new Slot(3, (short) 9, true, "vProxyList", new Vector()));
                t18.addSlot(new Slot(4, (short) 9, true, "vRelayList", new Vector()));
                // Both nested responses are built here, so a fresh MTT.LoginRsp already holds an
                // MTT.UpdateRsp and an MTT.VerifyRspExt with defaults. readFrom hands these to the
                // reader through its kind 0 case and stores whatever the reader returns.
                t18.addSlot(new Slot(5, (short) 0, true, "stUpdateRsp", create((short) 27)));
                t18.addSlot(new Slot(6, (short) 0, true, "stVerifyRspExt", create((short) 30)));
                t18.addSlot(new Slot(7, (short) 2, false, "iStatValue", new Integer(0)));
                t18.addSlot(new Slot(8, (short) 1, false, "vRelayHttpsList", new byte[0]));
                t18.addSlot(new Slot(9, (short) 1, false, "vCharSetKey", new byte[0]));
                t = t18;
                break;
            case 19:
                MttStruct t19 = new MttStruct("MTT.PageBrowserRsp", typeId2, (short) 2, 4);
                t19.addSlot(new Slot(0, (short) 4, true, "resultCode", new Byte((byte) 0)));
                t19.addSlot(new Slot(1, (short) 3, true, "lastVersionMD5", ""));
                t19.addSlot(new Slot(2, (short) 3, true, "content", ""));
                t19.addSlot(new Slot(3, (short) 1, false, "vLiteContent", new byte[0]));
                t = t19;
                break;
            case 20:
                MttStruct t20 = new MttStruct("MTT.PageConfigRsp", typeId2, (short) 2, 5);
                // Each nested response is created up front so that readFrom has a non-null
                // template to pass to the reader for every tag from 0 to 4.
                t20.addSlot(new Slot(0, (short) 0, true, "stBrowserRsp", create((short) 19)));
                t20.addSlot(new Slot(1, (short) 0, true, "stSearchRsp", create((short) 24)));
                t20.addSlot(new Slot(2, (short) 0, true, "stKeywordRsp", create((short) 17)));
                t20.addSlot(new Slot(3, (short) 0, true, "stDomainRsp", create((short) 15)));
                t20.addSlot(new Slot(4, (short) 0, true, "stPluginRsp", create((short) 22)));
                t = t20;
                break;
            case 21:
                MttStruct t21 = new MttStruct("MTT.PluginInfo", typeId2, (short) 2, 8);
                t21.addSlot(new Slot(0, (short) 2, true, "iPluginID", new Integer(0)));
                t21.addSlot(new Slot(1, (short) 3, true, "sPluginName", ""));
                t21.addSlot(new Slot(2, (short) 2, true, "iMinVersion", new Integer(0)));
                t21.addSlot(new Slot(3, (short) 2, true, "iMaxVersion", new Integer(0)));
                t21.addSlot(new Slot(4, (short) 3, true, "sPluginURL", ""));
                t21.addSlot(new Slot(5, (short) 2, true, "iUid", new Integer(0)));
                t21.addSlot(new Slot(6, (short) 5, true, "bManaged", new Boolean(true)));
                t21.addSlot(new Slot(7, (short) 5, true, "bAbandon", new Boolean(true)));
                t = t21;
                break;
            case 22:
                MttStruct t22 = new MttStruct("MTT.PluginRsp", typeId2, (short) 2, 4);
                t22.addSlot(new Slot(0, (short) 2, true, "iChangeNum", new Integer(0)));
                t22.addSlot(new Slot(1, (short) 2, true, "iAllVersions", new Integer(0)));
                // vPluginInfo is a list of MTT.PluginInfo (21) entries. Their bManaged and
                // bAbandon fields default to true, the only true Boolean defaults in this table.
                t22.addSlot(new Slot(2, (short) -21, true, "vPluginInfo", new Vector()));
                t22.addSlot(new Slot(3, (short) 2, true, "iPluginTime", new Integer(0)));
                t = t22;
                break;
            case 23:
                MttStruct t23 = new MttStruct("MTT.SearchInfo", typeId2, (short) 2, 6);
                t23.addSlot(new Slot(0, (short) 3, true, "sShortName", ""));
                t23.addSlot(new Slot(1, (short) 3, true, "sAllName", ""));
                t23.addSlot(new Slot(2, (short) 3, true, "sHref", ""));
                t23.addSlot(new Slot(3, (short) 3, true, "sImageName", ""));
                t23.addSlot(new Slot(4, (short) 3, true, "sEncodeType", ""));
                t23.addSlot(new Slot(5, (short) 2, false, "iDefault", new Integer(0)));
                t = t23;
                break;
            case 24:
                MttStruct t24 = new MttStruct("MTT.SearchRsp", typeId2, (short) 2, 4);
                t24.addSlot(new Slot(0, (short) 4, true, "resultCode", new Byte((byte) 0)));
                // vSearchInfo reads MTT.SearchInfo (23) entries, while imageRes reads MTT.Icon
                // (16) entries, each of which pairs a String name with a byte array.
                t24.addSlot(new Slot(1, (short) -23, true, "vSearchInfo", new Vector()));
                t24.addSlot(new Slot(2, (short) -16, true, "imageRes", new Vector()));
                t24.addSlot(new Slot(3, (short) 2, true, "iSearchTime", new Integer(0)));
                t = t24;
                break;
            case 25:
                MttStruct t25 = new MttStruct("MTT.SplashRsp", typeId2, (short) 2, 6);
                t25.addSlot(new Slot(0, (short) 1, true, "vPicData", new byte[0]));
                t25.addSlot(new Slot(1, (short) 2, true, "iEffectTime", new Integer(0)));
                t25.addSlot(new Slot(2, (short) 2, true, "iInvalidTime", new Integer(0)));
                // iShowSecond carries a Byte payload under kind 4, so it is read and replaced as a
                // Byte, not an Integer.
                t25.addSlot(new Slot(3, (short) 4, true, "iShowSecond", new Byte((byte) 0)));
                t25.addSlot(new Slot(4, (short) 3, true, "sPicMd5", ""));
                t25.addSlot(new Slot(5, (short) 3, true, "sCondMd5", ""));
                t = t25;
                break;
            case 26:
                MttStruct t26 = new MttStruct("MTT.STTotal", typeId2, (short) 1, 8);
                t26.addSlot(new Slot(0, (short) 3, false, "sAPN", ""));
                t26.addSlot(new Slot(1, (short) 2, false, "iWapPV", new Integer(0)));
                t26.addSlot(new Slot(2, (short) 2, false, "iWebPV", new Integer(0)));
                t26.addSlot(new Slot(3, (short) 2, false, "iResPv", new Integer(0)));
                t26.addSlot(new Slot(4, (short) 2, false, "iWapFlow", new Integer(0)));
                t26.addSlot(new Slot(5, (short) 2, false, "iWebFlow", new Integer(0)));
                t26.addSlot(new Slot(6, (short) 2, false, "iResFlow", new Integer(0)));
                t26.addSlot(new Slot(7, (short) 2, false, "iErrorPV", new Integer(0)));
                t = t26;
                break;
            case 27:
                MttStruct t27 = new MttStruct("MTT.UpdateRsp", typeId2, (short) 2, 4);
                t27.addSlot(new Slot(0, (short) 2, true, "iStatus", new Integer(0)));
                t27.addSlot(new Slot(1, (short) 3, true, "sURL", ""));
                t27.addSlot(new Slot(2, (short) 3, true, "sText", ""));
                // sMark here is a String of kind 3, while the slot with the same label in
                // MTT.LoginReq is a byte array of kind 1. Labels are only looked up within their
                // own structure, so the two never clash.
                t27.addSlot(new Slot(3, (short) 3, false, "sMark", ""));
                t = t27;
                break;
            case 28:
                MttStruct t28 = new MttStruct("MTT.URLPV", typeId2, (short) 1, 3);
                t28.addSlot(new Slot(0, (short) 2, false, "iEntry", new Integer(0)));
                t28.addSlot(new Slot(1, (short) 2, false, "eEntryType", new Integer(0)));
                t28.addSlot(new Slot(2, (short) 2, false, "iPV", new Integer(0)));
                t = t28;
                break;
            case 29:
                MttStruct t29 = new MttStruct("MTT.VerifyRsp", typeId2, (short) 2, 4);
                t29.addSlot(new Slot(0, (short) 2, true, "iVerifyId", new Integer(0)));
                t29.addSlot(new Slot(1, (short) 2, true, "iCommand", new Integer(0)));
                t29.addSlot(new Slot(2, (short) 3, true, "sParameter", ""));
                t29.addSlot(new Slot(3, (short) 2, true, "iServerTime", new Integer(0)));
                t = t29;
                break;
            case 30:
                MttStruct t30 = new MttStruct("MTT.VerifyRspExt", typeId2, (short) 2, 4);
                t30.addSlot(new Slot(0, (short) 2, true, "iVerifyId", new Integer(0)));
                t30.addSlot(new Slot(1, (short) 2, true, "iCommand", new Integer(0)));
                t30.addSlot(new Slot(2, (short) 1, true, "vParameter", new byte[0]));
                t30.addSlot(new Slot(3, (short) 2, true, "iServerTime", new Integer(0)));
                t = t30;
                break;
            case 31:
                MttStruct t31 = new MttStruct("MTT.BookMark", typeId2, (short) 0, 5);
                t31.addSlot(new Slot(0, (short) 2, true, "iID", new Integer(0)));
                t31.addSlot(new Slot(1, (short) 3, true, "sTitle", ""));
                t31.addSlot(new Slot(2, (short) 3, true, "sUrl", ""));
                t31.addSlot(new Slot(3, (short) 2, false, "iParentId", new Integer(0)));
                t31.addSlot(new Slot(4, (short) 4, false, "bType", new Byte((byte) 0)));
                t = t31;
                break;
            case 32:
                MttStruct t32 = new MttStruct("MTT.BookMarkList", typeId2, (short) 0, 1);
                // MTT.BookMarkList is mode 0 and wraps one list of MTT.BookMark (31) entries, so
                // the same layout serves both writing and reading.
                t32.addSlot(new Slot(0, (short) -31, false, "vBookMark", new Vector()));
                t = t32;
                break;
            case 33:
                MttStruct t33 = new MttStruct("MTT.BrokerTransferResponse", typeId2, (short) 2, 8);
                t33.addSlot(new Slot(0, (short) 3, true, "sSession", ""));
                t33.addSlot(new Slot(1, (short) 7, true, "wTabId", new Short((short) 0)));
                t33.addSlot(new Slot(2, (short) 3, true, "sPageEncodeName", ""));
                t33.addSlot(new Slot(3, (short) 4, true, "cDirectWap", new Byte((byte) 0)));
                t33.addSlot(new Slot(4, (short) 3, true, "sDirectWapUrl", ""));
                t33.addSlot(new Slot(5, (short) 2, true, "iContentTimeStamp", new Integer(0)));
                t33.addSlot(new Slot(6, (short) 3, true, "sFragKey", ""));
                t33.addSlot(new Slot(7, (short) 2, true, "iRspContentLen", new Integer(0)));
                t = t33;
                break;
            case 34:
                MttStruct t34 = new MttStruct("MTT.BrokerContentInfo", typeId2, (short) 0, 8);
                t34.addSlot(new Slot(0, (short) 7, true, "wVersion", new Short((short) 0)));
                t34.addSlot(new Slot(1, (short) 4, true, "cZipType", new Byte((byte) 0)));
                t34.addSlot(new Slot(2, (short) 4, true, "cContentType", new Byte((byte) 0)));
                t34.addSlot(new Slot(3, (short) 7, true, "wStatusCode", new Short((short) 0)));
                t34.addSlot(new Slot(4, (short) 3, true, "sURL", ""));
                t34.addSlot(new Slot(5, (short) 3, true, "sHttpHeader", ""));
                t34.addSlot(new Slot(6, (short) 2, true, "iContentDataLen", new Integer(0)));
                t34.addSlot(new Slot(7, (short) 7, false, "wImgCacheFNV", new Short((short) 0)));
                t = t34;
                break;
            case 35:
                MttStruct t35 = new MttStruct("MTT.BrokerJSPDInfo", typeId2, (short) 0, 2);
                t35.addSlot(new Slot(0, (short) 2, true, "iKey", new Integer(0)));
                t35.addSlot(new Slot(1, (short) 1, true, "vValue", new byte[0]));
                t = t35;
                break;
            case 36:
                MttStruct t36 = new MttStruct("MTT.BrokerUserInfo", typeId2, (short) 1, 12);
                t36.addSlot(new Slot(0, (short) 1, false, "sGUID", new byte[0]));
                t36.addSlot(new Slot(1, (short) 3, false, "sQUA", ""));
                t36.addSlot(new Slot(2, (short) 3, false, "sLC", ""));
                t36.addSlot(new Slot(3, (short) 3, false, "sIMEI", ""));
                t36.addSlot(new Slot(4, (short) 3, false, "sSession", ""));
                t36.addSlot(new Slot(5, (short) 7, false, "wTabId", new Short((short) 0)));
                t36.addSlot(new Slot(6, (short) 3, false, "sIMSI", ""));
                t36.addSlot(new Slot(7, (short) 3, false, "sCellid", ""));
                t36.addSlot(new Slot(8, (short) 3, false, "sLAC", ""));
                t36.addSlot(new Slot(9, (short) 3, false, "sAPN", ""));
                t36.addSlot(new Slot(10, (short) 3, false, "sChannelId", ""));
                t36.addSlot(new Slot(11, (short) 3, false, "sUin", ""));
                t = t36;
                break;
            case 37:
                // The largest layout, with 18 slots. Several fields start from non-zero defaults,
                // such as cImgQualityType 3, wPageSizeKB 50, wMaxPageSizeKB 200 and wVersion 1,
                // and these are written unless a caller replaces them.
                MttStruct t37 = new MttStruct("MTT.BrokerRequestParam", typeId2, (short) 1, 18);
                t37.addSlot(new Slot(0, (short) 4, false, "cConcurrency", new Byte((byte) 0)));
                t37.addSlot(new Slot(1, (short) 3, false, "sUrl", ""));
                t37.addSlot(new Slot(2, (short) 3, false, "sUserHttpHeader", ""));
                t37.addSlot(new Slot(3, (short) 3, false, "sPageEncodeName", ""));
                t37.addSlot(new Slot(4, (short) 4, false, "cZipType", new Byte((byte) 0)));
                t37.addSlot(new Slot(5, (short) 4, false, "cContentType", new Byte((byte) 0)));
                t37.addSlot(new Slot(6, (short) 4, false, "cPostEncrypted", new Byte((byte) 0)));
                t37.addSlot(new Slot(7, (short) 4, false, "cImgQualityType", new Byte((byte) 3)));
                t37.addSlot(new Slot(8, (short) 7, false, "wPageSizeKB", new Short((short) 50)));
                t37.addSlot(new Slot(9, (short) 7, false, "wMaxPageSizeKB", new Short((short) 200)));
                t37.addSlot(new Slot(10, (short) 4, false, "cBrand", new Byte((byte) 0)));
                // stDisplayInfo is a fresh MTT.BrokerDisplayInfo, written as a nested value with
                // its 240 by 320 and font size 14 defaults.
                t37.addSlot(new Slot(11, (short) 0, false, "stDisplayInfo", create((short) 14)));
                t37.addSlot(new Slot(12, (short) 6, false, "vImgCacheFNV", new Vector()));
                t37.addSlot(new Slot(13, (short) 2, false, "iEntry", new Integer(0)));
                t37.addSlot(new Slot(14, (short) 2, false, "iEntryType", new Integer(0)));
                t37.addSlot(new Slot(15, (short) 4, false, "cReqEncrypted", new Byte((byte) 0)));
                t37.addSlot(new Slot(16, (short) 7, false, "wVersion", new Short((short) 1)));
                t37.addSlot(new Slot(17, (short) 4, false, "cHttpsForceProxy", new Byte((byte) 0)));
                t = t37;
                break;
            case 38:
                MttStruct t38 = new MttStruct("MTT.BrokerJSRequest", typeId2, (short) 1, 5);
                // Types 38, 39 and 40 each start with a fresh MTT.BrokerUserInfo at tag 0 and
                // MTT.BrokerRequestParam at tag 1. Their shared fields are set through get on
                // stUserInfo or stRequestParam, followed by put on the child.
                t38.addSlot(new Slot(0, (short) 0, false, "stUserInfo", create((short) 36)));
                t38.addSlot(new Slot(1, (short) 0, false, "stRequestParam", create((short) 37)));
                t38.addSlot(new Slot(2, (short) 4, false, "cJSEvent", new Byte((byte) 0)));
                t38.addSlot(new Slot(3, (short) 2, false, "iJSNode", new Integer(0)));
                t38.addSlot(new Slot(4, (short) 6, false, "vPDInfo", new Vector()));
                t = t38;
                break;
            case 39:
                MttStruct t39 = new MttStruct("MTT.BrokerPageRequest", typeId2, (short) 1, 3);
                t39.addSlot(new Slot(0, (short) 0, false, "stUserInfo", create((short) 36)));
                t39.addSlot(new Slot(1, (short) 0, false, "stRequestParam", create((short) 37)));
                t39.addSlot(new Slot(2, (short) 1, false, "vPostData", new byte[0]));
                t = t39;
                break;
            case 40:
                MttStruct t40 = new MttStruct("MTT.BrokerPicRequest", typeId2, (short) 1, 5);
                t40.addSlot(new Slot(0, (short) 0, false, "stUserInfo", create((short) 36)));
                t40.addSlot(new Slot(1, (short) 0, false, "stRequestParam", create((short) 37)));
                t40.addSlot(new Slot(2, (short) 2, false, "iContentTimeStamp", new Integer(0)));
                t40.addSlot(new Slot(3, (short) 3, false, "sReferer", ""));
                t40.addSlot(new Slot(4, (short) 6, false, "vUrlList", new Vector()));
                t = t40;
                break;
            case 41:
                MttStruct t41 = new MttStruct("MTT.ExtDomain", typeId2, (short) 2, 2);
                // This type is reached from MTT.DomainRsp through its -41 list kind; eType is an
                // Integer of kind 2.
                t41.addSlot(new Slot(0, (short) 3, true, "sExtDomain", ""));
                t41.addSlot(new Slot(1, (short) 2, true, "eType", new Integer(0)));
                t = t41;
                break;
        }
        // Null for unmatched numbers, so callers must only pass type numbers that have a case.
        return t;
    }

    /**
     * Registers a slot under both its index and its label; it is only called while create builds a
     * structure, before that structure is returned.
     */
    private void addSlot(Slot s) {
        // An index outside 0 to size-1 throws ArrayIndexOutOfBoundsException, so the size passed
        // to the constructor bounds the positions a case may use.
        this.slots[s.index] = s;
        // A repeated label would remap to the later slot, leaving the earlier slot reachable only
        // through writeTo and readFrom.
        this.fieldMap.put(s.label, new Integer(s.index));
    }
}
