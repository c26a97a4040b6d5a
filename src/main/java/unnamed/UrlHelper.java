/*
 * Static helpers for URLs: percent-encoding and decoding, scheme classification, resolving
 * relative links against a base, re-encoding query strings, and pulling host, domain and path out
 * of a URL. resolveUrlPlus trims a link, classifies it with getProtocolType, resolves it with
 * resolveUrl, and each resolved result passes through fixQueryPath. splitUrl, getOrigin and
 * isIpAddress all find the host with getAuthorityStart. encodeQuery runs the query and fragment
 * through appendQueryEncoded, which escapes single chars via urlEncode and percentEncode. Besides
 * the helpers, the class holds per-instance fields that only the five-argument constructor fills.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public class UrlHelper {
	public String url;
	public String host;
	public String path;
	public boolean isSecure;
	public String data;
	byte flag;
	int mode;
	int size;
	int capacity;
	int maxLength;
	Lifecycle source;

	public UrlHelper() {}

	/**
	 * Leaves flag at 1, mode at i, both capacity and size at j, maxLength at k and source at
	 * lifecycle; every other field stays at its default.
	 */
	public UrlHelper(int i,byte byte0,int j,int k,Lifecycle lifecycle) {
		url = null;
		host = null;
		path = null;
		isSecure = false;
		data = null;
		flag = 0;
		mode = 0;
		size = 0;
		capacity = 0;
		maxLength = 1;
		source = null;
		flag = 1;
		mode = i;
		capacity = j;
		size = j;
		maxLength = k;
		source = lifecycle;
	}

	/**
	 * Replaces each "&amp;" at or after index i with '&'; null input returns null.
	 */
	public static String unescapeAmpersand(String s,int i) {
		if(s == null)
			return null;
		// A match at index 0 ends the loop, so a leading "&amp;" is left alone.
		for(int j = s.indexOf("&amp;",i); j > 0; j = s.indexOf("&amp;",i)) {
			// A match that ends the string is replaced and returned at once, because there is no
			// tail to copy.
			if(s.length() == j + 5) {
				s = (new StringBuffer(String.valueOf(s.substring(0,j)))).append("&").toString();
				return s;
			}
			s = (new StringBuffer(String.valueOf(s.substring(0,j)))).append("&").append(s.substring(j + 5,s.length())).toString();
			// Scanning restarts one char past the match, just after the inserted '&', so
			// "&amp;amp;" becomes "&amp;".
			i = j + 1;
		}

		return s;
	}

	public static String urlEncode(String s,boolean utf8) {
		String result = "";
		// Null or empty input yields "", not null; without utf8 the bytes come from the platform
		// charset.
		if(s != null && s.length() > 0) {
			byte bytes[] = null;
			if(utf8)
				bytes = CodecUtils.encodeUtf8(s);
			else
				bytes = s.getBytes();
			result = percentEncode(bytes);
		}
		return result;
	}

	public static String urlEncodeCharset(String s,String charset) {
		String result = "";
		if(s != null && s.length() > 0) {
			byte bytes[] = null;
			try {
				// If the charset is unsupported, bytes stays null, and percentEncode then makes
				// the result "".
				bytes = s.getBytes(charset);
			}
			catch(UnsupportedEncodingException unsupportedencodingexception) {
				unsupportedencodingexception.printStackTrace();
			}
			result = percentEncode(bytes);
		}
		return result;
	}

	private static String percentEncode(byte bytes[]) {
		if(bytes == null)
			return "";
		// Each input byte becomes at most three output bytes, so this size can't overflow.
		byte encoded[] = new byte[bytes.length * 3 + 1];
		int i = 0;
		// Alphanumerics and the bytes for '.', '-', '*' and '_' are copied, space becomes "%20",
		// and any other byte becomes '%' plus two uppercase hex digits.
		for(int j = 0; j < bytes.length; j++)
			if(CharClass.isAlphanumeric((char) bytes[j]) || bytes[j] == 46 || bytes[j] == 45 || bytes[j] == 42 || bytes[j] == 95)
				encoded[i++] = bytes[j];
			else if(bytes[j] == 32) {
				encoded[i++] = 37;
				encoded[i++] = 50;
				encoded[i++] = 48;
			}
			else {
				encoded[i++] = 37;
				int k;
				// The mask drops sign extension, so a negative byte still gives one nibble, e.g.
				// 0xE4 gives 14 -> 'E' and 4 -> '4', hence "%E4".
				if((k = bytes[j] >> 4 & 0xf) < 10)
					encoded[i++] = (byte)(k + 48);
				else
					encoded[i++] = (byte)((k + 65) - 10);
				if((k = bytes[j] & 0xf) < 10)
					encoded[i++] = (byte)(k + 48);
				else
					encoded[i++] = (byte)((k + 65) - 10);
			}

		return new String(encoded,0,i);
	}

	public static String urlDecode(String s,boolean utf8) {
		char chars[] = s.toCharArray();
		String result = null;
		// Each char is written as at most four bytes, so four bytes per input char is enough room.
		byte bytes[] = new byte[chars.length << 2];
		int i = 0;
		int j = 0;
		do {
			if(j >= chars.length)
				break;
			// A '%' without two chars after it is kept as a literal char.
			if(chars[j] != '%' || j + 2 >= chars.length) {
				// Literal chars are turned into UTF-8 bytes here, so they can be mixed with the
				// raw bytes from %XX escapes and decoded together at the end.
				if(utf8) {
					int k = i;
					char c = chars[j];
					int l = 0;
					if(c < '\200') {
						l++;
						bytes[k + 0] = (byte) c;
					}
					else if(c < '\u0800') {
						l++;
						bytes[k + 0] = (byte)(c >> 6 & 0x1f | 0xc0);
						l++;
						bytes[k + 1] = (byte)(c & 0x3f | 0x80);
					}
					else if(c < 0x10000) {
						l++;
						bytes[k + 0] = (byte)(c >> 12 & 0xf | 0xe0);
						l++;
						bytes[k + 1] = (byte)(c >> 6 & 0x3f | 0x80);
						l++;
						bytes[k + 2] = (byte)(c & 0x3f | 0x80);
					}
					else if(c < 0x200000) {
						l++;
						bytes[k + 0] = (byte)(c >> 18 & 7 | 0xf0);
						l++;
						bytes[k + 1] = (byte)(c >> 12 & 0x3f | 0x80);
						l++;
						bytes[k + 2] = (byte)(c >> 6 & 0x3f | 0x80);
						l++;
						bytes[k + 3] = (byte)(c & 0x3f | 0x80);
					}
					i += l;
				}
				else {
					// Without utf8 each char is encoded with the platform charset, matching the
					// decoding below.
					byte cb[] = String.valueOf(chars[j]).getBytes();
					System.arraycopy(cb,0,bytes,i,cb.length);
					i += cb.length;
				}
			}
			else {
				int value = 0;
				// Two hex chars build one byte, e.g. "%41" gives 4*16+1 = 65; a char that is not
				// hex is skipped without shifting.
				for(int n = 1; n < 3; n++)
					if(CharClass.isDigit(chars[j + n]))
						value = (value << 4) + (chars[j + n] - 48);
					else if(chars[j + n] <= 'F' && chars[j + n] >= 'A')
						value = (value << 4) + ((chars[j + n] - 65) + 10);
					else if(chars[j + n] <= 'f' && chars[j + n] >= 'a')
						value = (value << 4) + ((chars[j + n] - 97) + 10);

				bytes[i++] = (byte) value;
				j += 2;
			}
			j++;
		} while(true);
		// A decoding failure leaves the result null; a null s throws before this point.
		try {
			if(utf8)
				result = CodecUtils.decodeModifiedUtf(bytes,0,i);
			else
				result = new String(bytes,0,i);
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
		return result;
	}

	// Classifies a link by its scheme; 0 means no known scheme.
	public static short getProtocolType(String s) {
		// Codes: 1 for http, hotpre and dttp, 5 https, 9 page, 2 wtai and tel, 3 mailto, 6 sms and
		// javascript, 8 file. Input is lowercased first.
		short type = 0;
		if(s == null || s.length() < 3)
			return type;
		s = s.toLowerCase();
		if(s.startsWith("http:") || s.startsWith("hotpre:") || s.startsWith("dttp:")) {
			type = 1;
		}
		else if(s.startsWith("https:"))
			type = 5;
		else if(s.startsWith("page:"))
			type = 9;
		else if(s.startsWith("wtai:"))
			type = 2;
		else if(s.startsWith("mailto:"))
			type = 3;
		else if(s.startsWith("sms:"))
			type = 6;
		else if(s.startsWith("javascript:"))
			type = 6;
		else if(s.startsWith("file:"))
			type = 8;
		else if(s.startsWith("tel:")) {
			type = 2;
		}
		return type;
	}

	public static String resolveUrlPlus(String s,String base) {
		s = s.trim();
		short type = getProtocolType(s);
		String resolved = resolveUrl(s,type,base);
		// Spaces left in the resolved URL become '+'.
		resolved = resolved.replace(' ','+');
		return resolved;
	}

	// Resolves a link against a base URL; links without a scheme are treated as relative.
	public static String resolveUrl(String s,short type,String base) {
		byte absolute = 0;
		// Only code 0 is resolved against the base; 1, 5 and 9 are already absolute, and every
		// other code is returned untouched.
		switch (type) {
		case 0:
			absolute = 0;
			break;
		case 1:
		case 5:
		case 9:
			absolute = 1;
			break;
		case 2:
		case 3:
		case 4:
		case 6:
		case 7:
		case 8:
		default:
			return s;
		}
		try {
			// An empty link resolves to the base itself.
			if(s == null || s.length() <= 0)
				return fixQueryPath(base);
			String link = s.trim();
			if(link.length() <= 0)
				return fixQueryPath(s);
			if(absolute != 0)
				return fixQueryPath(link);
			if(base == null || base.length() <= 0)
				return fixQueryPath(s);
			String baseUrl = base.trim();
			if(baseUrl.length() <= 0)
				return fixQueryPath(s);
			int k;
			// The base's query is dropped so that it can't leak into the joined path.
			if((k = baseUrl.indexOf('?')) > 0)
				baseUrl = baseUrl.substring(0,k);
			int schemeEnd = 0;
			// For an http or https base, the host search starts at index 8, past the "//". A base
			// shorter than four chars throws here and ends in the fixed default URL below.
			if(baseUrl.substring(0,4).toLowerCase().compareTo("http") == 0)
				schemeEnd = 8;
			int hostEnd;
			if((hostEnd = schemeEnd > 0 ? baseUrl.indexOf('/',8) : baseUrl.indexOf('/',0)) <= 0)
				hostEnd = baseUrl.length();
			// k marks the end of the base's directory; when the last '/' lies inside the scheme,
			// the whole base counts as the directory.
			if((k = baseUrl.lastIndexOf('/')) < schemeEnd)
				k = baseUrl.length();
			if(s.startsWith("#"))
				return s;
			String prefix;
			// A root-relative link keeps only scheme and host.
			if(link.length() > 0 && link.charAt(0) == '/')
				prefix = baseUrl.substring(0,hostEnd);
			else if(link.startsWith("./")) {
				prefix = baseUrl.substring(0,k);
				link = link.substring(2);
			}
			else {
				// Strip leading "../" parts and go up one directory for each
				int j = -1;
				boolean parent = true;
				while(parent) {
					j++;
					if(parent = link.startsWith("../"))
						link = link.substring(3);
				}

				prefix = baseUrl.substring(0,k);
				int l;
				while(j-- > 0)
					if((l = prefix.lastIndexOf('/')) > 0 && hostEnd <= l)
						prefix = prefix.substring(0,l);
			}
			if(link == null || link.length() == 0)
				return fixQueryPath(prefix);
			// Joins prefix and link so that exactly one '/' sits between them.
			if(link.charAt(0) != '/' && prefix.length() > 0 && prefix.charAt(prefix.length() - 1) != '/')
				s = (new StringBuffer(String.valueOf(prefix))).append('/').append(link).toString();
			else if(link.charAt(0) == '/' && prefix.length() > 0 && prefix.charAt(prefix.length() - 1) == '/')
				s = (new StringBuffer(String.valueOf(prefix))).append(link.substring(1,link.length())).toString();
			else
				s = (new StringBuffer(String.valueOf(prefix))).append(link).toString();
		}
		catch(Exception exception) {
			exception.printStackTrace();
			// Any exception while resolving yields a fixed default URL rather than null.
			return "http://3g.qq.com/";
		}
		return fixQueryPath(s);
	}

	// Inserts a '/' before the query when the URL has no path.
	private static String fixQueryPath(String s) {
		try {
			StringBuffer stringbuffer = null;
			int i;
			// A string with no '?', or with "/?" past index 0, is returned as it is.
			if((i = s.indexOf('?')) < 0 || s.indexOf("/?") > 0)
				return s;
			int k;
			if((k = s.indexOf('/',8)) <= 0)
				k = s.length();
			if((k = s.indexOf('/',k)) >= 0) {
				return s;
			}
			else {
				stringbuffer = new StringBuffer(s);
				stringbuffer.insert(i,'/');
				return stringbuffer.toString();
			}
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
		return s;
	}

	public static String getOrigin(String s) {
		String origin = s;
		int i = getAuthorityStart(s);
		int j = 0;
		if((j = s.indexOf('/',i)) > 0)
			origin = s.substring(0,j);
		return origin;
	}

	// Appends name=value pairs, percent-encoding the characters of values that are not allowed in a URL.
	public static void appendQueryEncoded(StringBuffer stringbuffer,char chars[],boolean utf8) {
		if(stringbuffer == null || chars == null)
			return;
		// State 0 collects a name, copied verbatim, and state 1 collects its value; an '&' met in
		// state 0 stays inside the name.
		byte state = 0;
		StringBuffer name = new StringBuffer();
		StringBuffer value = new StringBuffer();
		for(int pos = 0; pos < chars.length;) {
			switch(state) {
			case 0:
				if(chars[pos] == '=') {
					state = 1;
					value = new StringBuffer();
				}
				else
					name.append(chars[pos]);
				break;
			case 1:
				if(chars[pos] == '&') {
					stringbuffer.append(name).append("=").append(value.toString()).append("&");
					state = 0;
					name = new StringBuffer();
					value = new StringBuffer();
				}
				else {
					boolean allowed = Character.isDigit(chars[pos]) || Character.isLowerCase(chars[pos]) || Character.isUpperCase(chars[pos]) || chars[pos] == '-' || chars[pos] == '_' || chars[pos] == '.' || chars[pos] == '!' || chars[pos] == '~' || chars[pos] == '+';
					allowed = allowed || chars[pos] == '$' || chars[pos] == '\'' || chars[pos] == '(' || chars[pos] == ')' || chars[pos] == '*' || chars[pos] == ',' || chars[pos] == ';' || chars[pos] == '=' || chars[pos] == ':' || chars[pos] == '@' || chars[pos] == '/' || chars[pos] == '?';
					if(allowed)
						value.append(chars[pos]);
					else if(chars[pos] == '%' && pos < chars.length - 2 && CharClass.isHexDigit(chars[pos + 1]) && CharClass.isHexDigit(chars[pos + 2])) {
						value.append(chars[pos]);
						value.append(chars[pos + 1]);
						value.append(chars[pos + 2]);
						pos += 2;
					}
					else
						value.append(urlEncode(String.valueOf(chars[pos]), true));
				}
				break;
			}
			pos++;
		}

		// A trailing value is flushed; a trailing name without '=' is appended unless the input
		// ends with '&'.
		if(state == 1)
			stringbuffer.append(name).append("=").append(value.toString());
		else if(chars.length > 0 && chars[chars.length - 1] != '&')
			stringbuffer.append(name);
	}

	public static String encodeQuery(String s,boolean utf8) {
		if(s == null)
			return "";
		int i;
		// Strings with no '?', a '?' at index 0, or a '?' as the last char are returned unchanged.
		if((i = s.indexOf("?")) <= 0 || i == s.length() - 1)
			return s;
		char query[] = null;
		char fragment[] = null;
		int j = 0;
		// The last '#' splits off the fragment when it follows the '?'.
		if(((j = s.lastIndexOf('#')) > i)) {
			query = s.substring(i + 1,j).toCharArray();
			fragment = s.substring(j + 1,s.length()).toCharArray();
		}
		else
			query = s.substring(i + 1,s.length()).toCharArray();
		StringBuffer buffer = new StringBuffer();
		// Everything up to and including the '?' is copied without any encoding.
		buffer.append(s.substring(0,i + 1));
		appendQueryEncoded(buffer,query,true);
		if(fragment != null && fragment.length > 0) {
			buffer.append('#');
			appendQueryEncoded(buffer,fragment,true);
		}
		return buffer.toString();
	}

	public static boolean isIpAddress(String s) {
		// Keeps only the host part, so a host with a port fails to parse and gives false.
		String parts[] = CodecUtils.split(getOrigin(s).substring(getAuthorityStart(s)), ".");
		if(parts.length != 4)
			return false;
		for(int i = 0; i < 4; i++) {
			try {
				int j = Integer.parseInt(parts[i]);
				if(j < 0 || j >= 255)
					return false;
				if(j == 0 && (i == 0 || i == 3))
					return false;
			}
			catch(Exception exception) {
				return false;
			}
		}

		return true;
	}

	public static String getHostName(String s) {
		String hostName = null;
		String parts[] = null;
		if((parts = splitUrl(s)) != null && parts.length > 1)
			hostName = parts[1];
		return hostName;
	}

	// Returns { domain without first label, host, path } or null if the URL has no host.
	public static String[] splitUrl(String s) {
		if(s == null || s.length() <= 0)
			return null;
		String parts[] = new String[3];
		int i = getAuthorityStart(s);
		String urlPath;
		int j;
		// Without a '/' after the host, the path defaults to "/".
		if((j = s.indexOf('/',i)) < 0) {
			j = s.length();
			urlPath = "/";
		}
		else {
			urlPath = s.substring(j);
			int k;
			// The path is cut at a '?', or, when there is none, at a '#'.
			if((k = urlPath.indexOf('?')) > 0) {
				urlPath = urlPath.substring(0,k);
			}
			else { 
				if((k = urlPath.indexOf('#')) > 0)
					urlPath = urlPath.substring(0,k);
			}
		}
		// An empty host gives null.
		if(j - i <= 0) 
			return null;
		String hostName;
		if(j <= 0 && j == s.length())
			hostName = s.substring(i);
		else
			hostName = s.substring(i,j);
		int l;
		if((l = hostName.indexOf(":")) > 0)
			hostName = hostName.substring(0,l);
		String labels[] = CodecUtils.split(hostName, ".");
		String domain = hostName;
		int count;
		if((count = labels.length) >= 2) {
			domain = "";
			for(int n = 1; n < count; n++)
				domain = (new StringBuffer(String.valueOf(domain))).append(".").append(labels[n]).toString();
		}
		parts[0] = domain;
		parts[1] = hostName;
		parts[2] = urlPath;
		return parts;
	}

	private static int getAuthorityStart(String s) {
		int i = 0;
		int j = s.length();
		for(int k = 0; k < j; k++) {
			char c;
			if((c = s.charAt(k)) == '/') {
				if(k + 1 < j && s.charAt(k + 1) == '/') {
					i = k + 2;
					k++;
				}
				else {
					return i;
				}
			}
			else if(c == '?')
				return i;
		}

		return i;
	}

	public static boolean isValidHttpUrl(String s) {
		if(s == null || s.length() < 3 || s.equals("http://") || s.equals("http://http://") || s.startsWith("http://") && s.length() < 11)
			return false;
		int i;
		if((i = s.indexOf('.')) < 8 && s.startsWith("http://"))
			return false;
		if(i <= 0 && !s.startsWith("http://"))
			return false;
		else
			return true;
	}

}
