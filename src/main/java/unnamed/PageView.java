/*
 * Holds one page's node tree and the state a view needs to move through it. relayout walks the
 * tree from the root through indexNode to rebuild the forms, inputs, scripts, anchors, image
 * addresses and the ordered focusableNodes list, then picks an initial focus. The navigation
 * methods step through focusableNodes with findNextFocus and findPrevFocus and shift scrollY,
 * which is zero at the top and goes negative down to viewHeight minus scrollLimit. They return the
 * pixels scrolled, negative when moving up. serialize turns the tree into bytes and drops it,
 * deserialize and restore rebuild it, and toStreamBytes and fromStreamBytes wrap those bytes with
 * scroll, focus and page info.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class PageView {
    /**
     * Set by setPageData or deserialize and nulled by serialize and dispose, so most tree walks
     * start from here only while a page is live.
     */
    private Node rootNode; // 根节点
    /**
     * Moved together with focusIndex by setFocusedNode and focusNode, which clear the checked flag
     * of the old node and set it on the new one.
     */
    public Node focusedNode; // 获得焦点的节点
    public TreeStore pageData; // 页面数据
    /**
     * Nodes of type 132 gathered by indexNode; emptied by clearCaches.
     */
    public Vector anchors = new Vector(); // 链接节点
    /**
     * Nodes of type -369 gathered by indexNode; getLoginFields searches their text and data when
     * no password input is found directly.
     */
    private Vector scripts = new Vector();
    /**
     * alt values of type 568 and -568 nodes; clearCaches leaves this list alone, so it survives
     * serialize and is written out by toStreamBytes.
     */
    public Vector imageUrls = new Vector(); // 图片地址
    /**
     * Nodes in document pre-order that may take focus; focusIndex and every navigation offset are
     * positions in this list.
     */
    public Vector focusableNodes = new Vector();
    private Vector forms = new Vector(); // 表单向量
    /**
     * Nodes of type -730, -111, 111 and 493, in document order.
     */
    public ItemList inputs = new ItemList();
    /**
     * -1 means no focus has been chosen yet, which lets relayout pick one; any other value is kept
     * across relayout when it is in range.
     */
    public int focusIndex;
    public int viewWidth; // 视图的宽度
    public int viewHeight; // 视图的高度
    /**
     * The lowest allowed scrollY is viewHeight minus this value, which is where the bottom of the
     * content meets the bottom of the view.
     */
    public int scrollLimit; // 页面内容的高度
    public int scrollX; // X 轴坐标值
    /**
     * Zero at the top of the content and negative below it; a content y plus scrollY gives the
     * on-screen y.
     */
    public int scrollY; // Y 轴坐标值
    public String encoding; // 编码
    /**
     * The tree written by serialize, compressed when Config.sessionEnabled was set at write time;
     * deserialize decompresses under the same flag, so the setting must not change in between.
     */
    private byte[] cachedBytes;
    private boolean autoLoad;
    public boolean fitToWidth;
    /**
     * True while the page is held as cachedBytes; deserialize requires it, and while it stays true
     * serialize returns the existing bytes without writing the tree again.
     */
    private boolean serialized;
    private boolean dirty;
    public boolean pending;
    public String homeUrl;
    public String currentUrl; // 当前页面URL
    /**
     * Children of type -464 under text nodes whose text equals searchText; rebuilt by
     * updateMatches.
     */
    private Vector matches;
    private String searchText; // 查找的关键词
    public ServerConfig pageInfo; // 页面信息
    public int zoomLevel;
    /**
     * How many list positions the last findNextFocus call moved past; callers add it to a running
     * offset so the next search starts after what was skipped.
     */
    private int stepSize;
    private Node startNode;
    public TextCursor listener; // 页面监听器
    /**
     * Two-slot cache: slot 0 for the user name input, slot 1 for the password input; reset by
     * clearCaches.
     */
    private InputField[] loginFields; // 登陆字段
    /**
     * Same count as stepSize, but for findPrevFocus moving toward the start of the list.
     */
    private int stepSizeBack; // 回退的节点数

    /**
     * Starts with no focus, UTF-8 encoding, auto loading on and both step counters at one.
     */
    public PageView() {
        this.focusIndex = -1;
        this.encoding = "UTF-8";
        this.autoLoad = true;
        this.fitToWidth = true;
        this.pending = false;
        this.homeUrl = null;
        this.currentUrl = null;
        this.matches = null;
        this.searchText = null;
        this.zoomLevel = 101;
        this.stepSize = 1;
        this.listener = null;
        this.stepSizeBack = 1;
    }

    public final boolean getAutoLoad() {
        return this.autoLoad;
    }

    public final void setAutoLoad(boolean autoLoad) {
        this.autoLoad = autoLoad;
    }

    /**
     * Compares homeUrl against two fixed addresses; since equals is called on the literals, a null
     * homeUrl gives false.
     */
    public final boolean isHomePage() {
        return "app://homepage/".equals(this.homeUrl) || "http://portal.example/".equals(this.homeUrl);
    }

    public final boolean isDirty() {
        return this.dirty;
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * An empty string stands in when no page info is set.
     */
    public final String getPageTitle() {
        return this.pageInfo != null ? this.pageInfo.name : "";
    }

    /**
     * Clears the indexes and rebuilds them from the root; restoring is true when the tree was
     * rebuilt from bytes, which re-attaches inputs to forms and skips the home-page focus rule.
     * With focusIndex at -1 the focus goes, in order of preference, to an ImageArea with a fixed
     * label on the home address, then to the first valid node not of type 568 or -568, and finally
     * to position 0 when nothing qualifies.
     */
    public final void relayout(boolean restoring) {
        // clearCaches leaves imageUrls alone, so that list is emptied separately before indexNode
        // refills it.
        this.clearCaches();
        if (this.imageUrls != null) {
            this.imageUrls.removeAllElements();
        }
        this.indexNode(this.rootNode, restoring);
        if (this.focusableNodes != null && this.focusableNodes.size() > 0) {
            // Runs only when no focus was kept, the page is the fixed home address and the tree is
            // not being restored.
            if (this.focusIndex == -1 && !restoring && this.focusableNodes != null && "app://homepage/".equals(this.currentUrl)) {
                int size = this.focusableNodes.size();

                for (int index = 0; index < size; ++index) {
                    Node node;
                    if ((node = (Node) this.focusableNodes.elementAt(index)) instanceof ImageArea && ((ImageArea) node).moreLabel.equals("mttsnapshot")) {
                        this.focusIndex = index;
                        break;
                    }
                }
            }

            // The default of 0 stays when no entry qualifies, for example when every focusable
            // node is an image of type 568 or -568.
            if (this.focusIndex == -1) {
                this.focusIndex = 0;

                for (int index = 0; index < this.focusableNodes.size(); ++index) {
                    Node node;
                    if ((node = (Node) this.focusableNodes.elementAt(index)).getType() != -568 && node.getType() != 568 && node.isValid()) {
                        this.focusIndex = index;
                        break;
                    }
                }
            }

            // focusIndex can come from fromStreamBytes or an earlier page, so it is checked
            // against the new list size before elementAt, which would otherwise throw.
            if (this.focusIndex >= 0 && this.focusIndex < this.focusableNodes.size()) {
                this.focusedNode = (Node) this.focusableNodes.elementAt(this.focusIndex);
                this.focusedNode.setChecked(true);
            }
        }

        // The focusable list has just been rebuilt, so any search matches are recomputed against
        // it.
        this.updateMatches();
    }

    /**
     * Reuses the vector when one exists. Only TextNode entries of focusableNodes whose whole text
     * equals searchText exactly, case included, add their type -464 children; a null searchText
     * leaves matches empty.
     */
    private void updateMatches() {
        if (this.matches == null) {
            this.matches = new Vector(1);
        } else {
            this.matches.removeAllElements();
        }

        if (this.searchText != null && this.focusableNodes != null) {
            int size = this.focusableNodes.size();

            for (int index = 0; index < size; ++index) {
                Node node;
                if ((node = (Node) this.focusableNodes.elementAt(index)) instanceof TextNode) {
                    char[] chars = ((TextNode) node).chars;
                    String text = null;
                    if (chars != null) {
                        text = new String(chars);
                    }

                    if (text != null && text.equals(this.searchText)) {
                        collectItems(this.matches, node);
                    }
                }
            }
        }
    }

    /**
     * Passing null clears the matches.
     */
    public final void setSearchText(String searchText) {
        this.searchText = searchText;
        this.updateMatches();
    }

    /**
     * Pre-order recursive walk. Each node goes into at most one index by type: 259 to forms; -730,
     * -111, 111 and 493 to inputs; -369 to scripts; 132 to anchors; 568 and -568 add their alt
     * string to imageUrls. Whether a node is focusable is decided separately.
     */
    private void indexNode(Node node, boolean restoring) {
        if (node != null) {
            if (node.type == 259) {
                this.forms.addElement((FormRequest) node);
            } else if (node.type != -730 && node.type != -111 && node.type != 111 && node.type != 493) {
                if (node.type == -369) {
                    this.scripts.addElement(node);
                } else if (node.type == 132) {
                    this.anchors.addElement(node);
                } else if (node.type == -568 || node.type == 568) {
                    this.imageUrls.addElement(((ImageNode) node).alt);
                }
            } else {
                // Because a node is indexed before its children, forms.lastElement is the last
                // form met in document order before this input, so a restored input re-attaches to
                // the form that encloses or precedes it.
                if (restoring && this.forms.size() > 0) {
                    ((FormRequest) this.forms.lastElement()).addItem(node);
                }

                this.inputs.add(node);
            }

            // Resolved nodes are focusable unless their parent is of type 132 without its selected
            // flag, and their valid flag is recomputed from isEnabled. Unresolved nodes must have
            // text or a label and already be valid.
            if (node.checkResolved()) {
                Node parent;
                if ((parent = node.getParent()).type != 132 || ((ImageArea) parent).selected) {
                    node.setValid(node.isEnabled());
                    this.focusableNodes.addElement(node);
                }
            } else if ((node.text != null || node.label != null) && node.isValid()) {
                this.focusableNodes.addElement(node);
            }

            // Children are visited after the node itself, which keeps focusableNodes in document
            // order.
            for (Node child = node.firstChild; child != null; child = child.nextSibling) {
                this.indexNode(child, restoring);
            }
        }
    }

    /**
     * Only direct children of type -464 are added; deeper descendants are not searched.
     */
    private static void collectItems(Vector items, Node node) {
        if (items != null) {
            for (Node child = node.firstChild; child != null; child = child.nextSibling) {
                switch (child.getType()) {
                    case -464:
                        items.addElement(child);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds a new list each call of every type 568 or -568 node: the root itself, its subtree,
     * and the root's following siblings with their subtrees.
     */
    public final Vector getImageNodes() {
        Vector images = new Vector();
        Node root = this.rootNode;
        if (images.isEmpty()) {
            if (root != null && (root.type == 568 || root.type == -568)) {
                images.addElement(root);
            }

            if (root != null && root.firstChild != null) {
                this.collectImages(root.firstChild, images);
            }

            if (root != null && root.nextSibling != null) {
                this.collectImages(root.nextSibling, images);
            }
        }

        return images;
    }

    /**
     * Follows siblings in a loop and recurses only into children, so recursion depth grows with
     * tree depth, not with the number of siblings.
     */
    private void collectImages(Node node, Vector images) {
        while (true) {
            if (node != null && (node.type == 568 || node.type == -568)) {
                images.addElement(node);
            }

            if (node.firstChild != null) {
                this.collectImages(node.firstChild, images);
            }

            if (node.nextSibling == null) {
                return;
            }

            node = node.nextSibling;
        }
    }

    public final boolean isSerialized() {
        return this.serialized;
    }

    /**
     * On first call writes the tree with TreeStore.writeTree, clears the tree and indexes, and
     * keeps the bytes, compressed when Config.sessionEnabled. When already serialized it only
     * clears the indexes and hands back the bytes it holds. Any Throwable during writing is
     * swallowed.
     */
    public final byte[] serialize() {
        Node root = this.rootNode;
        if (this.serialized) {
            this.clearCaches();
        } else if (root != null && !this.serialized) {
            try {
                this.serialized = true;

                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream dataStream;
                TreeStore.writeTree(dataStream = new DataOutputStream(byteStream), root); // 写入文档树
                byte[] data = byteStream.toByteArray();
                byteStream.close();
                dataStream.close();

                TreeStore.clearTree(this.rootNode); // 清除文档树
                this.clearCaches();
                if (Config.sessionEnabled) {
                    this.cachedBytes = Compression.compress(data); // 压缩数据
                } else {
                    this.cachedBytes = data;
                }
            } catch (Throwable e) {
            }
        }

        // In every branch the view drops its listener, page data, focus and root, so the page
        // lives on only in the returned bytes; imageUrls is kept for toStreamBytes.
        this.listener = null;
        this.pageData = null;
        this.focusedNode = null;
        this.rootNode = null;
        return this.cachedBytes;
    }

    /**
     * Empties forms, focusable nodes, inputs, scripts and anchors and forgets the login fields;
     * imageUrls and matches are left as they are.
     */
    private void clearCaches() {
        if (this.forms != null) {
            this.forms.removeAllElements();
        }

        if (this.focusableNodes != null) {
            this.focusableNodes.removeAllElements();
        }

        if (this.inputs != null) {
            this.inputs.clear();
        }

        if (this.scripts != null) {
            this.scripts.removeAllElements();
        }

        if (this.anchors != null) {
            this.anchors.removeAllElements();
        }

        this.loginFields = null;
    }

    /**
     * With both the bytes and the flag cleared, deserialize does nothing and the next serialize
     * writes the tree afresh.
     */
    public final void clearCachedBytes() {
        this.cachedBytes = null;
        this.serialized = false;
    }

    /**
     * Marks the given bytes as the serialized page before rebuilding from them.
     */
    public final void restore(byte[] data) {
        this.serialized = true;
        this.cachedBytes = data;

        // 读取数据，建立文档树
        this.deserialize();
    }

    /**
     * Needs both cachedBytes and serialized, otherwise it does nothing. The bytes and flag stay
     * set afterwards, so a later serialize returns these same bytes and does not write out changes
     * made to the rebuilt tree unless clearCachedBytes is called first.
     */
    public final void deserialize() {
        try {
            if (this.cachedBytes != null && this.serialized) {
                ByteArrayInputStream byteStream;
                if (Config.sessionEnabled) {
                    byteStream = new ByteArrayInputStream(Compression.decompress(this.cachedBytes));
                } else {
                    byteStream = new ByteArrayInputStream(this.cachedBytes);
                }

                DataInputStream dataStream = new DataInputStream(byteStream);
                Node root = new Node(); // 创建根节点
                TreeStore.readTree(dataStream, root);
                this.rootNode = root;
                byteStream.close();
                dataStream.close();
                this.relayout(true);
            }
        } catch (Throwable e) {
            // Any failure, checked IOException included, is rethrown unchanged to the caller.
            throw sneakyThrow(e);
        }
    }

    /**
     * A null document is ignored; a non-null one must have a non-null owner. Focus and scroll
     * reset only when the owner's address differs from currentUrl ignoring case, so loading the
     * same address again keeps the reader's place.
     */
    public final void setPageData(TreeStore document) {
        if (document != null) {
            this.pageData = document;
            this.rootNode = document.root;
            this.pageInfo = document.owner;
            this.autoLoad = document.flagged;
            String url;
            if ((url = document.owner.value) != null) {
                if (!url.equalsIgnoreCase(this.currentUrl)) {
                    this.focusIndex = -1;
                    this.focusedNode = null;
                    this.scrollY = 0;
                    this.scrollX = 0;
                }

                this.currentUrl = url;
            }

            String pageEncoding;
            // The owner's path field supplies the page encoding whenever it is non-null.
            if ((pageEncoding = document.owner.path) != null) {
                this.encoding = pageEncoding;
            }
        }
    }

    public final Node getStartNode() {
        return this.startNode;
    }

    /**
     * Takes the page data's backup node as the start node; without page data the previous start
     * node is kept.
     */
    public final void initStart() {
        if (this.pageData != null) {
            this.startNode = this.pageData.backup;
        }
    }

    /**
     * True when the focused node is of type -111 or 111.
     */
    public final boolean isOnSpecialNode() {
        return this.focusedNode != null && (this.focusedNode.getType() == -111 || this.focusedNode.getType() == 111);
    }

    /**
     * Without a focused node there is nothing to step from, so null is returned.
     */
    private Node getNextNode() {
        Node node = null;
        if (this.focusedNode != null) {
            node = this.findNextFocus(this.focusIndex);
        }

        return node;
    }

    /**
     * Finds the next focusable entry after index and resets stepSize to 1. If the next entry sits
     * under a type 132 ancestor whose selected flag is off, it skips every following entry under
     * any type 132 ancestor; e.g. index 3 with entries 4 and 5 skipped and entry 6 free gives
     * entry 6 and stepSize 3. If the skipping runs off the end the result is null.
     */
    private Node findNextFocus(int index) {
        this.stepSize = 1;
        if (this.focusableNodes != null && this.focusableNodes.size() != 0) {
            while (true) {
                Node node;
                if (index >= this.focusableNodes.size() - 1) {
                    node = null;
                } else {
                    ImageArea link;
                    // 跳过不可单独聚焦的链接内的节点
                    if ((link = findParentLink(node = this.getNode(index + 1))) != null && !link.selected) {
                        ++this.stepSize;

                        while (index + this.stepSize <= this.focusableNodes.size() - 1
                                && findParentLink(node = (Node) this.focusableNodes.elementAt(index + this.stepSize)) != null) {
                            ++this.stepSize;
                        }

                        // Example: size 7, index 3, entries 4 to 6 all under such an ancestor;
                        // stepSize climbs to 4, and 3 + 4 equals 7, so no node is returned.
                        if (index + this.stepSize == this.focusableNodes.size()) {
                            node = null;
                        }
                    }
                }

                // An invalid node restarts the search one position further on; null counts as not
                // invalid, so reaching the end stops the loop.
                if (!isInvalidNode(node)) {
                    return node;
                }

                ++index;
            }
        }
        return null;
    }

    /**
     * Starts at the parent, so the node itself is never returned even when it is of type 132; the
     * result is the nearest type 132 ancestor, or null.
     */
    private static ImageArea findParentLink(Node node) {
        if (node == null) {
            return null;
        }
        Node parent;
        for (parent = node.getParent(); parent != null && parent.getType() != 132; parent = parent.getParent()) {
        }

        if (parent != null) {
            return (ImageArea) parent;
        }
        return null;
    }

    /**
     * Null counts as not invalid, which lets the search loops stop when they return null.
     */
    private static boolean isInvalidNode(Node node) {
        return node != null && !node.isValid();
    }

    /**
     * Moves focus to the nearest node on the next line down, preferring the one closest
     * horizontally, and scrolls by one line height, the renderer's ascent, when needed. Returns
     * the pixels scrolled, or 0.
     */
    public final int scrollForward() {
        int oldScrollY = this.scrollY;
        int height = this.viewHeight;
        Node next = this.getNextNode();
        int offset = this.stepSize;
        int lineHeight = Browser.getRenderer().getAscent();
        if (next == null) {
            if (this.scrollY > height - this.scrollLimit) {
                this.scrollY -= lineHeight;
                if (this.scrollY < height - this.scrollLimit) {
                    this.scrollY = height - this.scrollLimit;
                    if (this.scrollY > 0) {
                        this.scrollY = 0;
                    }
                }

                return Math.abs(this.scrollY - oldScrollY);
            }
        } else {
            // Type 132 nodes are measured by their own bounds field rather than their layout.
            Bounds current = this.focusedNode.getLayout();
            if (this.focusedNode.getType() == 132) {
                current = ((ImageArea) this.focusedNode).bounds;
            }

            Bounds target;
            if ((target = next.getLayout()) == null) {
                return 0;
            }

            if (next.getType() == 132) {
                target = ((ImageArea) next).bounds;
            }

            // 跳过与当前聚焦节点同一行的节点
            if (this.focusedNode.isValid()) {
                // Skips candidates that start above the current node's bottom, treating them as
                // the same line; offset accumulates stepSize so focusIndex plus offset is always
                // the position last searched from.
                while (target.y < current.bottom - 1) {
                    next = this.findNextFocus(this.focusIndex + offset);
                    offset += this.stepSize;
                    if (next == null) {
                        if (this.scrollY > height - this.scrollLimit) {
                            this.scrollY -= lineHeight;
                            if (this.scrollY < height - this.scrollLimit) {
                                this.scrollY = height - this.scrollLimit;
                                if (this.scrollY > 0) {
                                    this.scrollY = 0;
                                }
                            }

                            return Math.abs(this.scrollY - oldScrollY);
                        }

                        return 0;
                    }

                    if ((target = next.getLayout()) == null) {
                        break;
                    }

                    if (next.getType() == 132) {
                        target = ((ImageArea) next).bounds;
                    }
                }
            }

            // The next line's node has its top inside the view, so focus can move to it.
            if (target != null && target.y + this.scrollY <= height) {
                int startBottom = target.bottom;
                int maxStep;
                // maxStep is the smaller of the node's height and one line; the loop below stays
                // on the same row while each node's bottom is less than maxStep below the first
                // one's bottom.
                if ((maxStep = target.bottom - target.y) > lineHeight) {
                    maxStep = lineHeight;
                }

                int currentLeft = current.x;
                int distance;
                if ((distance = target.x - currentLeft) < 0) {
                    distance = -distance;
                }

                // 在下一行中找到水平方向最靠近的聚焦点
                Node candidate;
                // Keeps the row node closest to the current node's x and stops once the distance
                // grows. E.g. current x 100 and row nodes at x 0, 80 and 160: distances 100, 20,
                // then 60, so the node at x 80 is chosen.
                do {
                    candidate = next;
                    next = this.findNextFocus(this.focusIndex + offset);
                    offset += this.stepSize;
                    if (next == null) {
                        break;
                    }

                    target = next.getLayout();
                    if (next.getType() == 132) {
                        target = ((ImageArea) next).bounds;
                    }

                    if (target == null) {
                        break;
                    }

                    int newDistance;
                    if ((newDistance = target.x - currentLeft) < 0) {
                        newDistance = -newDistance;
                    }

                    if (distance <= newDistance) {
                        break;
                    }

                    distance = newDistance;
                } while (target.bottom - startBottom < maxStep);

                this.focusNode(candidate);
                // target is the last node examined, which can be the one after the chosen
                // candidate; scrolling one line when it or the current node reaches the bottom
                // edge keeps the new focus in view.
                if (target != null && target.bottom + this.scrollY >= height) {
                    this.scrollY -= lineHeight;
                    if (this.scrollY < height - this.scrollLimit) {
                        this.scrollY = height - this.scrollLimit;
                    }
                } else if (current.bottom + this.scrollY >= height - lineHeight) {
                    this.scrollY -= lineHeight;
                    if (this.scrollY < height - this.scrollLimit) {
                        this.scrollY = height - this.scrollLimit;
                    }
                }
            } else {
                // The next line is still below the view, so the view scrolls two lines without
                // moving focus.
                this.scrollY -= lineHeight << 1;
                if (this.scrollY < height - this.scrollLimit) {
                    this.scrollY = height - this.scrollLimit;
                }
            }

            // Content shorter than the view makes the bottom limit positive, and this clamp holds
            // scrollY at the top.
            if (this.scrollY > 0) {
                this.scrollY = 0;
            }

            if (this.scrollY != oldScrollY) {
                return Math.abs(this.scrollY - oldScrollY);
            }
        }

        return 0;
    }

    /**
     * True at the top of the page: no focus or focus on the first entry, or, when checkFirstLine
     * is set, the focused node starting above the first entry's bottom, with scrollY at 0. With no
     * focusable entries it is true when the content has no height, or when the list is null and
     * the view is at the top.
     */
    private boolean isAtBoundary(boolean checkFirstLine) {
        if (this.focusableNodes != null && this.focusableNodes.size() > 0) {
            Bounds focusedBounds = null;
            if (this.focusedNode != null) {
                focusedBounds = this.focusedNode.getLayout();
            }

            Node first = (Node) this.focusableNodes.elementAt(0);
            Bounds firstBounds = null;
            if (first != null) {
                firstBounds = first.getLayout();
            }

            if ((this.focusedNode == null || this.focusedNode == first
                    || checkFirstLine && firstBounds != null && focusedBounds != null && firstBounds.bottom > focusedBounds.y + 1)
                    && this.scrollY == 0) {
                return true;
            }
        } else {
            if (this.scrollLimit == 0) {
                return true;
            }

            if (this.focusableNodes == null && this.scrollY == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Mirror of scrollForward toward the top. Returns -1 at the boundary, otherwise the negative
     * pixels scrolled, or 0.
     */
    public final int scrollBackward() {
        if (this.isAtBoundary(true)) {
            return -1;
        }

        int lineHeight = Browser.getRenderer().getAscent();
        int oldScrollY = this.scrollY;
        Node prev = this.getPrevNode();
        int offset = this.stepSizeBack;
        if (prev != null) {
            // Type 132 nodes are measured by their own bounds field here as well.
            Bounds current = this.focusedNode.getLayout();
            if (this.focusedNode.getType() == 132) {
                current = ((ImageArea) this.focusedNode).bounds;
            }

            Bounds target;
            if ((target = prev.getLayout()) == null) {
                return 0;
            }

            if (prev.getType() == 132) {
                target = ((ImageArea) prev).bounds;
            }

            // 跳过与当前聚焦节点同一行的节点
            while (target.bottom > current.y + 1) {
                prev = this.findPrevFocus(this.focusIndex - offset);
                offset += this.stepSizeBack;
                if (prev == null) {
                    if (this.scrollY < 0) {
                        this.scrollY += lineHeight;
                        if (this.scrollY > 0) {
                            this.scrollY = 0;
                        }

                        return -Math.abs(this.scrollY - oldScrollY);
                    }

                    return 0;
                }

                target = prev.getLayout();
                if (prev.getType() == 132) {
                    target = ((ImageArea) prev).bounds;
                }

                if (target == null) {
                    return 0;
                }
            }

            // The previous line's node is at least partly inside the view.
            if (target.bottom + this.scrollY > 0) {
                int startBottom = target.bottom;
                int maxStep;
                if ((maxStep = target.bottom - target.y) > lineHeight) {
                    maxStep = lineHeight;
                }

                int currentLeft = current.x;
                int distance;
                if ((distance = target.x - currentLeft) < 0) {
                    distance = -distance;
                }

                // 在上一行中找到水平方向最靠近的聚焦点
                Node candidate;
                // Same closest-x choice as scrollForward, measuring the row by how far each node's
                // bottom sits above the first one's bottom.
                do {
                    candidate = prev;
                    prev = this.findPrevFocus(this.focusIndex - offset);
                    offset += this.stepSizeBack;
                    if (prev == null) {
                        break;
                    }

                    target = prev.getLayout();
                    if (prev.getType() == 132) {
                        target = ((ImageArea) prev).bounds;
                    }

                    if (target == null) {
                        break;
                    }

                    int newDistance;
                    if ((newDistance = target.x - currentLeft) < 0) {
                        newDistance = -newDistance;
                    }

                    if (distance <= newDistance) {
                        break;
                    }

                    distance = newDistance;
                } while (startBottom - target.bottom < maxStep);

                this.focusNode(candidate);
                // Scrolls one line up when the last examined node or the current node touches the
                // top edge, never past zero.
                if (target != null && target.y + this.scrollY < 0 && this.scrollY < 0) {
                    this.scrollY += lineHeight;
                    if (this.scrollY > 0) {
                        this.scrollY = 0;
                    }
                } else if (current.y + this.scrollY < lineHeight && this.scrollY < 0) {
                    this.scrollY += lineHeight;
                    if (this.scrollY > 0) {
                        this.scrollY = 0;
                    }
                }
            } else {
                // The previous line is still above the view, so scroll two lines up without moving
                // focus.
                this.scrollY += lineHeight << 1;
                if (this.scrollY > 0) {
                    this.scrollY = 0;
                }
            }

            if (this.scrollY != oldScrollY) {
                return -Math.abs(this.scrollY - oldScrollY);
            }

            return 0;
        }

        // No previous node: scroll one line up toward zero.
        if (this.scrollY < 0) {
            this.scrollY += lineHeight;
            if (this.scrollY > 0) {
                this.scrollY = 0;
            }

            return -Math.abs(this.scrollY - oldScrollY);
        }

        return 0;
    }

    public final int pageUp() {
        if (this.isAtBoundary(true)) {
            return -1;
        }

        if (this.scrollY == 0) {
            this.focusFirst();
            return 0;
        }

        int lineHeight = Browser.getRenderer().getAscent();
        int height = this.viewHeight;
        int targetScrollY;
        if ((targetScrollY = this.scrollY + height - lineHeight) > 0) {
            targetScrollY = 0;
        }

        Node prev = this.getPrevNode();
        int offset = this.stepSizeBack;
        Node candidate = prev;
        int candidateOffset = offset;
        // Walks back while nodes start below the new top; candidate ends as the topmost node still
        // below it, and focus moves only when an earlier node exists beyond it.
        while (prev != null && prev.getLayout() != null && prev.getLayout().y > -targetScrollY) {
            candidateOffset = offset;
            candidate = prev;
            prev = this.findPrevFocus(this.focusIndex - offset);
            offset += this.stepSizeBack;
        }

        if (prev != null && candidate.getLayout() != null) {
            this.setFocusedNode(candidate, this.focusIndex - candidateOffset);
        }

        // Worked value: with scrollY -1000 this moves 284 pixels and returns -284.
        int oldScrollY = this.scrollY;
        // The target offset is applied and then clamped to the top.
        this.scrollY = targetScrollY;
        if (this.scrollY > 0) {
            this.scrollY = 0;
        }

        if (this.scrollY != oldScrollY) {
            return -Math.abs(this.scrollY - oldScrollY);
        }

        return 0;
    }

    public final int pageDown() {
        if (this.scrollY != this.viewHeight - this.scrollLimit && this.viewHeight < this.scrollLimit) {
            int lineHeight = Browser.getRenderer().getAscent();
            int targetScrollY;
            if ((targetScrollY = this.scrollY - this.viewHeight + lineHeight) < this.viewHeight - this.scrollLimit) {
                targetScrollY = this.viewHeight - this.scrollLimit;
            }

            Node next = this.getNextNode();
            int offset = this.stepSize;
            // Skips nodes without layout and nodes starting at or above the new top, so focus
            // lands on the first node below it.
            while (next != null && (next.getLayout() == null || next.getLayout().y <= -targetScrollY)) {
                next = this.findNextFocus(this.focusIndex + offset);
                offset += this.stepSize;
            }

            if (next != null) {
                this.setFocusedNode(next, this.focusIndex + offset);
            }

            int oldScrollY = this.scrollY;
            this.scrollY = targetScrollY;
            // Clamps to the bottom limit, then to zero for content shorter than the view.
            if (this.scrollY < this.viewHeight - this.scrollLimit) {
                this.scrollY = this.viewHeight - this.scrollLimit;
                if (this.scrollY > 0) {
                    this.scrollY = 0;
                }
            }

            if (this.scrollY != oldScrollY) {
                return Math.abs(this.scrollY - oldScrollY);
            }

            return 0;
        }

        this.focusLast();
        return 0;
    }

    /**
     * Returns -1 when already at the boundary; otherwise focuses the first valid entry and jumps
     * to the top, returning the negative distance.
     */
    public final int scrollToTop() {
        if (this.isAtBoundary(true)) {
            return -1;
        }

        // 把第一个节点设为聚焦点
        this.focusFirst();

        if (this.scrollY != 0) {
            int oldScrollY = this.scrollY;
            this.scrollY = 0;
            if (this.scrollY != oldScrollY) {
                return -Math.abs(this.scrollY - oldScrollY);
            }
        }

        return 0;
    }

    /**
     * Always focuses the last valid entry, then jumps to the bottom limit when the content is at
     * least as tall as the view, returning the positive distance.
     */
    public final int scrollToBottom() {
        this.focusLast();
        if (this.scrollY != this.viewHeight - this.scrollLimit && this.viewHeight <= this.scrollLimit) {
            int oldScrollY = this.scrollY;
            this.scrollY = this.viewHeight - this.scrollLimit;
            if (this.scrollY > 0) {
                this.scrollY = 0;
            }
            if (this.scrollY != oldScrollY) {
                return Math.abs(this.scrollY - oldScrollY);
            }
        }
        return 0;
    }

    /**
     * elementAt throws for an out-of-range index, so callers keep index inside the list.
     */
    private Node getNode(int index) {
        Node node = null;
        if (this.focusableNodes != null) {
            node = (Node) this.focusableNodes.elementAt(index);
        }

        return node;
    }

    /**
     * Mirror of findNextFocus toward the start. E.g. index 5 with entries 4 and 3 under an
     * unselected type 132 ancestor and entry 2 free gives entry 2 and stepSizeBack 3.
     */
    private Node findPrevFocus(int index) {
        this.stepSizeBack = 1;
        if (this.focusableNodes != null && this.focusableNodes.size() != 0) {
            while (true) {
                Node node;
                if (index <= 0) {
                    node = null;
                } else {
                    ImageArea link;
                    // 跳过不可单独聚焦的链接内的节点
                    if ((link = findParentLink(node = this.getNode(index - 1))) != null && !link.selected) {
                        ++this.stepSizeBack;

                        while (index - this.stepSizeBack >= 0
                                && findParentLink(node = (Node) this.focusableNodes.elementAt(index - this.stepSizeBack)) != null) {
                            ++this.stepSizeBack;
                        }

                        // Reaching -1 means the skip ran past entry 0, so there is no earlier
                        // node.
                        if (index - this.stepSizeBack == -1) {
                            node = null;
                        }
                    }
                }

                // As in findNextFocus, an invalid node restarts one position earlier and null ends
                // the loop.
                if (!isInvalidNode(node)) {
                    return node;
                }

                --index;
            }
        }
        return null;
    }

    /**
     * Ignores a null node or negative index and does not check that index is the node's position.
     * An invalid node still takes focus but is not marked checked.
     */
    private void setFocusedNode(Node node, int index) {
        if (node != null && index >= 0) {
            if (this.focusedNode != null) {
                this.focusedNode.setChecked(false);
            }

            this.focusedNode = node;
            this.focusIndex = index;
            if (this.focusedNode.isValid()) {
                this.focusedNode.setChecked(true);
            }
        }
    }

    /**
     * Stops at the first valid entry; when none is valid it stops on the last entry and focuses it
     * anyway. E.g. three invalid entries end at index 2.
     */
    private void focusFirst() {
        if (this.focusableNodes != null && this.focusableNodes.size() != 0) {
            int index = -1;
            Node node;

            do {
                ++index;
            } while (isInvalidNode(node = (Node) this.focusableNodes.elementAt(index)) && index < this.focusableNodes.size() - 1);

            this.setFocusedNode(node, index);
        }
    }

    /**
     * Searches from the end; when none is valid it settles on entry 0.
     */
    private void focusLast() {
        if (this.focusableNodes != null && this.focusableNodes.size() != 0) {
            int index = this.focusableNodes.size();
            Node node;

            do {
                --index;
            } while (isInvalidNode(node = (Node) this.focusableNodes.elementAt(index)) && index > 0);

            this.setFocusedNode(node, index);
        }
    }

    /**
     * Without a focused node there is nothing to step from, so null is returned.
     */
    private Node getPrevNode() {
        Node node = null;
        if (this.focusedNode != null) {
            node = this.findPrevFocus(this.focusIndex);
        }

        return node;
    }

    /**
     * Single step in list order, ignoring line grouping: focus moves to the next node if its top
     * is at least one line above the bottom edge, otherwise the view scrolls one line. No boundary
     * check is made first.
     */
    public final int moveFocusDown() {
        int lineHeight = Browser.getRenderer().getAscent();
        int height = this.viewHeight;
        int oldScrollY = this.scrollY;
        Node next;
        if ((next = this.getNextNode()) == null) {
            if (this.scrollY > height - this.scrollLimit) {
                this.scrollY -= lineHeight;
                if (this.scrollY < height - this.scrollLimit) {
                    this.scrollY = height - this.scrollLimit;
                    if (this.scrollY > 0) {
                        this.scrollY = 0;
                    }
                }

                return Math.abs(this.scrollY - oldScrollY);
            }
        } else {
            Bounds nextBounds;
            if ((nextBounds = next.getLayout()) == null) {
                return 0;
            }

            if (nextBounds.y + this.scrollY <= height - lineHeight) {
                this.focusNode(next);
            } else {
                // 下一个节点不在当前屏幕内，往下移动一行
                this.scrollY -= lineHeight;
                if (this.scrollY < height - this.scrollLimit) {
                    this.scrollY = height - this.scrollLimit;
                }
            }

            if (this.scrollY > 0) {
                this.scrollY = 0;
            }

            if (this.scrollY != oldScrollY) {
                return Math.abs(this.scrollY - oldScrollY);
            }
        }

        return 0;
    }

    /**
     * Uses isAtBoundary(false), so only no focus or focus on the first entry at scroll 0 counts as
     * the top.
     */
    public final int moveFocusUp() {
        if (this.isAtBoundary(false)) {
            return -1;
        }

        int lineHeight = Browser.getRenderer().getAscent();
        int oldScrollY = this.scrollY;
        Node prev;
        if ((prev = this.getPrevNode()) == null) {
            if (this.scrollY < 0) {
                this.scrollY += lineHeight;
                if (this.scrollY > 0) {
                    this.scrollY = 0;
                }

                return -Math.abs(this.scrollY - oldScrollY);
            }
        } else {
            Bounds current = this.focusedNode.getLayout();
            Bounds prevBounds;
            if ((prevBounds = prev.getLayout()) == null) {
                return 0;
            }

            // The previous node is at least partly visible, so it takes focus, and the view
            // scrolls one line if it or the current node touches the top.
            if (prevBounds.bottom + this.scrollY > 0) {
                this.focusNode(prev);
                if (prevBounds != null && prevBounds.y + this.scrollY < 0 && this.scrollY < 0) {
                    this.scrollY += lineHeight;
                    if (this.scrollY > 0) {
                        this.scrollY = 0;
                    }
                } else if (current.y + this.scrollY < lineHeight && this.scrollY < 0) {
                    this.scrollY += lineHeight;
                    if (this.scrollY > 0) {
                        this.scrollY = 0;
                    }
                }
            } else if (this.scrollY < 0) {
                this.scrollY += lineHeight;
                if (this.scrollY > 0) {
                    this.scrollY = 0;
                }
            }

            if (this.scrollY != oldScrollY) {
                return -Math.abs(this.scrollY - oldScrollY);
            }
        }

        return 0;
    }

    /**
     * Puts the node's top at the view's top unless that would pass the bottom limit, then focuses
     * it. Returns old minus new scrollY, positive when moving down: top 400, height 300, limit
     * 1000 gives scrollY -400; top 800 gives the limit, -700.
     */
    public final int scrollToNode(int index) {
        if (index >= 0 && this.focusableNodes != null && this.focusableNodes.size() != 0 && index < this.focusableNodes.size()) {
            Node node;
            int top = (node = (Node) this.focusableNodes.elementAt(index)).getLayout().y;
            int oldScrollY = this.scrollY;
            if (this.scrollLimit > top + this.viewHeight) {
                this.scrollY = -top;
            } else {
                this.scrollY = this.viewHeight - this.scrollLimit;
            }

            if (this.scrollY > 0) {
                this.scrollY = 0;
            }

            int distance = oldScrollY - this.scrollY;
            this.setFocusedNode(node, index);
            return distance;
        }

        return 0;
    }

    /**
     * Screen coordinates become content coordinates by subtracting the scroll offsets; the first
     * hit in list order wins, skipping invalid nodes and nodes under an unselected type 132
     * ancestor. Returns true only when a valid node takes focus; with no hit the focus is
     * unchanged.
     */
    public final boolean focusAt(int x, int y) {
        if (this.focusableNodes != null && this.focusableNodes.size() > 0) {
            int localX = x - this.scrollX;
            int localY = y - this.scrollY;
            Node hit = null;
            if (this.focusableNodes != null && this.focusableNodes.size() > 0) {
                for (int index = 0; index < this.focusableNodes.size(); ++index) {
                    Node node;
                    ImageArea link;
                    if ((node = this.getNode(index)) != null && !isInvalidNode(node)
                            && ((link = findParentLink(node)) == null || link.selected) && node.hitTest(localX, localY)) {
                        hit = node;
                        break;
                    }
                }
            }

            return this.focusNode(hit);
        }

        return false;
    }

    /**
     * Finds the node's position with indexOf; nodes not in the list are ignored. An invalid node
     * still becomes focused but is not checked and the result is false.
     */
    private boolean focusNode(Node node) {
        int index = -1;
        if (node != null && this.focusableNodes != null) {
            index = this.focusableNodes.indexOf(node);
        }

        if (node != null && index >= 0) {
            if (this.focusedNode != null) {
                this.focusedNode.setChecked(false);
            }

            this.focusedNode = node;
            this.focusIndex = index;
            if (this.focusedNode.isValid()) {
                this.focusedNode.setChecked(true);
                return true;
            }

            return false;
        }

        return false;
    }

    /**
     * False before the first updateMatches call creates the list.
     */
    public final boolean isMatched(Node node) {
        if (this.matches != null) {
            return this.matches.indexOf(node) != -1;
        }
        return false;
    }

    public final Node getFirstMatch() {
        Node node = null;
        if (this.matches != null && this.matches.size() > 0) {
            node = (Node) this.matches.elementAt(0);
        }

        return node;
    }

    public final Node getRootNode() {
        return this.rootNode;
    }

    /**
     * Empties and nulls the index vectors and clears the tree. Scroll offsets, focusIndex,
     * cachedBytes and the listener are not touched.
     */
    public final void dispose() {
        if (this.forms != null) {
            this.forms.removeAllElements();
            this.forms = null;
        }

        if (this.focusableNodes != null) {
            this.focusableNodes.removeAllElements();
            this.focusableNodes = null;
        }

        if (this.inputs != null) {
            this.inputs.clear();
            this.inputs = null;
        }

        if (this.anchors != null) {
            this.anchors.removeAllElements();
            this.anchors = null;
        }

        if (this.imageUrls != null) {
            this.imageUrls.removeAllElements();
            this.imageUrls = null;
        }

        this.matches = null;
        if (this.rootNode != null) {
            TreeStore.clearTree(this.rootNode);
            this.rootNode = null;
        }

        this.rootNode = null;
        this.startNode = null;
        this.pageData = null;
        this.dirty = false;
    }

    /**
     * Calls releaseImages on every type 568 or -568 node in the subtree, leaving the tree itself
     * in place.
     */
    private void releaseNodes(Node node) {
        if (node != null) {
            if (node.getType() == -568 || node.getType() == 568) {
                ((ImageNode) node).releaseImages();
            }

            for (Node child = node.firstChild; child != null; child = child.nextSibling) {
                this.releaseNodes(child);
            }
        }
    }

    public final void releaseAll() {
        this.releaseNodes(this.rootNode);
    }

    /**
     * Writes scrollX, scrollY, focusIndex, scrollLimit and autoLoad, a flag plus name, host,
     * value, path and two version ints for page info, then the length and bytes of the serialized
     * tree, then the image address count and strings. Null info strings are replaced in place
     * because writeUTF rejects null. Any IOException returns null.
     */
    public final byte[] toStreamBytes() {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);

        try {
            dataStream.writeInt(this.scrollX);
            dataStream.writeInt(this.scrollY);
            dataStream.writeInt(this.focusIndex);
            dataStream.writeInt(this.scrollLimit);
            dataStream.writeBoolean(this.autoLoad);
            if (this.pageInfo != null) {
                dataStream.writeBoolean(true);
                ServerConfig info = this.pageInfo;
                if (info.name == null) {
                    info.name = "";
                }

                if (info.host == null) {
                    info.host = "";
                }

                if (info.value == null) {
                    info.value = "";
                }

                if (info.path == null) {
                    info.path = "UTF-8";
                }

                dataStream.writeUTF(info.name);
                dataStream.writeUTF(info.host);
                dataStream.writeUTF(info.value);
                dataStream.writeUTF(info.path);
                dataStream.writeInt(info.minVersion);
                dataStream.writeInt(info.maxVersion);
                this.pageInfo = null;
            } else {
                dataStream.writeBoolean(false);
            }

            // Serializing here also drops the tree from the view.
            if (this.cachedBytes == null) {
                this.serialize();
            }

            if (this.cachedBytes != null) {
                dataStream.writeInt(this.cachedBytes.length);
                dataStream.write(this.cachedBytes, 0, this.cachedBytes.length);
                // Page info, cached bytes and image addresses are all released once written, so
                // the stream holds the only copy.
                this.cachedBytes = null;
            } else {
                dataStream.writeInt(0);
            }

            Enumeration urls = this.imageUrls.elements();
            dataStream.writeInt(this.imageUrls.size());

            while (urls.hasMoreElements()) {
                String url;
                if ((url = (String) urls.nextElement()) != null) {
                    dataStream.writeUTF(url);
                }
            }

            this.imageUrls.removeAllElements();
            this.imageUrls = null;
            return byteStream.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads back the layout written by toStreamBytes. The tree bytes are stored with serialized
     * set but not rebuilt, so deserialize must be called afterwards. Encoding and currentUrl come
     * from the stored page info. An IOException stops reading and keeps the fields read so far.
     */
    public final void fromStreamBytes(byte[] data) {
        if (data != null) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);

            try {
                this.scrollX = dataStream.readInt();
                this.scrollY = dataStream.readInt();
                this.focusIndex = dataStream.readInt();
                this.scrollLimit = dataStream.readInt();
                this.autoLoad = dataStream.readBoolean();
                if (dataStream.readBoolean()) {
                    this.pageInfo = new ServerConfig();
                    ServerConfig info = this.pageInfo;
                    info.name = dataStream.readUTF();
                    info.host = dataStream.readUTF();
                    info.value = dataStream.readUTF();
                    info.path = dataStream.readUTF();
                    info.minVersion = dataStream.readInt();
                    info.maxVersion = dataStream.readInt();
                    this.encoding = this.pageInfo.path;
                    this.currentUrl = this.pageInfo.value;
                }

                int length;
                if ((length = dataStream.readInt()) > 0) {
                    this.cachedBytes = new byte[length];
                    dataStream.read(this.cachedBytes, 0, length);
                    this.serialized = true;
                }

                int count = dataStream.readInt();

                for (int index = 0; index < count; ++index) {
                    String url = dataStream.readUTF();
                    // Appends to imageUrls, which exists on a newly constructed view.
                    this.imageUrls.addElement(url);
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Fills both fields only when getLoginFields found a user field and a password field;
     * otherwise nothing is changed and false is returned.
     */
    public final boolean fillLoginFields(String userName, String password) {
        InputField[] fields;
        if ((fields = this.getLoginFields())[0] != null && fields[1] != null) {
            fields[0].setInput(userName);
            fields[1].setInput(password);
            // The password field is forced to input type 5 and marked readOnly, so editing it
            // starts from an empty box and the stored password is not shown.
            fields[1].inputType = 5;
            fields[1].readOnly = true;
            return true;
        }
        return false;
    }

    /**
     * The array is cached even with empty slots, so the search runs once until clearCaches clears
     * it. Inputs of type -730 are scanned in order: type 5 counts as a password, type 9 counts
     * when its name or label looks like one, and other type 9 inputs become the user field, so the
     * user field is the last such input before the password.
     */
    public final InputField[] getLoginFields() {
        if (this.loginFields != null) {
            return this.loginFields; // 如果已经获取字段，就不再获取了
        }

        this.loginFields = new InputField[2];
        InputField userField = null;
        boolean found = false;

        // 遍历所有input，找到密码字段
        int count = this.inputs.size();
        for (int index = 0; index < count; ++index) {
            Node node;
            switch ((node = this.inputs.get(index)).getType()) {
                case -730: {
                    InputField input;
                    switch ((input = (InputField) node).inputType) {
                        // isPasswordInput always returns true for type 5, so any type 5 input ends
                        // the scan.
                        case 5:
                            if (this.isPasswordInput(input)) {
                                this.loginFields[1] = input;
                                found = true;
                            }
                            break;
                        case 9:
                            if (this.isPasswordInput(input)) {
                                this.loginFields[1] = input;
                                found = true;
                                break;
                            }
                            userField = input;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }

            if (found) {
                break; // 当密码字段查找完成，则退出查找
            }
        }

        if (found) {
            this.loginFields[0] = userField; // 用户名输入框
        } else if (this.autoLoad) {
            int size = this.scripts.size();

            for (int index = 0; index < size; ++index) {
                Node script;
                String[] parts;
                String fieldName;
                // Scripts with no parsed parts or a null first part are skipped.
                if (isPasswordName((script = (Node) this.scripts.elementAt(index)).text)
                        && (fieldName = (parts = ContentSniffer.parseParts(CodecUtils.bytesToString(script.data[0]))) == null ? null : parts[0]) != null) {
                    int inputCount = this.inputs.size();

                    for (int inputIndex = 0; inputIndex < inputCount; ++inputIndex) {
                        Node node;
                        if ((node = this.inputs.get(inputIndex)).getType() == -730) {
                            if (fieldName.equals(node.text)) {
                                this.loginFields[1] = (InputField) node;
                                found = true;
                                break;
                            }

                            InputField input;
                            // Type 9 inputs met before the named one become the user field.
                            if ((input = (InputField) node).inputType == 9) {
                                userField = input;
                            }
                        }
                    }
                }

                if (found) {
                    this.loginFields[0] = userField;
                }
            }
        }

        return this.loginFields;
    }

    /**
     * Type 9 inputs count only when their text or label passes isPasswordName.
     */
    private boolean isPasswordInput(InputField input) {
        if (input.inputType == 5) {
            return true;
        }
        if (input.inputType == 9) {
            if (isPasswordName(input.text)) {
                return true;
            }

            if (isPasswordName(input.label)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Lower-cases the name and accepts endings of password, pwd or passwd, or exactly p or pass.
     * E.g. userPwd passes and passport fails; null fails.
     */
    private static boolean isPasswordName(String name) {
        if (name == null) {
            return false;
        }
        String lower;
        if (!(lower = name.toLowerCase()).endsWith("password") && !lower.endsWith("pwd") && !lower.endsWith("passwd")
                && !lower.equals("p") && !lower.equals("pass")) {
            return false;
        }
        return true;
    }

    /**
     * Unchecks every type 6 input on the page whose text equals the selected one's ignoring case,
     * across all forms, then checks the selected one. A selected input with null text unchecks
     * nothing.
     */
    public final void selectRadioButton(InputField selected) {
        int count = this.inputs.size();

        for (int index = 0; index < count; ++index) {
            Node node;
            if ((node = this.inputs.get(index)).getType() == -730) {
                InputField input;
                switch ((input = (InputField) node).inputType) {
                    case 6:
                        // 取消同组的其它单选按钮
                        if (input.text != null && input.text.equalsIgnoreCase(selected.text)) {
                            input.checked = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        selected.checked = true;
    }

    /**
     * Overlap test between the node's bounds and the view rectangle in content coordinates,
     * starting at minus scrollX and minus scrollY; strict comparisons mean a node only touching an
     * edge is not visible.
     */
    public final boolean isVisible(Node node) {
        if (node == null) {
            return false;
        }
        Bounds nodeBounds = node.getLayout();
        int top = -this.scrollY;
        int bottom = top + this.viewHeight;
        return nodeBounds.y < bottom && nodeBounds.bottom > top
                && nodeBounds.x < -this.scrollX + this.viewWidth && nodeBounds.right > -this.scrollX;
    }

    /**
     * False only when the view's bottom sits exactly on the content height.
     */
    public final boolean canScrollDown() {
        return -this.scrollY + this.viewHeight != this.scrollLimit;
    }

    /**
     * Any offset from the top, which scrollY keeps at or below zero, means the view can move up.
     */
    public final boolean canScrollUp() {
        return this.scrollY != 0;
    }

    /**
     * The erased generic cast lets any Throwable, checked ones included, leave a method that
     * declares none; the RuntimeException return type lets callers write throw in front of the
     * call, though nothing is ever returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
