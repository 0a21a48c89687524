/*
 * Base for entities arranged as a tree by a parent's local id. Each instance keeps its own and its
 * parent's ids and, after buildTree has run over the flat list, transient links to its parent and
 * sorted children; getParent, getDepth and getPath reflect the tree only after that. The two model
 * classes call buildTree from their constructors, then lookupByEntityId indexes the same map.
 */
package com.teltevio.commons.items;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class SyncedEntityWithParent<T extends SyncedEntityWithParent<T>> extends ClientSyncedEntity {
    private int _id = -1;
    private int _idParent = -1;
    private UUID _entityIdParent;
    private transient T _parent;
    private transient List<T> _childs = new ArrayList<>();

    public abstract String getTitle();

    public int getId() {
        return _id;
    }

    public void setId(int id) {
        _id = id;
    }

    public int getIdParent() {
        return _idParent;
    }

    public void setIdParent(int idParent) {
        _idParent = idParent;
    }

    public UUID getEntityIdParent() {
        return _entityIdParent;
    }

    public void setEntityIdParent(UUID entityIdParent) {
        _entityIdParent = entityIdParent;
    }

    public T getParent() {
        return _parent;
    }

    public List<T> getChilds() {
        if (_childs == null)
            _childs = new ArrayList<>();
        return _childs;
    }

    @SuppressWarnings("unchecked")
    void attachTo(T parent) {
        _parent = parent;
        if (parent != null)
            parent.getChilds().add((T) this);
    }

    /**
     * Clears only this entity's own links; a former parent still lists it, which is why buildTree
     * detaches every entity before relinking any.
     */
    void detach() {
        _parent = null;
        getChilds().clear();
    }

    /** Number of ancestors; the root of the tree is not counted unless countRoot. */
    public int getDepth(boolean countRoot) {
        int depth = 0;
        for (T p = _parent; p != null; p = p.getParent())
            depth++;
        // Example: root R, child A, grandchild B; B has 2 ancestors, giving 1 without the root,
        // and R stays 0 either way.
        return countRoot || depth == 0 ? depth : depth - 1;
    }

    /** The entities from the root of the tree down to this one (included). */
    @SuppressWarnings("unchecked")
    List<T> getPath() {
        LinkedList<T> path = new LinkedList<>();
        for (T e = (T) this; e != null; e = e.getParent())
            path.addFirst(e);
        return new ArrayList<>(path);
    }

    /**
     * Links the entities of a flat list into a tree (children sorted by title) and returns its root: the parentless
     * entity having the lowest id. Other parentless entities are attached under the root.
     */
    static <T extends SyncedEntityWithParent<T>> T buildTree(List<T> entities, Map<Integer, T> byId) {
        for (T e : entities) {
            e.detach();
            byId.put(e.getId(), e);
        }
        T root = null;
        List<T> orphans = new ArrayList<>();
        for (T e : entities) {
            // An entity naming itself as parent, or a parent id missing from the map, becomes an
            // orphan; with duplicate ids the map holds the last entity put.
            T parent = e.getIdParent() != e.getId() ? byId.get(e.getIdParent()) : null;
            if (parent != null)
                e.attachTo(parent);
            else
                orphans.add(e);
        }
        for (T e : entities) {
            int steps = 0;
            // An acyclic chain has fewer ancestors than there are entities, so counting past
            // entities.size() proves a cycle. Each such entity is cut loose as an orphan; once one
            // cycle member is cut, later walks end there and keep their parents.
            for (T p = e.getParent(); p != null && steps <= entities.size(); p = p.getParent())
                steps++;
            if (steps > entities.size()) {
                e.getParent().getChilds().remove(e);
                e.attachTo(null);
                orphans.add(e);
            }
        }
        // Orphans with ids 5, 2 and 9 make 2 the root and hang 5 and 9 under it; an empty list
        // gives a null root.
        for (T e : orphans) {
            if (root == null || e.getId() < root.getId())
                root = e;
        }
        for (T e : orphans) {
            if (e != root)
                e.attachTo(root);
        }
        // Default-locale collator, null titles sorting as empty; sorting runs last so orphans
        // moved under the root are ordered too.
        Collator collator = Collator.getInstance();
        Comparator<T> byTitle = Comparator.comparing(e -> e.getTitle() == null ? "" : e.getTitle(), collator);
        for (T e : entities)
            e.getChilds().sort(byTitle);
        return root;
    }

    static <T extends SyncedEntityWithParent<T>> Map<UUID, T> lookupByEntityId(Map<Integer, T> byId) {
        // When two entities share an entity id, whichever the map iterates last wins; a null
        // entity id becomes a null key.
        Map<UUID, T> lookup = new HashMap<>(byId.size());
        for (T e : byId.values())
            lookup.put(e.getEntityId(), e);
        return lookup;
    }
}
