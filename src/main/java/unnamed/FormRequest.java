/*
 * Collects the controls of one form and turns their current state into a submission: a URL query
 * string from buildQuery, or a multipart/form-data body from writeMultipart, while reset restores
 * defaults. Controls are added in document order with addItem and visited in that order,
 * dispatched by getType: -730 items are cast to InputField, -111 and 111 to TextItem, and 493 to
 * FormField; every other type is stored but never submitted or reset. Input fields get a back
 * reference to this form when added, and selectRadio walks the same list. The action URL, target
 * and method are serialized after the base Node fields.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class FormRequest extends Node {
    public String actionUrl = null;
    public String target = null;
    /**
     * Starts as GET; readFrom replaces it with whatever the stream holds.
     */
    public String method = "GET";
    /**
     * Controls in the order they were added; both submission paths emit fields in this order.
     */
    private Vector items = new Vector();

    public final void addItem(Node node) {
        this.items.addElement(node);
        // Only input fields keep a link back to the form; other nodes are just listed.
        if (node.getType() == -730) {
            ((InputField) node).form = this;
        }
    }

    // Unchecks every radio button sharing the field's name, then checks the given one.
    public final void selectRadio(InputField field) {
        int itemCount = this.items.size();
        for (int i = 0; i < itemCount; i++) {
            Node node;
            if ((node = (Node) this.items.elementAt(i)).getType() == -730) {
                InputField inputField = (InputField) node;
                // Only inputType 6 is matched here. Names are compared without regard to case, a
                // field with a null name is skipped, and the given field is checked even if it is
                // not in this form's list.
                switch (inputField.inputType) {
                    case 6:
                        if (inputField.text != null && inputField.text.equalsIgnoreCase(field.text)) {
                            inputField.checked = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        field.checked = true;
    }

    private static void writeString(ByteArrayOutputStream bos, String str) {
        // Every part is encoded as UTF-8, whatever the page charset is.
        byte[] utf8 = CodecUtils.encodeUtf8(str);
        bos.write(utf8, 0, utf8.length);
    }

    /**
     * One part is the boundary line, the disposition header, a blank line, the value and CRLF; a
     * null value (an empty field) is sent empty.
     */
    private void writeField(ByteArrayOutputStream bos, String name, String value, String boundary) {
        StringBuffer sb = new StringBuffer();
        sb.append(boundary + "\r\n");
        sb.append("Content-Disposition: form-data; name=\"");
        sb.append(name);
        sb.append("\"\r\n\r\n");
        sb.append(value == null ? "" : value);
        sb.append("\r\n");
        writeString(bos, sb.toString());
    }

    // Writes the form as multipart/form-data; returns 3 when an attached file cannot be read, else 1.
    public final int writeMultipart(HttpRequest2 httpRequest2, ByteArrayOutputStream bos, InputField submitButton) {
        if (bos == null) {
            bos = new ByteArrayOutputStream();
        }
        // Fixed boundary: each part starts with this line, and the body ends with it followed by
        // --.
        String boundary = "--9200DF34328C1986EB810E75487ED2941EAC28CC6";
        int itemCount = this.items.size();
        for (int i = 0; i < itemCount; i++) {
            Node node = (Node) this.items.elementAt(i);
            switch (node.getType()) {
                case -730: {
                    InputField inputField = (InputField) node;
                    // An input with a null name contributes nothing to the body.
                    if (inputField.text != null) {
                        if (StringUtil.equals(inputField.kind, "filesubmit")) {
                            String fieldName = inputField.text;
                            String fileId = inputField.value;
                            String remoteFilename = inputField.fileName;
                            long fileSize = 0L;
                            int cacheSlot = 0;
                            // The file is opened from its stored id only when a value is present
                            // and file access is supported; otherwise the size stays 0 and the
                            // check below returns 3.
                            if (fileId != null && FileUtil.isSupported()) {
                                cacheSlot = FileUtil.openExisting(fileId, "", 1);
                                fileSize = FileUtil.fileSize(cacheSlot);
                            } else {
                                if (fieldName == null) {
                                    fieldName = "";
                                }
                                if (remoteFilename == null) {
                                    remoteFilename = "";
                                }
                            }
                            if (fileSize <= 0L) {
                                return 3;
                            }
                            // When no file name was chosen, the file id is used as the sent name.
                            if (remoteFilename == null) {
                                remoteFilename = fileId;
                            }
                            int slashIndex;
                            // Only the part after the last '/' is sent, so docs/a.txt becomes
                            // a.txt.
                            if ((slashIndex = remoteFilename.lastIndexOf(47)) >= 0) {
                                remoteFilename = remoteFilename.substring(slashIndex + 1);
                            }
                            StringBuffer mimeHeader = new StringBuffer();
                            mimeHeader.append(boundary + "\r\n");
                            mimeHeader.append("Content-Disposition: form-data; name=\"");
                            mimeHeader.append(fieldName);
                            mimeHeader.append("\"; filename=\"");
                            mimeHeader.append(remoteFilename);
                            mimeHeader.append("\"\r\n");
                            mimeHeader.append("Content-Type: ").append(StringUtil.mimeType(remoteFilename));
                            mimeHeader.append("\r\n\r\n");
                            byte[] headerBytes = CodecUtils.encodeUtf8(mimeHeader.toString());
                            PendingBuffer pendingBuffer = new PendingBuffer();
                            StringUtil.mimeType(remoteFilename);
                            // The file part is not written into bos; its header bytes, its byte
                            // count and the open slot are handed to the request as a PendingBuffer
                            // listener instead.
                            pendingBuffer.extraData = headerBytes;
                            pendingBuffer.extraBytes = (int) fileSize;
                            pendingBuffer.slotId = cacheSlot;
                            httpRequest2.listener = pendingBuffer;
                        } else {
                            if (!StringUtil.equals(inputField.kind, "filesubmit")) {
                                // Types 1 and 6 send their value only when checked, types 3, 5 and
                                // 9 always send it, and any other type sends nothing.
                                switch (inputField.inputType) {
                                    case 1:
                                    case 6:
                                        if (inputField.checked) {
                                            writeField(bos, inputField.text, inputField.value, boundary);
                                            break;
                                        }
                                        break;
                                    case 3:
                                    case 5:
                                    case 9:
                                        writeField(bos, inputField.text, inputField.value, boundary);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    break;
                }
                case -111:
                case 111: {
                    TextItem textItem = (TextItem) node;
                    // A single-select list sends the option at selectedIndex, counted over the
                    // flattened children; a selectedIndex of -1 makes getChild return null, which
                    // readGroupText turns into an empty value.
                    if (!textItem.multiple) {
                        ContainerNode option = (ContainerNode) textItem.getChild(textItem.selectedIndex);
                        writeField(bos, textItem.text, readGroupText(option), boundary);
                        break;
                    }
                    // A multi-select list sends one part, under the list's name, for each direct
                    // child of type -356 whose wrapped flag is set; children nested inside groups
                    // are not scanned.
                    for (Node child = textItem.firstChild; child != null; child = child.nextSibling) {
                        if (child.getType() == -356) {
                            ContainerNode option = (ContainerNode) child;
                            if (option.wrapped) {
                                writeField(bos, textItem.text, readGroupText(option), boundary);
                            }
                        }
                    }
                    break;
                }
                case 493: {
                    FormField formField = (FormField) node;
                    writeField(bos, formField.name, formField.value, boundary);
                    break;
                }
                default:
                    break;
            }
        }
        // The submit button's name and value go last; a null value is sent as empty and is also
        // stored back on the button as empty.
        if (submitButton.text != null) {
            if (submitButton.value == null) {
                submitButton.value = "";
            }
            writeField(bos, submitButton.text, submitButton.value, boundary);
        }
        // The closing boundary line ends the body.
        writeString(bos, boundary + "--\r\n");
        return 1;
    }

    public final String buildQuery(InputField submitButton, String charset) {
        boolean encodeUTF8;
        int itemCount = this.items.size();
        StringBuffer urlBuilder = new StringBuffer();
        // A content-type parameter such as charset=UTF-8 is reduced to UTF-8 before use.
        if (charset != null && charset.startsWith("charset=")) {
            charset = charset.substring(8, charset.length()).trim();
        }
        // Only utf-8, in any case, switches the boolean-based encoder to UTF-8; input fields
        // instead pass the charset string through to urlEncodeCharset.
        if ("utf-8".equalsIgnoreCase(charset)) {
            encodeUTF8 = true;
        } else {
            encodeUTF8 = false;
        }
        for (int i = 0; i < itemCount; i++) {
            Node node = (Node) this.items.elementAt(i);
            switch (node.getType()) {
                case -730: {
                    InputField inputField = (InputField) node;
                    // Each input builds its own name=value& piece; names are appended unencoded,
                    // while values are URL-encoded with the page charset.
                    StringBuffer fieldBuffer = new StringBuffer();
                    switch (inputField.inputType) {
                        case 1:
                        case 6:
                            if (inputField.checked) {
                                fieldBuffer.append(inputField.text).append("=").append(UrlHelper.urlEncodeCharset(inputField.value, charset)).append("&");
                            }
                            break;
                        case 3:
                        case 5:
                        case 9:
                            fieldBuffer.append(inputField.text).append("=").append(UrlHelper.urlEncodeCharset(inputField.value, charset)).append("&");
                            break;
                        default:
                            break;
                    }
                    urlBuilder.append(fieldBuffer.toString());
                    break;
                }
                case -111:
                case 111: {
                    TextItem textItem = (TextItem) node;
                    if (!textItem.multiple) {
                        // The single selected option is encoded through readGroupText, so having
                        // no selection yields name= with an empty value.
                        urlBuilder.append(textItem.text).append("=").append(UrlHelper.urlEncode(readGroupText((ContainerNode) textItem.getChild(textItem.selectedIndex)), encodeUTF8)).append("&");
                        break;
                    }
                    for (Node child = textItem.firstChild; child != null; child = child.nextSibling) {
                        if (child.getType() == -356) {
                            ContainerNode containerNode = (ContainerNode) child;
                            if (containerNode.wrapped) {
                                urlBuilder.append(textItem.text).append("=").append(UrlHelper.urlEncode(readGroupText(containerNode), encodeUTF8)).append("&");
                            }
                        }
                    }
                    break;
                }
                case 493: {
                    FormField formField = (FormField) node;
                    urlBuilder.append(formField.name).append("=").append(UrlHelper.urlEncode(formField.value, encodeUTF8)).append("&");
                    break;
                }
                default:
                    break;
            }
        }
        // The button is added only for type 8 with both a name and a value present, and it gets no
        // trailing &.
        if (submitButton.inputType == 8 && submitButton.value != null && submitButton.text != null) {
            urlBuilder.append(submitButton.text).append("=").append(UrlHelper.urlEncode(submitButton.value, encodeUTF8));
        }
        // A trailing separator is cut: a=1&b=2& becomes a=1&b=2, and a form with nothing to send
        // gives an empty string.
        if (urlBuilder.toString().endsWith("&")) {
            return urlBuilder.toString().substring(0, urlBuilder.length() - 1);
        }
        return urlBuilder.toString();
    }

    /**
     * Gives the text an option submits: its text2 when set, otherwise the text3 chars of its first
     * direct child of type -464, cast to ImageMap. A null option gives an empty string, while an
     * option that has neither gives null.
     */
    private static String readGroupText(ContainerNode cnode) {
        String str = null;
        if (cnode == null) {
            return "";
        }
        if (cnode.text2 == null) {
            Node cNode = cnode.firstChild;
            while (cNode != null && cNode.getType() != -464) {
                cNode = cNode.nextSibling;
            }
            if (cNode == null) {
                return str;
            }
            ImageMap iMap = (ImageMap) cNode;
            return iMap.text3 == null ? null : new String(iMap.text3);
        }
        str = cnode.text2;
        return str;
    }

    /**
     * Puts fields back to their defaults.
     */
    public final void reset() {
        int itemCount = this.items.size();
        for (int i = 0; i < itemCount; i++) {
            Node node = (Node) this.items.elementAt(i);
            switch (node.getType()) {
                case -730: {
                    InputField inputField = (InputField) node;
                    switch (inputField.inputType) {
                        case 1:
                        case 6:
                            // The checked state returns to defaultChecked.
                            inputField.checked = inputField.defaultChecked;
                            break;
                        case 3:
                        case 5:
                        case 9:
                        case 11:
                            // Text-like types, including 11, get their defaultValue back.
                            inputField.value = inputField.defaultValue;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case -111:
                case 111: {
                    TextItem textItem = (TextItem) node;
                    // Lists reselect the flat option index stored in offset.
                    textItem.selectedIndex = textItem.offset;
                    break;
                }
                case 493: {
                    FormField formField = (FormField) node;
                    // A FormField's value is restored from its format string.
                    formField.value = formField.format;
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        // Only the three form strings follow the base fields; the item list is not written, so a
        // form that is read back has no controls until addItem is called again.
        super.writeTo(dos);
        ResourceCache2.writeString(dos, this.actionUrl);
        ResourceCache2.writeString(dos, this.target);
        ResourceCache2.writeString(dos, this.method);
    }

    public final void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);
        this.actionUrl = ResourceCache2.readString(dis);
        this.target = ResourceCache2.readString(dis);
        this.method = ResourceCache2.readString(dis);
    }
}
