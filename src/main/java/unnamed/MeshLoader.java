/*
 * Reads a mesh-set name from a stream, has GameUtils cache that resource, then collects the meshes
 * it prepares into a list that getMesh serves by 0-based position. The first mesh's first
 * appearance then gets a compositing mode with alpha threshold 0.5. Loading appends, so clear()
 * must run before another set is loaded.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;

public final class MeshLoader
{

    private Vector meshes;



    public MeshLoader()
    {
        this.meshes = new Vector();
    }

    private boolean loadMeshes(String path) {
        Mesh m = null;
        CompositingMode compositingMode;

        int meshIndex = 1;
        GameUtils.loadMeshCache('/' + path);

        // prepareMesh is asked for indices 1, 2, 3 and on until it returns null, so each mesh sits
        // at position index minus 1.
        while ((m = GameUtils.prepareMesh(meshIndex, 1)) != null)
        {
            this.meshes.addElement(m);
            meshIndex++;
        }

        GameUtils.gcAndSleep();
        // If no mesh was produced, firstElement throws and importM3G catches it and returns false.
        Appearance ap = ((Mesh)this.meshes.firstElement()).getAppearance(0);
        (compositingMode = new CompositingMode()).setAlphaThreshold(0.5F);
        ap.setCompositingMode(compositingMode);

        return true;
    }

    public final Mesh getMesh(int i)
    {
        if (i >= 0 && i <= this.meshes.size() - 1)
        {
            return (Mesh)this.meshes.elementAt(i);
        }
        return null;
    }

    public final boolean importM3G(DataInputStream dis)
    {
        try
        {
            // The name is a short character count followed by that many chars; loadMeshes prefixes
            // it with '/'.
            String str = "";
            short n = dis.readShort();
            for (int i = 0; i < n; i++)
            {
                str = new StringBuffer().append(str).append(dis.readChar()).toString();
            }
            return loadMeshes(str);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
            ErrorLog.report(exception, "tilemanager : importm3g");
            return false;
        }
    }

    public final void clear()
    {
        if (this.meshes != null)
        {
            this.meshes.removeAllElements();
        }
    }
}
