/*
 * Decodes the proxy's reply stream across any number of chunks. The stream is one response-head
 * frame, then content frames that each have a header frame and a data payload. A byte state steps
 * through head, frame header and payload handling. Bytes that cannot be parsed yet are kept and
 * put in front of the next chunk. Page payload is streamed into one request, and each image
 * becomes a new request. Each decode call returns the requests it touched; reset makes the object
 * reusable from state 2.
 */
package unnamed;

import java.util.Vector;

public final class ResponseDecoder {
	/**
	 * Head-frame length plus the declared body length; decoding stops once consumed passes it.
	 */
	private int bodyLength;
	/**
	 * Total bytes handled across all calls, unlike offset.
	 */
	private int consumed;
	/**
	 * Position inside the current call's combined buffer; set back to 0 on each decode.
	 */
	private int offset;
	/**
	 * Unread tail of the previous chunk, prepended on the next call.
	 */
	private byte carry[];
	/**
	 * Bytes of the current page payload delivered so far; zeroed when that payload completes.
	 */
	private int chunkRead;
	/**
	 * The first request given page data; later page payloads are appended to the same request.
	 */
	private HttpRequest currentSink;
	/**
	 * Slot 0 holds cookie header names and slot 1 their values, both collected across frames.
	 */
	private Vector headers[];
	private MttStruct respHead;
	private MttStruct contentHead;
	private MttStruct imageHead;
	private MttStruct unknownHead;
	/**
	 * Collects the requests touched by one decode call; cleared at its start.
	 */
	private ArgList assembler;
	private byte state;
	public final void reset() {

		bodyLength = 0;
		consumed = 0;
		offset = 0;
		carry = null;
		currentSink = null;
		chunkRead = 0;
		headers = null;
		respHead = null;
		contentHead = null;
		imageHead = null;
		unknownHead = null;
		assembler.clear();
		state = 2;
	}

	public ResponseDecoder() {
		assembler = new ArgList();
		state = 2;
	}

	public final MttStruct getRespHead() {
		return respHead;
	}

	public final Vector[] getHeaders() {
		return headers;
	}

	/**
	 * Returns null for empty input. Any exception ends the loop and returns what was collected so
	 * far.
	 */
	public final Object[] decode(HttpRequest req, byte ab[], int off, int len, boolean hasMore, byte out[]) {
		if (ab == null || len <= 0) {
			return null;

		}

		assembler.clear();
		boolean stop = false;
		int linebuff;

		try {
			byte data[] = null;
			// Example: a 3-byte carry and len 10 give a 13-byte buffer with the carry first.
			if (carry != null && carry.length > 0) {
				linebuff = len + carry.length;
				data = new byte[linebuff];
				System.arraycopy(carry, 0, data, 0, carry.length);
				System.arraycopy(ab, off, data, carry.length, len);
				carry = null;
			} else if (off == 0 && len == ab.length) {
				data = ab;
			} else {
				data = new byte[len];
				System.arraycopy(ab, off, data, 0, len);
			}

			offset = 0;
			linebuff = data.length;
			// states: 2 response head, 3 frame head, 4 page content, 5 image frame, 6 skipped frame
			while (!stop) {
				// parseResponseHead returns true while the head is incomplete, which stops the
				// loop so the bytes are carried.
				if (state == 2 && parseResponseHead(data, out)) {
					stop = true;
				} else if (state == 3) {
					MttStruct ms;
					// A null header means the frame is not complete yet; the tail is kept for the
					// next chunk.
					if ((ms = parseFrame(data)) == null) {
						break;
					}
					// Types 0, 1 and 4 are page content, 5 is an image, any other type is skipped.
					switch ((Byte) ms.get("cContentType")) {
						case 0: 
						case 1: 
						case 4: 
							state = 4;
							contentHead = ms;
							MttStruct js;
							String s;
							HttpRequest httpreq;
							if ((js = contentHead) != null) {
								parseHttpHeaders((String)js.get("sHttpHeader"), (httpreq = req));
								
								// A FileURL header turns the request into a kind-54 fetch of that
								// URL; otherwise CurUrl, if present, replaces the display URL.
								if ((s = httpreq.getHeader("FileURL")) != null && s.length() > 0) {
									req.setKind(54);
									req.setDisplayUrl(s);
									break;
								}
								if ((s = req.getHeader("CurUrl")) != null && s.length() > 0) {
									req.setDisplayUrl(s);
									break;
								}

							}
						break;

						case 5: 
							state = 5;
							imageHead = ms;
						break;

						default:
							state = 6;
							unknownHead = ms;
						break;
					}
				}
				// Runs in the same pass as a frame-header parse. Example: dataLen 100, 60 already
				// read, 50 bytes available: 40 are delivered, the payload completes, and the other
				// 10 bytes go to the next header.
				if (state == 4) {
					byte buffer[] = data;
					HttpRequest request = req;
					ResponseDecoder self = this;
					byte bytes[] = buffer;
					int total = bytes.length;
					ResponseDecoder decoder = self;
					MttStruct head = decoder.contentHead;
					
					int dataLen = ((Integer)head.get("iContentDataLen")).intValue();
					if (decoder.currentSink == null) {
						decoder.currentSink = request;
					}
					int count;
					if (total - decoder.offset + decoder.chunkRead <= dataLen) {
						count = total - decoder.offset;
					} else {
						count = dataLen - decoder.chunkRead;
					}
					decoder.chunkRead += count;
					boolean more = true;
					if (decoder.chunkRead == dataLen) {
						more = false;
						decoder.chunkRead = 0;
						decoder.state = 3;
					}
					// more is false only on the payload's final piece.
					decoder.currentSink.appendData(bytes, decoder.offset, count, more);
					decoder.assembler.add(decoder.currentSink);
					decoder.offset += count;
					decoder.consumed += count;
					stop = (total - decoder.offset) <= 0;
				} else if (state == 5) {
	
					byte data2[] = data;
					HttpRequest request = req;
					ResponseDecoder self = this;
					int total = data2.length;
					ResponseDecoder decoder = self;
					MttStruct head = decoder.imageHead;
					int dataLen = ((Integer)head.get("iContentDataLen")).intValue();
					// An image is taken only when its whole payload is in the buffer; otherwise
					// the loop stops and the bytes are carried.
					if (total - decoder.offset < dataLen) {
						stop = true;
					} else {
						stop = (total - decoder.offset) <= dataLen;
						HttpRequest parent = request;
						HttpRequest image;
						MttStruct imageInfo = head;
						ResponseDecoder owner = decoder;
						(image = new HttpRequest(52, (String)imageInfo.get("sURL"), null)).rawBytes = dataLen;
						image.setContentType(parent.getContentType());
						image.setKey(parent.getKey());
						image.setLabel(parent.getLabel());
						image.setRetryCount(parent.getRetryCount());
						image.setSilent(false);
						image.setSecure(true);
						image.putHeader("Referer", parent.getDisplayUrl());
						image.parts = parent.parts;
						owner.parseHttpHeaders((String)imageInfo.get("sHttpHeader"), image);
						// The image cache hash is stored as a decimal header string.
						image.putHeader("wImgCacheFNV", String.valueOf(((Short)imageInfo.get("wImgCacheFNV")).shortValue()));
						image.appendData(data2, owner.offset, dataLen, false);
						owner.assembler.add(image);
						int frameLen = ((Integer)imageInfo.get("iContentDataLen")).intValue();
						owner.offset += frameLen;
						owner.consumed += frameLen;
						owner.state = 3;
						owner.imageHead = null;
					}
				} else if (state == 6)
				{
					byte data3[] = data;
					ResponseDecoder self = this;
					int total = data3.length;
					ResponseDecoder decoder = self;
					MttStruct head = decoder.unknownHead;
					int dataLen = ((Integer)head.get("iContentDataLen")).intValue();
					// Skipped payloads also need to be fully present before offset moves past
					// them.
					if (total - decoder.offset < dataLen) {
						stop = true;
					} else {
						stop = (total - decoder.offset) <= dataLen;
						decoder.offset += dataLen;
						decoder.consumed += dataLen;
						decoder.state = 3;
						decoder.unknownHead = null;
					}
				}
				// Leaves once stopped, once consumed passes the declared body, or when the buffer
				// is used up.
				if (stop || (consumed > bodyLength || offset >= linebuff)) {
					break;
				}
			}
			// Without more chunks coming, any unread tail is dropped.
			if (offset < linebuff && hasMore) {
				// keep the unread tail for the next chunk
				int start = offset;
				int remaining = data.length - offset;
				byte buffer[] = data;
				ResponseDecoder self = this;
				int from = start;
				int count = remaining;
				byte bytes[] = buffer;
				self.carry = new byte[count];
				System.arraycopy(bytes, from, self.carry, 0, count);
			}
		}
		catch (Exception e) {
		}
		return assembler.toArray();
	}

	/**
	 * Reads a 4-byte length at start that counts the prefix itself; returns -1 when fewer than 4
	 * bytes remain or the frame is not wholly present. Example: 10 bytes left claiming 20 gives
	 * -1.
	 */
	private static int readFrameLength(byte buffer[], int start) {
		try {

			int len = buffer.length;
			if (len - start >= 4) {
				int v1 = CodecUtils.readInt(buffer, start);
				if (len - start >= v1) {
					return v1;
				}
			}
		} catch (Exception e) { }
		return -1;
	}

	/**
	 * Returns true when it could not decode yet, false once the head is read. On success it
	 * records bodyLength and the direct-WAP flag, moves offset and consumed past the head, and
	 * enters state 3.
	 */
	private boolean parseResponseHead(byte buffer[], byte directWap[])
	{

		boolean good = true;
		try {
			int frameLength = ResponseDecoder.readFrameLength(buffer, 0);
			if (frameLength < 0) {
				return good;
			}

			WupPacket jis;
			(jis = new WupPacket()).setEncodeName("utf-8");
			jis.decode(buffer);
			respHead = MttStruct.create((short)33);
			respHead =  (MttStruct)jis.get(respHead, "Rsp");

			bodyLength = frameLength + ((Integer)respHead.get("iRspContentLen")).intValue();

			directWap[0] = ((Byte)respHead.get("cDirectWap")).byteValue();
			good = false;
			offset = frameLength;
			consumed = offset;
			state = 3;

		} catch (Exception e) {}
		return good;
	}

	/**
	 * Decodes one "Ctn" frame header at offset and moves offset and consumed past it; returns null
	 * when incomplete or when decoding fails.
	 */
	private MttStruct parseFrame(byte buffer[])
	{
		MttStruct frame = null;
		try {
			int frameLength = ResponseDecoder.readFrameLength(buffer, offset);
			if (frameLength < 0) {
				return frame;
			}
			byte[] subBuffer = new byte[frameLength];
			System.arraycopy(buffer, offset, subBuffer, 0, frameLength);
			WupPacket jis = new WupPacket();
			jis.setEncodeName("UTF-8");
			jis.decode(subBuffer);
			frame = (MttStruct)jis.get(MttStruct.create((short)34), "Ctn");
			offset = frameLength + offset;
			consumed += frameLength;

		} catch(Exception e) {}
		return frame;
	}

	/**
	 * The first line is the status line, whose second token is the code. Set-Cookie and
	 * Set-QCookie go to headers, and other lines go onto the request. Returns 200 for null or
	 * blank, -2 for a short status line or any error, and -1 for a non-numeric code.
	 */
	private int parseHttpHeaders(String s, HttpRequest httpReq) {
		if (s == null) {
			return 200;
		}
		try {
			if ((s = s.trim()).length() == 0) {
				return 200;
			}
		} catch (Exception e) {
			return -2;
		}
		int respCode = -1;
		Vector names = null;
		Vector values = null;
		try {
			if (headers == null) {
				headers = new Vector[2];
				names = new Vector();
				values = new Vector();
			} else {
				names = headers[0];
				values = headers[1];
			}
			String hdrs[] = CodecUtils.split(s, "\r\n");
			for (int i = 0; i < hdrs.length; i++) {
				if (i == 0) {
					String status[] = CodecUtils.split(hdrs[i].toString(), " ");
					if (status.length < 2) {
						return -2;
					}
					try {
						respCode = Integer.parseInt(status[1].trim());
					} catch (Exception e) {
						respCode = -1;
					}
					continue;
				}
				if ((s = (hdrs[i]).trim()).length() == 0) {
					continue;
				}
				int j = s.indexOf(':');
				// Lines without a colon, or starting with one, are ignored.
				if (j <= 0) {
					continue;
				} 
					String hkey = s.substring(0, j).trim();
					String hval = s.substring(j + 1, s.length()).trim();
					if ("Set-Cookie".equals(hkey) || "Set-QCookie".equals(hkey)) {
						names.addElement(hkey);
						values.addElement(hval);
					} else {
						httpReq.putHeader(hkey, hval);
					}
				
			}

			headers[0] = names;
			headers[1] = values;
		} catch (Exception e) {
			respCode = -2;
		}
		return respCode;
	}
}
