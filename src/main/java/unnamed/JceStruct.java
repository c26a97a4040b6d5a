package unnamed;

import java.io.IOException;

/**
 * A structure that JceOutputStream writes between a struct-begin and a struct-end head, and that
 * JceInputStream reads back field by field.
 */
public abstract class JceStruct {
    /**
     * Fields must go in ascending tag order, since reads skip lower tags and stop at a higher one.
     */
    public abstract void writeTo(JceOutputStream os) throws IOException;

    public abstract void readFrom(JceInputStream is) throws IOException;
}
