/*
 * Serializable reference to a Location plus optional grid coordinates and a timestamp. Custom
 * readObject and writeObject send the location as its id string and resolve it back to an entity
 * when reading.
 */
package org.cyvadex.ios.nav.pos;

import java.io.IOException;

import org.cyvadex.ios.common.TimeSequence;
import org.cyvadex.ios.nav.model.base.LongLocationId;
import org.cyvadex.ios.nav.model.base.NoSuchEntityException;
import org.cyvadex.ios.nav.model.location.Location;

/**
 * Holds a Location, the grid-level info and a timestamp. The grid info and the timestamp are only serialized when
 * hasExtension is set.
 */
public class PositionRef implements java.io.Serializable {

    public static final long serialVersionUID = 1L;

    public PositionRef(Location location) {
        super();
        // A null location is rejected up front because writeObject and toString both dereference
        // it.
        if (location == null) {
            throw new IllegalArgumentException();
        }
        this.location = location;
    }

    /**
     * No defaultReadObject is called, so fields are read only in the exact order writeObject
     * writes them: flag, id string, three shorts, long. Field initializers do not run on
     * deserialization, so without the extension timestamp, clockStart and the grid values all read
     * back as 0.
     */
    private void readObject(java.io.ObjectInputStream stream) throws IOException, ClassNotFoundException,
            NoSuchEntityException {
        hasExtension = stream.readBoolean();
        // The id string becomes a Location again through LongLocationId, and this resolution
        // happens before the optional fields are read.
        location = (Location) (new LongLocationId((String) stream.readObject())
        .resolveEntity());
        if (hasExtension) {
            gridX = stream.readShort();
            gridY = stream.readShort();
            gridZ = stream.readShort();
            timestamp = stream.readLong();
        }
        // An id that resolves to null raises NoSuchEntityException, after this object's data has
        // already been consumed from the stream.
        if (location == null) {
            throw new NoSuchEntityException();
        }
    }

    private void writeObject(java.io.ObjectOutputStream stream) throws IOException {
        stream.writeBoolean(hasExtension);
        // Only the location's id string is written, never the Location object graph.
        stream.writeObject(location.getId().toString());
        if (hasExtension) {
            stream.writeShort(gridX);
            stream.writeShort(gridY);
            stream.writeShort(gridZ);
            stream.writeLong(timestamp);
        }
    }

    @Override
    public String toString() {
        // Both branches build the same text except the closing entry: strings[1] with the
        // extension, strings[2] without. The grid values are printed even when they were never
        // set.
        if (hasExtension) {
            return new StringBuilder(strings[0]).append(gridX).append("").append(gridY).append("").append(gridZ)
                    .append("").append(location.getId().toString()).append(strings[1]).toString();
        }
        return new StringBuilder(strings[0]).append(gridX).append("").append(gridY).append("").append(gridZ)
                .append("").append(location.getId().toString()).append(strings[2]).toString();
    }

    public short gridX;
    public short gridY;
    public short gridZ;
    public long timestamp = System.currentTimeMillis();
    public transient long clockStart = TimeSequence.nextId();

    public Location location;
    /**
     * hasExtension is transient, yet writeObject stores it explicitly as the first boolean, so it
     * survives a round trip.
     */
    public transient boolean hasExtension;

    public static final String[] strings;

    static {
        String[] values = new String[3];
        values[0] = decode("");
        values[1] = decode("");
        values[2] = decode("");
        strings = values;
    }

    /**
     * XOR-decodes an embedded string.
     */
    private static String decode(String s) {
        // The key cycle over index % 5 is 2, 117, 55, 19, 66; index 5 wraps back to 2.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 2;
                break;
            case 1:
                key = 117;
                break;
            case 2:
                key = 55;
                break;
            case 3:
                key = 19;
                break;
            default:
                key = 66;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
