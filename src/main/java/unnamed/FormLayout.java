/*
 * Lays out a page's node tree into Bounds rectangles without recursion, walking the tree with an
 * explicit stack and a direction flag: 1 while entering a node, 2 once its subtree is done.
 * drawEntry rebuilds the stack path down to the node to resume from and seeds a starting line from
 * the box before it. layoutChildren then moves a cursor across lines, placing leaves through
 * layoutNode, layoutText, fitText and layoutSelect, and growing open container boxes with
 * mergeBounds. Boxes on the current line wait in pending until flushPending bottom-aligns them.
 * Afterwards the page's scroll limit and offset are fitted to the root's new height.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class FormLayout implements Painter {

   /**
    * Viewport width saved by drawEntry and drawBadge; select boxes, header rows and the widths of
    * the two literal-kind input fields are measured against it rather than against the content
    * width.
    */
   private int width;
   /**
    * Viewport height saved per pass; input images taller than this are scaled down, and select
    * dropdowns use it to decide how many items fit.
    */
   private int viewHeight;
   /**
    * Nodes placed on the line being built, in placement order; flushPending aligns them and
    * empties the vector.
    */
   private Vector pending = new Vector();
   /**
    * Lowest bottom edge among the pending boxes, kept up to date by addPending and the leaf path
    * of layoutChildren.
    */
   private int maxBottom;
   /**
    * Top of the current line as set by the last flush; alignment runs only when maxBottom is more
    * than one font height below it.
    */
   private int lastTop;
   /**
    * Index of the next character of the text being wrapped; layoutText resets it to 0 and each
    * fitText call advances it past the fragment it emits.
    */
   private int textPos;
   /**
    * Characters of the current text not yet placed; fitText clamps its attempt to this count and
    * the text is finished once it reaches 0.
    */
   private int textRemaining;
   /**
    * Side length of a square type 1000 cell; computed only while it is 0, so it keeps the value
    * from the first pass that met such a node.
    */
   private int cellWidth;
   private int cellGap;
   /**
    * Renderer supplying fonts, spacing and images; drawEntry fetches it again at the start of
    * every pass.
    */
   private Renderer metrics = Browser.getRenderer();
   /**
    * Node returned by the last layoutChildren call, which drawFrame hands back to drawEntry as the
    * point to resume from.
    */
   private Node current;
   /**
    * Walk direction for the node on top of the stack: 1 means it has just been pushed and its
    * children come next, 2 means its subtree is finished and it must be closed and replaced by its
    * next sibling.
    */
   private int direction;

   /**
    * Re-runs layout from the node where the previous pass stopped; when none is stored, drawEntry
    * starts from the root.
    */
   public final void drawFrame(PageView page, int viewportWidth, int viewportHeight) {
      this.drawEntry(page, this.current, viewportWidth, viewportHeight);
   }

   /**
    * Prepares one layout pass: stores the viewport size, clears the pending line, rebuilds the
    * stack of nodes from the root down to currentNode, then runs layoutChildren and keeps the node
    * it returns in current.
    */
   public final void drawEntry(PageView page, Node currentNode, int viewportWidth, int viewportHeight) {
      this.metrics = Browser.getRenderer();
      this.width = viewportWidth;
      this.viewHeight = viewportHeight;
      // Boxes left pending by an earlier pass would otherwise be aligned with lines of this one.
      this.pending.removeAllElements();
      Bounds rect = new Bounds(0, 0, 0, 0);
      Point p = new Point(0, 0);
      Node node = currentNode;
      PageView pageView = page;
      FormLayout formLayout = this;
      Object vector = new Stack();
      if (pageView != null) {
         // With no node to resume from, layout starts at the root in the entering direction.
         if (node == null) {
            ((Stack)vector).push(pageView.getRootNode());
            formLayout.direction = 1;
         } else {
            if (pageView.getRootNode() != null) {
               ((Stack)vector).push(pageView.getRootNode());
               formLayout.direction = 1;

               // walk the tree in document order until the node to resume from is on top
               while(((Stack)vector).size() > 0 && ((Stack)vector).peek() != null && ((Stack)vector).peek() != node) {
                  // Each step of the walk keeps the stack equal to the chain from the root to the
                  // node being visited, so when currentNode is reached its ancestors lie below it.
                  Node topNode = (Node)((Stack)vector).peek();
                  Node firstChild = topNode.firstChild;
                  Node nextNode;
                  // A leaf gives way to its next sibling; when it has none, popping leaves its
                  // parent on top with direction 2, so the next iteration steps past the parent as
                  // well.
                  if (firstChild == null) {
                     nextNode = topNode.nextSibling;
                     ((Stack)vector).pop();
                     formLayout.direction = 2;
                     if (nextNode != null) {
                        ((Stack)vector).push(nextNode);
                        formLayout.direction = 1;
                     }
                  } else if (formLayout.direction == 2) {
                     nextNode = topNode.nextSibling;
                     ((Stack)vector).pop();
                     formLayout.direction = 2;
                     if (nextNode != null) {
                        ((Stack)vector).push(nextNode);
                        formLayout.direction = 1;
                     }
                  } else if (formLayout.direction == 1 && topNode.firstChild != null) {
                     ((Stack)vector).push(topNode.firstChild);
                     formLayout.direction = 1;
                  }
               }

               // If currentNode never turned up in the walk, the stack runs empty and the pass
               // falls back to starting from the root.
               if (((Stack)vector).size() == 0) {
                  ((Stack)vector).push(pageView.getRootNode());
                  formLayout.direction = 1;
               }
            }
         }
      }

      Stack stack = (Stack)vector;
      // The first line starts where the box before the top node ended; for example, a previous
      // sibling laid out at (5,40,120,58) gives rect (5,40,120,58) and cursor (120,40).
      if (((Stack)vector).size() != 0) {
         rect = previousBounds((Node)(stack).peek());
         p = new Point(rect.right, rect.y);
      }

      // A left margin of 5 is used, and the full viewport width is the content width.
      node = this.layoutChildren(page, 5, viewportWidth, stack, rect, p);
      this.current = node;
   }

   /**
    * Lays out nodes until the stack is empty, handling each node according to direction. It
    * returns the node most recently pushed, which drawEntry keeps as the resume point. position
    * gives the line the walk starts on, and cursor gives the starting point on it.
    */
   private Node layoutChildren(PageView page, int marginLeft, int contentWidth, Stack stack, Bounds position, Point cursor) {
      int baseMargin = marginLeft;
      Stack stack2 = stack;
      Stack localStack = new Stack();
      if (stack2 != null && !stack2.isEmpty()) {
         // Every ancestor below the top of the stack gets a copy of its current box on localStack,
         // so boxes laid out in this pass can still grow ancestors that were entered in an earlier
         // pass; when such an ancestor closes, the copy becomes its new layout.
         for(int index = 0; index < stack2.size() - 1; ++index) {
            Bounds layout = ((Node)stack2.elementAt(index)).getLayout();
            if (layout != null) {
               localStack.push(new Bounds(layout.x, layout.y, layout.right, layout.bottom));
            }
         }
      }

      Node result = null;
      // rect1 is the working line: x is its left edge, y its top, right the x where the next box
      // may start, and bottom its lowest edge so far. It and p are copies, so the caller's objects
      // are not changed.
      Bounds rect1 = new Bounds(position.x, position.y, position.right, position.bottom);
      Point p = new Point(cursor.x, cursor.y);
      if (page != null) {
         layoutLoop:
         while(!stack2.isEmpty() && stack2.peek() != null) {
            Node fn = (Node)stack2.peek();
            boolean autoLoad;
            CssStyle style;
            // Without autoLoad a node uses its own shared style, or a fresh one sized from the
            // renderer. With autoLoad it always gets a fresh style, so the type-based tweaks
            // below, which run only with autoLoad, never alter a shared style.
            if (!(autoLoad = page.getAutoLoad())) {
               if ((style = fn.shared) == null) {
                  CssStyle shared = new CssStyle();
                  shared.textStyle = new CodeInfo();
                  shared.style.fontSize = this.metrics.getFontSize();
                  shared.style.fontStyle = 0;
                  style = shared;
               }
            } else {
               CssStyle shared = new CssStyle();
               shared.textStyle = new CodeInfo();
               shared.textStyle.reset();
               shared.style.fontStyle = 0;
               shared.style.fontSize = this.metrics.getFont().getSize();
               style = shared;
            }

            if (style.hidden == 1) {
               // hidden nodes collapse to an empty box at the cursor
               p.x = rect1.right;
               p.y = rect1.y;
               Bounds rect2 = new Bounds(rect1.right, rect1.y, rect1.right, rect1.y);
               fn.setLayout(rect2);
               fn.setValid(false);
               // The hidden node's whole subtree gets copies of the same empty box and is marked
               // invalid instead of being walked, and the walk moves straight to the next sibling.
               this.applyBoundsToChildren(page, fn, rect2);
               Node sibling = fn.nextSibling;
               stack2.pop();
               this.direction = 2;
               if (sibling != null) {
                  stack2.push(sibling);
                  this.direction = 1;
                  result = (Node)stack.peek();
               }
               continue;
            }

            int leaf = 0;
            if (fn.firstChild == null) {
               leaf = 1;
            }

            // Because && binds tighter than ||, a node takes the container path if it has children
            // and is not of type 227 or 493, or if it is of type 132 with or without children.
            // Everything else is laid out as a single box by layoutNode.
            if (leaf == 0 && fn.getType() != 227 && fn.getType() != 493 || fn.getType() == 132) {
               CssStyle style2 = style;
               Node styleNode = fn;
               PageView pageRef = page;
               // Heading-like types get bold, size or italic changes, each with the argument 100,
               // but only while autoLoad is on and only on the style object chosen above.
               if (pageRef.getAutoLoad()) {
                  switch(styleNode.getType()) {
                     case -266:
                     case 266:
                     case 281:
                        style2.style.setBold((short)100);
                        break;
                     case -220:
                     case 220:
                        style2.style.setSize(8, (short)100);
                        break;
                     case 138:
                     case 212:
                     case 217:
                        style2.style.setBold((short)100);
                        style2.style.setSize(16, (short)100);
                        break;
                     case 187:
                     case 192:
                        style2.style.setBold((short)100);
                        style2.style.setSize(8, (short)100);
                        break;
                     case 197:
                     case 202:
                        style2.style.setBold((short)100);
                        style2.style.setSize(0, (short)100);
                        break;
                     case 661:
                        style2.style.setItalic((short)100);
                        break;
                     default:
                        break;
                  }
               }

               // For types -576, -456 and ±246, spacing is pushed down to the descendant text
               // nodes through applyStyle. A ±246 node with neither a jsNode nor character data is
               // skipped.
               switch(styleNode.getType()) {
                  case -576:
                  case -456:
                     this.applyStyle(pageRef, this.defaultFont(), styleNode, style2);
                     break;
                  case -246:
                  case 246: {
                     Font font = this.defaultFont();
                     if (styleNode.jsNode == null && ((TextNode)styleNode).chars == null) {
                        break;
                     }

                     this.applyStyle(pageRef, font, styleNode, style2);
                     break;
                  }
                  default:
                     break;
               }

               switch(fn.getType()) {
                  case -111:
                  // A select container is sized in one step by layoutSelect and is never descended
                  // into, so its option children are not visited by this loop.
                  case 111: {
                     p = this.layoutSelect(page, rect1, marginLeft, contentWidth, (TextItem)fn, style);
                     // addPending must see rect1 before it is advanced, because it compares the
                     // new box's x with the old cursor to detect a wrap.
                     this.addPending(fn, rect1, p);
                     rect1.right = p.x;
                     rect1.y = p.y;
                     if (fn.getLayout() != null) {
                        rect1.bottom = fn.getLayout().bottom;
                     }

                     if (localStack.size() != 0) {
                        this.mergeBounds((Bounds)localStack.peek(), fn.getLayout());
                     }

                     Node next = fn.nextSibling;
                     stack2.pop();
                     this.direction = 2;
                     if (next != null) {
                        stack2.push(next);
                        this.direction = 1;
                        result = (Node)stack.peek();
                     }
                     continue;
                  }
                  // An image area has two steps. On entry, it ends the current line, opens a
                  // full-width header box and descends into its children. On return, it closes the
                  // header into clipBounds and chooses which box it takes as its layout.
                  case 132: {
                     ImageArea ia = (ImageArea)fn;
                     if (this.direction == 1) {
                        this.flushPending(rect1);
                        // A cursor away from column 0 means a line is open, so a new line one font
                        // height tall is started below it.
                        if (rect1.right != 0) {
                           rect1.right = 0;
                           rect1.y = rect1.bottom;
                           rect1.bottom += this.metrics.getFont().getHeight();
                        }

                        Bounds header;
                        (header = new Bounds()).x = 0;
                        // The header spans from x 0 to two pixels past the viewport width,
                        // whatever the margin is.
                        header.right = header.x + this.width + 2;
                        header.y = rect1.y;
                        // The header height is the ascent plus two line spacings on the home page,
                        // and the ascent alone elsewhere or when moreLabel is empty. For example,
                        // with ascent 12, spacing 2 and y 100, the home page gives bottom 116 and
                        // other pages give 112.
                        int lines = 2;
                        StringBuffer sb = new StringBuffer();
                        boolean homePage;
                        if (!(homePage = page.isHomePage())) {
                           lines = 0;
                           ia.caption = "";
                        }

                        header.bottom = rect1.y + this.metrics.getAscent() + lines * this.metrics.getLineSpacing();
                        if (header.bottom < header.y + this.metrics.getAscent() || ia.moreLabel.length() <= 0) {
                           header.bottom = header.y + this.metrics.getAscent();
                        }

                        // The area's own bounds is a copy of the header, while the header object
                        // itself stays on localStack and grows with the children into what becomes
                        // clipBounds.
                        Bounds copy = new Bounds(header.x, header.y, header.right, header.bottom);
                        ia.bounds = copy;
                        ia.bounds.extra = copy.x;
                        ia.bounds.fitWidth = copy.right;
                        // Children start at the margin directly below the header.
                        rect1.x = marginLeft;
                        rect1.right = marginLeft;
                        rect1.y = header.bottom;
                        rect1.bottom = header.bottom;
                        localStack.push(header);
                        Node child;
                        // After the first child is pushed, the loop below only adjusts text; the
                        // children are laid out by later iterations of layoutLoop, and the area is
                        // closed later when the walk returns to it with direction 2.
                        if ((child = ia.firstChild) != null) {
                           stack2.push(child);
                           this.direction = 1;
                           result = (Node)stack.peek();

                           // The scan goes down the first-child chain to the first ±246 node, or
                           // to the deepest first child, and then walks that node's siblings.
                           while(-246 != child.type && 246 != child.type && child.firstChild != null) {
                              child = child.firstChild;
                           }

                           // shorten the text children and collect a caption from them
                           while(true) {
                              // Once the siblings are exhausted, pages other than the home page
                              // get an icon from moreLabel and a caption ellipsized to the width
                              // minus three line spacings and the icon width. For example, 240 − 6
                              // − 16 leaves 218 px.
                              if (child == null) {
                                 if (!homePage) {
                                    int iconWidth = 0;
                                    ia.image = this.metrics.loadScaledImage(ia.moreLabel, ia.selected);
                                    if (ia.image != null) {
                                       iconWidth = ia.image.getWidth();
                                    }

                                    ia.caption = UiUtils.ellipsize(sb.toString(), this.metrics.getFont(), this.width - 3 * this.metrics.getLineSpacing() - iconWidth);
                                 }
                                 continue layoutLoop;
                              }

                              // Text fragments longer than five characters are ellipsized in place
                              // to five pixels under the viewport width. Off the home page, their
                              // text is also appended to the caption while it holds fewer than 30
                              // characters, so the caption can end up longer than 30.
                              if ((child.type == -246 || child.type == 246) && child.firstChild != null && child.firstChild.type == -464) {
                                 Node textChild;
                                 if (((ImageMap)(textChild = child.firstChild)).text3.length > 5) {
                                    char[] chars = ((ImageMap)textChild).text3;
                                    String s = UiUtils.ellipsize(String.valueOf(chars), this.metrics.getFont(), this.width - 5);
                                    ((ImageMap)textChild).text3 = s.toCharArray();
                                 }

                                 if (!homePage && sb.length() < 30) {
                                    sb.append(((ImageMap)textChild).text).append(" ");
                                 }
                              }

                              child = child.nextSibling;
                           }
                        }

                        // This is reached only when the area has no children: the header comes
                        // straight back off localStack as clipBounds, and the area is closed at
                        // once.
                        ia.clipBounds = (Bounds)localStack.pop();
                        ia.alignment = ia.clipBounds.bottom - ia.bounds.bottom;
                        // A selected area takes the whole clipped region as its layout; otherwise
                        // only the header counts, and alignment records the height difference
                        // between the two.
                        if (ia.selected) {
                           ia.setLayout(ia.clipBounds);
                        } else {
                           ia.setLayout(ia.bounds);
                        }

                        if (localStack.size() > 0) {
                           this.mergeBounds((Bounds)localStack.peek(), ia.getLayout());
                        }

                        Node next = ia.nextSibling;
                        stack2.pop();
                        this.direction = 2;
                        if (next != null) {
                           stack2.push(next);
                           this.direction = 1;
                           result = (Node)stack.peek();
                        }

                        // Content after the area starts at the margin below the box it took.
                        p.x = marginLeft;
                        p.y = ia.getLayout().bottom;
                        continue;
                     }

                     // The walk has returned from the area's children, so the header on localStack
                     // now covers all of them.
                     if (this.direction == 2) {
                        ia.clipBounds = (Bounds)localStack.pop();
                        // For the literal moreLabel "mttsnapshot", the clip region is extended by
                        // 5 px plus half a line spacing.
                        if (ia.moreLabel.equalsIgnoreCase("mttsnapshot")) {
                           ia.clipBounds.bottom += 5 + this.metrics.getLineSpacing() / 2;
                        }

                        ia.alignment = ia.clipBounds.bottom - ia.bounds.bottom;
                        if (ia.selected) {
                           ia.setLayout(ia.clipBounds);
                        } else {
                           ia.setLayout(ia.bounds);
                        }

                        p.x = marginLeft;
                        p.y = ia.getLayout().bottom;
                        rect1.right = p.x;
                        rect1.y = p.y;
                        if (fn.getLayout() != null) {
                           rect1.bottom = fn.getLayout().bottom;
                        }

                        if (localStack.size() > 0) {
                           this.mergeBounds((Bounds)localStack.peek(), fn.getLayout());
                        }

                        Node next = fn.nextSibling;
                        stack2.pop();
                        this.direction = 2;
                        if (next != null) {
                           stack2.push(next);
                           this.direction = 1;
                        }

                        result = (Node)stack.peek();
                        // The line state is reset to the area's bottom, and pending is dropped
                        // without alignment, so boxes inside the area are never aligned with what
                        // follows.
                        this.maxBottom = ia.getLayout().bottom;
                        this.pending.removeAllElements();
                     }
                     continue;
                  }
                  default: {
                     if (this.direction == 1) {
                        // A block-level container, or type 282, that begins in mid-line forces a
                        // break: the finished line is aligned and a new line one font height tall
                        // starts below it.
                        if ((isBlockLevel(fn) || fn.getType() == 282) && rect1.right > marginLeft) {
                           rect1.right = marginLeft;
                           this.flushPending(new Bounds(0, rect1.bottom, 0, 0));
                           rect1.y = rect1.bottom;
                           rect1.bottom += this.metrics.getFont().getHeight();
                        }

                        // For a type 112 container, the cursor x becomes the left margin for its
                        // children, plus a 2 px gap unless it is its parent's first child.
                        // marginLeft stays changed for later iterations until the container
                        // closes.
                        if (fn.getType() == 112) {
                           if (fn.parent.firstChild != fn) {
                              marginLeft = rect1.right + 2;
                              rect1.right += 2;
                           } else {
                              marginLeft = rect1.right;
                           }

                           // If that margin leaves less than one baseline width before the content
                           // width, the container starts again at the base margin below its
                           // previous sibling. For example, with content width 240 and baseline 6,
                           // a cursor at 236 gives margin 238, and since 238 ≥ 234 it wraps.
                           if (marginLeft >= contentWidth - this.metrics.getBaseline()) {
                              marginLeft = baseMargin;
                              Bounds previous = previousBounds(fn);
                              rect1 = new Bounds(marginLeft, previous.bottom, marginLeft, previous.bottom);
                           }
                        }

                        // On the home page, ±246 containers are indented by an extra 2 px.
                        if (page.isHomePage() && (fn.getType() == 246 || fn.getType() == -246)) {
                           rect1.right += 2;
                           p.x += 2;
                        }

                        // A zero-size box at the cursor is opened for the container; each child's
                        // box is merged into it until the container closes.
                        localStack.push(new Bounds(rect1.right, rect1.y, rect1.right, rect1.y));
                        stack2.push(fn.firstChild);
                        result = (Node)stack.peek();
                        this.direction = 1;
                        continue;
                     }

                     if (this.direction == 2) {
                        // This pops the box that has accumulated the container's children.
                        Bounds childRect = (Bounds)localStack.pop();
                        // Types 743, 435 and 127 always stretch to the full content width.
                        if ((fn.getType() == 743 || fn.getType() == 435 || fn.getType() == 127) && childRect.right < contentWidth) {
                           childRect.right = contentWidth;
                           childRect.fitWidth = contentWidth;
                        }

                        // A block-level container that ends in mid-line moves the cursor to the
                        // margin below itself and aligns the finished line.
                        if (isBlockLevel(fn) && p.x != marginLeft) {
                           p.x = marginLeft;
                           p.y = childRect.bottom;
                           this.flushPending(new Bounds(0, p.y, 0, 0));
                        }

                        // checkResolved adds right padding: 4 px off the home page and 2 px on it.
                        if (!page.isHomePage() && fn != null && fn.checkResolved()) {
                           childRect.right += 4;
                           childRect.fitWidth += 4;
                           p.x += 4;
                        } else if (fn != null && fn.checkResolved()) {
                           childRect.right += 2;
                           childRect.fitWidth += 2;
                           p.x += 2;
                        }

                        fn.setLayout(childRect);
                        // Where the following content starts depends on the type. After 435 it
                        // continues from the container's own box, after 127 it starts a fresh line
                        // at the base margin below, after 112 it continues to the right of the
                        // container, and otherwise it continues from the cursor.
                        if (fn.getType() == 435) {
                           rect1 = new Bounds(childRect.x, childRect.y, childRect.right, childRect.bottom);
                        } else if (fn.getType() == 127) {
                           rect1 = new Bounds(baseMargin, fn.getLayout().bottom, baseMargin, fn.getLayout().bottom);
                        } else if (fn.type == 112) {
                           Bounds fnBounds;
                           // A type 112 box that overflows the content width is moved to x =
                           // baseMargin + 2 and down by its own height. For example,
                           // (150,40,260,70) with content width 240 and base margin 5 moves by
                           // (−143, 30) to (7,70,117,100).
                           if ((fnBounds = fn.getLayout()).right > contentWidth && fnBounds.x > baseMargin + 2) {
                              this.shiftNode(fn, baseMargin + 2 - fnBounds.x, fnBounds.bottom - fnBounds.y);
                           }

                           marginLeft = baseMargin;
                           Bounds shifted = fn.getLayout();
                           rect1 = new Bounds(shifted.x, shifted.y, shifted.right, shifted.y);
                           p = new Point(shifted.right, shifted.y);
                        } else {
                           rect1.right = p.x;
                           rect1.y = p.y;
                        }

                        // The closed container's box grows the box of the container enclosing it.
                        if (localStack.size() > 0) {
                           this.mergeBounds((Bounds)localStack.peek(), fn.getLayout());
                        }

                        Node nextNode2 = fn.nextSibling;
                        stack2.pop();
                        this.direction = 2;
                        if (nextNode2 != null) {
                           stack2.push(nextNode2);
                           this.direction = 1;
                           result = (Node)stack.peek();
                        }
                     }
                     continue;
                  }
               }
            }

            // A cursor at the left margin means the previous line is finished, so that line is
            // aligned. Otherwise maxBottom takes in the last pending box, whose layout may have
            // changed since it was added.
            if (rect1.right == marginLeft) {
               this.flushPending(rect1);
            } else if (this.pending.size() > 0) {
               Node last = (Node)this.pending.lastElement();
               Bounds lastLayout = last.getLayout();
               this.maxBottom = this.maxBottom > lastLayout.bottom ? this.maxBottom : lastLayout.bottom;
            }

            // A node without a style of its own inherits its parent's shared style before layout.
            if (fn.shared == null && fn.parent != null && fn.parent.shared != null) {
               fn.shared = fn.parent.shared;
               style = fn.shared;
            }

            p = this.layoutNode(page, rect1, marginLeft, contentWidth, fn, style);
            this.addPending(fn, rect1, p);
            // A box reaching the content width closes the line at the cursor's y.
            if (fn.getLayout().right >= contentWidth) {
               this.flushPending(new Bounds(0, p.y, 0, 0));
            }

            // The line moves on to the returned cursor, and its bottom becomes the new box's
            // bottom.
            rect1.right = p.x;
            rect1.y = p.y;
            if (fn.getLayout() != null) {
               rect1.bottom = fn.getLayout().bottom;
            }

            if (localStack.size() != 0) {
               this.mergeBounds((Bounds)localStack.peek(), fn.getLayout());
            }

            Node next = fn.nextSibling;
            stack2.pop();
            this.direction = 2;
            if (next != null) {
               stack2.push(next);
               this.direction = 1;
               result = (Node)stack.peek();
            }
         }

         // The last line is aligned, and lastTop and maxBottom are reset to 0.
         this.flushPending(new Bounds(0, 0, 0, 0));
         Bounds rootLayout;
         if (page.getRootNode() != null && (rootLayout = page.getRootNode().getLayout()) != null) {
            int rootHeight = rootLayout.bottom - rootLayout.y;
            PageView target = page;
            // scrollLimit becomes the root's height; scrollY is treated as 0 or negative, with its
            // magnitude being the distance the content has moved up.
            page.scrollLimit = rootHeight;
            int oldScroll = target.scrollY;
            // keep the scroll offset inside the new content
            if (target.scrollY <= 0 && target.scrollLimit >= target.viewHeight) {
               // If the view would now run past the end of the content, the offset is pulled back.
               // For example, with viewHeight 300, a limit of 500 and scrollY −350, the check 500
               // < 650 holds, so scrollY becomes −200.
               if (target.scrollY < 0 && target.scrollLimit < target.viewHeight - target.scrollY) {
                  target.scrollY = target.viewHeight - target.scrollLimit;
               }
            } else {
               // A positive offset, or content shorter than the view, resets the scroll to the
               // top.
               target.scrollY = 0;
            }

            // The session is told how far the view moved; in the example above, −350 − (−200)
            // gives −150.
            Browser.getSession().scroll(oldScroll - target.scrollY);
         }
      }

      // This is the last node pushed during the pass, or null if nothing was pushed.
      return result;
   }

   /**
    * Gives every descendant of parent its own copy of bounds and marks it invalid, depth first.
    */
   private void applyBoundsToChildren(PageView page, Node parent, Bounds bounds) {
      for(Node node = parent.firstChild; node != null; node = node.nextSibling) {
         node.setLayout(new Bounds(bounds.x, bounds.y, bounds.right, bounds.bottom));
         node.setValid(false);
         if (node.firstChild != null) {
            this.applyBoundsToChildren(page, node, bounds);
         }
      }

   }

   /**
    * Returns a fresh box that the next box should follow. That is a copy of the previous sibling's
    * layout; for a first child, a box from x 0 to the parent's left edge spanning the parent's
    * height; otherwise zeros.
    */
   private static Bounds previousBounds(Node current) {
      Bounds bounds = new Bounds(0, 0, 0, 0);
      if (current == null) {
         return bounds;
      } else {
         Node sibling = null;
         Node parent = current.parent;
         if (parent != null) {
            // The loop stops at the sibling whose nextSibling is current, so current is expected
            // to be in its parent's child list.
            if (parent.firstChild != current) {
               for(sibling = parent.firstChild; sibling.nextSibling != current; sibling = sibling.nextSibling) {
                  ;
               }

               if (sibling != null) {
                  Bounds layout = sibling.getLayout();
                  if (layout != null) {
                     bounds = new Bounds(layout.x, layout.y, layout.right, layout.bottom);
                  }
               }

               return bounds;
            } else {
               // For example, a parent at (20,50,200,80) gives (0,50,20,80), so drawEntry starts
               // the cursor at the parent's left edge (20,50).
               Bounds parentLayout = parent.getLayout();
               if (parentLayout != null) {
                  bounds = new Bounds(0, parentLayout.y, parentLayout.x, parentLayout.bottom);
               }
            }
         } else {
            bounds = new Bounds(0, 0, 0, 0);
         }

         return bounds;
      }
   }

   /**
    * Recomputes the dropdown row height and the number of visible rows for a select node, as
    * layoutSelect does at its end, using the viewport height passed in.
    */
   public final void drawBadge(PageView page, TextItem node, int viewportWidth, int viewportHeight) {
      if (page != null && node != null) {
         this.width = viewportWidth;
         this.viewHeight = viewportHeight;
         Font font = this.metrics.getFont();
         if (node.shared == null) {
            font = Font.getFont(font.getFace(), font.getStyle(), font.getSize());
         } else {
            font = Font.getFont(0, node.shared.style.fontStyle, node.shared.style.fontSize);
         }

         // Each row is one font height plus line spacing, and the whole list adds 4 px.
         int itemCount = node.getChildCount();
         int itemHeight = font.getHeight() + this.metrics.getLineSpacing();
         int totalHeight = itemHeight * itemCount + 4;
         Bounds bounds = node.getLayout();
         // Screen positions are layout positions plus scrollY. The space available is the larger
         // of the room below the box and the room above it.
         int topY = viewportHeight - (bounds.bottom + page.scrollY);
         if (bounds.y + page.scrollY > topY) {
            topY = bounds.y + page.scrollY;
         }

         // Rows are dropped until the list fits, and then at most 5 are kept. For example, with
         // rows of 18 px, 8 items need 148 px; a box at y 200–220 with scrollY −50 in a 320 px
         // view has 150 px, so all 8 fit and the count is capped to 5.
         while(totalHeight > topY && itemCount > 0) {
            --itemCount;
            totalHeight = itemHeight * itemCount + 4;
         }

         if (itemCount > 5) {
            itemCount = 5;
         }

         node.height = itemHeight;
         node.maxItems = itemCount;
      }
   }

   private void flushPending(Bounds rect) {
      // align the boxes of the finished line to its lowest bottom
      if (this.pending.size() > 0 && this.maxBottom - this.lastTop > this.metrics.getFont().getHeight()) {
         int pendingCount = this.pending.size();

         for(int index = 0; index < pendingCount; ++index) {
            Node pendingNode = (Node)this.pending.elementAt(index);
            Bounds bounds = pendingNode.getLayout();
            Bounds mutableBounds = bounds;
            // Each box is moved down so its bottom meets maxBottom, keeping its height;
            // propagateLayout receives the moved box. For example, with maxBottom 60, a box at
            // 40–52 moves by 8 to 48–60.
            if (bounds.fitsWidth() && mutableBounds.bottom < this.maxBottom) {
               mutableBounds.y += this.maxBottom - mutableBounds.bottom;
               mutableBounds.bottom += this.maxBottom - mutableBounds.bottom;
               pendingNode.propagateLayout(mutableBounds);
            }
         }
      }

      // rect describes the line that starts next: its y becomes lastTop and its bottom becomes the
      // starting maxBottom.
      this.lastTop = rect.y;
      this.maxBottom = rect.bottom;
      this.pending.removeAllElements();
   }

   /**
    * Adds a freshly laid out box to the current line, first closing the line if the box has
    * wrapped to a new one.
    */
   private void addPending(Node node, Bounds rect, Point cursor) {
      Bounds bounds = node.getLayout();
      // rect has not been advanced yet, so a box starting left of rect.right has wrapped; the old
      // line is aligned and the new line starts at this box's top.
      if (bounds.fitsWidth()) {
         if (bounds.x < rect.right) {
            this.flushPending(bounds);
         }

         this.maxBottom = this.maxBottom > bounds.bottom ? this.maxBottom : bounds.bottom;
         this.pending.addElement(node);
      } else {
         this.flushPending(new Bounds(0, cursor.y, 0, 0));
      }
   }

   /**
    * Grows dest to cover layout, in place. A null layout leaves dest alone, and a separate box is
    * returned that callers ignore.
    */
   private Bounds mergeBounds(Bounds dest, Bounds layout) {
      if (layout == null) {
         return new Bounds(65535, 65535, 0, 0);
      } else {
         dest.x = dest.x > layout.x ? layout.x : dest.x;
         dest.y = dest.y > layout.y ? layout.y : dest.y;
         dest.right = dest.right < layout.right ? layout.right : dest.right;
         // Bottom is normally the larger of the two. But when layout starts at dest's (already
         // reduced) x, or at 5, the margin drawEntry passes, it is taken from layout even if
         // smaller. For example, dest (5,40,100,60) and layout (5,60,200,80) give bottom 80, and
         // then x snaps to 0.
         dest.bottom = layout.x != dest.x && layout.x != 5 ? (dest.bottom < layout.bottom ? layout.bottom : dest.bottom) : layout.bottom;
         if (dest.x <= 5) {
            dest.x = 0;
         }

         return dest;
      }
   }

   /**
    * Places one leaf by type, stores its box with setLayout, and returns the point where the next
    * box starts. Most branches put the box at rect.right on the current line when it fits before
    * right, and otherwise at the margin on a line starting at rect.bottom.
    */
   private Point layoutNode(PageView page, Bounds rect, int margin, int right, Node node, CssStyle cs) {
      Bounds bounds = new Bounds();
      Point cursor = new Point();
      Font font;
      // Face 0 with the style's font style and size; fontHeight sets the heights of text-based
      // controls.
      int fontHeight = (font = Font.getFont(0, cs.style.fontStyle, cs.style.fontSize)).getHeight();
      switch(node.getType()) {
         case -730: {
            // Input fields take a 2 px gap before them, which is taken back for hidden ones.
            rect.right += 2;
            InputField fi;
            // Kinds are matched case-insensitively; a hidden field gets a zero-width box at the
            // cursor.
            if ((fi = (InputField)node).kind != null && fi.kind.equalsIgnoreCase("hidden")) {
               rect.right -= 2;
               int x = rect.right;
               bounds.right = x;
               bounds.x = x;
               cursor.x = x;
               cursor.y = bounds.y = rect.y;
               bounds.bottom = rect.bottom;
               bounds.extra = bounds.x;
               bounds.fitWidth = bounds.right;
               node.setLayout(bounds);
               break;
            }

            // A radio button is a 20 px square (16 + 4). For example, rect.right 100 with right
            // 235 fits, giving (100, y, 120, y + 20).
            if (fi.kind != null && fi.kind.equalsIgnoreCase("radio")) {
               if (rect.right + 16 + 4 < right) {
                  cursor.x = rect.right + 16 + 4;
                  cursor.y = rect.y;
                  bounds.x = rect.right;
                  bounds.right = bounds.x + 16 + 4;
                  bounds.y = rect.y;
                  bounds.bottom = rect.y + 16 + 4;
               } else {
                  cursor.x = margin + 16 + 4;
                  cursor.y = rect.y + fontHeight + 4;
                  bounds.x = margin;
                  bounds.right = bounds.x + 16 + 4;
                  bounds.y = cursor.y;
                  bounds.bottom = cursor.y + 4 + 16;
               }

               bounds.extra = bounds.x;
               bounds.fitWidth = bounds.right;
               node.setLayout(bounds);
               break;
            }

            // A button is its label width plus 12. When it does not fit, it moves to x 2 on the
            // next line, and the cursor x is measured from 0.
            if (fi.kind != null && fi.kind.equalsIgnoreCase("submit")) {
               if (fi.value == null) {
                  fi.value = "submit";
               }

               char[] chars;
               int length = (chars = fi.value.toCharArray()).length;
               int textWidth = FontWidthCache.charsWidth(font, chars, 0, length);
               if (rect.right + textWidth + 12 >= right) {
                  cursor.x = textWidth + 12;
                  cursor.y = rect.y + fontHeight + 4;
                  bounds.x = 2;
                  bounds.right = bounds.x + textWidth + 12;
                  bounds.y = rect.bottom;
                  bounds.bottom = rect.bottom + fontHeight + 8;
               } else {
                  cursor.x = rect.right + textWidth + 12;
                  cursor.y = rect.y;
                  bounds.x = rect.right;
                  bounds.right = bounds.x + textWidth + 12;
                  bounds.y = rect.y;
                  bounds.bottom = rect.y + fontHeight + 8;
               }

               bounds.extra = bounds.x;
               bounds.fitWidth = bounds.right;
               node.setLayout(bounds);
               break;
            }

            // An image input loads the image named by error. If that fails, it uses an 18×22
            // animated placeholder or an icon from the renderer, 10×10 when the icon cannot be
            // loaded.
            if (fi.kind != null && fi.kind.equalsIgnoreCase("image")) {
               Image img;
               if ((img = Browser.loadImage(fi.error)) != null) {
                  int imgWidth = img.getWidth();
                  int imgHeight;
                  // The scale is the smaller of the height and width factors. For example, a
                  // 400×200 image with viewHeight 300 and 230 px available gives factors 256 and
                  // 147, so it scales to 229×114.
                  int heightScale = (imgHeight = img.getHeight()) > this.viewHeight ? (this.viewHeight << 8) / imgHeight : 256;
                  int available = right - margin;
                  int widthScale = imgWidth > available ? (available << 8) / imgWidth : 256;
                  int scale;
                  // scale factors are fixed point with 8 fractional bits
                  if ((scale = heightScale > widthScale ? widthScale : heightScale) < 256) {
                     int scaledHeight = imgHeight * scale >> 8;
                     int scaledWidth = imgWidth * scale >> 8;
                     fi.maskImage = this.metrics.scaleImage(img, scaledWidth, scaledHeight);
                     // If the scaled copy cannot be made, the original size is kept.
                     if (fi.maskImage != null) {
                        fi.height = scaledHeight;
                        fi.width = scaledWidth;
                     } else {
                        fi.height = imgHeight;
                        fi.width = imgWidth;
                     }
                  } else {
                     fi.height = imgHeight;
                     fi.width = imgWidth;
                  }

                  if (rect.right + fi.width > right) {
                     bounds.x = margin;
                     bounds.y = rect.bottom;
                  } else {
                     bounds.x = rect.right;
                     bounds.y = rect.y;
                  }

                  cursor.x = bounds.right = bounds.x + fi.width;
                  bounds.bottom = bounds.y + fi.height + 4;
                  cursor.y = bounds.y;
               } else if (fi.animated) {
                  if (rect.right + 18 >= right) {
                     bounds.x = margin;
                     bounds.y = rect.bottom;
                     bounds.right = right;
                     bounds.bottom = bounds.y + 22;
                     cursor.x = margin;
                     cursor.y = bounds.bottom;
                  } else {
                     bounds.x = rect.right;
                     cursor.y = bounds.y = rect.y;
                     cursor.x = bounds.right = bounds.x + 18;
                     bounds.bottom = bounds.y + 22 + 4;
                  }
               } else {
                  int iconWidth = 10;
                  int iconHeight = 10;
                  String destString = this.metrics.getTitle();
                  Image icon;
                  if ((icon = this.metrics.loadImageNamed(destString)) != null) {
                     iconWidth = icon.getWidth();
                     iconHeight = icon.getHeight();
                  }

                  if (rect.right + iconWidth >= right) {
                     bounds.x = margin;
                     bounds.y = rect.bottom;
                     bounds.right = iconWidth + 4;
                     bounds.bottom = bounds.y + iconHeight + 4 + 4;
                     cursor.x = margin;
                     cursor.y = bounds.bottom;
                  } else {
                     bounds.x = rect.right;
                     cursor.y = bounds.y = rect.y;
                     cursor.x = bounds.right = bounds.x + iconWidth + 4;
                     bounds.bottom = bounds.y + iconHeight + 4 + 4;
                  }
               }

               // A box is never shorter than the line it sits on.
               if (bounds.bottom < rect.bottom) {
                  bounds.bottom = rect.bottom;
               }

               node.setLayout(bounds);
               bounds.extra = bounds.x;
               bounds.fitWidth = bounds.right;
               // A 2 px gap follows the box.
               cursor.x += 2;
               break;
            }

            // A file field takes a full-width row below the current line, one small-font height
            // plus 8 tall, and the cursor moves below it.
            if (fi.kind != null && fi.kind.equalsIgnoreCase("filesubmit")) {
               if (fi.value == null) {
                  fi.value = "";
                  fi.defaultValue = "";
               }

               bounds.x = margin;
               bounds.right = right;
               bounds.y = rect.bottom;
               bounds.bottom = rect.bottom + TextRenderer.smallFont.getHeight() + 8;
               bounds.extra = bounds.right;
               bounds.fitWidth = bounds.right;
               fi.setLayout(bounds);
               cursor.x = margin;
               cursor.y = bounds.bottom;
               bounds.extra = bounds.x;
               bounds.fitWidth = bounds.right;
               node.setLayout(bounds);
               break;
            }

            // A reset button is its label width plus 8 when it fits on the line. When it wraps, it
            // starts at x 2 and is only 2 wider than its label.
            if (fi.kind != null && fi.kind.equalsIgnoreCase("reset")) {
               if (fi.value == null) {
                  fi.value = "reset";
               }

               char[] chars;
               int length = (chars = fi.value.toCharArray()).length;
               int l = FontWidthCache.charsWidth(font, chars, 0, length);
               if (rect.right + l + 8 >= right) {
                  cursor.x = l + 2;
                  cursor.y = rect.y + fontHeight + 4;
                  bounds.x = 2;
                  bounds.right = bounds.x + l + 2;
                  bounds.y = rect.bottom;
                  bounds.bottom = rect.bottom + fontHeight + 8;
               } else {
                  cursor.x = rect.right + l + 8;
                  cursor.y = rect.y;
                  bounds.x = rect.right;
                  bounds.right = bounds.x + l + 8;
                  bounds.y = rect.y;
                  bounds.bottom = rect.y + fontHeight + 8;
               }

               bounds.extra = bounds.x;
               bounds.fitWidth = bounds.right;
               node.setLayout(bounds);
               break;
            }

            // A checkbox is 18 px wide and 16 plus the line spacing tall; it stays on the line
            // only if that much room remains.
            if (fi.kind != null && fi.kind.equalsIgnoreCase("checkbox")) {
               if (rect.right + 16 + this.metrics.getLineSpacing() < right) {
                  bounds.x = rect.right;
                  cursor.x = bounds.right = bounds.x + 16 + 2;
                  cursor.y = bounds.y = rect.y;
                  bounds.bottom = rect.y + 16 + this.metrics.getLineSpacing();
                  bounds.extra = bounds.x;
                  bounds.fitWidth = bounds.right;
                  node.setLayout(bounds);
                  break;
               }

               bounds.x = margin;
               cursor.x = bounds.right = bounds.x + 16 + 2;
               cursor.y = bounds.y = rect.bottom;
               bounds.bottom = cursor.y + 16 + this.metrics.getLineSpacing();
               bounds.extra = bounds.x;
               bounds.fitWidth = bounds.right;
               node.setLayout(bounds);
               break;
            }

            // For the two literal kinds, widths are fifths of the viewport width less 6: three
            // fifths for "mtturl" and two for "mttsearch". For example, width 240 gives 138 or 92.
            // The height is the font height plus 20.
            if (fi.kind != null && (fi.kind.equalsIgnoreCase("mttsearch") || fi.kind.equalsIgnoreCase("mtturl"))) {
               if (fi.image == null && fi.error != null) {
                  fi.image = this.metrics.loadImageNamed(fi.error);
               }

               int unit = (this.width - 6) / 5;
               int fieldWidth;
               if (fi.kind.equalsIgnoreCase("mtturl")) {
                  fieldWidth = unit * 3;
               } else {
                  fieldWidth = unit + unit;
               }

               if (rect.right + fieldWidth > right) {
                  bounds.x = margin;
                  bounds.y = rect.bottom;
               } else {
                  bounds.x = rect.right;
                  bounds.y = rect.y;
               }

               cursor.x = bounds.right = bounds.x + fieldWidth;
               bounds.bottom = bounds.y + this.metrics.getFont().getHeight() + 8 + 2 + 10;
               cursor.y = bounds.y;
               if (bounds.bottom < rect.bottom) {
                  bounds.bottom = rect.bottom;
               }

               node.setLayout(bounds);
               bounds.extra = bounds.x;
               bounds.fitWidth = bounds.right;
               cursor.x += 2;
               break;
            }

            // A text field is sized by fileSize characters, 8 when that is not positive, times the
            // renderer's measureText width plus 4. It widens to fit defaultValue and is capped at
            // 80% of the space between margin and right.
            long kb = fi.fileSize <= 0L ? 8L : fi.fileSize;
            int textWidth = 0;
            if (fi.defaultValue != null && fi.defaultValue.length() > 0) {
               textWidth = FontWidthCache.charsWidth(font, fi.defaultValue.toCharArray(), 0, fi.defaultValue.length());
            }

            // For example, 8 characters at 6 px give 52; with 230 px available, the cap would be
            // 184.
            int boxWidth = (int)(kb * this.metrics.measureText(font) + 4L);
            if (textWidth > boxWidth) {
               boxWidth = textWidth;
            }

            if (boxWidth > (right - margin) * 80 / 100) {
               boxWidth = (right - margin) * 80 / 100;
            }

            if (rect.right + boxWidth > right) {
               bounds.x = margin;
               bounds.y = rect.bottom;
            } else {
               bounds.x = rect.right;
               bounds.y = rect.y;
            }

            cursor.x = bounds.right = bounds.x + boxWidth + 4;
            bounds.bottom = bounds.y + fontHeight + 8;
            cursor.y = bounds.y;
            if (bounds.bottom < rect.bottom) {
               bounds.bottom = rect.bottom;
            }

            node.setLayout(bounds);
            bounds.extra = bounds.x;
            bounds.fitWidth = bounds.right;
            cursor.x += 2;
            break;
         }
         case -568:
         case 568: {
            // Images never start left of the margin, and they take a 2 px gap before them.
            if (rect.right < margin) {
               rect.right = margin;
            }

            rect.right += 2;
            ImageNode image = (ImageNode)node;
            // When getStyleCode is non-zero, images are sized from pixels; otherwise a text label
            // of the src, or of the renderer's name, stands in.
            if (this.metrics.getStyleCode() != 0) {
               // An unknown size is read from the resource named by alt through ImageInfo.parse,
               // or from an image loaded by the title name.
               if (image.height == 0 || image.width == 0) {
                  if (image.alt != null) {
                     byte[] imageData;
                     ImageInfo imageInfo;
                     if ((imageInfo = ImageInfo.parse(imageData = Browser.readResource(image.alt))) != null) {
                        image.width = imageInfo.width;
                        image.height = imageInfo.height;
                     }
                  } else if (image.title != null) {
                     image.image = this.metrics.loadImageNamed(image.title);
                     if (image.image != null) {
                        image.width = image.image.getWidth();
                        image.height = image.image.getHeight();
                     }
                  }
               }

               if (image.height != 0 && image.width != 0) {
                  if (rect.right + image.width > right) {
                     bounds.x = margin;
                     bounds.y = rect.bottom;
                  } else {
                     bounds.x = rect.right;
                     bounds.y = rect.y;
                  }

                  cursor.x = bounds.right = bounds.x + image.width;
                  bounds.bottom = bounds.y + image.height + this.metrics.getLineSpacing();
                  cursor.y = bounds.y;
               } else if (image.animated) {
                  if (rect.right + 18 >= right) {
                     bounds.x = margin;
                     bounds.y = rect.bottom;
                     bounds.right = right;
                     bounds.bottom = bounds.y + 22;
                     cursor.x = margin;
                     cursor.y = bounds.bottom;
                  } else {
                     bounds.x = rect.right;
                     cursor.y = bounds.y = rect.y;
                     cursor.x = bounds.right = bounds.x + 18;
                     bounds.bottom = bounds.y + 22 + this.metrics.getLineSpacing();
                  }
               } else {
                  // The fallback icon box is 10×10 by default. When the renderer's icon loads, it
                  // takes the icon's width and the font height.
                  int w = 10;
                  int h = 10;
                  String imageTmp2 = this.metrics.getTitle();
                  Image im;
                  if ((im = this.metrics.loadImageNamed(imageTmp2)) != null) {
                     w = im.getWidth();
                     h = fontHeight;
                  }

                  if (rect.right + w >= right) {
                     bounds.x = margin;
                     bounds.y = rect.bottom;
                     bounds.right = w + 4;
                     bounds.bottom = bounds.y + h + 4 + this.metrics.getLineSpacing();
                     cursor.x = margin;
                     cursor.y = bounds.bottom;
                  } else {
                     bounds.x = rect.right;
                     cursor.y = bounds.y = rect.y;
                     cursor.x = bounds.right = bounds.x + w + 4;
                     bounds.bottom = bounds.y + h + 4 + this.metrics.getLineSpacing();
                  }
               }
            } else {
               char[] chars;
               if (image.src != null && image.src.length() != 0) {
                  chars = image.src.toCharArray();
               } else {
                  chars = this.metrics.getName().toCharArray();
               }

               int textWidth = FontWidthCache.charsWidth(font, chars, 0, chars.length);
               if (rect.right + textWidth >= right) {
                  bounds.x = margin;
                  bounds.y = rect.bottom;
                  bounds.right = textWidth + 4;
                  bounds.bottom = bounds.y + fontHeight + 4 + this.metrics.getLineSpacing();
                  cursor.x = margin;
                  cursor.y = bounds.bottom;
               } else {
                  bounds.x = rect.right;
                  cursor.y = bounds.y = rect.y;
                  cursor.x = bounds.right = bounds.x + textWidth + 4;
                  bounds.bottom = bounds.y + fontHeight + this.metrics.getLineSpacing() + 4;
               }
            }

            if (bounds.bottom < rect.bottom) {
               bounds.bottom = rect.bottom;
            }

            node.setLayout(bounds);
            bounds.extra = bounds.x;
            bounds.fitWidth = bounds.right;
            cursor.x += 2;
            break;
         }
         case -464:
         case 83:
            // Text under parents of type 295 or 215 takes the current line's box unchanged and is
            // not wrapped; other text is wrapped by layoutText from no further left than the
            // margin.
            if (node.getParent().getType() != 295 && node.getParent().getType() != 215) {
               Bounds start;
               if ((start = new Bounds(rect.x, rect.y, rect.right, rect.bottom)).right < margin) {
                  start.right = margin;
               }

               cursor = this.layoutText((ImageMap)node, margin, right, font, start);
            } else {
               node.setLayout(rect);
               cursor.x = rect.right;
               cursor.y = rect.y;
            }

            // Type 83 always ends the line: the next box starts at the margin below it.
            if (node.getType() == 83) {
               cursor.x = margin;
               cursor.y = node.getLayout().bottom;
            }
            break;
         case -326:
         case -67:
         case 67:
         case 187:
         case 192:
         case 197:
         case 202:
         case 212:
         case 217:
         case 282:
         case 326:
            // These types act as line breaks. Their box runs from the cursor to right across the
            // current line, the cursor moves to the margin at the line's bottom, and extra and
            // fitWidth are marked −1.
            cursor.x = margin;
            cursor.y = rect.bottom;
            bounds.x = rect.right;
            bounds.right = right;
            bounds.y = rect.y;
            bounds.bottom = rect.bottom;
            bounds.fitWidth = -1;
            bounds.extra = -1;
            node.setLayout(bounds);
            break;
         case -111:
         case 111:
            cursor = this.layoutSelect(page, rect, margin, right, (TextItem)node, cs);
            break;
         case 127:
         case 435:
         case 743:
            // A full-width, zero-height box at the line's bottom; the cursor moves to its start.
            bounds.extra = margin;
            bounds.x = margin;
            bounds.fitWidth = right;
            bounds.right = right;
            bounds.bottom = bounds.y = rect.bottom;
            cursor.x = bounds.x;
            cursor.y = bounds.bottom;
            node.setLayout(bounds);
            break;
         case 196: {
            ImageMap textNode;
            (textNode = (ImageMap)node).dirty = true;
            // This node is flagged dirty before layout, and is wrapped as text unless its parent
            // is of type 295.
            if (node.getParent().getType() != 295) {
               cursor = this.layoutText((ImageMap)node, margin, right, font, rect);
               break;
            }

            node.setLayout(rect);
            cursor.x = rect.right;
            cursor.y = rect.y;
            break;
         }
         case 207:
            // A zero-height, full-width box at the line's bottom; unlike the line-break types, it
            // keeps extra and fitWidth equal to x and right.
            cursor.x = margin;
            cursor.y = rect.bottom;
            bounds.x = margin;
            bounds.right = right;
            bounds.bottom = bounds.y = rect.bottom;
            bounds.extra = bounds.x;
            bounds.fitWidth = bounds.right;
            node.setLayout(bounds);
            break;
         case 227: {
            Bounds line;
            // The label sits on a fresh line: when the cursor is not at 0, the local line moves
            // down by one font height.
            if ((line = new Bounds(rect.x, rect.y, rect.right, rect.bottom)).right != 0) {
               line.right = 0;
               line.y = line.bottom;
               line.bottom += this.metrics.getFont().getHeight();
            }

            // The box is as wide as the fixed label text plus 2, and as tall as the ascent, at x
            // 0; the cursor moves to 0 below it.
            char[] note = "Enter URL".toCharArray();
            int labelWidth = FontWidthCache.charsWidth(this.metrics.getFont(), note, 0, note.length);
            Bounds labelBounds;
            (labelBounds = new Bounds()).x = 0;
            labelBounds.right = labelBounds.x + labelWidth + 2;
            labelBounds.y = line.y;
            labelBounds.bottom = line.y + this.metrics.getAscent();
            node.setLayout(labelBounds);
            labelBounds.extra = labelBounds.x;
            labelBounds.fitWidth = labelBounds.right;
            line.x = 0;
            line.right = 0;
            line.y = labelBounds.bottom;
            line.bottom = labelBounds.bottom + this.metrics.getFont().getHeight();
            cursor.x = 0;
            cursor.y = labelBounds.bottom;
            break;
         }
         case 493: {
            rect.right += 2;
            // A multi-line field is placed on a new line at the margin. Its row count comes from
            // defaultValue, at least 1, and its column count from selectedIndex, both parsed as
            // integers.
            FormField field = (FormField)node;
            bounds.x = margin;
            bounds.y = rect.bottom;
            int rows;
            try {
               rows = Integer.parseInt(field.defaultValue);
            } catch (Exception e) {
               rows = 1;
            }

            if (rows <= 0) {
               rows = 1;
            }

            int cols;
            try {
               cols = Integer.parseInt(field.selectedIndex);
            } catch (Exception e) {
               cols = -1;
            }

            // Without a valid column count, the field spans up to right. Otherwise it is cols
            // baselines wide, capped at right; for example, 20 columns at 6 px give 120.
            if (cols <= 0) {
               bounds.right = right;
            } else {
               bounds.right = bounds.x + this.metrics.getBaseline() * cols;
               if (bounds.right > right) {
                  bounds.right = right;
               }
            }

            // The height is rows × (font height + spacing); for example, 3 rows of 14 + 2 give 48.
            bounds.bottom = rect.bottom + rows * (fontHeight + this.metrics.getLineSpacing());
            if (bounds.bottom < rect.bottom) {
               bounds.bottom = rect.bottom;
            }

            node.setLayout(bounds);
            String text = field.value;
            Font f = Font.getFont(0, 0, 8);
            Bounds bounds2 = field.getLayout();
            int charWidth = this.metrics.getBaseline();
            int totalWidth;
            int lineCount;
            // The first guess of characters per row is the box width divided by the baseline
            // width, at least 1.
            if ((lineCount = (totalWidth = bounds2.right - bounds2.x) / charWidth) == 0) {
               lineCount = 1;
            }

            Vector rowTexts = null;
            // Text rows are measured in the small plain system font and leave 8 px of the box
            // width unused.
            int maxWidth = totalWidth - 8;
            // break the text into the rows that fit in the box
            if (text != null) {
               rowTexts = new Vector();
               char[] chars = text.toCharArray();
               int rowY = bounds2.y;
               int start = 0;
               int count;
               if (chars.length > lineCount) {
                  count = lineCount;
               } else {
                  count = chars.length;
               }

               int lineHeight = f.getHeight();

               while(true) {
                  int currentWidth;
                  // The guess grows one character at a time while the row still fits, or shrinks
                  // while it is too wide.
                  if ((currentWidth = FontWidthCache.charsWidth(f, chars, start, count)) < maxWidth) {
                     while(start + count + 1 <= chars.length && FontWidthCache.charsWidth(f, chars, start, count + 1) <= maxWidth) {
                        ++count;
                     }
                  } else if (currentWidth > maxWidth) {
                     while(currentWidth > maxWidth) {
                        --count;
                        currentWidth = FontWidthCache.charsWidth(f, chars, start, count);
                     }
                  }

                  // Rows stop once the next one would pass the box's bottom; text beyond that is
                  // not stored.
                  if (rowY + lineHeight + this.metrics.getLineSpacing() > bounds2.bottom) {
                     break;
                  }

                  rowTexts.addElement(new String(chars, start, count));
                  rowY = rowY + lineHeight + this.metrics.getLineSpacing();
                  start += count;
                  if (chars.length == start) {
                     break;
                  }

                  // The next row again starts from the per-row guess, or from what remains if that
                  // is less.
                  if (chars.length > start + lineCount) {
                     count = lineCount;
                     continue;
                  }

                  count = chars.length - start;
               }
            }

            // The wrapped rows are stored in options, or null when there is no value.
            field.options = rowTexts;
            bounds.extra = bounds.x;
            bounds.fitWidth = bounds.right;
            cursor.x += 2;
            cursor.x = margin;
            cursor.y = bounds.bottom;
            break;
         }
         case 1000: {
            // pick a gap that splits the row into four equal cells
            if (this.cellWidth == 0) {
               // The gap starts at 2 and grows until the span minus three gaps divides by 4 and a
               // cell is at most 20 gaps wide. For example, a span of 225 fails at gap 2 (219) but
               // succeeds at gap 3, giving cells of 54.
               int gap = 2;

               while(true) {
                  if ((right - margin - margin - gap * 3) % 4 == 0) {
                     this.cellGap = gap;
                     this.cellWidth = (right - margin - margin - gap * 3) / 4;
                     if (this.cellWidth / this.cellGap <= 20) {
                        break;
                     }
                  }

                  ++gap;
               }
            }

            int scaleFactor;
            // When the integer read from data[5] is a multiple of 4, the line is moved down by 5
            // px before the cell is placed.
            if ((scaleFactor = CodecUtils.readInt(node.data[5], 0)) % 4 == 0) {
               rect.y += 5;
               rect.bottom += 5;
            }

            // The cell is a square at the cursor, and the next cell starts one gap to its right.
            bounds.x = rect.right;
            bounds.y = rect.y;
            bounds.right = rect.right + this.cellWidth;
            bounds.bottom = rect.y + this.cellWidth;
            cursor.x = bounds.right + this.cellGap;
            cursor.y = bounds.y;
            node.setLayout(bounds);
            break;
         }
         default: {
            // Any other type gets a zero-width box at the cursor, as tall as the line, with extra
            // and fitWidth marked −1.
            int x = rect.right;
            bounds.right = x;
            bounds.x = x;
            cursor.x = x;
            cursor.y = bounds.y = rect.y;
            bounds.bottom = rect.bottom;
            bounds.fitWidth = -1;
            bounds.extra = -1;
            node.setLayout(bounds);
            break;
         }
      }

      return cursor;
   }

   /**
    * Wraps the characters of node.text3 starting at start.right on the current line, continuing at
    * margin on later rows. Each row becomes an int[] of start index, length, x and pixel width.
    * The method returns the cursor after the text, or null if an exception is caught.
    */
   private Point layoutText(ImageMap node, int margin, int right, Font font, Bounds start) {
      Point cursor = new Point();
      Bounds bounds = new Bounds();
      Bounds fn = new Bounds(start.x, start.y, start.right, start.bottom);
      // This is the room left on the current line, never negative.
      int tr = right - fn.right;
      int lineHeight = font.getHeight();
      if (tr < 0) {
         tr = 0;
      }

      try {
         // Unless the node is scrollable, the first row is lowered to the bottom of a line taller
         // than one row. For example, a line from 40 to 70 with rows of 14 + 2 puts the row at y
         // 54.
         if (!node.scrollable && fn.bottom > fn.y + lineHeight + this.metrics.getLineSpacing()) {
            fn.y = fn.bottom - lineHeight - this.metrics.getLineSpacing();
         }

         char[] chars;
         // fitText works through these shared fields, so they must be reset before the first
         // fitText call.
         int target = (chars = node.text3).length;
         this.textPos = 0;
         this.textRemaining = target;
         // Empty text still gets a 2 px box at the cursor.
         if (target == 0) {
            bounds.x = start.right;
            bounds.right = start.right + 2;
            bounds.y = start.y;
            bounds.bottom = start.bottom;
            cursor.x = bounds.right;
            cursor.y = start.y;
            node.setLayout(bounds);
            return cursor;
         } else {
            // The first attempt tries as many characters as fit at one baseline width each, and
            // always at least one. capacity is only the Vector's initial size.
            int charWidth = this.metrics.getBaseline();
            int gap = tr / charWidth;
            int capacity = chars.length * charWidth / (right - margin) + 1;
            Vector fragments = new Vector(capacity, 1);
            if (gap == 0) {
               gap = 1;
            }

            int lineWidth;
            // When nothing fits on the current line, the box collapses to the margin at the line's
            // bottom and all the text goes on the rows below.
            if ((lineWidth = this.fitText(chars, font, gap, fn.right, right, cursor.y, fragments)) == 0) {
               cursor.x = margin;
               bounds.x = margin;
               bounds.right = margin;
               int y = fn.bottom;
               cursor.y = y;
               bounds.y = y;
               bounds.bottom = y;
            } else {
               if (lineWidth <= 0) {
                  throw new Exception("the lineWidth invalide!");
               }

               // When the whole text fits on the first row, the cursor ends just after it;
               // otherwise the wrap loop sets the cursor.
               if (this.textPos < target) {
                  cursor.x = bounds.x;
               } else {
                  bounds.x = fn.right;
                  cursor.x = bounds.x + lineWidth;
               }

               // A line with bottom 0 is the top of the page, so the next row starts at one row
               // height.
               if (fn.bottom == 0) {
                  cursor.y = lineHeight + this.metrics.getLineSpacing();
               } else {
                  cursor.y = fn.y + lineHeight + this.metrics.getLineSpacing();
               }

               bounds.x = fn.right;
               bounds.y = fn.y;
               bounds.right = fn.right + lineWidth;
               bounds.extra = fn.right;
               bounds.fitWidth = bounds.right;
            }

            int wrapped = 0;

            // Each further row starts at margin, and its first attempt spans the whole width
            // between margin and right.
            while(this.textPos < target) {
               if ((gap = (right - margin) / charWidth) == 0) {
                  gap = 1;
               }

               lineWidth = this.fitText(chars, font, gap, margin, right, cursor.y, fragments);
               ++wrapped;
               cursor.x = margin + lineWidth;
               cursor.y += lineHeight + this.metrics.getLineSpacing();
            }

            // The cursor was advanced one row too far; stepping back puts it on the last row. For
            // example, rows at 54, 70 and 86 end with cursor y 86 and box bottom 102.
            cursor.y -= lineHeight + this.metrics.getLineSpacing();
            bounds.bottom = cursor.y + lineHeight + this.metrics.getLineSpacing();
            // When the text wraps, right keeps the first row's extent and fitWidth gets the last
            // row's end.
            if (wrapped > 0) {
               bounds.fitWidth = cursor.x;
            }

            // If the first row was empty and exactly one row followed, the box takes that row's
            // width.
            if (wrapped == 1 && bounds.right == margin) {
               bounds.right = bounds.x + lineWidth;
            }

            // A single fragment needs no area list.
            if (fragments.size() == 1) {
               node.areas = null;
            } else {
               node.areas = fragments;
            }

            node.setLayout(bounds);
            return cursor;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Emits the next fragment of chars that fits between xStart and xEnd, starting at textPos. It
    * returns the fragment's pixel width, or 0 when nothing fits. The attempt starts at targetChars
    * characters and drops by one until one fits.
    */
   private int fitText(char[] chars, Font font, int targetChars, int xStart, int xEnd, int rowY, Vector out) {
      int count = chars.length;

      int uprint;
      for(uprint = 0; targetChars != 0; --targetChars) {
         if (targetChars > this.textRemaining) {
            targetChars = this.textRemaining;
         }

         if ((uprint = FontWidthCache.charsWidth(font, chars, this.textPos, targetChars)) <= xEnd - xStart) {
            // If all remaining characters fit, they form the last fragment and the text is
            // finished.
            if (targetChars == this.textRemaining) {
               int[] segment = new int[]{this.textPos, targetChars, xStart, uprint};
               this.textPos = count;
               out.addElement(segment);
               this.textRemaining = 0;
               return uprint;
            } else {
               // Otherwise the fragment grows one character at a time while it still fits, and ch
               // stops at the first character that does not.
               int ch = this.textPos + targetChars;

               int unsplit;
               for(unsplit = uprint; ch < count && (unsplit += FontWidthCache.charWidth(font, chars[ch])) <= xEnd - xStart; ++ch) {
                  ;
               }

               // do not cut inside a word of printable ASCII characters
               int cut = ch;
               // If the break falls inside a run of printable ASCII, the cut moves back to just
               // after the last space or non-ASCII character. For example, "hello world" at 6 px
               // each in 50 px cuts after "hello ", a fragment of 6 characters and 36 px. With no
               // such character, the word is split at ch.
               if (ch < count && chars[ch] > ' ' && chars[ch] < 127) {
                  for(int i = ch - 1; i > this.textPos; --i) {
                     if (chars[i] <= ' ' || chars[i] >= 127 || i < this.textPos) {
                        cut = i + 1;
                        break;
                     }
                  }
               }

               int e = cut - this.textPos;
               if (e > 0) {
                  int un = FontWidthCache.charsWidth(font, chars, this.textPos, e);
                  int[] segment = new int[]{this.textPos, e, xStart, un};
                  this.textPos = cut;
                  out.addElement(segment);
                  this.textRemaining -= e;
                  return un;
               }

               return 0;
            }
         }
      }

      return 0;
   }

   /**
    * Sizes a select box from its widest label and moves it to the margin on the next line when it
    * does not fit. It then resolves the selected option and sets the dropdown row height and
    * visible count. The returned cursor is the box's right edge on its row.
    */
   private Point layoutSelect(PageView page, Bounds rect, int margin, int right, TextItem node, CssStyle cs) {
      Font font = Font.getFont(0, cs.style.fontStyle, cs.style.fontSize);
      Point cursor = new Point(0, 0);
      Bounds box;
      (box = new Bounds()).right = rect.right;
      box.bottom = rect.bottom;
      box.x = rect.x;
      box.y = rect.y;
      int wrap = 0;
      // cursor.x collects the right edge wanted so far, and cursor.y the row the box goes on.
      cursor.y = box.bottom;

      // widen the box to the longest option label
      for(Node child = node.firstChild; child != null; child = child.nextSibling) {
         // Only children of types −356 and 343 are kept; an empty one gets a placeholder text
         // child of 32 blank chars.
         if (child.getType() != -356 && child.getType() != 343) {
            node.removeChild(child);
         } else if (child.getChildCount() <= 0) {
            ImageMap placeholder;
            (placeholder = new ImageMap()).setType((short)-464);
            placeholder.text3 = new char[32];
            child.addChild(placeholder);
         } else if (child.getType() == -356) {
            Node label;
            if ((label = child.firstChild).getType() == -464) {
               box.right = rect.right + 2;
               char[] ch = ((ImageMap)label).text3;
               int maxWidth;
               // A label's width is its text plus 8 plus measureText plus 4. If that passes the
               // viewport width left after box.right, the box must wrap. For example, box.right
               // 102 in 240 with a 150 px label wraps, with cursor.x 150. A label as wide as the
               // viewport pins cursor.x to the width and ends the scan.
               if ((maxWidth = FontWidthCache.charsWidth(font, ch, 0, ch.length) + 8 + this.metrics.measureText(font) + 4) > this.width - box.right) {
                  cursor.y = box.bottom;
                  if (maxWidth >= this.width) {
                     cursor.x = this.width;
                     wrap = 1;
                     break;
                  }

                  if (wrap == 0 || wrap != 0 && maxWidth > cursor.x) {
                     cursor.x = maxWidth;
                  }

                  wrap = 1;
               } else if (wrap == 0 && maxWidth > cursor.x - box.right) {
                  cursor.x = box.right + maxWidth;
                  cursor.y = box.y;
               }
            }
         } else if (child.getType() == 343) {
            Node option = child.firstChild;
            box.right = rect.right + 2;
            char[] chs = null;

            try {
               String label;
               if ((label = CodecUtils.bytesToString(child.data[0])) != null) {
                  chs = label.toCharArray();
               } else {
                  chs = "disabled".toCharArray();
               }
            } catch (Exception e) {
            }

            int maxWidth;
            if ((maxWidth = FontWidthCache.charsWidth(font, chs, 0, chs.length) + 8 + this.metrics.measureText(font) + 4) > this.width - box.right) {
               cursor.y = box.bottom;
               if (maxWidth >= this.width) {
                  cursor.x = this.width;
                  wrap = 1;
                  break;
               }

               if (wrap == 0 || wrap != 0 && maxWidth > cursor.x) {
                  cursor.x = maxWidth;
               }

               wrap = 1;
            } else {
               // Once wrapping is decided, a group whose label fits is skipped, options included.
               if (wrap != 0) {
                  continue;
               }

               if (maxWidth > cursor.x - box.right) {
                  cursor.x = box.right + maxWidth;
                  cursor.y = box.y;
               }
            }

            for(; option != null; option = option.nextSibling) {
               Node keyMap;
               if ((keyMap = option.firstChild).getType() == -464) {
                  box.right = rect.right + 2;
                  char[] ch = ((ImageMap)keyMap).text3;
                  int optionWidth;
                  if ((optionWidth = FontWidthCache.charsWidth(font, ch, 0, ch.length) + 8 + this.metrics.measureText(font) + 4) > this.width - box.right) {
                     cursor.y = box.bottom;
                     if (optionWidth >= this.width) {
                        cursor.x = this.width;
                        wrap = 1;
                        break;
                     }

                     if (wrap == 0 || wrap != 0 && optionWidth > cursor.x) {
                        cursor.x = optionWidth;
                     }

                     wrap = 1;
                  } else if (wrap == 0 && optionWidth > cursor.x - box.right) {
                     cursor.x = box.right + optionWidth;
                     cursor.y = box.y;
                  }
               }
            }
         }
      }

      // A wrapped box starts at the margin; otherwise it starts 2 px right of rect.x.
      if (wrap != 0) {
         box.x = margin;
      } else {
         box.x = rect.x + 2;
      }

      box.y = cursor.y;
      // The widest label, plus another measureText and 2, sets both the box's right edge and the
      // returned cursor x.
      box.right = cursor.x = cursor.x + this.metrics.measureText(font) + 2;
      box.bottom = box.y + font.getHeight() + 4 + this.metrics.getLineSpacing();
      if (box.bottom < rect.bottom) {
         box.bottom = rect.bottom;
      }

      // The width is kept to at least 5 px, and the right edge is kept 5 px inside right.
      if (box.right < box.x + 4 + 1) {
         box.right = box.x + 4 + 1;
      }

      if (box.right >= right) {
         box.right = (short)(right - 4 - 1);
         if (box.right < box.x) {
            box.right = box.x + 1;
         }
      }

      box.extra = box.x;
      box.fitWidth = box.right;
      node.setLayout(box);
      int count = node.getChildCount();
      // With no selection yet and a non-empty label5, the −356 child whose text2 equals label5
      // becomes selected; the last match wins.
      if (node.selectedIndex < 0 && node.label5 != null && node.label5.length() > 0) {
         for(int c = 0; c < count; ++c) {
            Node child2;
            if ((child2 = node.getChild(c)).getType() == -356) {
               if (child2.getChildCount() <= 0) {
                  node.addChild(new ImageMap());
               } else if (child2.getChild(0).getType() == -464 && node.label5.equals(((ContainerNode)child2).text2)) {
                  node.selectedIndex = c;
               }
            }
         }
      }

      node.depth = node.selectedIndex;
      // The rest repeats drawBadge's row sizing, using the stored viewHeight.
      Font font1 = this.metrics.getFont();
      Font font2;
      if (node.shared == null) {
         font2 = Font.getFont(font1.getFace(), font1.getStyle(), font1.getSize());
      } else {
         font2 = Font.getFont(0, node.shared.style.fontStyle, node.shared.style.fontSize);
      }

      int itemCount = node.getChildCount();
      int itemHeight = font2.getHeight() + this.metrics.getLineSpacing();
      int totalHeight = itemHeight * itemCount + 4;
      Bounds bounds = node.getLayout();
      int topY = this.viewHeight - (bounds.bottom + page.scrollY);
      if (bounds.y + page.scrollY > topY) {
         topY = bounds.y + page.scrollY;
      }

      while(totalHeight > topY && itemCount > 0) {
         --itemCount;
         totalHeight = itemHeight * itemCount + 4;
      }

      if (itemCount > 5) {
         itemCount = 5;
      }

      node.height = itemHeight;
      node.maxItems = itemCount;
      return cursor;
   }

   /**
    * Uses the renderer font's face and size with the default style's font style.
    */
   private Font defaultFont() {
      return Font.getFont(this.metrics.getFont().getFace(), CssStyle.getDefault().style.fontStyle, this.metrics.getFontSize());
   }

   /**
    * Sets spacing on every text node of type −464 in the subtree and marks it dirty. Other
    * children recurse with their own style: their shared or default style, or, under autoLoad, one
    * built from the renderer font size.
    */
   private void applyStyle(PageView page, Font font, Node node, CssStyle inherit) {
      if (node != null) {
         for(Node child = node.firstChild; child != null; child = child.nextSibling) {
            switch(child.getType()) {
            case -464:
               // A style with positive priority passes its color down as the spacing; otherwise
               // the renderer's padding is used.
               if (inherit.priority > 0) {
                  ((ImageMap)child).dirty = true;
                  ((ImageMap)child).spacing = inherit.color;
                  break;
               }

               ((ImageMap)child).dirty = true;
               ((ImageMap)child).spacing = this.metrics.getPadding();
               break;
            default:
               CssStyle childStyle;
               if (!page.getAutoLoad()) {
                  if ((childStyle = child.shared) == null) {
                     childStyle = CssStyle.getDefault();
                  }
               } else {
                  childStyle = CssStyle.forColor(this.metrics.getFont().getSize());
               }

               this.applyStyle(page, font, child, childStyle);
               break;
            }
         }

      }
   }

   /**
    * Types that make layoutChildren break the line when they open in mid-line and move the cursor
    * to the margin when they close.
    */
   private static boolean isBlockLevel(Node node) {
      switch(node.getType()) {
      case -326:
      case 127:
      case 187:
      case 192:
      case 197:
      case 202:
      case 212:
      case 217:
      case 259:
      case 326:
      case 435:
      case 743:
         return true;
      default:
         return false;
      }
   }

   /**
    * Moves a node's box and all of its descendants' boxes in place by the same offsets.
    */
   private void shiftNode(Node node, int deltaX, int deltaY) {
      Bounds layout;
      Bounds mutableLayout = layout = node.getLayout();
      layout.x += deltaX;
      mutableLayout.right += deltaX;
      mutableLayout.y += deltaY;
      mutableLayout.bottom += deltaY;

      for(Node child = node.firstChild; child != null; child = child.nextSibling) {
         this.shiftNode(child, deltaX, deltaY);
      }

   }
}
