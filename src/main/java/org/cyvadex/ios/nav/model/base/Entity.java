package org.cyvadex.ios.nav.model.base;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.content.FieldContent;
import org.cyvadex.ios.nav.model.location.RootLocation;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.model.shape.NullShape;
import org.cyvadex.ios.nav.model.shape.Shape;
import org.cyvadex.ios.nav.pos.Position3D;

/**
* Abstract base implementation of an Entity.
*
*/
public abstract class Entity implements Locatable, Serializable {

    public Entity() {}

    /**
    * Appends an entity as child of this entity and passes this entity's site
    * on to it.
    *
    * @param entity The child Entity to add.
    * @return boolean always <code>true</code>
    */
    public boolean addChild(Entity entity) {

        boolean shared = sharedFlag;

        // link to this instance as parent
        entity.parent = this;

        boolean duplicate = false;

        Entity[] siblings = children;

        if (shared) {
            AbstractService.instanceCount++;
        }

        for (int i = 0; i < siblings.length; i++) {
            if (entity.equals(siblings[i])) {
                duplicate = true;
                break;
            }
        }

        if (duplicate == false) {

            // append as last child
            Entity[] newC = new Entity[children.length + 1];

            System.arraycopy(children, 0, newC, 0, children.length);
            newC[children.length] = entity;
            children = newC;
        }

        // not for rootlocation
        if (!(this instanceof RootLocation)) {

            // set site and update on well-known children
            entity.setSite(site);
        }
        return true;
    }

    /**
    * Reset fields.
    */
    public void reset() {

        // reset fields
        shortLocationName = "";
        parent = null;

        children = new Entity[0];
        content = new FieldContent(this);
        shape = NullShape.INSTANCE;
    }

    /**
    * <code>boolean</code> within shape
    *
    * @param position The position to locate.
    * @return boolean true if the position lies within the shape, else false
    */
    public boolean containsPosition(Position3D position) {
        return shape.contains(position);
    }

    /**
    * Removes a child entity and unsets its site.
    *
    * @param entity The Entity to remove.
    * @return boolean always <code>true</code>
    */
    public boolean removeChild(Entity entity) {

        boolean shared = sharedFlag;
        int entityP = -1;

        for (int i = 0;
             (entityP < 0) &&
             (i < this.children.length);
             i++) {

            if (this.children[i].equals(entity)) {
                entityP = i;
            }
        }

        if (entityP > -1) {

            // no parent
            entity.parent = null;

            Entity[] newC = new Entity[children.length - 1];

            System.arraycopy(this.children, 0, newC, 0, entityP);

            System.arraycopy(this.children,
                             entityP + 1,
                             newC,
                             entityP,
                             this.children.length - entityP - 1);

            this.children = newC;
        }

        // not for rootlocation
        if (!(this instanceof RootLocation)) {

            // unset site
            entity.setSite((Site) null);
        }

        if(AbstractService.instanceCount != 0) {
            sharedFlag = !shared;
        }

        return true;
    }

    public Entity findByLocationName(String locationName) {

        Entity found = null;

        if (getLocationId().toString().equals(locationName)) {

            found = this;

        } else {
            Entity[] children = this.children;

            if (children.length == 0) {
                return found;
            }

            for (int i = 0;
                 (found == null) &&
                 (i < children.length); i++) {
                found = children[i].findByLocationName(locationName);
            }

        }

        return found;
    }

    public void setShape(Shape shape) {

        this.shape = shape;
        updateShape();
    }


    public void setSite(Site site) {

        if (this.site != site) {
            this.site = site;
            propagateSite();
            updateShape();
        }
    }

    public final Entity[] getChildren() {
        return children;
    };

    public Entity getChildByName(String name) {

        Entity found = (Entity) null;

        for (int i = 0;
             (i < children.length) &&
             (found == null); i++) {

            if (children[i].shortLocationName.equals(name)) {
                found = children[i];
                break;
            }
        }

        return found;
    }


    public boolean equals(Object obj) {

        // by 'location name'
        if (obj == null) {
            return false;
        }

        if (obj instanceof Entity == false) {
            return false;
        }

        Entity compare = (Entity) obj;

        Entity ancestor1 = this;
        Entity ancestor2 = compare;

        if ((ancestor1.parent == null) ||
            (ancestor2.parent == null)) {
            // no parent -> check name only
            return ancestor1.shortLocationName.equals(ancestor2.shortLocationName);
        }

        // check for equality of each ancestor by short location name
        while (true) {

            if (ancestor1 == ancestor2) {
                return true;
            }

            if (!ancestor1.shortLocationName.equals(ancestor2.shortLocationName)) {
                return false;
            }

            ancestor1 = ancestor1.parent;
            ancestor2 = ancestor2.parent;

            if ((ancestor1.parent == null) ||
                (ancestor2.parent == null)) {

                // stop if root is reached
                return ancestor1.shortLocationName.equals(ancestor2.shortLocationName);
            }
        }
    }

    public Entity locateAt(Position3D position) {

        if (!containsPosition(position)) {
            // not me
            return (Entity) null;
        }

        // contained in me
        Entity[] children = this.children;

        if (children.length == 0) {
            // no children -> I am contained, no better node found
            return this;
        }

        Entity result = null;

        for (int i = 0;
             (i < children.length) &&
             result == null; i++) {
            result = children[i].locateAt(position);

        }

        if (result == null) {
            // I was right
            result = this;
        }

        return result;

    }

    public Shape getShape() {

        return shape;
    }

    public int hashCode() {
        return shortLocationName.hashCode();
    }

    public String toString() {

        return getLocationId().toString();
    }

    private String buildLocationName() {

        boolean shared = sharedFlag;
        List string = new ArrayList();
        Entity model = this;

        // add names up to root
        if (shared ||
            model != ModelGlobals.rootLocation) {

            do {
                string.add(model.shortLocationName);
                model = model.getParent();
            } while ((model != null) &&
                     (model != ModelGlobals.rootLocation));
        }

        StringBuilder locationName = new StringBuilder();

        for (int i = (string.size() - 1); i >= 0; i--) {

            locationName.append((String) string.get(i));

            // dots between the names
            if (i != 0) {
                locationName.append(".");
            }
        }

        return locationName.toString();
    }

    public LongLocationId getLocationId() {

        if (this.id != null) {
            // cached id
            return this.id;
        }

        // build and cache on first use
        this.id = new LongLocationId(buildLocationName());
        return this.id;
    }

    public final Entity getParent() {
        return parent;
    }


    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {

        shortLocationName = (String) in.readObject();
        children = (Entity[]) in.readObject();

        for (int i = 0; i < children.length; i++) {

            // re-link each child to this parent
            children[i].parent = this;
        }

        content = new FieldContent(this);

        shape = (Shape) in.readObject();
        site = (Site) in.readObject();
    }

    private void writeObject(ObjectOutputStream out)
            throws IOException {

        out.writeObject(shortLocationName);
        out.writeObject(children);
        out.writeObject(shape);
        out.writeObject(site);
    }

    private void updateShape() {

        // pass the site on to the shape
        if (shape != null) {
            shape.setSite(site);
        }
    }

    private void propagateSite() {

        Entity[] children = this.children;

        for (int i = 0; i < children.length; i++) {

            // set site and update on well-known children
            children[i].setSite(site);
        }
    }

    public static final long serialVersionUID = 1L;

    /**
     * Serialized short location name
     */
    public String shortLocationName = "";

    public String dataSource;

    /**
     * Serialized graph
     */
    public Entity[] children = new Entity[0];

    public int consistencyLevel = 0;

    public Shape shape = NullShape.INSTANCE;

    public Entity parent = null;

    public FieldContent content = new FieldContent(this);

    public Site site;

    public LongLocationId id;

    public static boolean sharedFlag;
}
