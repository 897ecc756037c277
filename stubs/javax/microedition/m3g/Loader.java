/* Stand-in for the phone's Mobile 3D Graphics API (JSR-184): only the members the game calls. */
package javax.microedition.m3g;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

/**
 * Reads the M3G file container (file identifier, sections, objects by type and length) from the
 * MIDlet's resources and returns one Group holding a Mesh for each Mesh object (type 14), with
 * its user ID, an Appearance and a PolygonMode. Other objects are skipped; nothing is decoded.
 */
public class Loader {
    private static final int[] IDENTIFIER = {0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, 0xBB, 0x0D, 0x0A, 0x1A, 0x0A};
    private static final int MESH = 14;

    /**
     * Unlike the M3G Loader, this reads only M3G data from MIDlet resources, never PNG images or
     * URLs.
     */
    public static Object3D[] load(String name) throws IOException {
        InputStream in = MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        DataInputStream data = new DataInputStream(in);
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (data.readUnsignedByte() != IDENTIFIER[i]) {
                throw new IOException(name + " is not an M3G file");
            }
        }
        Group group = new Group();
        int compression;
        while ((compression = data.read()) != -1) {
            if (compression != 0) {
                throw new IOException("compressed M3G sections are not read");
            }
            readInt(data); // total section length
            int objectsLeft = readInt(data);
            while (objectsLeft > 0) {
                int type = data.readUnsignedByte();
                int length = readInt(data);
                objectsLeft -= 5 + length;
                if (type == MESH) {
                    group.addChild(newMesh(readInt(data)));
                    length -= 4;
                }
                data.skipBytes(length);
            }
            readInt(data); // checksum
        }
        data.close();
        return new Object3D[] {group};
    }

    private static Mesh newMesh(int userID) {
        Appearance appearance = new Appearance();
        appearance.setPolygonMode(new PolygonMode());
        Mesh mesh = new Mesh(new VertexBuffer(), null, appearance);
        mesh.setUserID(userID);
        return mesh;
    }

    private static int readInt(DataInputStream data) throws IOException {
        int b0 = data.readUnsignedByte();
        int b1 = data.readUnsignedByte();
        int b2 = data.readUnsignedByte();
        return b0 | b1 << 8 | b2 << 16 | data.readUnsignedByte() << 24;
    }
}
