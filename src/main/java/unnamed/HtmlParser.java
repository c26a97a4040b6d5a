/*
 * Parses HTML fed in chunks through a character state machine whose state is kept between parse
 * calls, so a tag split across chunks resumes where it stopped. Text runs become child nodes of
 * the node on top of nodeStack via emitText, and each finished tag goes to the subclass through
 * handleTag with its attributes and tagMode. A comment whose body starts with mtt is parsed as
 * tags, script bodies are skipped until "</", and an XML declaration's encoding is passed to the
 * Download. Call begin before a page, since it resets the parsing state and sets the Download used
 * for encoding and link prefetch.
 */
package unnamed;

import java.util.Stack;
import java.util.Vector;

public abstract class HtmlParser
{
	/**
	 * 1 for an opening tag, 2 once '<' is followed by '/', 3 when the tag ends with '/>' or
	 * '/-->'; case 7 tests bit 1, so modes 1 and 3 both count as opening.
	 */
	private short tagMode = 1;

    /**
     * Scanner state: 0 text, 1 after '<', 2 tag name, 3 between attributes, 4 attribute name, 5
     * unquoted value, 6 quoted value, 7 tag complete, 8 '<?' declaration, 9 after '<!', 10 comment
     * body, 13 script body.
     */
    private short state = 0;

	private AttributeList attributes = new AttributeList();

	/**
	 * Index of the last attribute added, or -1 for none; value setters write at this index, so '='
	 * in case 3 only counts once a name exists.
	 */
	private short attrIndex = -1;

	/**
	 * True while tags inside a comment beginning with mtt are being parsed; case 7 then returns to
	 * the comment state instead of text.
	 */
	private boolean inMtt = false;

	//temporary data structures

	private StringBuffer buffer = new StringBuffer();

	String tagName = null;

	private String attrName = null;

	private String attrValue = null;

	/**
	 * Set once an unquoted value has a non-blank character, so later whitespace ends the value and
	 * a quote no longer opens a quoted one.
	 */
	private boolean valueStarted = false;

	/**
	 * Stays true only until some character other than the opening dashes follows "<!", so "--"
	 * later in a declaration such as a doctype opens no comment.
	 */
	private boolean commentStart = true;

	private char quoteChar = '"';

	/**
	 * Unfinished input at the end of a chunk, such as "/-" or a trailing "-", which parse prepends
	 * to the next chunk.
	 */
	private StringBuffer textBuffer = new StringBuffer();

	/**
	 * Marks that an mtt tag also closed its enclosing comment, by a '>' while inMtt or a name
	 * ending in "--"; case 10 then leaves the comment.
	 */
	private boolean commentEnded = false;

	private boolean inScriptQuote = false;

	/**
	 * Last non-whitespace script character, so '<' then '/' closes the script even with whitespace
	 * between them.
	 */
	private char lastChar;

	private char quoteMark;

	private StringBuffer declBuffer;

	Node current;

	/**
	 * Open nodes; the top one receives emitted text, and a FormField of type 493 on top also takes
	 * that text as its value.
	 */
	final Stack nodeStack = new Stack();

	/**
	 * Set when parse is entered while another call is still parsing; the running loop checks it
	 * after each completed tag, clears the stack and returns.
	 */
	private volatile boolean aborted = false;

	volatile boolean parsing = false;

	public boolean strictMode = false;

	/**
	 * Taken from the Download's key in begin; link targets are resolved against it in emitText.
	 */
	String baseUrl = null;

	Download browser;

	/**
	 * Only reset synchronizes on this; parse does not.
	 */
	final Object lock = new Object();

	/**
	 * Characters consumed in the current comment since "<!--"; mtt and /mtt are recognised only
	 * while it is 0, that is, right after the opening dashes.
	 */
	private int commentDepth = 0;

	/**
	 * Smallest positive CacheUtil.indexOfPrefix result so far on this page, 0 before any; a later
	 * link replaces browser.source only with a smaller value.
	 */
	private int titleLength = 0;

	/**
	 * Removes the top open node; an empty stack is left unchanged.
	 */
	public final void popElement()
	{
		if (nodeStack.size() > 0)
		{
			nodeStack.pop();
		}
	}

	/**
	 * reset sets browser to null, so the Download is assigned after it.
	 */
	public final void begin(final Download browser)
	{
		reset();
		this.browser = browser;
		baseUrl = browser.key;
	}

	public final void reset()
	{
		synchronized (lock)
		{
			current = null;
			titleLength = 0;
			nodeStack.removeAllElements();
			aborted = false;
			parsing = false;
			valueStarted = false;
			inMtt = false;
			commentStart = true;
			quoteChar = '"';
			tagMode = 1;
			state = 0;
			buffer = new StringBuffer();
			textBuffer = new StringBuffer();
			commentEnded = false;
			browser = null;
		}
	}

	/**
	 * Called once per finished tag with the normalized, case-folded name, the collected attributes
	 * and tagMode; attributes is cleared right after the call returns, so values kept past it must
	 * be copied out.
	 */
	protected abstract void handleTag(String tagName, AttributeList attrs, short tagMode);

	/**
	 * Looks ahead from a '/' inside a tag. If '>' or '-->' follows, the tag is self-closing
	 * (tagMode 3) and false lets the caller go on. If the chunk ends in "/", "/-" or "/--", that
	 * tail goes to textBuffer and true tells the caller to skip past the end of chars, so the next
	 * parse call reads it again. Any other '/' returns false with nothing changed.
	 */
	private boolean handleSlash(final char[] chars, final int index)
	{
		final int length;

		if (((length = chars.length) > index + 1 && chars[index + 1] == '>')
				|| (length > index + 3 && chars[index + 1] == '-'
						&& chars[index + 2] == '-' && chars[index
								+ 3] == '>'))
		{
			tagMode = 3;
			return (false);
		}
		else if (length == index + 3 && chars[index + 1] == '-' &&
				chars[index + 2] == '-')
		{
			textBuffer.append("/--");
			return (true);
		}
		else if (length == index + 2 && chars[index + 1] == '-')
		{
			textBuffer.append("/-");
			return (true);
		}
		else if (length == index + 1)
		{
			textBuffer.append("/");
			return (true);
		}
		return (false);
	}

	/**
	 * Adds a trimmed text node (type -464, characters in text3) under the top of nodeStack; blank
	 * input is dropped. When that parent has type 246 or -246, no jsNode, and link prefetch is on,
	 * the parent's chars resolved against baseUrl become browser.source if indexOfPrefix on the
	 * text is positive and the smallest yet. E.g. results 7 then 4 on one page leave the second
	 * link as source; a later 9 changes nothing.
	 */
	protected final void emitText(final String name)
	{
		if (StringUtil.normalize(name).length() == 0)
		{
			return;
		}

		final String contents;
		if (name != null)
		{
			contents = name.trim();
		}
		else
		{
			contents = null;
		}

		// With an empty stack the previous current is reused; if there is none, nothing is added.
		if (!nodeStack.empty())
		{
			current = (Node) nodeStack.peek();
		}

		if (current != null)
		{
			final ImageMap text = new ImageMap();
			text.setType((short) -464);
			text.text3 = contents == null ? null : contents.toCharArray();

			final int type = current.getType();

			if ((type == 246 || type == -246) && current.jsNode == null
					&& Manager.instance().isLinkPrefetch())
			{
				final int titleLen = CacheUtil.indexOfPrefix(contents);

				if (titleLen > 0 && (titleLength == 0 || titleLen < titleLength))
				{
					titleLength = titleLen;

					final char[] nameChars = ((TextNode) current).chars;
					final String encodedName = nameChars == null ? null : new String(nameChars);
					browser.source = UrlHelper.resolveUrlPlus(encodedName, baseUrl);
				}
			}

			current.addChild(text);
		}
	}

	/**
	 * Feeds one chunk through the state machine, after prepending any tail saved from the previous
	 * chunk. Many states step index back so the same character is read again in the new state. An
	 * exception clears nodeStack and ends the chunk, and the finally block resets parsing and
	 * aborted.
	 */
	public final void parse(final String content)
	{
		final String data;

		if (textBuffer.length() == 0)
		{
			data = content;
		}
		else
		{
			data = new StringBuffer(textBuffer.toString()).append(content).toString();
			//reset to empty string
			textBuffer = new StringBuffer();
		}

		if (data == null)
		{
			return;
		}

		final char[] chars = data.toCharArray();

		// A call arriving while another is still running flags that one to stop after its next
		// completed tag.
		if (parsing)
		{
			aborted = true;
		}

		String command;
		String enc;

		try
		{
			parsing = true;

			final int length = chars.length;

			for (int index = 0; index < length; index++)
			{
				final char ch = chars[index];

				switch (state)
				{
					case 0:
					{
						switch (ch)
						{
							// Text before the tag is flushed as a node; if a FormField of type 493
							// is innermost, the decoded text also becomes its value and format.
							case '<':
							{
								state = 1;
								command = buffer.toString();
								String source;

								if ((source = StringUtil.normalize(command)).length() > 0)
								{
									emitText(ContentSniffer.decodeEntities(source));
									//reset buffer to empty string
									buffer.setLength(0);
								}

								if (nodeStack.size() > 0 && (((Node) nodeStack.peek()).getType() == 493))
								{
									final FormField input = (FormField) nodeStack.peek();

									input.value = ContentSniffer.decodeEntities(source);
									input.format = input.value;
								}
								break;
							}
							default:
							{
								buffer.append(ch);
								break;
							}
						}
						break;
					}
					// A name-start character (letter, ':', '_' or one of the listed ranges) is
					// re-read as the tag name; '/' marks an end tag, '?' a declaration, '!' a
					// comment or doctype, '>' completes the tag at once. Other characters are
					// skipped.
					case 1:
					{
						//name start char
						if (CharClass.isLetter(ch) || ch == ':' || ch == '_' ||
								(ch >= '\u00C0' && ch <= '\u00D6') ||
								(ch >= '\u00D8' && ch <= '\u00F6') ||
								(ch >= '\u00F8' && ch <= '\u00FF') ||
								(ch >= '\u0370' && ch <= '\u037D') ||
								(ch >= '\u037F' && ch <= '\u1FFF') ||
								(ch >= '\u200C' && ch <= '\u200D') ||
								(ch >= '\u2070' && ch <= '\u218F') ||
								(ch >= '\u2C00' && ch <= '\u2FEF') ||
								(ch >= '\u3001' && ch <= '\uD7FF') ||
								(ch >= '\uF900' && ch <= '\uFDCF') ||
								(ch >= '\uFDF0' && ch <= '\uFFFD'))
						{
							state = 2;
							index--;
						}
						else if (ch == '/')
						{
							tagMode = 2;
						}
						else if (ch == '?')
						{
							state = 8;
							declBuffer = new StringBuffer();
						}
						else if (ch == '!')
						{
							state = 9;
						}
						else if (ch == '>')
						{
							index--;
							state = 7;
						}
						break;
					}
					// Collects the tag name with upper-case letters folded; whitespace moves on to
					// attributes and '>' is re-read in case 7.
					case 2:
					{
						if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')
						{
							state = 3;
							tagName = buffer.toString();
							buffer.setLength(0);
						}
						else if (ch == '>')
						{
							state = 7;
							tagName = buffer.toString();
							buffer = new StringBuffer();
							index--;
							//check peculiar '--'
							if (inMtt && tagName.endsWith("--"))
							{
								tagName = tagName.substring(0, tagName.length() - 2);
								commentEnded = true;
							}
						}
						else if (ch == '/')
						{
							if (handleSlash(chars, index))
							{
								// At most 3 characters remained, so adding 5 puts index past the
								// end and ends the loop.
								index = index + 5;
							}
						}
						else
						{
							buffer.append(CharClass.isUpperCase(ch) ? (char) (ch + 32) : ch);
						}
						break;
					}
					// A name-start character begins a new attribute name and is re-read in case 4.
					case 3:
					{
						if (CharClass.isLetter(ch) || ch == ':' || ch == '_' ||
								(ch >= '\u00C0' && ch <= '\u00D6') ||
								(ch >= '\u00D8' && ch <= '\u00F6') ||
								(ch >= '\u00F8' && ch <= '\u00FF') ||
								(ch >= '\u0370' && ch <= '\u037D') ||
								(ch >= '\u037F' && ch <= '\u1FFF') ||
								(ch >= '\u200C' && ch <= '\u200D') ||
								(ch >= '\u2070' && ch <= '\u218F') ||
								(ch >= '\u2C00' && ch <= '\u2FEF') ||
								(ch >= '\u3001' && ch <= '\uD7FF') ||
								(ch >= '\uF900' && ch <= '\uFDCF') ||
								(ch >= '\uFDF0' && ch <= '\uFFFD'))
						{
							state = 4;
							index--;
						}
						else if (ch == '/')
						{
							if (handleSlash(chars, index))
							{
								index = index + 4;
							}
						}
						else if (ch == '>')
						{
							state = 7;
							index--;
							if (inMtt)
							{
								// A '>' while inMtt ends both the mtt tag and its enclosing
								// comment.
								commentEnded = true;
							}
						}
						else if (ch == '=' && attrIndex >= 0)
						{
							// "name = value": the name ended at the space; the value follows.
							state = 5;
						}
						break;
					}
					case 4:
					{
						if (ch == '=')
						{
							state = 5;

							attrName = buffer.toString();

							if (attrName != null && attrName.length() > 0)
							{
								// attrIndex moves only for a non-empty name, so case 5 writes the
								// value to the last named attribute.
								attrIndex++;
								attributes.add(attrName, null);
							}
							buffer.setLength(0);
						}
						else if (ch == '>' || ch == '/' || ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')
						{
							// A name without '=' (<option selected>) ends here; its value is its
							// name, as in XHTML.
							attrIndex++;
							attributes.add(buffer.toString(), null);
							attributes.setValue(attrIndex, buffer.toString());
							buffer.setLength(0);
							state = 3;
							// A '>' or '/' is re-read in case 3 so it still completes or
							// self-closes the tag; whitespace is just consumed.
							index -= (ch == '>' || ch == '/') ? 1 : 0;
						}
						else
						{
							buffer.append(CharClass.isUpperCase(ch) ? (char) (ch + 32) : ch);
						}
						break;
					}
					// Unquoted value, or whitespace before one; an absent value is stored as an
					// empty string.
					case 5:
					{
						if ((ch == '\'' || ch == '\"') && !valueStarted)
						{
							quoteChar = ch;
							state = 6;
						}
						else if (ch == '>')
						{
							state = 7;

							attrValue = buffer.toString();

							if (attrValue != null && attrValue.length() > 0)
							{
								attributes.setValue(attrIndex, attrValue);
							}
							else
							{
								attributes.setValue(attrIndex, "");
							}
							buffer.setLength(0);
							index--;
							valueStarted = false;

							if (inMtt)
							{
								commentEnded = true;
							}
						}
						else if (ch == '/')
						{
							// A '/' inside an unquoted value is kept, as in href=a/b; only one
							// right before '>' self-closes. E.g. href=x/> stores x with tagMode 3,
							// because handleSlash sets 3 and the '/' is not appended.
							if (handleSlash(chars, index))
							{
								index = index + 4;
							}
							else if (tagMode != 3)
							{
								valueStarted = true;
								buffer.append(ch);
							}
						}
						else if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n')
						{
							valueStarted = true;
							buffer.append(ch);
						}
						else if (valueStarted)
						{
							state = 3;

							attrValue = buffer.toString();

							if (attrValue != null && attrValue.length() > 0)
							{
								attributes.setValue(attrIndex, attrValue);
							}
							else
							{
								attributes.setValue(attrIndex, "");
							}

							buffer.setLength(0);
							valueStarted = false;
						}
						break;
					}
					// Everything up to the matching quote, whitespace and '>' included, is kept
					// and entity-decoded.
					case 6:
					{
						if (ch == quoteChar)
						{
							state = 3;

							attrValue = ContentSniffer.decodeEntities(buffer.toString());

							if (attrValue != null && attrValue.length() > 0)
							{
								attributes.setValue(attrIndex, attrValue);
							}
							else
							{
								attributes.setValue(attrIndex, "");
							}

							buffer.setLength(0);
						}
						else
						{
							buffer.append(ch);
						}
						break;
					}
					// Entered with index stepped back, so the '>' is consumed here. After
					// handleTag the next state is the comment while inMtt (re-reading '>'), the
					// script body for an opening or self-closing script tag, or text.
					case 7:
					{
						tagName.indexOf("mtt");

						final String name = StringUtil.normalize(tagName);
						handleTag(name, attributes, tagMode);

						if (inMtt)
						{
							state = 10;
							//reparse current char
							index--;
						}
						else if ((tagMode & 1) > 0 && StringUtil.equalsIgnoreCase("script", name))
						{
							state = 13;
							new StringBuffer();
						}
						else
						{
							state = 0;
						}

						tagName = null;
						tagMode = 1;
						attributes.clear();
						attrIndex = -1;

						// An abort requested by another parse call takes effect only here, between
						// tags.
						if (aborted)
						{
							nodeStack.removeAllElements();
							aborted = false;
							parsing = false;
							return;
						}

						break;
					}
					// "--" as the first two characters opens a comment; a lone '-' ending the
					// chunk is carried over so a split "--" is still found.
					case 9:
					{
						//begin comment
						if (ch == '-' && length > index + 1 && chars[index + 1] == '-' && commentStart
								&& !nodeStack.empty() && ((Node) nodeStack.peek()).getType() == 295)
						{
							// A style sheet wrapped in <!-- --> stays text for the CSS parser.
							state = 0;
							index++;
						}
						else if (ch == '-' && length > index + 1 && chars[index + 1] == '-' && commentStart)
						{
							state = 10;
							commentDepth = 0;
							commentStart = true;
							index++;
						}
						else if (ch == '>')
						{
							// A '>' ends a non-comment declaration such as a doctype without
							// emitting anything.
							state = 0;
							commentStart = true;
						}
						else if (ch == '-' && length == index + 1
								&& commentStart && textBuffer.length() == 0)
						{
							textBuffer.append("-");
						}
						else
						{
							commentStart = false;
						}
						break;
					}
					// Comment body: nothing is emitted; the loop only watches for "-->", an mtt or
					// /mtt tag right after "<!--", and a partial marker at the chunk's end.
					case 10:
					{
						// This character is the mtt tag's '>' re-read from case 7, and it is
						// consumed as the comment ends.
						if (commentEnded)
						{
							commentEnded = false;
							inMtt = false;
							state = 0;
							break;
						}

						if (ch == '-' && length > index + 2
								&& chars[index + 1] == '-' && chars[index + 2] == '>')
						{
							state = 0;
							inMtt = false;
							index = index + 2;
							break;
						}

						// The '/' is consumed here so case 2 reads the name mtt with tagMode 2;
						// for the opening form index-- lets case 2 re-read the 'm'.
						if (length > index + 3 && ch == '/' && (chars[index + 1] == 'm' ||
								chars[index + 1] == 'M') && (chars[index + 2] == 't' || chars[index + 2] == 'T') &&
								(chars[index + 3] == 't' || chars[index + 3] == 'T') && commentDepth == 0)
						{
							state = 2;
							tagMode = 2;
							inMtt = true;
						}
						else if (length > index + 2 && (ch == 'm' || ch == 'M') && (chars[index + 1] == 't' ||
								chars[index + 1] == 'T') && (chars[index + 2] == 't' || chars[index + 2] == 'T')
								&& commentDepth == 0)
						{
							state = 2;
							tagMode = 1;
							inMtt = true;
							index--;
						}
						else if ((length - 1) == index)
						{
							switch (ch)
							{
								case '-':
								{
									if (index > 0)
									{
										if (chars[index - 1] == '-')
										{
											textBuffer.append("--");
										}
										else
										{
											textBuffer.append("-");
										}
									}
									break;
								}
								case '/':
								{
									if ((commentDepth == 1 || commentDepth == 0))
									{
										textBuffer.append("/");
										//CHECKSTYLE:OFF
										commentDepth = -1;
										//CHECKSTYLE:ON
									}
									break;
								}
								case 'm':
								case 'M':
								{
									if ((commentDepth == 1 || commentDepth == 0))
									{
										textBuffer.append("m");
										//CHECKSTYLE:OFF
										commentDepth = -1;
										//CHECKSTYLE:ON
									}
									break;
								}
								case 't':
								case 'T':
								{
									if (index > 0 && (chars[index - 1] == 'm' ||
											chars[index - 1] == 'M') && (commentDepth == 1 || commentDepth == 0))
									{
										textBuffer.append("mt");
										//CHECKSTYLE:OFF
										commentDepth = -1;
										//CHECKSTYLE:ON
									}
									break;
								}
								default:
								{
									break;
								}
							}

							if (textBuffer.length() > 0)
							{
								index += 2;
								//CHECKSTYLE:OFF
								break;
								//CHECKSTYLE:ON
							}
						}
						// Each other character raises the depth, so mtt is recognised only as the
						// first thing in the comment.
						commentDepth++;
						break;
					}
					// Collects a '<?' declaration up to '>' and passes its encoding to the
					// Download. For xml version="1.0" encoding="utf-8"?> the 10 characters of
					// encoding=" put pos on 'u'; the quote at pos-1 is searched again, giving enc
					// utf-8.
					case 8:
					{
						declBuffer.append(ch);
						if (ch == '>')
						{
							int pos;

							final String decl = declBuffer.toString().toLowerCase();
							// Reads encoding="..." or encoding='...' from an XML declaration; index 0
							// cannot match since the declaration starts after '?'.
							if ((pos = Math.max(decl.indexOf("encoding=\""), decl.indexOf("encoding='"))) > 0)
							{
								pos += 10;
								int end;
								if ((end = decl.indexOf(decl.charAt(pos - 1), pos)) > 0)
								{
									enc = decl.substring(pos, end);
									if (enc != null && enc.length() > 0)
									{
										browser.setEncoding(enc.trim());
									}
								}
							}
							state = 0;
							declBuffer = null;
						}
						break;
					}
					// Script characters are not kept. Outside quoted strings, '<' then '/' sends
					// the '/' back to case 1 as an end tag; a quote not preceded by a backslash
					// ends a string.
					case 13:
					{
						if (!inScriptQuote)
						{
							if (ch == '\'' || ch == '"')
							{
								inScriptQuote = true;
								quoteMark = ch;
							}
							else if (lastChar == '<' && ch == '/')
							{
								state = 1;
								index--;
								//skip to prevent another parsing of <
								lastChar = ' ';
								break;
							}
						}
						//quoted string inside a script
						else if (inScriptQuote)
						{
							//do not break quote
							if (lastChar != '\\')
							{
								//really end of a quoted mark
								if (ch == quoteMark)
								{
									inScriptQuote = false;
								}
							}
						}

						//skip whitespaces
						if (ch != ' ' && ch != '\t' && ch != '\n' && ch != '\r')
						{
							lastChar = ch;
						}
						break;
					}
					default:
					{
						break;
					}
				}
			}
		}
		catch (Exception ex)
		{
			nodeStack.removeAllElements();
			popElement();
		}
		finally
		{
			parsing = false;
			aborted = false;
		}
	}

	/**
	 * Writes stored bookmarks newest first, each a TextNode of type -246 with rec[1] in chars and
	 * rec[0] as its text, then a type -67 node; an empty store gives "No history". If the last
	 * attribute value is 3 and more than 3 exist, only the newest 3 appear, followed by a "More
	 * history" entry. E.g. 5 bookmarks with that value show rows 4, 3 and 2; without it all 5
	 * appear numbered "1. " to "5. ".
	 */
	protected final void emitHistory(final AttributeList list)
	{
		final Vector data = MainController.getInstance().loadBookmarks();
		final int count = data.size();

		if (count == 0)
		{
			emitText("No history");
			return;
		}

		boolean processMore = false;

		if (list != null)
		{
			try
			{
				// A non-numeric value throws NumberFormatException, which is ignored, so the full
				// list is shown.
				if (Integer.parseInt(list.valueAt(list.size() - 1)) == 3)
				{
					if (count > 3)
					{
						processMore = true;
					}
				}
			}
			catch (Exception eox)
			{
				//nop
			}
		}

		final int lastIndex = count - 1;

		for (int row = lastIndex; row >= 0 && (!processMore || row != lastIndex - 3); row--)
		{
			final String[] rec = (String[]) data.elementAt(row);

			final TextNode bookmark = new TextNode();
			bookmark.bold = true;
			// 1-based position counted from the newest, used as the list number.
			bookmark.size = lastIndex - row + 1;

			bookmark.setType((short) -246);
			bookmark.chars = rec[1].toCharArray();

			// Only the first entry goes under current; later ones use current.parent, since
			// emitText has moved current to the previous bookmark.
			if (row == lastIndex)
			{
				if (current != null)
				{
					current.addChild(bookmark);
				}
			}
			else
			{
				if (current.parent != null)
				{
					current.parent.addChild(bookmark);
				}
			}
			nodeStack.push(bookmark);
			// Numbers are added only when more than 3 records are listed in full.
			if (processMore || data.size() <= 3)
			{
				emitText(rec[0]);
			}
			else
			{
				emitText(new StringBuffer(String.valueOf(bookmark.size)).append(". ").append(rec[0]).toString());
			}

			final Node mark = new Node();
			mark.setType((short) -67);

			if (current.parent != null)
			{
				current.parent.addChild(mark);
			}
			nodeStack.push(mark);
		}

		// The extra entry links to n?action=more in italics and is built like the bookmarks.
		if (processMore)
		{
			final TextNode moreBookmark = new TextNode();
			moreBookmark.italic = true;
			moreBookmark.setType((short) -246);
			moreBookmark.chars = "n?action=more".toCharArray();
			if (current.parent != null)
			{
				current.parent.addChild(moreBookmark);
			}

			nodeStack.push(moreBookmark);
			emitText("More history ");

			final Node moreMark = new Node();
			moreMark.setType((short) -67);
			if (current.parent != null)
			{
				current.parent.addChild(moreMark);
			}

			nodeStack.push(moreMark);
		}
	}
}
