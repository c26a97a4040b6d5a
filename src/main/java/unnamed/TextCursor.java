/*
 * Keeps a caret and a selection anchor over the text items of a PageView, and moves them by
 * character or by line for text selection. A position is an item, a wrapped-line index and a
 * character offset; an item's areas vector holds one int array per wrapped line, giving its start
 * index into text3, its length and its x. Each move changes current, scrolls the view by one line
 * when the moved end nears an edge, then calls commit, which copies current into the anchor while
 * mode is 0. Once finish sets mode to 1, the anchor stays fixed and getSelectedText measures the
 * span.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class TextCursor {

	private PageView v;
	/**
	 * Set by both align methods from isReversed: true when the anchor lies after the caret.
	 */
	public boolean reversed;
	
	/**
	 * Captured at construction; fontOf falls back to this renderer's font when an item has no
	 * style.
	 */
	private Renderer t = Browser.getRenderer();;
	
	//安装标志，如果为1则表示安装完成，0表示在移动鼠标绘制中
	public int mode = -1;
	
	/**
	 * Text items in tree order, filled once by collect in the constructor; every move steps
	 * through this vector, using an indexOf linear search per step.
	 */
	public Vector items;
	public Node current; //当前指向的对象
	public Node anchor; //锚点对象
	public int offset; //当前指向的字符位置
	public int anchorOffset; //锚点位置
	public int line; //当前指向的行数
	public int anchorLine; //锚点所指向的行数
	
	/**
	 * With a null view, items, anchor and current all stay null. Otherwise the anchor is taken
	 * from the focused node when that node is visible, else from the first visible item collect
	 * found, and the caret starts on the anchor.
	 */
	public TextCursor(PageView w) {
		
		mode = 0;
		v = w;
		if(w == null)
			return;
		Node f = w.getRootNode();
		items = new Vector(0);
		collect(w, f, items);
		
		//安装起点
		Node start = w.focusedNode;
		boolean startExsits = false;
		// Descends first children from the focused node until it reaches a node of type 464 or
		// -464; anchor becomes null if the chain ends first.
		if(startExsits = w.isVisible(start)) {
			anchor = start;
			while(anchor != null) {
				if(anchor.type != -464 && anchor.type != 464) {
					anchor = anchor.firstChild;
					continue;
				}
				break;
			}
			// A node that is not in items, or no node at all, is replaced by the item nearest
			// below the top of its bounds, or of its nearest laid-out ancestor's bounds.
			if(items.indexOf(anchor) < 0) {
				if(anchor == null)
					anchor = start;
				Bounds l = anchor.getLayout();
				Node ok = anchor;
				// Climbs parents until a node has bounds. If no node up to the root has bounds, l
				// stays null and l.y throws.
				while(l == null && ok.parent != null) {
					ok = ok.parent;
					l = ok.getLayout();
				}
				// Finds the first item whose bottom lies below l.y; for example, item bottoms 10,
				// 30, 50 with l.y = 30 give index 2, because a bottom equal to l.y is skipped too.
				int index = 0;
				while(index < items.size()) {
					Node n = (Node)items.elementAt(index);
					if(n.getLayout().bottom <= l.y) {
						index ++;
						continue;
					}
					break;
				}
				// The found item is used only if it is visible, else the item before it if that
				// one is visible; when every item ends above l.y, the last item is used without a
				// visibility check.
				if(index < items.size()) {
					if(w.isVisible((Node)items.elementAt(index))) {
						anchor = (Node)items.elementAt(index);
					}else {
						if((index - 1) >= 0 && w.isVisible((Node)items.elementAt(index - 1)))
							anchor = (Node)items.elementAt(index - 1);
					}
				}else {
					if((index - 1) >= 0 && (index - 1) < items.size())
						anchor = (Node)items.elementAt(index - 1);
				}
			}
		}
		// Null here when the focused node was hidden and collect found no visible item; the cursor
		// then has no caret.
		if(anchor == null) 
			return;
		int anchorTop = anchor.getLayout().y;
		int anchorBottom = anchor.getLayout().bottom;
		// alignViewBefore clamps scrollY to zero or below, so its negation is the document y at
		// the top of the view.
		int viewTop = -w.scrollY;
		// The anchor's bounds must be non-null and its tag must be 464 or -464. Otherwise the
		// first item is used, or the cursor has no caret when items is empty.
		if(isSeparator(anchor)) {
			//起点被视图顶部截断时，从第一个可见行开始
			if(!anchor.getLayout().isEmpty() 
				&& anchorTop < viewTop && anchorBottom > viewTop) {
				// Rounds the clipped height up to whole ascent-high lines, so the caret starts on
				// the first line whose top is visible: ascent 12 and 25 pixels clipped give (25 +
				// 11) / 12 = 3.
				int canvasHeight = viewTop - anchorTop;
				Renderer t = Browser.getRenderer(); 
				anchorLine = (canvasHeight + t.getAscent() -1) / t.getAscent();
				if(anchorLine < 0) anchorLine = 0;
			}
		}else {
			//起点不可用时取第一个栏目
			if(items.isEmpty()) {
				anchor = null;
				return;
			}
			anchor = (Node)items.elementAt(0);
			anchorLine = 0;
			anchorOffset = 0;
		}
		// The caret starts on the anchor, and in mode 0 commit keeps them together, so the
		// selection stays empty until finish.
		current = anchor;
		line = anchorLine;
		offset = anchorOffset;
	}
	
	/**
	 * Pre-order walk that adds every node passing isSeparator and still walks that node's own
	 * subtree. Children of type 111, -111, 295 and 215 are skipped along with their subtrees, and
	 * type-132 children are entered only when their ImageArea is selected. The first visible item
	 * found sets anchor if no anchor is set yet.
	 */
	private void collect(PageView w, Node n, Vector collectd) {
		if(isSeparator(n)) {
			if(anchor == null) {
				if(w.isVisible(n))
					anchor = n;
			}
			collectd.addElement(n);
		}
		Node d = n.firstChild;
		while(d != null) {
			//跳过未展开的节点以及特定类型的节点
			if(d.type == 132) {
				ImageArea b = (ImageArea)d;
				if(b.selected)
					collect(w, d, collectd);
			}else if(d.type != 111
			  && d.type != -111
			  && d.type != 295
			  && d.type != 215)
				collect(w, d, collectd);
			
			d = d.nextSibling;
		}
	}

	/**
	 * Returns null when the item is last or is not in items; previousItem mirrors this for the
	 * item before.
	 */
	private Node nextItem(Node item) {
		Node tab = null;
		int index = items.indexOf(item);
		if(index != -1 && (index + 1) < items.size()) {
			tab = (Node)items.elementAt(index + 1);
		}
		return tab;
	}
	
	private Node previousItem(Node item) {
		Node tab = null;
		int index = items.indexOf(item);
		if(index != -1 && (index - 1) >= 0)
			tab = (Node)items.elementAt(index - 1);
		return tab;
	}
	
	/**
	 * Only nodes passing this test become items, and a node without layout fails it, so each item
	 * has bounds when it is collected.
	 */
	private static boolean isSeparator(Node n) {
		if(n == null)
			return false;
		else if(n.getLayout() == null)
			return false;
		int tag = n.getType();
		if(tag == -464 || tag == 464)
			return true;
		return false;
	}
	
	/**
	 * Advances one character. Passing the end of a wrapped line goes to offset 0 of the next line;
	 * passing the last line, or the end of an unwrapped item, goes to the start of the next item.
	 * With no next item, the offset may rest one past the last character but no further: with
	 * length 5, offset 4 moves to 5, and another press goes to 6 and back to 5. An exception is
	 * printed, and any steps after the throw, scrolling and commit included, are skipped.
	 */
	public final void moveNext() {
		try {
			//移动一个光标位置
			offset ++;
			//是否有分行数据
			Vector line = ((ImageMap)current).areas;
			if(line != null && line.size() > 0) {
				int segment[] = (int[])line.elementAt(this.line);
				int segmentLength = segment[1];
				if(offset > segmentLength - 1) {
					this.line ++;
					if(this.line <= ((ImageMap)current).areas.size() - 1) {
						offset = 0;
					}else {
						//试图进入下一个栏目
						if(!advanceItem()) {
							//无法进入下一个栏目
							this.line --;
							segment = (int[])line.elementAt(this.line);
							
							segmentLength = segment[1];
							if(offset > segmentLength)
								offset --;
						}
					}
				}
			}else {
				//无分行
				int bLength = ((ImageMap)current).text3.length;
				if(offset > bLength - 1) {
					if(!advanceItem()) {
						//无法进入下一个栏目
						if(offset > bLength)
							offset --;
					}
				}
			}
			// Scrolling runs before commit, so isReversed still compares the previous anchor with
			// the new caret.
			alignViewAfter();
			commit();
		}catch(NullPointerException e) {
			e.printStackTrace();
		}catch(ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
	
	private boolean advanceItem() {
		ImageMap b = (ImageMap)nextItem(current);
		if(b != null) {
			current = b;
			line = 0;
			offset = 0;
			return true;
		}
		return false;
	}
	
	/**
	 * Moves one line down while keeping the caret's x. That x is the start x of the caret's
	 * wrapped line (or the item's layout x when unwrapped) plus the widths of the characters
	 * before offset. Inside a wrapped item with a further line, it just steps to that line;
	 * otherwise it scans the following items.
	 */
	public final void moveNextLine() {
		try {
			ImageMap cur = (ImageMap)current;
			char chars[] = cur.text3;
			int x = 0; //对象横坐标
			Vector line = cur.areas;
			Font d = fontOf(cur);
			if(line != null && line.size() > 0) {
				int sample[] = (int[])line.elementAt(this.line);
				int os = sample[0];
				x = sample[2];
				//当前行同屏X坐标
				for(int k = 0;k < offset;k ++) {
					char ch = chars[os + k];
					x += FontWidthCache.charWidth(d, ch);
				}
			}else {
				//无分行
				x = cur.getLayout().x;
				for(int k = 0;k < offset;k ++) {
					x += FontWidthCache.charWidth(d, chars[k]);
				}
			}
			// Reached for an unwrapped item or on the last wrapped line; items on the same row are
			// passed over until one lower down is found.
			if(line == null || this.line >= line.size() - 1) {
				//搜索取水平坐标相等的字符
				ImageMap ok = (ImageMap)current;
				while(ok != null) {
					ImageMap n = (ImageMap)nextItem(ok);
					if(n == null)
						break;
					line = n.areas;
					char chars2[] = n.text3;
					int x2 = 0;
					d = fontOf(n);
					if(line == null || line.size() == 0) {
						//n没有换行数据
						x2 = n.getLayout().x;
						// An unwrapped item that starts right of x, with its top above the current
						// item's bottom, shares the current row, so the scan moves past it.
						if(x2 > x) {
							if(n.getLayout().y < ok.getLayout().bottom) {
								ok = n;
								continue;
							}
							else {
								// This item lies on a lower row; the caret goes to its first
								// character whose right edge would pass x.
								int k = 0; x2 = n.getLayout().x;
								//往后试
								while(k < chars2.length 
									&& ((x2 + FontWidthCache.charWidth(d, chars2[k])) <= x)) {
									x2 += FontWidthCache.charWidth(d, chars2[k]);
									k ++;
								}
								current = n;
								this.line = 0;
								this.offset = k;
								break;
							}
						}else if(x2 == x) {
							current = n;
							offset = 0;
							this.line = 0;
							break;
						}else {
							// The item starts left of x, and k counts the characters whose right
							// edges stay at or left of x: x2 = 40, widths of 6 and x = 55 give
							// edges 46 and 52, so k = 2.
							int k = 0;
							while(k < chars2.length
								&& ((x2 + FontWidthCache.charWidth(d, chars2[k])) <= x)) {
								x2 += FontWidthCache.charWidth(d, chars2[k]);
								k ++;
							}
							current = n;
							this.line = 0;
							offset = k;
							break;
						}
					}
					//有多行数据
					int sample[] = (int[])line.elementAt(0);
					int start = sample[0];
					x2 = sample[2];
					// Uses line 1 when the item's first line sits on the current row and the item
					// has more than one wrapped line; otherwise the search below runs on line 0.
					if(x2 >= x && line.size() > 1 && n.getLayout().y < ok.getLayout().bottom) {
						//查找
						sample = (int[])line.elementAt(1);
						start = sample[0];
						x2 = sample[2];
						int segLength = sample[1];
						int k = 0;
						while(k < segLength
							&& ((x2 + FontWidthCache.charWidth(d, chars2[start + k])) <= x)) {
							x2 += FontWidthCache.charWidth(d, chars2[start + k]);
							k ++;
						}
						current = n;
						this.line = 1;
						offset = k;
						break;
					}else {
						int k = 0;
						int l = sample[1];
						while(k < l
								&& (x2 + FontWidthCache.charWidth(d,  chars2[start + k]) <= x)) {
							x2 += FontWidthCache.charWidth(d, chars2[start + k]);
							k ++;
						}
						current = n;
						this.line = 0;
						offset = k;
						break;
					}
				}
			}else {
				//同一栏目内移动到下一分行
				this.line ++;
				int segment[] = (int[])line.elementAt(this.line);
				if(offset > segment[1])
					offset = segment[1];
			}
			alignViewAfter();
			commit();
		}catch(NullPointerException e) {
			e.printStackTrace();
		}catch(ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Steps back one character. Below offset 0 it goes to the last character of the previous
	 * wrapped line, then to the last character of the previous item through retreatItem; at the
	 * very first position, line and offset are restored so the caret stays at 0.
	 */
	public final void movePrevious() {
		try {
			offset --;
			Vector line = ((ImageMap)current).areas;
			if(line != null && line.size() > 0) {
				if(offset < 0) {
					this.line --;
					if(this.line >= 0) {
						int segment[] = (int[])line.elementAt(this.line);
						int segmentLength = segment[1];
						if(segmentLength >= 0) {
							//有分行数据1
							offset = segmentLength - 1;
						}else {
							if(!retreatItem()) {
								//无法退入上一个栏目
								this.line ++;
								offset ++;
							}
						}
					}
					if(this.line < 0) {
						//超出条目
						if(!retreatItem()) {
							//无法退入上一个栏目
							this.line ++;
							offset ++;
						}
					}
				}else if(offset < 0) {
					if(!retreatItem()) {
						offset ++;
					}
				}
			}else {
				//无分行
				if(offset < 0) {
					if(!retreatItem()) {
						//无法退入上一个栏目
						offset ++;
					}
				}
			}
			alignViewBefore();
			commit();
		}catch(NullPointerException e) {
			e.printStackTrace();
		}catch(ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Enters the previous item at its last character: the last wrapped line at offset length - 1,
	 * or text3.length - 1 when unwrapped, which is -1 for empty text.
	 */
	private boolean retreatItem() {
		ImageMap b = (ImageMap)previousItem(current);
		if(b != null) {
			current = b;
			Vector line;
			if((line = b.areas) != null
					&& line.size() > 0) {
				//进入上一个栏目，设置当前位置为该栏目最后一个位置
				this.line = line.size() - 1;
				int segment[] = (int[])line.elementAt(this.line);
				offset = segment[1] - 1;
			}else {
				this.line = 0;
				offset = ((ImageMap)current).text3.length - 1;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Upward mirror of moveNextLine: x is computed the same way. With an earlier wrapped line in
	 * the item it steps to that line; otherwise it scans earlier items for one on a higher row.
	 */
	public final void movePreviousLine() {
		try {
			ImageMap cur = (ImageMap)current;
			char chars[] = cur.text3;
			int x = 0; //对象横坐标
			Vector line = cur.areas;
			Font d = fontOf(cur);
			if(line != null && line.size() > 0) {
				int sample[] = (int[])line.elementAt(this.line);
				int os = sample[0];
				x = sample[2];
				//当前行同屏X坐标
				for(int k = 0;k < offset;k ++) {
					char ch = chars[os + k];
					x += FontWidthCache.charWidth(d, ch);
				}
			}else {
				//无分行
				x = cur.getLayout().x;
				for(int k = 0;k < offset;k ++) {
					x += FontWidthCache.charWidth(d, chars[k]);
				}
			}
			if(line == null || this.line <= 0) {
				//搜索取水平坐标相等的字符
				ImageMap ok = (ImageMap)current;
				while(ok != null) {
					ImageMap n = (ImageMap)previousItem(ok);
					if(n == null)
						break;
					Vector line2 = n.areas;
					chars = n.text3;
					int x2 = 0;
					// Unwrapped candidate: skipped while it is not above the current item,
					// compared by top y when the current item is wrapped and by bottom otherwise.
					if(line2 == null || line2.size() <= 0) {
						//无分行
						x2 = n.getLayout().x;
						// The first character's width is the snapping tolerance: with x = 50, an
						// item starting at 45 and a first width of 8, |45 - 50| = 5 < 8, so the
						// item is entered at offset 0.
						int firstWidth = FontWidthCache.charWidth(d = fontOf(n), chars[0]);
						//跳过不在当前栏目上方的栏目
						if(line != null && line.size() > 0) {
							if(n.getLayout().y >= current.getLayout().y) {
								ok = n;
								continue;
							}
						}else if(n.getLayout().bottom >= current.getLayout().bottom) {
							ok = n;
							continue;
						}
						if(x2 == x
								|| Math.abs(x2 - x) < firstWidth) {
							current = n;
							this.line = 0;
							offset = 0;
							break;
						}else if(x2 < x) {
							//计算最接近的字符，往回判断
							int k = 0;
							int len = chars.length;
							while(k < len
									&& (x2 + FontWidthCache.charWidth(d, chars[k]) <= x)) {
								x2 += FontWidthCache.charWidth(d, chars[k]);
								k ++;
							}
							current = n;
							this.line = 0;
							offset = k;
							break;
						}else if(x2 > x) {
							 // Starting right of x, the item is entered at offset 0 only when it
							 // begins its row, that is, when no item precedes it or the one before
							 // ends higher; otherwise the scan goes on leftward along the same
							 // row.
							 Node n2 = previousItem(n);
							if(n2 == null || n2.getLayout().bottom < n.getLayout().bottom) {
								//换行
								current = n;
								this.line = 0;
								offset = 0;
								break;
							}
						}
						ok = n;
					}else {
						//有分行
						int lastIndex = line2.size() - 1;
						int sample[] = (int[])line2.elementAt(lastIndex);
						int os = sample[0];
						int len = sample[1];
						x2 = sample[2];
						if(x2 >= x) {
							current = n;
							this.line = lastIndex;
							offset = 0;
							break;
						}else {
							d = fontOf(n);
							int k = 0;
							while(k < len) {
								if((x2 + FontWidthCache.charWidth(d, chars[os + k])) <= x) {
									x2 += FontWidthCache.charWidth(d, chars[os + k]);
									k ++;
								}
								else
									break;
							}
							current = n;
							this.line = lastIndex;
							offset = k;
							break;
						}
					}
				}
			}else {
				//同一栏目内移动到上一分行
				this.line --;
				int segment[] = (int[])line.elementAt(this.line);
				if(offset > segment[1])
					offset = segment[1];
			}
			alignViewBefore();
			commit();
		}catch(NullPointerException e) {
			e.printStackTrace();
		}catch(ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
	}
	
	//返回键选中的部分: {Integer 字符数, String 选中文本(p为false时为null)}
	public final Object[] getSelectedText(boolean p) {
		// Returns {Integer count, String text, or null when p is false}. The earlier end (ef, at
		// el and eos) runs to the later end (sf, at sl and soff). Across items, it takes the rest
		// of ef, the whole items in between and the head of sf. On a caught exception, the count
		// holds only what was summed so far, and the text holds only what was appended so far.
		Object r[] = null;
		int tl = 0;
		StringBuffer sbuf = new StringBuffer();
		try {
			int startIndex = items.indexOf(current);
			int endIndex = items.indexOf(anchor);
			boolean reverse = false;
			Node sf = null;
			int sl = 0;
			int soff = 0;
			int lIndex = 0;
			Node ef = null;
			int el = 0;
			int eos = 0;
			int rIndex = 0;
			// Ordered by item index, then line, then offset; equal positions are not reversed and
			// give zero characters.
			if(startIndex < endIndex) {
				reverse = true;
			}else if(startIndex == endIndex && line < anchorLine)
				reverse = true;
			else if(startIndex == endIndex && line == anchorLine
					&& offset < anchorOffset)
				reverse = true;
			if(reverse) {
				sf = anchor;
				sl = anchorLine;
				soff = anchorOffset;
				lIndex = endIndex;
				ef = current;
				el = line;
				eos = offset;
				rIndex = startIndex;
			}else {
				sf = current;
				sl = line;
				soff = offset;
				lIndex = startIndex;
				ef = anchor;
				el = anchorLine;
				eos = anchorOffset;
				rIndex = endIndex;
			}
			char chars[] = ((ImageMap)ef).text3;
			Vector line = ((ImageMap)ef).areas;
			if(rIndex != lIndex) {
				//如果选中了多行
				if(line != null && line.size() > 0) {
					//有分行数据
					int l = 0;
					// Rest of the earlier item, copied from the end of text3: line lengths 4, 5
					// and 3 with el = 1 and eos = 2 give l = 3 + 3 = 6, starting at index 6.
					l = ((int[])line.elementAt(el))[1] - eos;
					int i = el + 1;
					for(;i < ((ImageMap)ef).areas.size();) {
						l += ((int[])line.elementAt(i))[1];
						i ++;
					}
					tl += l;
					if(p)
						sbuf.append(chars, chars.length - l, l);
				}else {
					//无分行
					tl += chars.length - eos;
					if(p)
						sbuf.append(chars,
								eos,
								chars.length - eos);
				}
				//选中上一栏目 到 下一栏目之间的栏目
				for(int i = rIndex + 1;i < lIndex;i ++) {
					//取下一个栏目
					chars = ((ImageMap)items.elementAt(i)).text3;
					tl += chars.length;
					if(p)
						sbuf.append(chars);
				}
				//选中最后端栏目
				chars = ((ImageMap)sf).text3;
				if((line = ((ImageMap)sf).areas) != null
						&& line.size() > 0) {
					//有分行
					int l = soff;
					// Head of the later item: soff plus the lengths of the lines before sl;
					// lengths 4 and 5 with sl = 1 and soff = 3 give 7 characters from index 0.
					for(int i = sl - 1;i >= 0;i --) {
						l += ((int[])line.elementAt(i))[1];
					}
					tl += l;
					if(p)
						sbuf.append(chars, 0, l);
				}else {
					//无分行
					tl += soff;
					if(p)
						sbuf.append(chars, 0, soff);
				}
			}else {
				//如果没选中多行
				if(line != null && line.size() > 0) {
					//有分行
					if(el != sl) {
						//多行
						int s = 0;
						// s is the start index of the earlier end and l the span to the later end:
						// lengths 4, 5, 3 with el = 0, eos = 1, sl = 2 and soff = 2 give s = 1 and
						// l = 3 + 5 + 2 = 10.
						int l = 0;
						//锚点和当前位置不在同一分行
						//上一分行
						for(int i = 0;i < el;i ++) {
							s += ((int[])line.elementAt(i))[1];
						}
						s += eos;
						l += ((int[])line.elementAt(el))[1] - eos;
						//锚点所在分行到上一分行
						for(int i = el + 1;i < sl;i ++) {
							l += ((int[])line.elementAt(i))[1];
						}
						l += soff;
						tl += l;
						if(p)
							sbuf.append(chars, s, l);
					}else {
						//单行
						tl += soff - eos;
						//锚点和当前位置在同一分行
						int s = 0;
						for(int i = 0;i < el;i ++) {
							s += ((int[])line.elementAt(i))[1];
						}
						s += eos;
						if(p)
							sbuf.append(chars, s, soff - eos);
					}
				}else {
					//无分行
					tl += soff - eos;
					if(p)
						sbuf.append(chars, eos, soff - eos);
				}
			}
		}catch(NullPointerException e) {
			e.printStackTrace();
		}catch(ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		r = new Object[2];
		r[0] = new Integer(tl);
		if(p)
			r[1] = sbuf.toString();
		else
			r[1] = null;
		return r;
	}
	
	/**
	 * Uses the system face (0) with the style and size from the item's shared style; falls back to
	 * the renderer font when that style is missing.
	 */
	private Font fontOf(ImageMap n) {
		Font f = null;
		if(n != null
				&& n.shared  != null
				&& n.shared.style != null) {
			StyleAttributes s = n.shared.style;
			f = Font.getFont(0, s.fontStyle, s.fontSize);
		}else {
			f = t.getFont();
		}
		return f; 
	}
	
	//结束游标接管绘制
	public final void finish() {
		// Fixes the anchor: commit does nothing in mode 1, so from here on moves change only
		// current and widen the selection.
		mode = 1;
		commit();
	}
	
	/**
	 * In mode 0 the anchor follows the caret, which keeps the selection empty.
	 */
	private void commit() {
		if(mode == 0) {
			//移动
			anchor = current;
			anchorLine = line;
			anchorOffset = offset;
		}
	}
	
	//向上移动后调整视图滚动位置
	private void alignViewBefore() {
		Node sf = anchor;
		int sl = anchorLine;
		Node ef = current;
		int el = line;
		reversed = isReversed();
		if(reversed) {
			sf = current;
			sl = line;
			ef = anchor;
			el = anchorLine;
		}
		Renderer t = Browser.getRenderer();
		int sp = sf.getLayout().y
			+ t.getAscent() * sl;
		int ep = ef.getLayout().y
			+ t.getAscent() * el;
		int offsetY = -v.scrollY;
		if(sf == ef) {
			if(sp < offsetY + t.getAscent()) {
				v.scrollY += t.getAscent();
			}
		}else {
			if(sp > ep) {
				sp = ep;
			}
			if(sp < offsetY + t.getAscent()) {
				v.scrollY += t.getAscent();
			}
		}
		// Clamps so the view never scrolls above the top; the session is then passed minus the
		// distance actually moved.
		if(v.scrollY > 0) 
			v.scrollY = 0;
		Browser.getSession().scroll(
				-Math.abs(v.scrollY + offsetY));
	}
	
	//向下移动后调整视图滚动位置
	private void alignViewAfter() {
		
		
		// Returns without scrolling when the content fits the view. Otherwise it scrolls down one
		// ascent when the lower end's line bottom (item top + ascent * (line + 1)) comes within
		// one ascent of the view bottom: ascent 12, view height 200, scrollY 0 and a bottom of 190
		// > 188 give scrollY -12.
		Node sf = anchor;
		int sl = anchorLine;
		Node ef = current;
		int el = line;
		reversed = isReversed();
		if(reversed) {
			sf = current;
			sl = line;
			ef = anchor;
			el = anchorLine;
		}
		
		//内容未超出视图时无需滚动
		if(v.scrollLimit <= v.viewHeight)
			return;
		
		Renderer t = Browser.getRenderer();
		int sp = sf.getLayout().y
		      + t.getAscent() * (sl + 1);
		int ep = ef.getLayout().y
				+ t.getAscent() * (el + 1);
		int offsetY = -v.scrollY;
		int pp = offsetY + v.viewHeight;
		if(sf == ef) {
			if(ep > pp - t.getAscent()) {
				v.scrollY -= t.getAscent();
			}
		}else {
			if(sp < ep) {
				sp = ep;
			}
			if(sp > pp - t.getAscent()) {
				v.scrollY -= t.getAscent();
			}
		}
		// Clamps to the last full view of content; the session is then passed the distance moved
		// as a positive value.
		int minScroll = -(v.scrollLimit - v.viewHeight);
		if(v.scrollY < minScroll) {
			v.scrollY = minScroll;
		}
		Browser.getSession().scroll(
				Math.abs(-v.scrollY - offsetY));
	}
	
	/**
	 * True when the anchor comes after the caret by item index, then line, then offset; equal
	 * positions give false.
	 */
	private boolean isReversed() {
		int s = items.indexOf(anchor);
		int e = items.indexOf(current);
		if(s > e)
			return true;
		else if(s == e) {
			if(anchorLine > line)
				return true;
			if(anchorLine == line
					&& anchorOffset > offset)
				return true;
		}
		return false;
	}
	
}
