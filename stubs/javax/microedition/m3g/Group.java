/* Stand-in for the phone's Mobile 3D Graphics API (JSR-184): only the members the game calls. It draws nothing. */
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    public void addChild(Node child) {
        children.addElement(child);
    }

    /** This group or the first child, searched depth first, with the given user ID; else null. */
    public Object3D find(int userID) {
        if (getUserID() == userID) {
            return this;
        }
        for (int i = 0; i < children.size(); i++) {
            Object3D child = (Object3D) children.elementAt(i);
            // Unlike M3G, objects a Mesh references are not searched.
            Object3D found = child instanceof Group ? ((Group) child).find(userID)
                    : child.getUserID() == userID ? child : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
