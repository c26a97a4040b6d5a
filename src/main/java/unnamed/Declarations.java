/*
 * Keeps an ordered list of Declaration entries, parses them from text such as "a:b;c:d", and looks
 * values up by property name; entries added through put never repeat a property.
 */
package unnamed;

import java.util.Vector;

public final class Declarations {

    /**
     * Holds Declaration objects; starts empty and grows one slot at a time.
     */
    Vector items = new Vector(0, 1);

    public Declarations() {
    }
    
    /**
     * Copies every entry into new Declaration and String objects, so a later put, which changes an
     * existing entry's value in place, affects only one of the two lists.
     */
    public Declarations(Declarations source) {
        int size = source.items.size();
        for (int i = 0; i < size; i++) {
            Declaration one = (Declaration) source.items.elementAt(i);
            Declaration declaration = new Declaration();
            declaration.property = new String(one.property);
            declaration.value = new String(one.value);
            this.items.addElement(declaration);
        }
    }
    
    /**
     * All whitespace is dropped, even inside values, so "a: b c;" gives property a with value bc.
     * The first ':' ends the property and later ones stay in the value, while ';' ends the value.
     */
    public Declarations(String definition) {
        char[] chars = definition.toCharArray();
        
        String property = null;
        String value = null;

        StringBuffer buf = new StringBuffer();
        for (int i = 0, size = chars.length; i < size; i++) {
            switch (chars[i]) {
                case ' ':
                case '\t':
                case '\r':
                case '\n':
                    break;
                case ':':
                    if (property != null) {
                        buf.append(chars[i]);
                        break;
                    }
                    property = buf.toString();
                    buf.setLength(0);
                    break;
                case ';':
                    value = buf.toString();
                    buf.setLength(0);
                    break;
                default:
                    buf.append(chars[i]);
                    break;
            }

            if (property != null && value != null) {
                Declaration declaration = new Declaration();
                declaration.property = property;
                declaration.value = value;
                this.put(declaration);
                property = null;
                value = null;
            }
        }
        // A final pair without a closing ';' is still added if its value is not empty.
        if (property != null && value == null && buf.length() > 0) {
            value = buf.toString();
            buf.setLength(0);
            Declaration declaration = new Declaration();
            declaration.property = property;
            declaration.value = value;
            this.put(declaration);
        }
    }
    
    /**
     * A property already present keeps its position and takes the new value; in that case the
     * passed object itself is not stored.
     */
    public final void put(Declaration declaration) {
        int size = this.items.size();
        for (int i = 0; i < size; i++) {
            Declaration one = (Declaration) this.items.elementAt(i);
            if (StringUtil.equals(one.property, declaration.property)) {
                one.value = declaration.value;
                return;
            }
        }
        this.items.addElement(declaration);
    }
    
    public final Declaration declarationAt(int index) {
        return (Declaration) this.items.elementAt(index);
    }

    public final String getValue(String property) {
        int size = this.items.size();
        for (int i = 0; i < size; i++) {
            Declaration one = (Declaration) this.items.elementAt(i);
            if (StringUtil.equals(one.property, property)) {
                return one.value;
            }
        }
        // A property that is not found gives an empty string, not null.
        return "";
    }
}
