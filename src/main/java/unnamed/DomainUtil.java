package unnamed;

import java.util.Vector;

public final class DomainUtil {

    static {
        String[] suffixes = {".com", ".edu", ".net", ".org", ".cn"};
    }

    public static boolean isTrustedDomain(String domain) {
        boolean result = false;

        Vector whitelist = ServerGateway.listAll();
        if (domain == null || whitelist == null || whitelist.size() == 0) return false;

        int n = whitelist.size();
        for (int i = 0; i < n; i++) {
            Object rule = whitelist.elementAt(i);
            if (rule != null && domain.equalsIgnoreCase((String) rule)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * For a host of the form {@code first.second.qq.com}, removes the
     * trailing characters of the first label that
     * {@link CharClass#isAlphanumeric(char)} accepts.
     *
     * @param url  host name
     * @return the shortened host, or the original if no change applies
     */
    public static String stripQqSubdomain(String url) {
        // Nine characters is the shortest host of the form "x.y.qq.com" minus one; shorter input
        // cannot match.
        if (url == null || url.length() < 9) return url;

        if (!url.endsWith(".qq.com")) return url;

        int schemeEnd = url.length();
        String urlWithoutDomain = url.substring(0, schemeEnd - ".qq.com".length());

        int firstDot = urlWithoutDomain.indexOf('.');
        if (firstDot <= 0) return url;   // no dot before ".qq.com"

        int lastDot = urlWithoutDomain.lastIndexOf('.');
        // Only hosts with exactly one dot before ".qq.com" are changed.
        if (lastDot < firstDot || lastDot != firstDot) {
            // more than one dot before ".qq.com" — don't strip
            return url;
        }

        // First label, up to the only dot
        String nameWithSub = urlWithoutDomain.substring(0, lastDot);
        int subdomainLen = nameWithSub.length();
        if (nameWithSub == null || subdomainLen == 0) return url;

        // Walk back over the trailing characters to be removed
        int labelStart = subdomainLen - 1;
        // Scans back from the end of the first label while isAlphanumeric accepts the character.
        while (labelStart >= 0 && CharClass.isAlphanumeric(nameWithSub.charAt(labelStart))) {
            labelStart--;
        }
        if (labelStart < 0) return url;  // the whole label would be removed — bail out

        String namePart = nameWithSub.substring(0, labelStart + 1);

        StringBuffer sb = new StringBuffer();
        sb.append(namePart);
        // Appends the dot and the second label unchanged.
        sb.append(urlWithoutDomain.substring(lastDot));
        sb.append(".qq.com");
        return sb.toString();
    }
}
