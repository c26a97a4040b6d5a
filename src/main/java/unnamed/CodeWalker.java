package unnamed;

import java.util.Vector;

/**
 * Walks a document tree. Currently uses
 * Recursion to perform a depth-first tree traversal.
 *
 */

public final class CodeWalker {
    private static CodeWalker instance = null;

    /**
     * Lazily creates a single shared walker; the check is not synchronized, so concurrent first
     * calls could each build one.
     */
    protected static CodeWalker getInstance() {
        if (instance == null)
            instance = new CodeWalker();
        return instance;
    }

    /**
     * Does nothing for a null or still-active source; any exception during the walk is swallowed,
     * so a partial walk leaves earlier nodes updated.
     */
    public final void optimize(Download source) {
        if (source == null)
            return;

        // Stop if the source is still active.
        if (source.isActive())
            return;

        Vector styleTable = null;
        Node root = null;

        try {
            styleTable = new Vector();
            root = source.getRoot();
            visitNode(source, root, styleTable);
        } catch (Exception ex) {
        } finally {
            // The style table exists only for this walk, so it is emptied afterwards whether or
            // not the walk finished.
            if (styleTable != null) {
                styleTable.removeAllElements();
            }
        }
    }

    /**
     * Depth-first: the loaders see a node before its style is fixed up and before any of its
     * children.
     */
    private void visitNode(Download source, Node node, Vector styleTable) {
        // Invoke any loaders attached to the source.
        if (source.primaryLoader != null)
            source.primaryLoader.handleNode(node);
        if (source.secondaryLoader != null)
            source.secondaryLoader.handleNode(node);

        // Some nodes don't have a style set, so handle this safety check here.
        CssStyle currentStyle = node.shared;
        // A text run without a style keeps none: FormLayout gives it its element's style.
        if (currentStyle == null && node.getType() == -464)
            return;
        // Any other node with no style gets a fresh one with font size 8 and style 0, so later
        // steps never see a null style.
        if (currentStyle == null) {

            // Create a fresh instance of CssStyle
            CssStyle newStyle = new CssStyle();

            // Add a new instance of CodeInfo to the style
            CodeInfo newInfo = new CodeInfo();
            newStyle.textStyle = newInfo;

            // Set the default style values.
            newStyle.style.fontSize = 8;
            newStyle.style.fontStyle = 0;

            // Use the new style for this node.
            currentStyle = newStyle;
            node.shared = newStyle;
        }

        // Recurse the child nodes
        int children = node.getChildCount();

        // Because && binds tighter than ||, type 132 passes even with no children, and other types
        // need children and must not be 227 or 493.
        if (children > 0 &&
            (node.getType() != 227 && node.getType() != 493) ||
            node.getType() == 132) {

            StyleAttributes currentState = currentStyle.style;
            // Size tweaks are applied to the node's own style object before it may be swapped for
            // a shared one below.
            switch (node.getType()) {
                case 281:
                    currentState.setBold((short) 100);
                    break;
                        
                case 266:
                case -266:
                        currentState.setBold((short) 100);
                        break;

                case 220:
                case -220:
                        currentState.setSize(8, (short) 100);
                        break;

                case 661:
                    currentState.setItalic((short) 100);
                    break;

                case 138:
                case 212:
                case 217:
                    currentState.setBold((short) 100);
                    currentState.setSize(16, (short) 100);
                    break;

                case 202:
                case 197:
                    currentState.setBold((short) 100);
                    currentState.setSize(0, (short) 100);
                    break;

                case 192:
                case 187:
                    currentState.setBold((short) 100);
                    currentState.setSize(8, (short) 100);
                    break;

                default:
                    break;
            }

            // These types end the traversal at this node.
            switch (node.getType()) {
                    // Types 132, 111 and -111 return before sharing, so their styles stay unshared
                    // and their children are never visited.
                    default:
                        break;

                    case -111:

                    case 132:
                        return;

                    case 111:
                        return;
            }


            // Equal styles collapse to one instance kept in the table; a null result keeps the
            // node's current style.
            Object[] result = Node.findOrAddShared(styleTable, node.shared);
            if (result != null)
                node.shared = (CssStyle) result[0];

            // Visit the child nodes
            Node kid = node.firstChild;
            // Children are visited in sibling order, each walk sharing the same style table.
            while (kid != null) {
                visitNode(source, kid, styleTable);
                kid = kid.nextSibling;
            }
        } // end has-kids check.
    }
}
