/*
 * Holds one form input's state (type code, current and default value, checked flags, file details
 * and display strings) and serializes it after the ImageNode fields. setInput is the path for new
 * text: it applies an 'n' constraint, caps the length and honours awaitingInput. FormRequest reads
 * inputType, text, value, checked and kind when it submits or resets the form, and sets form when
 * the field is added.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class InputField extends ImageNode {
    public int columns = 0;
    /**
     * Set by FormRequest.addItem and not serialized.
     */
    public FormRequest form = null;
    public String title2;
    public String kind;
    public String value;
    public String defaultValue = "";
    public String constraints;
    /**
     * Length cap used by setInput; zero or less means 4000.
     */
    public long maxSize = 256;
    public String label3;
    public long fileSize;
    public String hint;
    public String accept = null;
    public String fileName = null;
    public String group;
    public boolean checked = false;
    public boolean defaultChecked;
    private String extra;
    public String description;
    public String placeholder = null;
    public String lastValue;
    public String error;
    /**
     * Type code that FormRequest dispatches on; the default 9 is always sent by both submission
     * paths.
     */
    public int inputType = 9;
    public boolean readOnly;
    public String format;
    /**
     * When set, empty input is ignored, and the first non-empty value clears the flag.
     */
    public boolean awaitingInput;

    public final void setInput(String str) {
        int index = -1;
        int maxLength;
        if (this.constraints != null) {
            // The constraint string is lowercased first, so an 'N' also turns on the numeric
            // check.
            index = this.constraints.toLowerCase().indexOf(110);
        }
        // An 'n' constraint only accepts input that passes the numeric check.
        if (index != -1 && !StringUtil.isNumeric(str)) {
            return;
        }
        if (this.maxSize > 0) {
            maxLength = (int) this.maxSize;
        } else {
            maxLength = 4000;
        }
        // For example, with maxSize 256 a 300-character string keeps its first 256 characters.
        if (str.length() > maxLength) {
            str = str.substring(0, maxLength);
        }
        if (this.awaitingInput) {
            // While input is awaited, an empty string changes nothing and the flag stays set.
            if (str.length() > 0) {
                this.value = str;
                this.awaitingInput = false;
                return;
            }
        } else {
            this.value = str;
        }
    }

    public final void writeTo(DataOutputStream dos) throws IOException {
        // The field order here must stay in step with readFrom; form and awaitingInput are not
        // written.
        super.writeTo(dos);
        dos.writeInt(this.columns);
        ResourceCache2.writeString(dos, this.title2);
        ResourceCache2.writeString(dos, this.kind);
        ResourceCache2.writeString(dos, this.value);
        ResourceCache2.writeString(dos, this.defaultValue);
        ResourceCache2.writeString(dos, this.constraints);
        dos.writeLong(this.maxSize);
        ResourceCache2.writeString(dos, this.label3);
        dos.writeLong(this.fileSize);
        ResourceCache2.writeString(dos, this.hint);
        ResourceCache2.writeString(dos, this.accept);
        ResourceCache2.writeString(dos, this.fileName);
        ResourceCache2.writeString(dos, this.group);
        dos.writeBoolean(this.checked);
        dos.writeBoolean(this.defaultChecked);
        ResourceCache2.writeString(dos, this.extra);
        ResourceCache2.writeString(dos, this.description);
        ResourceCache2.writeString(dos, this.placeholder);
        ResourceCache2.writeString(dos, this.lastValue);
        ResourceCache2.writeString(dos, this.error);
        dos.writeInt(this.inputType);
        dos.writeBoolean(this.readOnly);
        ResourceCache2.writeString(dos, this.format);
    }

    public final void readFrom(DataInputStream dis) throws IOException {
        super.readFrom(dis);
        this.columns = dis.readInt();
        this.title2 = ResourceCache2.readString(dis);
        this.kind = ResourceCache2.readString(dis);
        this.value = ResourceCache2.readString(dis);
        this.defaultValue = ResourceCache2.readString(dis);
        this.constraints = ResourceCache2.readString(dis);
        this.maxSize = dis.readLong();
        this.label3 = ResourceCache2.readString(dis);
        this.fileSize = dis.readLong();
        this.hint = ResourceCache2.readString(dis);
        this.accept = ResourceCache2.readString(dis);
        this.fileName = ResourceCache2.readString(dis);
        this.group = ResourceCache2.readString(dis);
        this.checked = dis.readBoolean();
        this.defaultChecked = dis.readBoolean();
        this.extra = ResourceCache2.readString(dis);
        this.description = ResourceCache2.readString(dis);
        this.placeholder = ResourceCache2.readString(dis);
        this.lastValue = ResourceCache2.readString(dis);
        this.error = ResourceCache2.readString(dis);
        this.inputType = dis.readInt();
        this.readOnly = dis.readBoolean();
        this.format = ResourceCache2.readString(dis);
    }
}
