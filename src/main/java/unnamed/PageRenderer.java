/*
 * Renders a page's node tree for a MIDP screen in two layers: an off-screen ScrollBuffer that is
 * repainted band by band and then blitted, and direct passes over it for the open select popup,
 * the focused node and any text selection. paintPage drives each frame: it fetches the shared
 * Renderer, fills every pending buffer band through the recursive paintNode, copies the buffer to
 * the screen, then paints the overlays. paintNode picks a painter by node type code. Each painter
 * maps layout coordinates with toScreenY and isNodeVisible, which follow the buffer in the
 * buffered pass and raw page coordinates in the direct passes. Selection endpoints read once per
 * frame in paintPage reach the two text painters and the caret drawers through fields.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State here is set by paintPage and read by the private painters, so painter and the sel* fields
 * hold meaningful values only once a paintPage call has begun; before the first one, painter is
 * null.
 */
public class PageRenderer {

    /**
     * Created in the constructor and never reassigned in this class; setSize keeps its bounds in
     * step with viewWidth and viewHeight.
     */
    private ScrollBuffer buffer;
    /**
     * Filled lazily by getPlaceholderImage and kept for all later frames.
     */
    private Image placeholderImage;

    /**
     * Visible area size, also used in scroll to decide whether buffered rows can be reused and by
     * the caret labels to stay within the right edge.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * The view's listener, captured once per frame; when it is null, selectionMode is -1 for that
     * frame.
     */
    private TextCursor selection;
    /**
     * -1 means no selection pass. 1 turns on singleSelection and the translucent fill; any other
     * value keeps the carets in paintTextLines but skips the fill.
     */
    private int selectionMode = -1;
    /**
     * Positions of the selection's anchor and current nodes in selection.items, swapped in
     * paintPage so that selStartIndex is never after selEndIndex; the text painters skip items
     * outside this range.
     */
    int selStartIndex;
    int selEndIndex;
    /**
     * Endpoint node, character offset and wrapped-line index. Offsets count from the start of that
     * wrapped line when the node has line areas, and from the start of its whole text otherwise.
     */
    private Node selStartNode;
    private int selStartOffset;
    private int selStartLine;
    private Node selEndNode;
    private int selEndOffset;
    private int selEndLine;
    /**
     * Reset by every paintPage and set again only when that frame's selection mode is 1; paintNode
     * then paints nothing but text node types.
     */
    private boolean singleSelection;
    /**
     * Fetched again from Browser at the start of every paintPage.
     */
    private Renderer painter;
    /**
     * Cleared before each buffered band is painted.
     */
    boolean dirty = false;

    /**
     * Forwards directly to paintPage.
     */
    public void paint(Graphics g, PageView pageView) {
        paintPage(g, pageView);
    }

    /**
     * A jump at least as tall as the view leaves no reusable rows, so the whole buffer is reset
     * and repainted on the next frame instead of shifted. With viewHeight 320, a delta of -320
     * resets the buffer, while a delta of 100 shifts it.
     */
    public void scroll(int delta) {
        if (Math.abs(delta) >= viewHeight) {
            reset();
            return;
        }
        if (buffer != null) {
            buffer.scroll(delta);
        }
    }

    /**
     * An unchanged size returns early so the buffer is not re-bounded for nothing; otherwise the
     * buffer gets the new size before the fields do.
     */
    public void setSize(int width, int height) {
        if (width == viewWidth && height == viewHeight) {
            return;
        }
        if (buffer != null) {
            buffer.setBounds(0, 0, width, height);
        }
        viewWidth = width;
        viewHeight = height;
    }

    public ScrollBuffer getBuffer() {
        return buffer;
    }

    /**
     * Snapshots a buffer region and flattens it row after row into four bytes per pixel in A, R,
     * G, B order; returns null when the buffer yields no image.
     */
    public byte[] captureArgb() {
        Image image = buffer.snapshotRegion(0, 0, 53, 53, 53, 53);
        if (image == null) {
            return null;
        }

        int captureWidth = image.getWidth();
        int captureHeight = image.getHeight();
        // w * h << 2 parses as (w * h) * 4 because multiplication binds tighter than shift, so a
        // 10x2 capture needs 80 bytes.
        byte[] result = new byte[captureWidth * captureHeight << 2];
        int pixelIndex = 0;
        Image pageImage = image;
        int workingHeight = captureHeight;
        int workingWidth = captureWidth;
        // Only one row of ARGB ints is held at a time instead of the whole image.
        int rowBuffer[] = new int[workingWidth];

        for (int row = 0; row < workingHeight; row++) {
            // Reads row `row` into rowBuffer, with scanlength equal to the width and a height of
            // one row.
            pageImage.getRGB(rowBuffer, 0, workingWidth, 0, row, workingWidth, 1);
            for (int col = 0; col < rowBuffer.length; col++) {
                int pixel = rowBuffer[col];
                // The arithmetic shift sign-extends, but the byte cast below keeps only the low
                // eight bits, so alpha survives intact; pixel 0xFF102030 becomes the bytes FF, 10,
                // 20, 30.
                int a = pixel >> 24;
                int r = pixel >> 16 & 0xFF;
                int g = pixel >> 8 & 0xFF;
                int b = pixel & 0xFF;
                result[pixelIndex++] = (byte) a;
                result[pixelIndex++] = (byte) r;
                result[pixelIndex++] = (byte) g;
                result[pixelIndex++] = (byte) b;
            }
        }

        return result;
    }

    /**
     * At construction viewWidth and viewHeight are still 0, so the buffer has no area until
     * setSize supplies real dimensions.
     */
    public PageRenderer() {
        buffer = new ScrollBuffer();
        buffer.setBounds(0, 0, viewWidth, viewHeight);
    }

    /**
     * Paints one frame in a fixed order: buffered content, then the select popup, then either the
     * selection pass or the focus overlay. The caller's clip is restored at the end.
     */
    public void paintPage(Graphics g, PageView view) {
        // Cleared every frame and set again below only if this frame's selection mode is 1.
        singleSelection = false;
        painter = Browser.getRenderer();
        // With nothing laid out, a busy buffer is reset and one empty frame is painted, so old
        // page content is not left on screen.
        if (view == null || view.getRootNode() == null || view.getRootNode().getLayout() == null) {

            if (buffer.isBusy()) {
                buffer.reset();
                buffer.beginFrame();
                buffer.paint(g);
            }

            return;
        }

        // The caller's clip is saved here and restored at the end, because clipRect below can only
        // shrink it.
        int prevClipX = g.getClipX();
        int prevClipY = g.getClipY();
        int prevClipW = g.getClipWidth();
        int prevClipH = g.getClipHeight();

        g.clipRect(0, 0, viewWidth, viewHeight);

        // The renderer's lineHeight value is what is passed to the buffer as its background color.
        int backgroundColor = painter.lineHeight();

        buffer.setBackgroundColor(backgroundColor);

        // offsetY and limitY give the page-space range handed down through paintNode; the
        // recursion passes them along unchanged.
        int offsetY = -view.scrollY;
        int limitY = offsetY + view.viewHeight;

        // A pending fit-to-width request is consumed once and discards every buffered band, so the
        // loop below repaints the whole view.
        if (view.fitToWidth) {
            view.fitToWidth = false;
            reset();
        }

        // repaint every band of the off-screen buffer that is still pending
        while (buffer.hasPendingOffsets()) {
            dirty = false;
            // beginFrame hands back a Graphics for the next pending band. Each band gets the
            // renderer's font and style color before the tree is walked with selectionActive
            // false, so every node maps through the buffer.
            Graphics bufferGfx = buffer.beginFrame();
            bufferGfx.setFont(painter.getFont());
            bufferGfx.setColor(painter.getStyle());
            paintNode(view, bufferGfx, view.getRootNode(), offsetY, limitY, false);
            buffer.endFrame();
        }
        // Copies the finished buffer onto the screen Graphics.
        buffer.paint(g);

        // The select popup is drawn over the buffer only when the view's zoom level is 102.
        if (view.zoomLevel == 102) {
            paintListOverlay(view, g);
        }

        selection = view.listener;

        if (selection != null) {
            selectionMode = selection.mode;
        } else {
            selectionMode = -1;
        }

        // In mode 1, paintNode is limited to text types for the selection pass below.
        if (selectionMode != -1) {

            if (selectionMode == 1) {
                singleSelection = true;
            }

            // Anchor is where the selection began and current is where it is now; either can come
            // first in the document. For example, on the same node and line, anchor offset 8 with
            // current offset 3 is swapped so the range runs 3 to 8.
            selStartNode = selection.anchor;
            selStartOffset = selection.anchorOffset;
            selStartLine = selection.anchorLine;

            selEndNode = selection.current;
            selEndOffset = selection.offset;
            selEndLine = selection.line;

            Vector nodes = selection.items;
            selStartIndex = nodes.indexOf(selection.anchor);
            selEndIndex = nodes.indexOf(selection.current);

            // keep the start of the selection before its end
            if (selStartIndex > selEndIndex
                    || selStartIndex == selEndIndex && (selStartOffset > selEndOffset && selStartLine == selEndLine || selStartLine > selEndLine)) {
                int tempIndex = selStartIndex;
                selStartIndex = selEndIndex;
                selEndIndex = tempIndex;
                Node tempNode = selStartNode;
                selStartNode = selEndNode;
                selEndNode = tempNode;
                int tempOffset = selStartOffset;
                selStartOffset = selEndOffset;
                selEndOffset = tempOffset;
                int tempLine = selStartLine;
                selStartLine = selEndLine;
                selEndLine = tempLine;
            }

            // The Graphics is shifted by scrollY, so page-space y values, which toScreenY returns
            // unchanged in this pass, land on the same rows as the buffered copy; the shift is
            // undone right after.
            if (view != null) {
                int translateY = view.scrollY;
                int selOffsetY = -view.scrollY;
                int selLimitY = selOffsetY + view.viewHeight;
                g.translate(0, translateY);
                paintNode(view, g, view.getRootNode(), selOffsetY, selLimitY, true);
                g.translate(0, -translateY);
            }

        } else {
            // Without a selection, the focused node is painted on top of the buffer instead.
            paintOverlay(view, g);
        }

        g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
    }

    /**
     * Recursively paints a node and its subtree. It returns early for the view's start node, for
     * nodes without layout and for hidden styles. A node that is off-screen is asked to refresh
     * instead, and neither it nor its children are painted.
     */
    private void paintNode(PageView view, Graphics g, Node node, int offsetY, int limitY, boolean selectionActive) {
        Node stopAt = view.getStartNode();
        if (stopAt != null && node == stopAt) {
            return;
        }
        Bounds bounds = node.getLayout();

        if (bounds == null) {
            return;
        }

        CssStyle style;
        // With auto-load off, the node's shared style is used (and may be mutated below) when
        // present. Otherwise, and always with auto-load on, a fresh default style is built on
        // every call, with the renderer's font size and font style 0.
        if (!view.getAutoLoad()) {
            if ((style = node.shared) == null) {
                style = new CssStyle();
                style.textStyle = new CodeInfo();
                style.style.fontSize = painter.getFontSize();
                style.style.fontStyle = 0;
            }
        } else {
            style = new CssStyle();
            style.textStyle = new CodeInfo();
            style.textStyle.reset();
            style.style.fontStyle = 0;
            style.style.fontSize = painter.getFontSize();
        }

        int type = node.getType();

        // hidden equal to 1 skips the node and its whole subtree.
        if (style.hidden == 1) {
            return;
        }

        boolean paintChildren = true;
        boolean nodeVisible;
        // In the buffered pass visibility is tested against the current band; in the direct passes
        // the view decides.
        if (nodeVisible = isNodeVisible(view, node, selectionActive)) {
            int originalColor = g.getColor();

            int bg = -1;
            if (style.textStyle != null) {
                bg = style.textStyle.color;
            }

            // The style's background color is filled only outside any selection, when the renderer
            // is not enabled, and for node types other than the listed codes; none of those listed
            // types gets this fill.
            if (bg != -1 && !painter.isEnabled() && node.getType() != 132 && node.getType() != -730
                    && node.getType() != 246 && node.getType() != -246 && node.getType() != -576
                    && node.getType() != -456 && node.getType() != 196 && node.getType() != 17
                    && node.getType() != -464 && node.getType() != 425 && node.getType() != 69
                    && node.getType() != 765 && node.getType() != -67 && node.getType() != 67
                    && selectionMode == -1) {
                g.setColor(bg);
                // Width and height come straight from the layout; x adds the horizontal scroll and
                // y goes through toScreenY, like the other painters.
                g.fillRect(bounds.x + view.scrollX, toScreenY(view, bounds.y, selectionActive), bounds.right - bounds.x, bounds.bottom - bounds.y);
            }

            g.setColor(originalColor);

            // During a mode-1 selection only the text types -464, 196 and 83 are painted. Every
            // other node draws nothing, but its children are still visited.
            if (singleSelection) {

                if (type == -464 || type == 196 || type == 83) {
                    paintNodeByMode(view, g, node, style, selectionActive);
                }

            } else {
                switch (type) {
                    case -730:
                        paintInputField(view, g, (InputField) node, style, selectionActive);
                        break;

                    case -568:
                    case 568:
                        paintImageNode(view, g, (ImageNode) node, style, selectionActive);
                        break;

                    case -464:
                    case 83:
                    case 196:
                        paintNodeByMode(view, g, node, style, selectionActive);
                        break;

                    // This case and the later size and italic cases paint nothing themselves; they
                    // only adjust the style object. When it is the node's shared style, the change
                    // stays on that node for later frames.
                    case -266:
                    case 266:
                    case 281:
                        style.style.setBold((short) 100);
                        break;

                    case -220:
                    case 220:
                        style.style.setSize(8, (short) 100);
                        break;

                    // A select box draws only its current choice, and its option children are not
                    // walked here; the open list is drawn by paintListOverlay.
                    case -111:
                    case 111:
                        paintSelect(view, g, (TextItem) node, style, selectionActive);
                        paintChildren = false;
                        break;

                    // Type 132 paints its own children in paintInputNode when selected, so the
                    // generic walk is turned off.
                    case 132:
                        paintInputNode(view, g, (ImageArea) node, style, offsetY, limitY, selectionActive);
                        paintChildren = false;
                        break;

                    case 138:
                    case 212:
                    case 217:
                        style.style.setBold((short) 100);
                        style.style.setSize(16, (short) 100);
                        break;

                    case 187:
                    case 192:
                        style.style.setBold((short) 100);
                        style.style.setSize(8, (short) 100);
                        break;

                    case 197:
                    case 202:
                        style.style.setBold((short) 100);
                        style.style.setSize(0, (short) 100);
                        break;

                    case 207:
                        paintRule(view, g, node);
                        break;

                    case 227:
                        paintTextNode(view, g, (ImageMap) node, style);
                        break;

                    case 493:
                        paintTextArea(view, g, (FormField) node, style, selectionActive);
                        break;

                    case 661:
                        style.style.setItalic((short) 100);
                        break;

                    case 1000:
                        paintSpeedDialNode(view, g, node, selectionActive);
                        break;

                    default:
                        break;
                }
            }

            // Children receive the same range and pass flag. paintChildren is false only for types
            // 111, -111 and 132.
            if (paintChildren) {

                for (Node child = node.firstChild; child != null; child = child.nextSibling) {
                    paintNode(view, g, child, offsetY, limitY, selectionActive);
                }

                return;
            }

        } else {
            // An invisible node is refreshed, and its children are not visited.
            node.refresh();
        }
    }

    /**
     * Draws a form input according to the code of its kind string; a "hidden" kind draws nothing.
     * Most kind codes return after drawing their own widget, while other or missing kinds fall
     * through to the generic text box at the end.
     */
    private void paintInputField(PageView view, Graphics g, InputField field, CssStyle style, boolean selectionActive) {

        if (g == null || field == null) {
            throw new NullPointerException();
        }

        if (field.kind != null && field.kind.equalsIgnoreCase("hidden")) {
            return;
        }

        g.setColor(style.color);
        Font font = Font.getFont(0, style.style.fontStyle, style.style.fontSize);
        g.setFont(font);

        // box holds screen coordinates: x and right include scrollX, while y and bottom go through
        // toScreenY.
        Bounds box = new Bounds();
        box.x = field.getLayout().x + view.scrollX;
        box.right = field.getLayout().right + view.scrollX;
        box.y = toScreenY(view, field.getLayout().y, selectionActive);

        // A box too short for its font plus 4 px of padding is grown. A 10 px tall layout with a
        // 14 px font gets bottom = y + default font height + 4, while a taller box keeps its own
        // mapped bottom.
        if (field.getLayout().bottom - field.getLayout().y < font.getHeight() + 4) {
            box.bottom = box.y + Font.getDefaultFont().getHeight() + 4;
        } else {
            box.bottom = toScreenY(view, field.getLayout().bottom, selectionActive);
        }

        // Keeps the right edge two pixels inside the view.
        if (box.right >= view.viewWidth) {
            box.right = view.viewWidth - 2;
        }

        if (field.kind != null) {
            int typeCode = TagCodes.codeOf(field.kind);
            switch (typeCode) {
                case 71:
                case 321:
                    // The highlight applies only when the field is checked, the pass is direct and
                    // the renderer reports visible. Kinds 71 and 321 draw a label inset 4 px on
                    // each side and pushed down by one line spacing.
                    painter.paintLabel(field.isChecked() && selectionActive && painter.isVisible(), box.x + 4, box.y + painter.getLineSpacing(),
                            box.right - box.x - 8, box.bottom - box.y - painter.getLineSpacing(), field.value, g);
                    return;

                case 160:
                    // A null value becomes empty text, and the default value is set to empty along
                    // with it.
                    if (field.value == null) {
                        field.value = "";
                        field.defaultValue = "";
                    }
                    painter.paintTitle(field.isChecked() && selectionActive && painter.isVisible(), box.x + 2, box.y + 2, box.right - box.x - 4,
                            box.bottom - box.y - 4, field.value, g);
                    if (field.isChecked() && selectionActive && painter.isVisible()) {
                        painter.paintBox(box.x + 2, box.y + 2, box.right - box.x - 4, box.bottom - box.y - 4, g);
                    }
                    return;

                case 226:
                case 489: {
                    // Kind 489 also gets a full-width border band, but only in the buffered pass.
                    if (typeCode == 489 && !selectionActive) {
                        painter.paintBorder(0, box.y, view.viewWidth, box.bottom - box.y, g);
                    }
                    if (field.form != null && field.value != null) {
                        field.value.trim().length();
                    }
                    // The box shrinks by 2 px at the top, 4 at the right and 7 at the bottom
                    // before the icon and label are placed.
                    box.y += 2;
                    box.right -= 4;
                    box.bottom -= 7;
                    field.image = painter.loadScaledImage(field.kind, false);
                    Image icon = field.image;
                    String label = painter.formatText(field.kind);
                    // Only the kind strings "mttsearch" and "mtturl" reach drawTextAndImage; other
                    // kinds with these codes draw nothing more.
                    if ("mttsearch".equals(field.kind)) {
                        drawTextAndImage(label, icon, field.isChecked() && selectionActive && painter.isVisible(), box.x + 2, box.y + 2 + 2,
                                box.right - box.x - 4, box.bottom - box.y - 4 - 2, field.columns, g);
                        return;
                    }
                    if ("mtturl".equals(field.kind)) {
                        drawTextAndImage(label, icon, field.isChecked() && selectionActive && painter.isVisible(), box.x + 2, box.y + 2 + 2,
                                box.right - box.x - 4, box.bottom - box.y - 4 - 2, field.columns, g);
                    }
                    return;
                }

                case 365:
                    // A null value shows "reset" and is stored back on the field. The highlight
                    // here skips the painter.isVisible test that the other kinds use.
                    if (field.value == null) {
                        field.value = "reset";
                    }
                    painter.paintLabel(field.isChecked() && selectionActive, box.x + 2, box.y + 2, box.right - box.x - 4,
                            box.bottom - box.y - 4, field.value, g);
                    return;

                case 423:
                    painter.paintFrame(field.isChecked() && selectionActive && painter.isVisible(), field.checked, box.x, box.y + 2, g);
                    return;

                case 560: {
                    if (field.isChecked() && selectionActive && painter.isVisible()) {
                        painter.paintBackground(g, box.x + view.scrollX, box.y, box.right - box.x, box.bottom - box.y);
                    }
                    Image image;
                    // Draws the image named by field.error when Browser can load it, anchored
                    // TOP|LEFT (20).
                    if ((image = Browser.loadImage(field.error)) != null) {
                        g.drawImage(image, box.x + view.scrollX, box.y + painter.getLineSpacing() / 2, 20);
                    }
                    return;
                }

                case 580:
                    // The marker is centered vertically assuming a 16 px glyph, so a 30 px tall
                    // box puts it 7 px below box.y.
                    painter.paintMarker(box.x, box.y + (box.bottom - box.y - 16) / 2, field.checked,
                            field.isChecked() && selectionActive && painter.isVisible(), g);
                    return;

                default:
                    break;
            }
        }

        // A null value falls back to a non-empty default, and otherwise to empty text.
        String text;
        if (field.value == null) {
            if (field.defaultValue != null && field.defaultValue.length() > 0) {
                text = field.defaultValue;
            } else {
                text = "";
            }
        } else {
            text = field.value;
        }

        if (text != null) {
            // password fields show one asterisk per character
            if (field.inputType == 5) {
                // The mask rebuilds the string one character at a time, so "abc" becomes "***"
                // after three passes.
                int length = text.length();
                text = "";
                for (int i = 0; i < length; i++) {
                    text = new StringBuffer(String.valueOf(text)).append("*").toString();
                }
            }
            int x = box.x + 2;
            int y = box.y + painter.getLineSpacing();
            int width = box.right - box.x - 4;
            int height = box.bottom - box.y - painter.getLineSpacing();
            int offset = field.columns;
            boolean focused = field.isChecked() && selectionActive && painter.isVisible();
            boolean multiline = field.awaitingInput;
            // Text starts 2 px in and one line spacing down. The focus flag is passed in two
            // positions, and awaitingInput goes in as the multiline argument.
            painter.paintFormattedText(text, g.getFont(), x, y, width, height, offset, focused, focused, false, multiline, null, g);
            if (focused) {
                painter.paintBox(x, y, width, height, g);
            }
        }
    }

    /**
     * Draws a closed select box showing its selected option's text.
     */
    private void paintSelect(PageView view, Graphics g, TextItem select, CssStyle style, boolean selectionActive) {

        if (g == null || select == null) {
            throw new NullPointerException();
        }

        Bounds box = new Bounds();
        box.x = select.getLayout().x + view.scrollX;
        box.right = select.getLayout().right + view.scrollX;
        box.y = toScreenY(view, select.getLayout().y, selectionActive);
        box.bottom = toScreenY(view, select.getLayout().bottom, selectionActive);

        // depth -1 marks a select whose list state is not set up yet. Its first visible row (kept
        // in width) starts at 0 and its highlighted row (depth) starts at the selected index;
        // paintList and paintListOverlay read both.
        if (select.depth == -1) {
            select.width = 0;
            select.depth = select.selectedIndex;
        }

        char[] chars;
        // Nothing is drawn for a select without selected text; the font is switched only around
        // the draw and then restored.
        if ((chars = select.selectedText()) != null && chars.length > 0) {
            Font font = g.getFont();
            g.setFont(Font.getFont(0, style.style.fontStyle, style.style.fontSize));
            painter.paintCharsBox(chars, select.isChecked() && painter.isVisible() && selectionActive, box.x + 1, box.y + 2, box.right - box.x - 2,
                    box.bottom - box.y - 2, g);
            g.setFont(font);
        }
    }

    /**
     * Paints one speed dial tile: a focus box with a one-time hint, the tile image or an empty
     * placeholder, and a caption for stored snapshots.
     */
    private void paintSpeedDialNode(PageView view, Graphics g, Node node, boolean selectionActive) {
        Bounds layout = node.getLayout();
        Bounds box = new Bounds();
        String title = CodecUtils.stripXhtmlPrefix(CodecUtils.bytesToString(node.data[1]));
        String url = CodecUtils.stripXhtmlPrefix(CodecUtils.bytesToString(node.data[1]));
        boolean focused = node.isChecked();
        box.x = layout.x;
        box.right = layout.right;
        box.y = toScreenY(view, layout.y, selectionActive);
        box.bottom = toScreenY(view, layout.bottom, selectionActive);

        // The focus highlight appears only in the direct pass, with the renderer visible.
        if (focused && selectionActive && painter.isVisible()) {
            painter.paintBox(box.x + view.scrollX, box.y + painter.getLineSpacing() / 2, box.right - box.x, box.bottom - box.y, g);
            if (title == null || title.equals("")) {
                if (url != null) {
                    url.equals("");
                }
            }
            // Static fields remember the last focused view and node. On first use a fresh Node is
            // stored, which can never equal the real node, so the very first focus also shows the
            // hint.
            if (SpeedDialScreen.snapshotStore == null) {
                SpeedDialScreen.snapshotStore = view;
            }
            if (SpeedDialScreen.snapshotMetaStore == null) {
                SpeedDialScreen.snapshotMetaStore = new Node();
            }
            // show the edit hint only once per newly focused dial
            if (SpeedDialScreen.snapshotStore != view || SpeedDialScreen.snapshotMetaStore != node) {
                SpeedDialScreen.snapshotStore = view;
                SpeedDialScreen.snapshotMetaStore = node;
                GameCanvas.getInstance().showToast("Press 5 to edit", 3000L, -1, -1, 2000L, 6);
            }
        }

        int showCaption = 0;
        String imageSrc;
        Image image = Browser.loadImage(imageSrc = CodecUtils.stripXhtmlPrefix(CodecUtils.bytesToString(node.data[2])));
        if (imageSrc != null && (imageSrc.startsWith("file://rms") || imageSrc.startsWith("file://default.png"))) {
            showCaption = 1;
        }

        if (image == null) {
            byte[] bytes = null;
            if (imageSrc != null && imageSrc.startsWith("file://rms")) {
                int recordId = CodecUtils.readInt(node.data[5], 0);
                // The record number is the int stored in data[5].
                // The bytes are decoded into a 53x53 image.
                image = ScrollBuffer.decodeImage(SpeedDialScreen.loadSnapshot(recordId), 53, 53);
            } else if (imageSrc != null && imageSrc.startsWith("file://")) {
                InputStream in = getClass().getResourceAsStream(imageSrc.substring("file://".length() - 1));
                try {
                    bytes = UiUtils.readFully(in);
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                // Read failures above are only printed; an image is created only if readFully
                // produced bytes.
                if (bytes != null) {
                    image = Image.createImage(bytes, 0, bytes.length);
                    // The same bytes are also handed to PageLoader2.writeBytes under the source
                    // string.
                    PageLoader2.getInstance().writeBytes(null, imageSrc, bytes, false);
                }
            }
        }

        if (image != null) {
            try {
                // The clip is saved so that the clipped draw below can be undone.
                Rect currentClip = new Rect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
                // A width mismatch is resolved by scaling when the tile is narrower than half the
                // view and by clipping otherwise. With a 240 px view, a 100 px tile is scaled and
                // a 200 px tile is clipped.
                if (image.getWidth() != box.right - box.x) {
                    if (box.right - box.x < view.viewWidth / 2) {
                        image = painter.scaleImage(image, box.right - box.x, box.bottom - box.y);
                    } else {
                        g.clipRect(box.x + view.scrollX, box.y + painter.getLineSpacing() / 2, box.right - box.x, box.bottom - box.y);
                    }
                }
                g.drawImage(image, box.x + view.scrollX, box.y + painter.getLineSpacing() / 2, 20);
                // Restores the saved clip only in the clipping case. After scaling, image refers
                // to the scaled copy, so this test runs on the new width.
                if (image.getWidth() != box.right - box.x && box.right - box.x >= view.viewWidth / 2) {
                    g.setClip(currentClip.x, currentClip.y, currentClip.width, currentClip.height);
                }
            } catch (OutOfMemoryError e) {
                // If memory runs out while scaling or drawing, the placeholder image is drawn 1 px
                // inside the tile instead.
                g.drawImage(getPlaceholderImage(), box.x + view.scrollX + 1, box.y + painter.getLineSpacing() / 2 + 1, 20);
                e.printStackTrace();
            }
        }

        if (image == null) {
            // empty dial: framed gradient with a plus sign
            g.setColor(11845318);
            // The frame sits one pixel outside the tile, with 4 px rounded corners.
            g.drawRoundRect(box.x + view.scrollX - 1, box.y + painter.getLineSpacing() / 2 - 1, box.right - box.x + 1,
                    box.bottom - box.y + 1, 4, 4);
            WidgetRenderer.fillGradient(box.x + view.scrollX, box.y + painter.getLineSpacing() / 2, box.right - box.x, box.bottom - box.y, 16777215,
                    15592684, 1, false, g);
            g.setColor(12238532);
            // The plus sign is a 10x2 bar and a 2x10 bar, each offset from the tile center so that
            // both cross at its middle.
            g.fillRect(box.x + view.scrollX + (box.right - box.x) / 2 - 5,
                    box.y + painter.getLineSpacing() / 2 + (box.bottom - box.y) / 2 - 1, 10, 2);
            g.fillRect(box.x + view.scrollX + (box.right - box.x) / 2 - 1,
                    box.y + painter.getLineSpacing() / 2 + (box.bottom - box.y) / 2 - 5, 2, 10);
        }

        Font font;
        String caption;
        // The title is ellipsized to the tile width in the small plain system font (face 0, style
        // 0, size 8); an empty result or a tile without a caption flag draws nothing.
        if ((caption = UiUtils.ellipsize(title, font = Font.getFont(0, 0, 8), box.right - box.x)) != null && !caption.equals("")
                && showCaption != 0) {
            g.setColor(2069194);
            g.fillRect(box.x + view.scrollX, box.bottom - font.getHeight() + painter.getLineSpacing() / 2,
                    box.right - box.x, font.getHeight());
            g.setColor(13363961);
            g.setFont(font);
            // Anchor 33 is BOTTOM|HCENTER, so the text is centered and its bottom rests at the
            // tile bottom, inside the bar filled just above.
            g.drawString(caption, box.x + (box.right - box.x) / 2, box.bottom + painter.getLineSpacing() / 2, 33);
        }
    }

    /**
     * Draws the open popup for a multiple-choice select, either below or above the box, with one
     * row per visible option starting at the index kept in textItem.width.
     */
    private void paintList(PageView view, Graphics g, TextItem textItem, boolean positionBelow, int visibleLines) {

        if (g == null || textItem == null) {
            throw new NullPointerException();
        }

        int spacing = painter.getLineSpacing();
        Bounds panelBox = new Bounds();
        panelBox.x = (short) (textItem.getLayout().x + view.scrollX);
        panelBox.right = (short) (textItem.getLayout().right + view.scrollX);
        // Each row is the font height plus the line spacing. A 14 px font with 4 px spacing gives
        // 18 px rows, and five rows make a panel 5*18+4 = 94 px tall.
        short itemHeight = (short) (g.getFont().getHeight() + spacing);

        // Placed below, the panel overlaps the box by 4 px; placed above, its bottom touches the
        // box top.
        if (positionBelow) {
            panelBox.y = (short) textItem.getLayout().bottom - 4;
            panelBox.bottom = (short) (panelBox.y + itemHeight * visibleLines + 4);
        } else {
            panelBox.bottom = (short) textItem.getLayout().y;
            panelBox.y = (short) (panelBox.bottom - itemHeight * visibleLines - 4);
        }

        painter.paintCell(panelBox.x + 1, panelBox.y, panelBox.right - panelBox.x, panelBox.bottom - panelBox.y, g);
        // The panel rectangle is stored on the item, so later readers of textItem.bounds see the
        // popup area.
        textItem.bounds = panelBox;

        int top = textItem.width;

        // Rows run from the first visible index for visibleLines rows, but never past the last
        // child.
        for (int i = top; i < top + visibleLines && i <= textItem.getChildCount() - 1; i++) {
            char chars[] = new char[0];
            Node child;
            // Only option nodes of type -356 whose first child is a -464 text node get a row, and
            // the text comes from that child.
            if ((child = textItem.getChild(i)).getType() == -356) {
                if (child != null && child.getChildCount() > 0 && child.getChild(0) != null && child.getChild(0).getType() == -464) {
                    chars = ((ImageMap) child.getChild(0)).text3;
                }

                if (chars != null && chars.length > 0) {
                    Bounds itemBounds = new Bounds();
                    itemBounds.x = panelBox.x;
                    itemBounds.right = panelBox.right;
                    itemBounds.y = (short) (panelBox.y + itemHeight * (i - top));
                    itemBounds.bottom = (short) (itemBounds.y + itemHeight);
                    ContainerNode block = (ContainerNode) child;
                    // The row at index depth is highlighted; the block's multiline flag is passed
                    // through.
                    painter.paintCharsWrapped(chars, block.multiline, textItem.depth == i, itemBounds.x + 1, itemBounds.y + spacing / 2,
                            itemBounds.right - itemBounds.x - 4 - 2, itemBounds.bottom - itemBounds.y - spacing, spacing, g);
                }
            }
        }

        // A scroll band appears only when some options do not fit.
        if (visibleLines < textItem.getChildCount()) {
            drawBand(textItem.depth, textItem.getChildCount(), panelBox.right - 4, panelBox.y + 1, panelBox.bottom - panelBox.y - 1, g);
        }
    }

    /**
     * Forwards to paintBlock with -1 as its third argument.
     */
    private void drawBand(int selected, int count, int x, int y, int height, Graphics g) {
        painter.paintBlock(selected, count, -1, x, y, height, g);
    }

    /**
     * The caller's color is saved and put back, so it is the same after the call.
     */
    private void drawTextAndImage(String label, Image icon, boolean isSelected, int x, int y, int width, int height, int offset,
            Graphics g) {
        int previousColor = g.getColor();
        painter.paintWrappedText(label, x, y, width, height, offset, isSelected, true, true, false, isSelected, icon, g);
        g.setColor(previousColor);
    }

    /**
     * Paints type 227 as a single row. toScreenY is called in direct mode, so y is the raw layout
     * y, and the height leaves out one line spacing.
     */
    protected void paintTextNode(PageView pageView, Graphics graphics, ImageMap imageMap, CssStyle layout) {
        boolean flag = imageMap.isChecked();
        graphics.setFont(Font.getFont(0, layout.style.fontStyle, layout.style.fontSize));
        graphics.setColor(layout.color);
        painter.paintRow(graphics, imageMap.getLayout().x, toScreenY(pageView, imageMap.getLayout().y, true), imageMap.getLayout().right - imageMap.getLayout().x,
                imageMap.getLayout().bottom - imageMap.getLayout().y - painter.getLineSpacing(), flag);
    }

    /**
     * Browser.enabled selects paintTextLines, which overlays selection marks on the buffered text;
     * otherwise paintSelectableText redraws the selected characters themselves.
     */
    private void paintNodeByMode(PageView pageView, Graphics graphics, Node node, CssStyle layout, boolean flag) {
        if (Browser.enabled) {
            paintTextLines(pageView, graphics, (ImageMap) node, layout, flag);
            return;
        }
        paintSelectableText(pageView, graphics, (ImageMap) node, layout, flag);
    }

    /**
     * i and j are the page range from paintNode, and flag is the pass. On the home page the
     * caption row spans the full view width; elsewhere it is drawn next to an image that is
     * fetched once from moreLabel and stored on the area.
     */
    protected void paintInputNode(PageView pageView, Graphics graphics, ImageArea imageArea, CssStyle layout, int i, int j, boolean flag) {

        graphics.setColor(layout.color);
        Bounds bounds = imageArea.bounds;
        String caption = imageArea.caption;

        if (bounds != null) {
            if (pageView.isHomePage()) {

                painter.paintTextLine(caption, imageArea.isChecked() && painter.isVisible() && flag, imageArea.selected, pageView.scrollX,
                        toScreenY(pageView, imageArea.getLayout().y, flag), pageView.viewWidth, bounds.bottom - bounds.y - 1, graphics);

            } else {

                if (imageArea.image == null) {
                    imageArea.image = painter.loadScaledImage(imageArea.moreLabel, imageArea.selected);
                }

                painter.paintImageText(caption, imageArea.image, imageArea.isChecked() && painter.isVisible() && flag, pageView.scrollX,
                        toScreenY(pageView, imageArea.getLayout().y, flag), pageView.viewWidth, bounds.bottom - bounds.y - 1, graphics);
            }

        }

        // Children are painted only for a selected area; in the direct pass they also need an
        // active text selection, while in the buffered pass any selected area's children are
        // drawn.
        if (!imageArea.selected || (flag && selection == null)) {
            return;
        }

        for (Node node = imageArea.firstChild; node != null; node = node.nextSibling) {
            paintNode(pageView, graphics, node, i, j, flag);
        }

    }

    /**
     * Draws a one-pixel horizontal line along the top of the node's box. toScreenY is always
     * called with false here, so the buffer mapping is used whenever a buffer exists.
     */
    protected void paintRule(PageView pageView, Graphics graphics, Node node) {

        if (graphics == null || node == null) {
            throw new NullPointerException();
        }

        Bounds bounds = new Bounds();

        bounds.x = node.getLayout().x + pageView.scrollX;
        bounds.right = node.getLayout().right + pageView.scrollX;
        bounds.y = toScreenY(pageView, node.getLayout().y, false);
        bounds.bottom = toScreenY(pageView, node.getLayout().bottom, false);

        if (bounds.right >= pageView.viewWidth) {
            bounds.right = pageView.viewWidth - 2;
        }

        graphics.drawLine(bounds.x, bounds.y, bounds.right, bounds.y);
    }

    /**
     * Paints a text node. Outside the selection pass it draws the text; in the selection pass it
     * draws only translucent marks and carets over the buffered copy.
     */
    protected void paintTextLines(PageView pageView, Graphics graphics, ImageMap imageMap, CssStyle layout, boolean isSelected) {

        if (graphics == null || imageMap == null) {
            throw new NullPointerException();
        }

        // Nothing is drawn for missing text or for text under a parent of type 295.
        if (imageMap.text3 == null || imageMap.getParent().getType() == 295) {
            return;
        }

        boolean atSelectionEdge = false;

        // In the selection pass, items outside the ordered range are skipped, and when both ends
        // are on one item only that item passes. atSelectionEdge marks the first and last items.
        if (selectionMode != -1 && isSelected) {

            int order = selection.items.indexOf(imageMap);

            if (order == -1 || order < selStartIndex || order > selEndIndex || (selStartIndex == selEndIndex && order != selEndIndex)) {
                return;
            }

            if (order == selStartIndex || order == selEndIndex) {
                atSelectionEdge = true;
            }

        }

        boolean focused = false;
        int baseColor = -1;
        int textColor = -1;
        int fillColor = -1;

        // Colors are worked out only when text will actually be drawn, that is, outside the
        // selection pass.
        if (selectionMode == -1 || !isSelected) {

            if (painter.isVisible()) {
                // Any checked ancestor other than type 132 makes the text focused; for types 196
                // and 83 the node's own checked state replaces that result.
                for (Node node = imageMap.getParent(); node != null; node = node.getParent()) {
                    if (node.isChecked() && node.getType() != 132) {
                        focused = true;
                        break;
                    }
                }

                if (imageMap.getType() == 196 || imageMap.getType() == 83) {
                    focused = imageMap.isChecked();
                }
            }

            // A style color counts only when its priority is positive.
            if (layout.color != -1 && layout.priority > 0) {
                baseColor = layout.color;
            }

            // dirty nodes take pageInfo.maxVersion as their color when enabled, and otherwise
            // pageInfo.minVersion if no style color was set.
            if (imageMap.dirty) {
                if (imageMap.enabled) {
                    baseColor = pageView.pageInfo.maxVersion;
                } else if (baseColor < 0) {
                    baseColor = pageView.pageInfo.minVersion;
                }
            }

            boolean highlighted = pageView.isMatched(imageMap);
            textColor = painter.computeColorIndex(imageMap.spacing, baseColor, imageMap.dirty, imageMap.enabled, highlighted, painter.isVisible(), focused, isSelected);
            fillColor = painter.computeFlags(imageMap.dirty, highlighted, focused, isSelected);

            // When the renderer gives no fill and the theme is 0, the style's text color is used
            // as the background fill.
            if (-1 == fillColor && layout.textStyle != null && ColorTheme.getTheme() == 0) {
                fillColor = layout.textStyle.color;
            }
        }

        Font font = Font.getFont(0, layout.style.fontStyle, layout.style.fontSize);

        // rowHeight steps one wrapped line, and startY is the first text top on screen, half a
        // line spacing into the box. With a 14 px font and 4 px spacing, rows are 18 px, startY is
        // the mapped y + 2 and the mark band is 17 px tall, starting at startY - 1.
        int lineHeight = font.getHeight();
        int rowHeight = lineHeight + painter.getLineSpacing();
        int startY = toScreenY(pageView, imageMap.getLayout().y, isSelected) + painter.getLineSpacing() / 2;

        // The same row in buffer coordinates, used only for the band intersects tests below.
        int bufferY = imageMap.getLayout().y + pageView.scrollY;
        int markHeight = font.getHeight() + 3;

        graphics.setFont(font);

        // Without line areas, the text is one run from the layout's left edge across its full
        // width.
        if (imageMap.areas == null || imageMap.areas.size() == 0) {

            int length = imageMap.text3.length;

            int left = imageMap.getLayout().x;
            int width = imageMap.getLayout().right - left;

            // Direct passes and a missing buffer always draw; the buffered pass draws only when
            // the row meets the current band.
            boolean visible = buffer == null || isSelected || buffer.intersects(left, bufferY, width, rowHeight);

            if (visible) {

                if (selectionMode != -1 && isSelected) {

                    int markX = left;
                    int markWidth = width;

                    if (atSelectionEdge) {

                        if (selStartNode == selEndNode) {

                            // Offsets index text3 directly here. For "hello world" with offsets 6
                            // and 11, x = left + width("hello ") and w = width("world").
                            int x = markX + FontWidthCache.charsWidth(font, imageMap.text3, 0, selStartOffset);
                            int w = FontWidthCache.charsWidth(font, imageMap.text3, selStartOffset, selEndOffset - selStartOffset);

                            // The fill and the end caret appear only in mode 1; the start caret is
                            // drawn in every mode.
                            if (selectionMode == 1) {
                                Painter2.fillAlpha(graphics, x, startY - 1, w, markHeight, 1291885004);
                                drawCounter(graphics, x + w, startY - 1, markHeight, false, pageView.scrollY);
                            }

                            drawCounter(graphics, x, startY - 1, markHeight, true, pageView.scrollY);
                            return;
                        }

                        // The first item of a multi-item selection is marked from its start offset
                        // to the end of its text; the last item is marked from its beginning to
                        // its end offset.
                        if (imageMap == selStartNode) {

                            int x = markX + FontWidthCache.charsWidth(font, imageMap.text3, 0, selStartOffset);
                            int w = FontWidthCache.charsWidth(font, imageMap.text3, selStartOffset, imageMap.text3.length - selStartOffset);

                            if (selectionMode == 1 && selStartNode != selEndNode) {
                                Painter2.fillAlpha(graphics, x, startY - 1, w, markHeight, 1291885004);
                            }

                            drawCounter(graphics, x, startY - 1, markHeight, true, pageView.scrollY);
                            return;
                        }

                        if (imageMap == selEndNode) {

                            int w = FontWidthCache.charsWidth(font, imageMap.text3, 0, selEndOffset);

                            if (selectionMode == 1) {
                                Painter2.fillAlpha(graphics, markX, startY - 1, w, markHeight, 1291885004);
                            }

                            drawCounter(graphics, markX + w, startY - 1, markHeight, false, pageView.scrollY);
                            return;
                        }
                    } else if (selectionMode == 1 && isSelected) {
                        // Items strictly between the two ends are filled across their full width
                        // in mode 1, and get nothing in other modes.
                        Painter2.fillAlpha(graphics, markX, startY - 1, markWidth, markHeight, 1291885004);
                        return;
                    }

                } else {

                    // Outside the selection pass the text itself is drawn, over an optional
                    // background band, with an underline for dirty text whose style asks for one.
                    if (fillColor != -1) {
                        graphics.setColor(fillColor);
                        graphics.fillRect(left, startY - 1, width, markHeight);
                    }

                    graphics.setColor(textColor);
                    // Anchor 20 is TOP|LEFT.
                    graphics.drawChars(imageMap.text3, 0, length, left, startY, 20);

                    if (imageMap.dirty && layout.style.underline) {
                        graphics.drawLine(left, lineHeight + startY, left + width - 1, lineHeight + startY);
                        return;
                    }
                }

            }

            return;

        }

        // Each areas entry is an int array of start index, length, left x and width for one
        // wrapped line; the lines are stacked rowHeight apart.
        int lines = imageMap.areas.size();

        for (int lineIdx = 0; lineIdx < lines; lineIdx++) {

            int areaFields[];
            int start = (areaFields = (int[]) imageMap.areas.elementAt(lineIdx))[0];
            int length = areaFields[1];
            int left = areaFields[2];
            int width = areaFields[3];
            boolean visible = buffer == null || isSelected || buffer.intersects(left, bufferY, width, rowHeight);

            if (visible) {

                if (selectionMode != -1 && isSelected) {

                    int markX = left;
                    int markWidth = width;

                    if (atSelectionEdge) {

                        if (selStartNode == selEndNode) {

                            // Selection within one line of one item: offsets count from the line's
                            // start index. With start 20 and offsets 5 to 9, the mark skips chars
                            // 20 to 24 and covers chars 25 to 28.
                            if (lineIdx == selStartLine && selStartLine == selEndLine) {

                                int positionX = markX + FontWidthCache.charsWidth(font, imageMap.text3, start, selStartOffset);
                                int w = FontWidthCache.charsWidth(font, imageMap.text3, start + selStartOffset, selEndOffset - selStartOffset);

                                if (selectionMode == 1) {
                                    Painter2.fillAlpha(graphics, positionX, startY - 1, w, markHeight, 1291885004);
                                }

                                drawCounter(graphics, positionX, startY - 1, markHeight, true, pageView.scrollY);
                                drawCounter(graphics, positionX + w, startY - 1, markHeight, false, pageView.scrollY);

                            } else if (lineIdx == selStartLine) {

                                // The start line is marked from the offset to the line's end, and
                                // the end line from the line's start to the offset. Lines in
                                // between get a full fill in mode 1; lines outside the range get
                                // nothing.
                                int offsetWidth = FontWidthCache.charsWidth(font, imageMap.text3, start, selStartOffset);
                                int positionX = markX + offsetWidth;
                                int restWidth = markWidth - offsetWidth;

                                if (selectionMode == 1) {
                                    Painter2.fillAlpha(graphics, positionX, startY - 1, restWidth, markHeight, 1291885004);
                                }

                                drawCounter(graphics, positionX, startY - 1, markHeight, true, pageView.scrollY);

                            } else if (lineIdx == selEndLine) {

                                int w = FontWidthCache.charsWidth(font, imageMap.text3, start, selEndOffset);

                                if (selectionMode == 1) {
                                    Painter2.fillAlpha(graphics, markX, startY - 1, w, markHeight, 1291885004);
                                }

                                drawCounter(graphics, markX + w, startY - 1, markHeight, false, pageView.scrollY);
                            } else if (lineIdx > selStartLine && lineIdx < selEndLine && selectionMode == 1) {
                                Painter2.fillAlpha(graphics, markX, startY - 1, markWidth, markHeight, 1291885004);
                            }

                        } else if (imageMap == selStartNode) {

                            // On the first item, lines before selStartLine are left alone. The
                            // start line is trimmed to begin at the offset, and later lines are
                            // filled whole in mode 1.
                            if (lineIdx >= selStartLine) {

                                if (lineIdx == selStartLine) {
                                    markX += FontWidthCache.charsWidth(font, imageMap.text3, start, selStartOffset);
                                    markWidth = FontWidthCache.charsWidth(font, imageMap.text3, start + selStartOffset, length - selStartOffset);
                                }

                                if (selectionMode == 1 && selStartNode != selEndNode) {
                                    Painter2.fillAlpha(graphics, markX, startY - 1, markWidth, markHeight, 1291885004);
                                }

                                if (lineIdx == selStartLine) {
                                    drawCounter(graphics, markX, startY - 1, markHeight, true, pageView.scrollY);
                                }
                            }

                        } else if (imageMap == selEndNode && lineIdx <= selEndLine) {

                            // On the last item, lines up to selEndLine are filled, and the final
                            // one only up to the offset, where the end caret is placed.
                            if (lineIdx == selEndLine) {
                                markWidth = FontWidthCache.charsWidth(font, imageMap.text3, start, selEndOffset);
                            }

                            if (selectionMode == 1) {
                                Painter2.fillAlpha(graphics, markX, startY - 1, markWidth, markHeight, 1291885004);
                            }

                            if (lineIdx == selEndLine) {
                                drawCounter(graphics, markX + markWidth, startY - 1, markHeight, false, pageView.scrollY);
                            }
                        }

                    } else if (selectionMode == 1 && isSelected) {
                        Painter2.fillAlpha(graphics, markX, startY - 1, markWidth, markHeight, 1291885004);
                    }

                } else {

                    if (fillColor != -1) {
                        graphics.setColor(fillColor);
                        graphics.fillRect(left, startY - 1, width, markHeight);
                    }

                    graphics.setColor(textColor);
                    graphics.drawChars(imageMap.text3, start, length, left, startY, 20);

                    if (imageMap.dirty && layout.style.underline) {
                        graphics.drawLine(left, lineHeight + startY, left + width - 1, lineHeight + startY);
                    }
                }

            }

            // Both y trackers advance even for lines that were skipped, so later lines stay on
            // their own rows.
            startY += rowHeight;
            bufferY += rowHeight;
        }

    }

    /**
     * Draws a 2 px caret bar and, for the caret being moved in mode 1, a label with the selected
     * count placed above or below it.
     */
    public void drawCounter(Graphics g, int x, int y, int height, boolean isStart, int scrollY) {
        g.setColor(87941);
        g.fillRect(x, y, 2, height);

        // the caret that is being moved shows the current selection length
        if (selection.mode == 1 && (!selection.reversed && !isStart || selection.reversed && isStart)) {
            String s;
            // The first element of getSelectedText(false) is read as an Integer count and shown as
            // decimal digits.
            char[] chars = (s = String.valueOf(((Integer) selection.getSelectedText(false)[0]).intValue())).toCharArray();
            Font font;
            int labelWidth = FontWidthCache.charsWidth(font = Font.getDefaultFont(), chars, 0, chars.length);
            int labelHeight = font.getHeight();
            int labelX;

            // The label is centered on the caret. At x 3 with a 20 px label the start would be -7,
            // so the label is left-aligned at the caret instead; near the right edge its x is
            // derived from viewWidth.
            if ((labelX = x - labelWidth / 2) < 0) {
                labelX = x;
            }

            if (x + labelWidth / 2 > viewWidth) {
                labelX = viewWidth - labelWidth / 2;
            }

            int labelY;
            // In this translated pass, -scrollY is the page y of the screen's top row. A label
            // that would cross it is placed below the caret's top instead of above.
            if (y - labelHeight < -scrollY) {
                labelY = y + labelHeight;
            } else {
                labelY = y - labelHeight;
            }

            // Five pixels of padding are added before the translucent background is filled; anchor
            // 17 (TOP|HCENTER) centers the digits in it.
            labelWidth += 5;
            Painter2.fillAlpha(g, labelX, labelY, labelWidth, labelHeight, 2130706432);
            g.setColor(16777215);
            g.drawString(s, labelX + labelWidth / 2, labelY, 17);
        }
    }

    /**
     * Draws a multi-line text area (type 493) from its options vector of lines, inset 2 px on each
     * side and by half a line spacing at the top, then restores the caller's font.
     */
    protected void paintTextArea(PageView pageView, Graphics graphics, FormField field, CssStyle layout, boolean isSelected) {

        if (graphics == null || field == null) {
            throw new NullPointerException();
        }

        Bounds bounds = new Bounds();

        bounds.x = field.getLayout().x + pageView.scrollX;
        bounds.right = field.getLayout().right + pageView.scrollX;
        bounds.y = toScreenY(pageView, field.getLayout().y, isSelected);
        bounds.bottom = toScreenY(pageView, field.getLayout().bottom, isSelected);

        if (bounds.right >= pageView.viewWidth) {
            bounds.right = pageView.viewWidth - 2;
        }

        Font font = graphics.getFont();
        graphics.setFont(Font.getFont(0, layout.style.fontStyle, layout.style.fontSize));
        Vector lines = field.options;
        int x = bounds.x + 2;
        int y = bounds.y + painter.getLineSpacing() / 2;
        int width = (bounds.right - bounds.x) - 4;
        int height = (bounds.bottom - bounds.y) - painter.getLineSpacing();
        boolean focused = field.isChecked() && isSelected && painter.isVisible();
        painter.paintList(lines, graphics.getFont(), x, y, width, height, painter.getLineSpacing(), focused, graphics);

        if (focused) {
            painter.paintBox(x, y, width, height, graphics);
        }

        graphics.setFont(font);

    }

    /**
     * Draws an image element with its focus frame and then, depending on the renderer's style code
     * and the load state, the image, a placeholder or a short text label. The caller's font is
     * restored at the end, but its color is not.
     */
    protected void paintImageNode(PageView pageView, Graphics graphics, ImageNode imageNode, CssStyle layout, boolean isSelected) {
        if (imageNode == null) {
            return;
        }

        if (layout.color != -1) {
            graphics.setColor(layout.color);
        } else {
            graphics.setColor(painter.getStyle());
        }

        Font originalFont = graphics.getFont();
        Font font = graphics.getFont();
        Bounds bounds = imageNode.getLayout();

        if (bounds == null) {
            return;
        }

        // Keeps the current font face and takes the style and size from the node's style.
        graphics.setFont(Font.getFont(originalFont.getFace(), layout.style.fontStyle, layout.style.fontSize));
        Bounds innerBounds = new Bounds();

        // innerBounds x stays in page space; every draw below adds scrollX itself.
        innerBounds.x = bounds.x;
        innerBounds.right = bounds.right;
        innerBounds.y = toScreenY(pageView, bounds.y, isSelected);
        innerBounds.bottom = toScreenY(pageView, bounds.bottom, isSelected);

        // The image is looked up by alt unless the node is marked animated, then by title if still
        // missing; each result is stored on the node for later frames.
        if (imageNode.image == null && !imageNode.animated) {
            imageNode.image = Browser.loadImage(imageNode.alt);
        }

        if (imageNode.image == null && imageNode.title != null) {
            imageNode.image = painter.loadImageNamed(imageNode.title);
        }

        Image image = imageNode.image;
        boolean focused = false;

        Node parent = imageNode.getParent();

        // The node counts as focused when it is checked itself, or when its parent is checked and
        // is one of the four listed types.
        if (imageNode.isChecked() || parent != null
                && (parent.getType() == -246 || parent.getType() == -576 || parent.getType() == -456 || parent.getType() == 246)
                && parent.isChecked()) {
            focused = true;
        }

        if (focused && painter.isVisible() && isSelected) {
            graphics.setColor(painter.getMaxWidth());
            // The frame sits 2 px outside the image box, whose height leaves out one line spacing.
            graphics.drawRect(innerBounds.x + pageView.scrollX - 2, innerBounds.y + painter.getLineSpacing() / 2 - 2, innerBounds.right - innerBounds.x + 3,
                    (innerBounds.bottom - innerBounds.y) - painter.getLineSpacing() + 3);
        }

        // A loaded image is drawn only when the style code is nonzero and the node has nonzero
        // width and height; otherwise one of the branches below runs.
        if (image != null && painter.getStyleCode() != 0 && imageNode.height != 0 && imageNode.width != 0) {

            try {

                Rect currentClip = new Rect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());

                // Uses the same scale-or-clip rule as speed dial tiles, keyed on the node's width:
                // narrower than half the view scales the image, wider clips it to width x height.
                if (image.getWidth() != imageNode.width) {
                    if (imageNode.width < pageView.viewWidth / 2) {
                        image = painter.scaleImage(image, imageNode.width, imageNode.height);
                    } else {
                        graphics.clipRect(innerBounds.x + pageView.scrollX, innerBounds.y + painter.getLineSpacing() / 2, imageNode.width, imageNode.height);
                    }
                }

                graphics.drawImage(image, innerBounds.x + pageView.scrollX, innerBounds.y + painter.getLineSpacing() / 2, 20);

                if (image.getWidth() != imageNode.width && imageNode.width >= pageView.viewWidth / 2) {
                    graphics.setClip(currentClip.x, currentClip.y, currentClip.width, currentClip.height);
                }

            } catch (OutOfMemoryError e) {
                // When memory runs out, the image is dropped and the node is marked animated. This
                // stops later paints from reloading it by alt, and with no title those paints
                // reach the placeholder branch.
                imageNode.image = null;
                imageNode.animated = true;
                graphics.drawImage(getPlaceholderImage(), innerBounds.x + pageView.scrollX + 1, innerBounds.y + painter.getLineSpacing() / 2 + 1, 20);
                e.printStackTrace();
            }

        } else if (painter.getStyleCode() == 0) {
            // Style code 0 draws an outline and a text label instead of any image.
            graphics.setColor(painter.getScale());
            graphics.drawRect(innerBounds.x + pageView.scrollX, innerBounds.y + painter.getLineSpacing() / 2, innerBounds.right - innerBounds.x - 1,
                    (innerBounds.bottom - innerBounds.y) - painter.getLineSpacing() - 1);

            String text;

            // The label is the renderer's name for an empty src. Otherwise src is cut to three
            // characters plus "..." when longer than four, so "photo.png" becomes "pho..." while
            // "abcd" stays whole.
            if (imageNode.src == null || imageNode.src.length() <= 0) {
                text = painter.getName();
            } else if ((text = imageNode.src).length() > 4) {
                text = new StringBuffer(String.valueOf(text.substring(0, 3))).append("...").toString();
            }

            graphics.drawString(text, innerBounds.x + 1 + pageView.scrollX, innerBounds.y + 1 + painter.getLineSpacing() / 2, 20);

        } else if (imageNode.animated) {
            // Nodes marked animated, including those that failed with out of memory, get the
            // placeholder drawn 1 px inside the box.
            graphics.drawImage(getPlaceholderImage(), innerBounds.x + pageView.scrollX + 1, innerBounds.y + painter.getLineSpacing() / 2 + 1, 20);
        } else {
            Image image1;
            String s = painter.getTitle();

            // The renderer's named image is used only when the box is exactly four pixels wider
            // than it. Otherwise the same src label is drawn, with "Image" for an empty src.
            if ((image1 = painter.loadImageNamed(s)) != null
                    && innerBounds.right - innerBounds.x == image1.getWidth() + 4) {
                graphics.drawImage(image1, innerBounds.x + 1 + pageView.scrollX, innerBounds.y + 1 + painter.getLineSpacing() / 2, 20);
            } else {
                String text;
                if (imageNode.src == null || imageNode.src.length() <= 0) {
                    text = "Image";
                } else if ((text = imageNode.src).length() > 4) {
                    text = new StringBuffer(String.valueOf(text.substring(0, 3))).append("...").toString();
                }

                graphics.drawString(text, innerBounds.x + 1 + pageView.scrollX, innerBounds.y + 1 + painter.getLineSpacing() / 2, 20);

            }

        }

        graphics.setFont(font);

    }

    /**
     * Loaded on first use from the renderer's label name. A null result is not kept, so the next
     * call tries again.
     */
    private Image getPlaceholderImage() {
        if (placeholderImage == null) {
            placeholderImage = painter.loadImageNamed(painter.getLabel());
        }

        return placeholderImage;
    }

    /**
     * In the buffered pass (flag false), a page y is mapped through the buffer's band offset plus
     * scrollY. In direct passes, or without a buffer, it is returned unchanged, because those
     * callers translate the Graphics themselves.
     */
    protected int toScreenY(PageView pageView, int y, boolean flag) {
        if (!flag && buffer != null) {
            return buffer.computeDelta(y) + pageView.scrollY;
        }

        return y;
    }

    /**
     * Repaints the focused node's subtree straight onto the screen so its highlight shows above
     * the buffer. This runs only when the renderer is visible, the buffer reports finished and the
     * focused node is checked.
     */
    void paintOverlay(PageView pageView, Graphics graphics) {

        final boolean flag = painter.isVisible() && buffer.finished;

        if (pageView == null || !flag || pageView.focusedNode == null || !pageView.focusedNode.isChecked()) {
            return;
        }

        // The font size and color are saved. The overlay uses the renderer's font size, and
        // afterwards the saved size is set again with the current face and style.
        int textSize = graphics.getFont().getSize();
        int color = graphics.getColor();
        graphics.setFont(Font.getFont(graphics.getFont().getFace(), graphics.getFont().getStyle(), painter.getFont().getSize()));
        int i = pageView.scrollY;
        graphics.translate(0, i);
        // Uses a range of 0 to scrollLimit and the direct-pass flag; the translation maps page y
        // onto screen rows.
        paintNode(pageView, graphics, pageView.focusedNode, 0, pageView.scrollLimit, true);
        graphics.translate(0, -i);
        graphics.setColor(color);
        graphics.setFont(Font.getFont(graphics.getFont().getFace(), graphics.getFont().getStyle(), textSize));
    }

    /**
     * Draws the open popup for a focused select over the buffer, and returns at once for any other
     * focused type.
     */
    void paintListOverlay(PageView pageView, Graphics graphics) {
        if (pageView.focusedNode.getType() != -111 && pageView.focusedNode.getType() != 111) {
            return;
        }

        int scrollY = pageView.scrollY;
        graphics.translate(0, scrollY);
        TextItem textItem = (TextItem) pageView.focusedNode;
        Font font;

        if (textItem.shared == null) {
            // Unstyled selects use the renderer's font size; styled ones use their own style.
            font = Font.getFont(graphics.getFont().getFace(), graphics.getFont().getStyle(), painter.getFont().getSize());
        } else {
            font = Font.getFont(0, textItem.shared.style.fontStyle, textItem.shared.style.fontSize);
        }

        graphics.setFont(font);
        Bounds bounds = textItem.getLayout();
        // heightRemaining is the space below the box on screen, and it is compared with the space
        // above. With a 320 px view and the box at 200 to 220 on screen, 100 px remain below;
        // since 200 > 100, the popup opens above.
        int heightRemaining = pageView.viewHeight - (bounds.bottom + pageView.scrollY);
        // open the popup below the list unless there is more room above it
        boolean below = true;

        if (bounds.y + pageView.scrollY > heightRemaining) {
            below = false;
        }

        // Single-choice lists are drawn inline here; multiple-choice ones go through paintList.
        if (!textItem.multiple) {
            int visibleRows = textItem.maxItems;

            if (graphics == null || textItem == null) {
                throw new NullPointerException();
            }

            Bounds panelBox = new Bounds();
            panelBox.x = (short) (textItem.getLayout().x + pageView.scrollX);
            panelBox.right = (short) (textItem.getLayout().right + pageView.scrollX);
            short itemHeight = (short) (graphics.getFont().getHeight() + painter.getLineSpacing());

            if (below) {
                panelBox.y = (short) (textItem.getLayout().bottom - 4);
                panelBox.bottom = (short) (panelBox.y + itemHeight * visibleRows + 4);
            } else {
                panelBox.bottom = (short) textItem.getLayout().y;
                panelBox.y = (short) (panelBox.bottom - itemHeight * visibleRows - 4);
            }

            painter.paintCell(panelBox.x, panelBox.y, panelBox.right - panelBox.x, panelBox.bottom - panelBox.y, graphics);
            textItem.bounds = panelBox;

            int top = textItem.width;
            // Rows are centered vertically when there are fewer options than rows. Five 18 px rows
            // make a 94 px panel, and with three options the first row starts (94 - 54) / 2 = 20
            // px down.
            int minimumItems = Math.min(textItem.getChildCount(), visibleRows);

            int centerOffset = (panelBox.bottom - panelBox.y - minimumItems * itemHeight) / 2;

            for (int itemIndex = top; itemIndex < top + visibleRows && itemIndex <= textItem.getChildCount() - 1; itemIndex++) {
                char defaultValue[] = new char[0];
                Node optionNode;

                // Option rows need children. A -464 first child gives a normal text row, while a
                // type 343 node is drawn from its own first data entry.
                if ((optionNode = textItem.getChild(itemIndex)).getType() != -464 && optionNode != null && optionNode.getChildCount() > 0) {

                    if (optionNode.getChild(0) != null && optionNode.getChild(0).getType() == -464) {
                        char optionChars[];

                        if ((optionChars = ((ImageMap) optionNode.getChild(0)).text3) != null && optionChars.length > 0) {
                            Bounds childBounds = new Bounds();
                            childBounds.x = panelBox.x;
                            childBounds.right = panelBox.right;
                            childBounds.y = (short) (panelBox.y + itemHeight * (itemIndex - top) + centerOffset);
                            childBounds.bottom = (short) (childBounds.y + itemHeight);
                            int textX = childBounds.x + 2;
                            painter.paintCharsLine(optionChars, textItem.depth == itemIndex, textX, childBounds.y,
                                    childBounds.right - childBounds.x - 4 - 2 - 4, childBounds.bottom - childBounds.y, graphics);
                        }

                    } else if (optionNode.getType() == 343) {
                        char textChars[] = defaultValue;

                        try {
                            // Any failure while reading the first data entry leaves the empty
                            // array, so the row is skipped.
                            textChars = CodecUtils.stripXhtmlPrefix(CodecUtils.bytesToString(optionNode.data[0])).toCharArray();
                        } catch (Exception e) {
                        }

                        // If the highlight is on the first row and that row is a 343 entry, the
                        // highlight moves to the next row.
                        if (textItem.depth == 0 && itemIndex == 0) {
                            textItem.depth++;
                        }

                        if (textChars != null && textChars.length > 0) {

                            Bounds textBounds = new Bounds();
                            textBounds.x = panelBox.x;
                            textBounds.right = panelBox.right;
                            textBounds.y = (short) (panelBox.y + itemHeight * (itemIndex - top) + centerOffset);
                            textBounds.bottom = (short) (textBounds.y + itemHeight);
                            Font previousFont = graphics.getFont();
                            graphics.setFont(Font.getFont(0, 2, previousFont.getSize()));
                            // Font style 2 is italic. These rows are never highlighted, and the
                            // previous font comes back afterwards.
                            painter.paintCharsLine(textChars, false, textBounds.x + 2, textBounds.y, textBounds.right - textBounds.x - 4 - 2 - 4,
                                    textBounds.bottom - textBounds.y, graphics);
                            graphics.setFont(previousFont);
                        }
                    }

                }

            }

            // The scroll band appears only when options exceed rows, 6 px inside the panel's right
            // edge.
            if (visibleRows < textItem.getChildCount()) {
                drawBand(textItem.depth, textItem.getChildCount(), panelBox.right - 4 - 2, panelBox.y + 1, panelBox.bottom - panelBox.y - 2, graphics);
            }

        } else {
            paintList(pageView, graphics, textItem, below, textItem.maxItems);
        }

        // Undoes the translation made at the start.
        graphics.translate(0, -scrollY);
    }

    /**
     * Discards every buffered band, so the next paintPage repaints all of them.
     */
    public void reset() {
        if (buffer != null) {
            buffer.reset();
        }
    }

    /**
     * In the buffered pass the node's box is tested against the current band in buffer
     * coordinates, with a zero-width box counted as the full view width. In direct passes the view
     * decides.
     */
    protected boolean isNodeVisible(PageView view, Node node, boolean flag) {
        boolean visible;

        if (!flag && buffer != null) {
            Bounds bounds;
            int width = (bounds = node.getLayout()).right - bounds.x;
            visible = buffer.intersects(bounds.x, bounds.y + view.scrollY, width == 0 ? view.viewWidth : width, bounds.bottom - bounds.y);
        } else {
            visible = view.isVisible(node);
        }

        return visible;
    }

    /**
     * Variant of paintTextLines that draws the characters themselves. In the selection pass only
     * the selected characters are drawn, with forced selection colors in mode 1, and the carets
     * get the rounded label.
     */
    protected void paintSelectableText(PageView pageView, Graphics graphics, ImageMap imageMap, CssStyle layout, boolean flag) {

        if (graphics == null || imageMap == null) {
            throw new NullPointerException();
        }

        if (imageMap.text3 == null || imageMap.getParent().getType() == 295) {
            return;
        }

        boolean atSelectionEdge = false;

        if (selectionMode != -1 && flag) {
            int order = selection.items.indexOf(imageMap);

            if (order == -1 || order < selStartIndex || order > selEndIndex
                    || selStartIndex == selEndIndex && order != selEndIndex) {
                return;
            }

            if (order == selStartIndex || order == selEndIndex) {
                atSelectionEdge = true;
            }

        }

        boolean focused = false;
        int baseColor = -1;

        Font font = Font.getFont(0, layout.style.fontStyle, layout.style.fontSize);

        int lineHeight = font.getHeight();
        int rowHeight = lineHeight + painter.getLineSpacing();
        int startY = toScreenY(pageView, imageMap.getLayout().y, flag) + painter.getLineSpacing() / 2;

        int bufferY = imageMap.getLayout().y + pageView.scrollY;
        int markHeight = font.getHeight() + 3;

        graphics.setFont(font);

        // Focus is worked out only outside the selection pass, but the colors are computed in
        // every pass, unlike in paintTextLines.
        if ((selectionMode == -1 || !flag) && painter.isVisible()) {
            for (Node node = imageMap.getParent(); node != null; node = node.getParent()) {
                if (node.isChecked() && node.getType() != 132) {
                    focused = true;
                    break;
                }
            }

            if (imageMap.getType() == 196 || imageMap.getType() == 83) {
                focused = imageMap.isChecked();
            }
        }

        if (layout.color != -1 && layout.priority > 0) {
            baseColor = layout.color;
        }

        if (imageMap.dirty) {
            if (imageMap.enabled) {
                baseColor = pageView.pageInfo.maxVersion;
            } else if (baseColor < 0) {
                baseColor = pageView.pageInfo.minVersion;
            }
        }

        boolean highlighted = pageView.isMatched(imageMap);
        int textColor = painter.computeColorIndex(imageMap.spacing, baseColor, imageMap.dirty, imageMap.enabled, highlighted, painter.isVisible(), focused, flag);
        int fillColor = painter.computeFlags(imageMap.dirty, highlighted, focused, flag);

        if (-1 == fillColor && layout.textStyle != null && ColorTheme.getTheme() == 0) {
            fillColor = layout.textStyle.color;
        }

        // In mode 1 the selection pass overrides both colors with the renderer's selected, focused
        // look.
        if (selectionMode == 1 && flag) {
            textColor = painter.computeColorIndex(imageMap.spacing, baseColor, true, true, false, painter.isVisible(), true, true);
            fillColor = painter.computeFlags(true, false, true, true);
        }

        if (imageMap.areas == null || imageMap.areas.size() == 0) {
            int start = 0;
            int length = imageMap.text3.length;

            int left = imageMap.getLayout().x;
            int width = imageMap.getLayout().right - left;

            boolean visible = buffer == null || flag || buffer.intersects(left, bufferY, width, rowHeight);

            if (visible) {
                // For edge items the run is trimmed to the selected characters: offsets start to
                // end when both ends are on this item, the offset to the end of the text on the
                // first item, and 0 to the offset on the last. Non-edge items draw their whole
                // text.
                if (selectionMode != -1 && flag && atSelectionEdge) {
                    if (selStartNode == selEndNode) {
                        start = selStartOffset;
                        length = selEndOffset - selStartOffset;
                        left += FontWidthCache.charsWidth(font, imageMap.text3, 0, selStartOffset);
                        width = FontWidthCache.charsWidth(font, imageMap.text3, selStartOffset, selEndOffset - selStartOffset);

                        if (selectionMode == 1) {
                            drawCounterRounded(graphics, left + width, startY - 1, markHeight, false, pageView.scrollY);
                        }

                        drawCounterRounded(graphics, left, startY - 1, markHeight, true, pageView.scrollY);
                    } else if (imageMap == selStartNode) {
                        start = selStartOffset;
                        length = imageMap.text3.length - selStartOffset;
                        left += FontWidthCache.charsWidth(font, imageMap.text3, 0, selStartOffset);
                        width = FontWidthCache.charsWidth(font, imageMap.text3, selStartOffset, imageMap.text3.length - selStartOffset);
                        drawCounterRounded(graphics, left, startY - 1, markHeight, true, pageView.scrollY);
                    } else if (imageMap == selEndNode) {
                        start = 0;
                        length = selEndOffset;
                        width = FontWidthCache.charsWidth(font, imageMap.text3, 0, selEndOffset);
                        drawCounterRounded(graphics, left + width, startY - 1, markHeight, false, pageView.scrollY);
                    }
                }

                paintChars(graphics, imageMap.text3, start, length, left, startY, markHeight, width, lineHeight, fillColor, textColor, imageMap.dirty,
                        layout.style.underline);
                return;
            }

            return;
        }

        int lines = imageMap.areas.size();

        for (int lineIdx = 0; lineIdx < lines; lineIdx++) {
            int areaFields[] = (int[]) imageMap.areas.elementAt(lineIdx);

            int start = areaFields[0];
            int length = areaFields[1];
            int left = areaFields[2];
            int width = areaFields[3];

            boolean visible = buffer == null || flag || buffer.intersects(left, bufferY, width, rowHeight);

            if (visible) {

                // In the selection pass, non-edge items draw every line. For edge items the
                // offsets are line-relative, as in paintTextLines.
                if (selectionMode != -1 && flag) {

                    if (!atSelectionEdge) {
                        paintChars(graphics, imageMap.text3, start, length, left, startY, markHeight, width, lineHeight, fillColor, textColor, imageMap.dirty,
                                layout.style.underline);
                    } else if (selStartNode != selEndNode) {

                        if (imageMap == selStartNode) {
                            // First item of a multi-item selection: on the start line, left moves
                            // by the width of the skipped characters and start and length shift by
                            // the offset. Later lines are drawn whole, and earlier lines are not
                            // drawn.
                            if (lineIdx >= selStartLine) {

                                if (lineIdx == selStartLine) {
                                    left += FontWidthCache.charsWidth(font, imageMap.text3, start, selStartOffset);
                                    start += selStartOffset;
                                    length -= selStartOffset;
                                    width = FontWidthCache.charsWidth(font, imageMap.text3, start, length);
                                }

                                paintChars(graphics, imageMap.text3, start, length, left, startY, markHeight, width, lineHeight, fillColor, textColor,
                                        imageMap.dirty, layout.style.underline);

                                if (lineIdx == selStartLine) {
                                    drawCounterRounded(graphics, left, startY - 1, markHeight, true, pageView.scrollY);
                                }

                            }

                        } else if (imageMap == selEndNode && lineIdx <= selEndLine) {

                            // Last item: lines up to the end line are drawn, the end line cut to
                            // selEndOffset characters.
                            if (lineIdx == selEndLine) {
                                length = selEndOffset;
                                width = FontWidthCache.charsWidth(font, imageMap.text3, start, selEndOffset);
                            }

                            paintChars(graphics, imageMap.text3, start, length, left, startY, markHeight, width, lineHeight, fillColor, textColor, imageMap.dirty,
                                    layout.style.underline);

                            if (lineIdx == selEndLine) {
                                drawCounterRounded(graphics, left + width, startY - 1, markHeight, false, pageView.scrollY);
                            }
                        }

                    } else if (lineIdx == selStartLine && selStartLine == selEndLine) {

                        // Selection within one line of one item: only characters start +
                        // selStartOffset up to start + selEndOffset are drawn, between the two
                        // carets.
                        int offsetWidth = FontWidthCache.charsWidth(font, imageMap.text3, start, selStartOffset);
                        int markStart = start + selStartOffset;
                        int markLength = selEndOffset - selStartOffset;
                        int markX = left + offsetWidth;
                        int markWidth = FontWidthCache.charsWidth(font, imageMap.text3, start + selStartOffset, selEndOffset - selStartOffset);
                        paintChars(graphics, imageMap.text3, markStart, markLength, markX, startY, markHeight, markWidth, lineHeight, fillColor, textColor,
                                imageMap.dirty, layout.style.underline);
                        drawCounterRounded(graphics, markX, startY - 1, markHeight, true, pageView.scrollY);
                        drawCounterRounded(graphics, markX + markWidth, startY - 1, markHeight, false, pageView.scrollY);

                    } else if (lineIdx == selStartLine) {

                        int offsetWidth = FontWidthCache.charsWidth(font, imageMap.text3, start, selStartOffset);
                        int markStart = start + selStartOffset;
                        int markLength = length - selStartOffset;
                        int markX = left + offsetWidth;
                        paintChars(graphics, imageMap.text3, markStart, markLength, markX, startY, markHeight, width - offsetWidth, lineHeight, fillColor,
                                textColor, imageMap.dirty, layout.style.underline);
                        drawCounterRounded(graphics, markX, startY - 1, markHeight, true, pageView.scrollY);

                    } else if (lineIdx == selEndLine) {

                        int markLength = selEndOffset;
                        int markWidth = FontWidthCache.charsWidth(font, imageMap.text3, start, selEndOffset);
                        paintChars(graphics, imageMap.text3, start, markLength, left, startY, markHeight, markWidth, lineHeight, fillColor, textColor,
                                imageMap.dirty, layout.style.underline);
                        drawCounterRounded(graphics, left + markWidth, startY - 1, markHeight, false, pageView.scrollY);

                    } else if (lineIdx > selStartLine && lineIdx < selEndLine && selectionMode == 1) {

                        // Middle lines of a single-item selection that spans lines are drawn only
                        // in mode 1.
                        paintChars(graphics, imageMap.text3, start, length, left, startY, markHeight, width, lineHeight, fillColor, textColor, imageMap.dirty,
                                layout.style.underline);

                    }

                } else {
                    // Outside the selection pass, every visible line is drawn in full.
                    paintChars(graphics, imageMap.text3, start, length, left, startY, markHeight, width, lineHeight, fillColor, textColor, imageMap.dirty,
                            layout.style.underline);
                }

            }

            startY += rowHeight;
            bufferY += rowHeight;
        }

    }

    /**
     * Shared line drawer: an optional fillColor band starting at y - 1 with height fillHeight, the
     * characters drawn TOP|LEFT, and an underline one line height below y when both link and
     * underline are set.
     */
    private static void paintChars(Graphics graphics, char[] chars, int start, int length, int left, int y, int fillHeight, int width,
            int lineHeight, int fillColor, int color, boolean link, boolean underline) {
        if (fillColor != -1) {
            graphics.setColor(fillColor);
            graphics.fillRect(left, y - 1, width, fillHeight);
        }

        graphics.setColor(color);
        graphics.drawChars(chars, start, length, left, y, 20);

        if (link && underline) {
            graphics.drawLine(left, lineHeight + y, left + width - 1, lineHeight + y);
        }
    }

    /**
     * Same caret bar and label placement as drawCounter, but the count sits on an opaque black
     * rounded rectangle with 4 px corners.
     */
    public void drawCounterRounded(Graphics g, int x, int y, int height, boolean isStart, int scrollY) {
        g.setColor(87941);
        g.fillRect(x, y, 2, height);

        // An unreversed selection labels the end caret, and a reversed one labels the start caret.
        if (selection.mode == 1 && (!selection.reversed && !isStart || selection.reversed && isStart)) {
            String text;
            char[] chars = (text = String.valueOf(((Integer) selection.getSelectedText(false)[0]).intValue())).toCharArray();
            Font textFont;
            int textWidth = FontWidthCache.charsWidth(textFont = Font.getDefaultFont(), chars, 0, chars.length);
            int textHeight = textFont.getHeight();
            int labelX;

            if ((labelX = x - textWidth / 2) < 0) {
                labelX = x;
            }

            if (x + textWidth / 2 > viewWidth) {
                labelX = viewWidth - textWidth / 2;
            }

            int labelY;
            if (y - textHeight < -scrollY) {
                labelY = y + textHeight;
            } else {
                labelY = y - textHeight;
            }

            textWidth += 5;

            // Color 0 is black, and the white text is drawn TOP|HCENTER (17) on it.
            g.setColor(0);
            g.fillRoundRect(labelX, labelY, textWidth, textHeight, 4, 4);
            g.setColor(16777215);
            g.drawString(text, labelX + textWidth / 2, labelY, 17);
        }
    }
}
