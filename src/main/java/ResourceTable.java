import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A pak: one resource of the jar that holds named entries such as "/m.png" or "/1.s". The layout
 * is big-endian, as DataOutputStream writes it: a short entry count, then for each entry its name
 * (writeUTF), an int length and that many bytes. Text entries are UTF-8.
 */
public class ResourceTable {

    private String[] names = new String[0];
    private byte[][] entries = new byte[0][];

    /**
     * Reads every entry of the pak into memory (inMemory is true at every call). A missing or
     * broken pak gives an empty table.
     */
    public ResourceTable(String pakName, boolean inMemory) {
        try {
            InputStream in = getClass().getResourceAsStream(pakName);
            DataInputStream din = new DataInputStream(in);
            int count = din.readShort();
            names = new String[count];
            entries = new byte[count][];
            for (int i = 0; i < count; i++) {
                names[i] = din.readUTF();
                entries[i] = new byte[din.readInt()];
                din.readFully(entries[i]);
            }
            din.close();
        } catch (Exception ex) {}
    }

    /** The entry's index, or -1 when the pak has no such entry. */
    public int indexOf(String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null && names[i].equals(name)) return i;
        }
        return -1;
    }

    /** The entry's bytes, or null when it is absent. */
    public byte[] loadBytes(String name) {
        int i = indexOf(name);
        return i < 0 ? null : entries[i];
    }

    public String loadText(String name) {
        try {
            return new String(loadBytes(name), "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    public Image loadImage(String name) {
        byte[] data = loadBytes(name);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }
}
