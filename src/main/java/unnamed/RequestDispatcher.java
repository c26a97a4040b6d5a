/*
 * Unpacks a queued event whose payload items hold the HttpRequest at index 0 and, for most ranks,
 * a second value at index 1. It then calls the ResponseListener method chosen by the payload's
 * rank.
 */
package unnamed;

import java.util.Vector;

/**
 * Routes a queued response to a ResponseListener, filtered by event type against the request's
 * kind value.
 */
public final class RequestDispatcher extends EventDispatcher {
    public final void dispatch(int type, Object target, Object payload) {
        // Events missing a listener or payload are dropped without any callback.
        if (target == null || payload == null) {
return;
}
        ResponseListener listener = (ResponseListener) target;
        StringKeyComparator comparator = (StringKeyComparator) payload;
        HttpRequest request = (HttpRequest) comparator.items.elementAt(0);
        int kind = request.getKind();

        boolean handled = false;
        // Type 1 accepts every kind except 100 and 56; types 2 and 3 accept only 100 and 56
        // respectively; any other type accepts nothing.
        switch (type) {
            case 1:
                handled = kind != 100 && kind != 56;
                break;
            case 2:
                handled = kind == 100;
                break;
            case 3:
                handled = kind == 56;
                break;
            default:
                break;
        }

        if (!handled) {
return;
}
        // Rank 1000 uses only the request. Ranks 5000 to 5003 and 6009 pass item 1 as a Vector
        // list, and 6008 passes it as headers. Every other rank casts item 1 to String, so such
        // payloads must carry text. For example, type 1 with kind 20 and rank 5001 calls
        // onEventList(5001, request, vector).
        switch (comparator.rank) {
            case 1000:
                listener.onResponse(request);
                return;
            case 5000:
            case 5001:
            case 5002:
            case 5003:
                listener.onEventList(comparator.rank, request, (Vector) comparator.items.elementAt(1));
                return;
            case 6008:
                listener.onHeaders(request, (Vector) comparator.items.elementAt(1));
                return;
            case 6009:
                listener.onEventList(comparator.rank, request, (Vector) comparator.items.elementAt(1));
                return;
            default:
                listener.onEventText(comparator.rank, request, (String) comparator.items.elementAt(1));
        }
    }
}
