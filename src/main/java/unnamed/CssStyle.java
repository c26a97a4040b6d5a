/*
 * Builds text-style state from property/value pairs and combines styles. applyProperty lowercases
 * a property, maps it through TagCodes.codeOf to one handler, and each handler except
 * applyWhiteSpace changes a field only when the incoming priority is strictly higher than the one
 * recorded for it. Declarations arrive through the constructor at a fixed priority or through
 * applyDeclarations at a rule's priority, and merge folds in another style by the same
 * per-attribute rule. parseColor packs hex, rgb() and table-matched text into an int, with -1 on
 * failure. Styles can be written to and read from data streams in one fixed order, and compared
 * with sameAs; getDefault and forColor return shared instances built on first use.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class CssStyle {
	
    /**
     * Created on the first getDefault call and returned by every later call; because the object is
     * shared, a caller that changes it changes what all later callers get.
     */
    private static CssStyle defaultStyle = null;
    /**
     * Shared instance behind forColor; it is built once and only its fontSize is rewritten on
     * later calls.
     */
    private static CssStyle colorStyle = null;

    /**
     * Returns the shared default style, built once with an empty CodeInfo, fontSize 8 and no
     * fontStyle bits; color stays -1 and priority 0 from the field initializers.
     */
    public static CssStyle getDefault() {

        if (defaultStyle == null) {
            defaultStyle = new CssStyle();
            defaultStyle.textStyle = new CodeInfo();
            defaultStyle.style.fontSize = 8;
            defaultStyle.style.fontStyle = 0x0;
        }

        return defaultStyle;
    }

    /**
     * The returned object is the same on every call; the argument is written into style.fontSize,
     * not into color, and replaces whatever the previous caller passed.
     */
    public static CssStyle forColor(int color) {
        // textStyle.reset() runs only when the shared object is first built, so a later call does
        // not reset a textStyle that an earlier caller changed.
        if (colorStyle == null) {
            colorStyle = new CssStyle(); 
            colorStyle.textStyle = new CodeInfo();
            colorStyle.textStyle.reset();
            colorStyle.style.fontStyle = 0x0;
        }

        colorStyle.style.fontSize = color;

        return colorStyle;
    }

    /**
     * Holds the font bits (1 and 2), size and visibility together with a separate priority for
     * each; readFrom replaces this object with a new one.
     */
    public StyleAttributes style = new StyleAttributes();
    /**
     * Packed color as produced by parseColor; the default -1 is also the value parseColor returns
     * when it cannot read its input.
     */
    public int color = -1;
    /**
     * Priority at which color was last set; applyColor and merge compare against it, and sameAs
     * and writeTo include it.
     */
    public short priority = 0;
    /**
     * Stays null until getDefault, forColor, a background handler or readFrom creates it; whitches
     * writes into it without checking for null.
     */
    public CodeInfo textStyle = null;
    
    /**
     * Set to 1 by applyWhiteSpace for one value code; within this class only readFrom sets it to
     * anything else.
     */
    public byte hidden = 0;
    
    /**
     * Takes each attribute from other only when other's priority for it is strictly higher, so a
     * tie keeps this style's value: this at priority 5 keeps its color against other at 5, but
     * other at 6 supplies its color and priority 6. other and both style objects must be non-null.
     */
    public final void merge(CssStyle other) {
        if (this.priority < other.priority) {
            this.color = other.color;
            this.priority = other.priority;
        }

        StyleAttributes mine = this.style;
        StyleAttributes theirs = other.style;
        // flag 2: italic
        if (mine.italicPriority < theirs.italicPriority) {
            // Italic is only ever switched on here; a winning style without bit 2 takes the
            // priority but leaves an existing italic bit in place.
            if ((theirs.fontStyle & 2) != 0) {
                mine.fontStyle |= 2;
            }
            mine.italicPriority = theirs.italicPriority;
        }
        // flag 1: bold
        if (mine.boldPriority < theirs.boldPriority) {
            // Same rule as italic: bit 1 can be added but not removed by a merge.
            if ((theirs.fontStyle & 1) != 0) {
                mine.fontStyle |= 1;
            }
            mine.boldPriority = theirs.boldPriority;
        }
        // Visibility and size, unlike the two font bits, are copied as they are, so a winning
        // style can switch visibility off.
        if (mine.visiblePriority < theirs.visiblePriority) {
            mine.visible = theirs.visible;
            mine.visiblePriority = theirs.visiblePriority;
        }
        if (mine.sizePriority < theirs.sizePriority) {
            mine.fontSize = theirs.fontSize;
            mine.sizePriority = theirs.sizePriority;
        }
    }

    /**
     * Applies each declaration in list order at a fixed priority of 10000. Because handlers need a
     * strictly higher priority, once a field has been set at 10000 a later value for it is
     * ignored, except for applyWhiteSpace, which has no check. textStyle stays null unless a
     * background handler runs.
     */
    public CssStyle(Declarations declarations, short priority) {
        int size = declarations.items.size();
        for (int i = 0; i < size; i++) {
            Declaration declaration = declarations.declarationAt(i);
            applyProperty(declaration.property, declaration.value, (short) 10000);
        }
    }

    public final void applyProperty(String property, String value, short priority) {
        // A code with no case here falls out of the switch with no effect, the same as the group
        // listed below.
        switch(TagCodes.codeOf(property.toLowerCase())) {
        case 120:
            applyBackground(value, priority);
            break;
        case 141:
            applyBackgroundColor(value, priority);
            break;
        case 335:
            applyColor(value, priority);
            break;
        case 76:
            applyFontStyle(value, priority);
            break;
        case 85:
            applyFontWeight(value, priority);
            break;
        case 84:
            applyTextAlign(value, priority);
            break;
        case 495:
             applyVisibilty(value, priority);
             break;
        case 522:
            applyWhiteSpace(value, priority);
            break;
        // Properties that are recognized but ignored.
        case 81:
        case 82:
        case 92:
        case 96:
        case 102:
        case 178:
        case 225:
            break;
        }
    }

    private void applyBackground(String value, short priority) {
        // whitches writes into textStyle without a null check, so textStyle has to exist before it
        // is called.
        if (this.textStyle == null) {
            this.textStyle = new CodeInfo();
        }

        // backgroundPriority is shared with applyBackgroundColor, so the first of the two to
        // record a priority blocks the other at that priority. whitches raises it only when a
        // token parses as a color, so a value made only of url or keyword tokens leaves the field
        // open to a later rule at the same priority.
        if (priority > this.textStyle.backgroundPriority) {
            whitches(value, priority);
        }        
    }
    
    private void applyBackgroundColor(String value, short priority) {
        if (this.textStyle == null) {
            this.textStyle = new CodeInfo();
        }

        if (priority > this.textStyle.backgroundPriority) {
            // A value parseColor cannot read still replaces the color with -1 and records the
            // priority.
            this.textStyle.color = parseColor(value);
            this.textStyle.backgroundPriority = priority;
        }        
   }
    
    private void applyColor(String value, short priority) {
        // Shares the style-level priority field with merge, which compares it when deciding
        // whether to take another style's color.
        if (priority > this.priority) {
            this.color = parseColor(value);
            this.priority = priority;
        }
    }
    
    private void applyFontStyle(String value, short priority) {
        // Values not matched below leave both the flags and boldPriority untouched, so an
        // unknown value does not block a later lower-priority rule.
        if (priority > this.style.boldPriority) {
            int method = TagCodes.codeOf(value.toLowerCase());
            // Codes 426 and 452 clear bit 1, and 154 and 171 set it; both paths record the
            // priority in boldPriority even when the bit already had that value.
            switch(method) {
            case 426:
            case 452:
                if ((this.style.fontStyle & 1) != 0) {
                    this.style.fontStyle &= ~1;
                }
                this.style.boldPriority = priority;
                break;
            case 154:
            case 171:
                this.style.fontStyle |= 1;
                this.style.boldPriority = priority;
                break;
            default:
                break;
            }
        }
    }
    
    private void applyFontWeight(String value, short priority) {
        // Works like applyFontStyle but on bit 2 and italicPriority: code 426 clears the bit, 442
        // or 646 set it, and any other code leaves both the bit and the priority alone.
        if (priority > this.style.italicPriority) {
            int method = TagCodes.codeOf(value.toLowerCase());
            switch(method) {
            case 426:
                if ((this.style.fontStyle & 2) != 0) {
                    this.style.fontStyle &= ~2;
                }
                this.style.italicPriority = priority;
                break;
            case 442:
            case 646:
                this.style.fontStyle |= 2;
                this.style.italicPriority = priority;
                break;
            default:
                break;
            }
        }
    }
    
    private void applyTextAlign(String value, short priority) {
        
        // Font sizes used here: 0 (medium), 8 (small) and 16 (large).
        if (priority > this.style.sizePriority) {
            int method = TagCodes.codeOf(value.toLowerCase());
            switch(method) {
            // Codes 46, 175/322/323 and 220/488/557 set an absolute size of 0, 16 or 8 whatever
            // the current size is.
            case 46:
                this.style.fontSize = 0;
                this.style.sizePriority = priority;
                break;
            // Code 147 steps fontSize from 0 to 8 or from 16 to 0; at any other size nothing
            // changes and sizePriority is not raised, so a later lower-priority rule can still set
            // the size.
            case 147:
                switch(this.style.fontSize) {
                case 0:
                    this.style.fontSize = 8;
                    this.style.sizePriority = priority;
                    break;
                case 16:
                    this.style.fontSize = 0;
                    this.style.sizePriority = priority;
                    break;
                }
                break;
            case 175:
            case 322:
            case 323:
                this.style.fontSize = 16;
                this.style.sizePriority = priority;
                break;
            // Code 186 steps the other way, 0 to 16 and 8 to 0, and does nothing from 16. The
            // result depends on the size already set: starting at 8, one 186 gives 0 and a second
            // 186 at a higher priority gives 16.
            case 186:
                switch(this.style.fontSize) {
                case 0:
                    this.style.fontSize = 16;
                    this.style.sizePriority = priority;
                    break;
                case 8:
                    this.style.fontSize = 0;
                    this.style.sizePriority = priority;
                    break;
                }
                break;
            case 220:
            case 488:
            case 557:
                this.style.fontSize = 8;
                this.style.sizePriority = priority;
                break;
            default:
                break;
            }
        }
    }

    private void applyVisibilty(String value, short priority) {
        if (priority > this.style.visiblePriority) {
            // The value is looked up as given, without lowercasing; code 254 hides, 399 shows, and
            // any other code changes neither visibility nor its priority.
            int method = TagCodes.codeOf(value);
            switch(method) {
            case 254:
                this.style.visible = false;
                this.style.visiblePriority = priority;
                break;
            case 399:
                this.style.visible = true;
                this.style.visiblePriority = priority;
                break;
            default:
                break;
            }
            
        }
    }
    
    private void applyWhiteSpace(String value, short priority) {
        // There is no priority check: code 254 sets hidden to 1 at any priority, and any other
        // value returns without a change.
        int method = TagCodes.codeOf(value.toLowerCase());
        switch(method) {
        case 254:
            this.hidden = 1;
            break;
        default:
            return;
        }
    }

    /**
     * Splits the value at spaces, tabs, CR and LF and applies the tokens in order, so a later
     * token overrides an earlier one for the same field. For example "url(a.png) #fff" sets
     * backgroundImage to a.png, then color to 0xFFFFFF (16777215) and records the priority. Tokens
     * are looked up without lowercasing.
     */
    private void whitches(String value, short priority) {
        // split the value into whitespace-separated tokens
        Vector tmp = new Vector();
        StringBuffer buf = new StringBuffer();
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            switch (chars[i]) {
            case ' ':
            case '\t':
            case '\r':
            case '\n':                    
                if (buf.length() > 0) {
                    tmp.addElement(buf.toString());
                    buf.setLength(0);
                }
                break;
            default:
                buf.append(chars[i]);
                break;
            }
        }
        // Flushes the last token, which has no trailing whitespace to end it.
        if (buf.length() > 0) {
            tmp.addElement(buf.toString());
            buf.setLength(0);
        }
        String[] params = new String[tmp.size()];
        for (int i = 0; i < params.length; i++) {
            params[i] = (String) tmp.elementAt(i);
        }
        for (int i = 0; i < params.length; i++) {
            switch(TagCodes.codeOf(params[i])) {
            case 51:
            case 146:
            case 398:
            case 510:
            case 549:
                // A token from this group fills fontWeight if it is UNSET, otherwise fontStyle if
                // that is UNSET; once neither is UNSET the token has no effect, so its position
                // among these tokens decides which field it sets.
                if (this.textStyle.fontWeight == CodeInfo.UNSET) {
                    this.textStyle.fontWeight = CodeInfo.BOLD;
                } else if (this.textStyle.fontStyle == CodeInfo.UNSET) {
                    this.textStyle.fontStyle = CodeInfo.ITALIC;
                }
                break;
            // Code 254 clears any background image set by an earlier token or call.
            case 254:
                this.textStyle.backgroundImage = null;
                break;
            case 264:
            	this.textStyle.display = CodeInfo.BLOCK;
            	break;
            // Codes 331 and 420 are accepted and ignored, which also keeps them out of the color
            // branch below.
            case 331:
            case 420:
            	break;
            case 336:
            	this.textStyle.display = CodeInfo.NONE;
            	break;
            case 523:
            	this.textStyle.display = CodeInfo.LIST_ITEM;
            	break;
            case 693:
            	this.textStyle.display = CodeInfo.INLINE;
            	break;
            default:
                // The prefix check ignores case; with the prefix present open is 3, so only a
                // missing ')' skips the assignment. "url(img/a.png)" yields img/a.png, while "url(
                // a.png )" was already split into three tokens and sets no image.
                if (params[i].toLowerCase().startsWith("url(")) {
                    int open = params[i].indexOf('(');
                    int close = params[i].indexOf(')');
                    if (open > 0 && close > 0) {
                        this.textStyle.backgroundImage = params[i].substring(open + 1, close);
                    }
                    
                } else {
                    // Any other token is treated as a color. A failed parse writes -1 into color
                    // only when no earlier token of this value set one, and does not raise
                    // backgroundPriority.
                    int parsed = parseColor(params[i]);
                    if (parsed != -1) {
                        this.textStyle.color = parsed;
                        this.textStyle.backgroundPriority = priority;
                    } else if (this.textStyle.backgroundPriority < priority) {
                        this.textStyle.color = parsed;
                    }
                }
            }
        }
    }

    /**
     * Returns a color packed as 0xRRGGBB in an int, or -1 for null, empty or unreadable text. It
     * handles '#' followed by six or three hex digits, "rgb(" with three parts, and any other
     * text, which is looked up in a fixed table.
     */
    public static int parseColor(String def) {
        if (null == def || def.equals("")) {
            return -1;
        }

        if (def.charAt(0) == '#') {
            // Only lengths 7 and 4 are accepted: "#00ff80" parses as 0x00FF80 = 65408. Non-hex
            // digits make parseInt throw, and the exception becomes -1.
            switch (def.length()) {
                case 7:
                    String rgb = def.substring(1, def.length());
                    try {
                        return Integer.parseInt(rgb, 16);
                    } catch (Exception e) {
                        return -1;
                    }
                case 4:
                    // Each digit is doubled, so "#1a3" becomes "11aa33", giving 0x11AA33 =
                    // 1157683.
                    StringBuffer sb = new StringBuffer(8);
                    sb.append(def.charAt(1));
                    sb.append(def.charAt(1));
                    sb.append(def.charAt(2));
                    sb.append(def.charAt(2));
                    sb.append(def.charAt(3));
                    sb.append(def.charAt(3));
                    try {
                        return Integer.parseInt(sb.toString(), 16);
                    } catch (Exception e) {
                        return -1;
                    }
                default:
                    return -1;
            }

        } else if (def.startsWith("rgb(")) {
            // Characters from index 4 on are split at each ',' or ')'; only the first three parts
            // are kept, trimmed. The "rgb(" test is case-sensitive, so other spellings go to the
            // table lookup instead.
            String[] rgb = {null, null, null};
            int rgbIndex = 0;
            StringBuffer sb = new StringBuffer();
            for (int i = 4; i < def.length(); i++) {
                if (',' == def.charAt(i) || ')' == def.charAt(i)) {
                    if (rgbIndex < 3) {
                        rgb[rgbIndex++] = sb.toString().trim();
                    }
                    sb.setLength(0);
                } else {
                    sb.append(def.charAt(i));
                }
            }
            int r = 0;
            int g = 0;
            int b = 0;
            try {
                // If any part ends in '%', each part loses its last character and is scaled by
                // 255/100 with integer division: "rgb(50%,100%,0%)" gives 127, 255 and 0, packed
                // as 8388352. A missing part leaves a null and an empty part makes charAt fail;
                // both exceptions are caught and give -1.
                if ('%' == rgb[0].charAt(rgb[0].length() - 1) || '%' == rgb[1].charAt(rgb[1].length() - 1) || '%' == rgb[2].charAt(rgb[2].length() - 1)) {
                    r = Integer.parseInt(rgb[0].substring(0, rgb[0].length() - 1), 10);
                    r = (255 * r) / 100;
                    g = Integer.parseInt(rgb[1].substring(0, rgb[1].length() - 1), 10);
                    g = (255 * g) / 100;
                    b = Integer.parseInt(rgb[2].substring(0, rgb[2].length() - 1), 10);
                    b = (255 * b) / 100;
                } else {
                    r = Integer.parseInt(rgb[0], 10);
                    g = Integer.parseInt(rgb[1], 10);
                    b = Integer.parseInt(rgb[2], 10);
                }
            	return r << 16 | g << 8 | b;
	        } catch (Exception e) {
	            return -1;
	        }  
    	} else {
            // Other text is lowercased and its TagCodes code matched against this table; a code
            // with no case falls through to the -1 below.
            switch(TagCodes.codeOf(def.toLowerCase())) {
            case -2142812598:
            	return 1644912;
            case -2060319511:
            	return 16777200;
            case -1988397842:
            	return 16416882;
            case -1977561956:
            	return 16448210;
            case -1969971728:
            	return 16775885;
            case -1926656520:
            	return 13468991;
            case -1893872906:
            	return 16761035;
            case -1888797060:
            	return 7372944;
            case -1882706076:
            	return 16119260;
            case -1868629196:
            	return 14524637;
            case -1867344354:
            	return 16643558;
            case -1819941787:
            	return 14381203;
            case -1793062230:
            	return 7048739;
            case -1772232994:
            	return 16772045;
            case -1769933796:
            	return 13789470;
            case -1765313185:
            	return 14423100;
            case -1749985674:
            	return 16767673;
            case -1744286934:
            	return 9419915;
            case -1742641869:
            	return 11591910;
            case -1714536069:
            	return 8900331;
            case -1667534426:
            	return 2263842;
            case -1654686389:
            	return 6908265;
            case -1635994117:
            	return 15794160;
            case -1617987181:
            	return 6737322;
            case -1588922065:
            	return 6266528;
            case -1583164482:
            	return 14474460;
            case -1545022829:
            	return 6970061;
            case -1543569179:
            	return 4620980;
            case -1467370094:
            	return 4915330;
            case -1453244431:
            	return 16744272;
            case -1438953506:
            	return 14329120;
            case -1413337785:
            	return 16113331;
            case -1388120563:
            	return 12632256;
            case -1379045399:
            	return 16777215;
            case -1374826628:
            	return 8388736;
            case -1340489544:
            	return 12211667;
            case -1337924459:
            	return 2003199;
            case -1272490930:
            	return 16753920;
            case -1187669573:
            	return 15761536;
            case -1186337361:
            	return 10145074;
            case -1154267421:
            	return 16729344;
            case -1104576707:
            	return 13047173;
            case -1069806086:
            	return 16316671;
            case -1058811466:
            	return 65407;
            case -1026589055:
            	return 16774638;
            case -1021780511:
            	return 4251856;
            case -930640476:
            	return 16752762;
            case -877073407:
            	return 16032864;
            case -779917409:
            	return 0;
            case -721320011:
            	return 65280;
            case -699625131:
            	return 13882323;
            case -651227780:
            	return 65535;
            case -622352651:
            	return 9699539;
            case -527133283:
            	return 6591981;
            case -524528930:
            	return 8087790;
            case -356113296:
            	return 11393254;
            case -328365965:
            	return 9109643;
            case -302830876:
            	return 15308410;
            case -279785280:
            	return 16766720;
            case -274388458:
            	return 10824234;
            case -255722333:
            	return 8421504;
            case -253371263:
            	return 64154;
            case -208439942:
            	return 16445670;
            case -186128861:
            	return 16738740;
            case -131732067:
            	return 8388352;
            case -112661207:
            	return 3978097;
            case -105278917:
            	return 9109504;
            case -52979047:
            	return 16770229;
            case -1286612:
            	return 4772300;
            case 54786457:
            	return 14596231;
            case 57403927:
            	return 11403055;
            case 70641473:
            	return 4286945;
            case 75396442:
            	return 15792383;
            case 88051898:
            	return 255;
            case 89473632:
            	return 16121850;
            case 105984725:
            	return 16775920;
            case 152522218:
            	return 2142890;
            case 160002735:
            	return 14204888;
            case 163641131:
            	return 11674146;
            case 226413977:
            	return 11119017;
            case 239245635:
            	return 14315734;
            case 259699819:
            	return 16770273;
            case 281644614:
            	return 7833753;
            case 377062397:
            	return 16775388;
            case 413076036:
            	return 16747520;
            case 478970370:
            	return 16773077;
            case 479604976:
            	return 8388608;
            case 489261827:
            	return 16775930;
            case 498673908:
            	return 16776960;
            case 523001902:
            	return 3329330;
            case 530561497:
            	return 14745599;
            case 565301805:
            	return 25600;
            case 570188208:
            	return 139;
            case 585018575:
            	return 15794175;
            case 614551225:
            	return 16773365;
            case 626872495:
            	return 11584734;
            case 637698983:
            	return 15132410;
            case 657975070:
            	return 8388564;
            case 735809143:
            	return 8190976;
            case 774352758:
            	return 128;
            case 872849160:
            	return 14381203;
            case 914249285:
            	return 8900346;
            case 937640130:
            	return 16716947;
            case 948437169:
            	return 16711680;
            case 964697793:
            	return 13808780;
            case 974726691:
            	return 65535;
            case 995614982:
            	return 3100495;
            case 1044669859:
            	return 32768;
            case 1168041135:
            	return 49151;
            case 1194577084:
            	return 32896;
            case 1203248842:
            	return 16444375;
            case 1216854875:
            	return 8421376;
            case 1310244717:
            	return 9498256;
            case 1339389213:
            	return 4734347;
            case 1340405489:
            	return 9662683;
            case 1443558163:
            	return 12357519;
            case 1445458536:
            	return 12092939;
            case 1456863001:
            	return 35723;
            case 1475096774:
            	return 16768685;
            case 1529351642:
            	return 13458524;
            case 1556431274:
            	return 16777184;
            case 1558966260:
            	return 15657130;
            case 1580001836:
            	return 12433259;
            case 1618201238:
            	return 8388352;
            case 1672201970:
            	return 10506797;
            case 1693986868:
            	return 3050327;
            case 1756050886:
            	return 16119285;
            case 1758093999:
            	return 205;
            case 1854458553:
            	return 9055202;
            case 1862631531:
            	return 52945;
            case 1917849968:
            	return 13047173;
            case 1924812601:
            	return 10040012;
            case 1956929196:
            	return 16758465;
            case 1976139255:
            	return 11529966;
            case 1987047679:
            	return 15631086;
            case 2006576245:
            	return 16770244;
            case 2059369890:
            	return 15787660;
            case 2059384879:
            	return 9127187;
            case 2094717881:
            	return 10025880;
            case 2097266921:
            	return 16711935;
            case 2098396158:
            	return 5597999;
            case 2134384682:
            	return 16737095;
            }
        }
        return -1;
    }

    /**
     * Applies the rule's declarations in list order at the rule's own priority, so whether each
     * one replaces a value already in this style follows each handler's strictly-greater check. A
     * rule with null declarations changes nothing; the rule itself must not be null.
     */
    public final void applyDeclarations(CssRule rule) {
        Declarations source = rule.declarations;
        short priority = rule.priority;

        if (source != null) {
            int size = source.items.size();
            for (int i = 0; i < size; i++) {
                Declaration declaration = source.declarationAt(i);
                this.applyProperty(declaration.property, declaration.value, priority);
            }
        }
    }

    /**
     * Reads the layout writeTo produces, in the same order: a flag and a CodeInfo, a flag and four
     * style fields, then color, priority and hidden. A false flag keeps the current textStyle or
     * style object instead of clearing it. The per-attribute priorities are not in the stream, so
     * a style that is read has those of a new StyleAttributes.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        boolean ok;
        if (ok = in.readBoolean()) {
            this.textStyle = new CodeInfo();
            this.textStyle.read(in);
        }
        if (ok = in.readBoolean()) {
            this.style = new StyleAttributes();
            this.style.fontStyle = in.readInt();
            this.style.fontSize = in.readInt();
            this.style.visible = in.readBoolean();
            this.style.spacing = in.readInt();
        }
        this.color = in.readInt();
        this.priority = in.readShort();
        this.hidden = in.readByte();
    }

    /**
     * readFrom reads fields in exactly this order, so any change here must be made there too, or
     * every later field is read from the wrong bytes.
     */
    public final void writeTo(DataOutputStream out) throws IOException {
        if (this.textStyle != null) {
            out.writeBoolean(true);
            this.textStyle.write(out);
        } else {
            out.writeBoolean(false);
        }
        if (this.style != null) {
            out.writeBoolean(true);
            out.writeInt(this.style.fontStyle);
            out.writeInt(this.style.fontSize);
            out.writeBoolean(this.style.visible);
            out.writeInt(this.style.spacing);
        } else {
            out.writeBoolean(false);
        }
        out.writeInt(this.color);

        out.writeShort(this.priority);

        out.writeByte(this.hidden);
    }

    /**
     * Compares color, priority, style, textStyle and hidden. For style and textStyle, both null
     * counts as equal; otherwise sameAs is tried on this side's object and then on the other's, so
     * when one side is null the outcome rests on the non-null side's sameAs given null.
     */
    public final boolean sameAs(CssStyle other) {
        if (other == null) {
            return false;
        }
        if (this.color != other.color) {
            return false;
        }
        if (this.priority != other.priority) {
            return false;
        }

        if (this.style == null && other.style == null) {
            //ok
        } else if (this.style != null && this.style.sameAs(other.style)) {
            //ok
        } else if (other.style != null && other.style.sameAs(this.style)) {
            //ok
        } else {
            return false;
        }

        if (this.textStyle == null && other.textStyle == null) {
            //ok
        } else if (this.textStyle != null && this.textStyle.sameAs(other.textStyle)) {
            //ok
        } else if (other.textStyle != null && other.textStyle.sameAs(this.textStyle)) {
            //ok
        } else {
            return false;
        }
        if (this.hidden != other.hidden) {
            return false;
        }
        return true;
    }
    
    /**
     * Empty style: color -1, priority 0, hidden 0, a new StyleAttributes and no textStyle.
     */
    public CssStyle() {
    }
}
