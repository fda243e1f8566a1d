/*
 * Implements a tree of preference nodes over a small set of abstract storage hooks, which
 * subclasses fill in for the actual store. Public accessors check their arguments and the node's
 * removed state under the per-node lock, then call the hooks and notify registered listeners.
 * Typed getters and setters convert to and from strings through put and get, and byte arrays go
 * through a local Base64 codec. Child nodes are cached by name as paths are resolved, and removal,
 * flush, sync and subtree export walk that cache recursively. Export writes the node's ancestor
 * chain and data as indented XML in the preferences document format.
 */
package java.util.prefs;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Each instance is one node: it knows its parent, the shared root and its own name, and it caches
 * the child nodes it has handed out.
 */
public abstract class AbstractPreferences extends Preferences {

    /**
     * Null only for the root, which is how removeNode tells the root apart and refuses to remove
     * it.
     */
    private AbstractPreferences myAbsPrefsParent;
    /**
     * Every node of one tree holds the same object here, copied from the parent in the
     * constructor, so absolute paths can jump straight to it.
     */
    private AbstractPreferences myAbsPrefsRoot;
    private String myAbsPrefsName;
    /**
     * Once set, every public accessor that checks isRemoved throws IllegalStateException; nothing
     * resets it.
     */
    private boolean removed = false;// 是否已经删除
    /**
     * Maps a child name to its node object. It is filled by path resolution and by
     * cacheStoredChildren, so it can lack children that exist only in the store.
     */
    private HashMap cachedChild = new HashMap();// 子节点
    /**
     * Receives childAdded from iterateNodeForSlash and childRemoved from removeNode and removeAll.
     */
    private Vector nodeListeners = new Vector();// 节点监听器
    private Vector prefListeners = new Vector();// 偏好监听器
    private final static String NODE_REMOVED_EXCEPTION = "Node has been removed";
    /**
     * Held while calling the store hooks and touching the child cache. clear and removeAll take it
     * again inside calls that already hold it, which works because Java monitors are reentrant.
     */
    protected final Object lock = new Object();// 节点的锁
    /**
     * The parent reads this when it first resolves the node, to decide whether to fire childAdded.
     */
    protected boolean newNode = false;// 是否还在创建的新节点

    /**
     * 构造器
     *
     * @param parent 父节点
     * @param name   节点名, 如果节点是根节点, name设为""
     */
    protected AbstractPreferences(AbstractPreferences parent, String name) {
        // A null parent marks the root. For example, a child named "a" is accepted, while "a/b" or
        // "" as a child name is rejected.
        if (parent == null) {
            if (!name.equals(""))
                throw new IllegalArgumentException("Root name must be an empty string");
            myAbsPrefsRoot = this;
        } else {
            if (name.indexOf('/') != -1)
                throw new IllegalArgumentException("Node contains '/'");
            if (name.equals(""))
                throw new IllegalArgumentException("empty string");
            myAbsPrefsRoot = parent.myAbsPrefsRoot;
        }
        myAbsPrefsParent = parent;
        myAbsPrefsName = name;
    }

    /**
     * 设置首选项
     *
     * @param key   键
     * @param value 值
     */
    @Override
    public void put(String key, String value) {
        // The key is checked before the value's length is read, so a null value fails here before
        // any store call.
        checkNullAndIllegalArgument(key);
        if (value.length() > Preferences.MAX_VALUE_LENGTH)
            throw new IllegalArgumentException("Value too long:" + value);

        // Listeners are called only after the lock is released, and each one receives its own
        // event carrying the new value.
        synchronized (lock) {
            if (isRemoved())
                throw new IllegalStateException(NODE_REMOVED_EXCEPTION);
            putSpi(key, value);
        }

        for (int i = 0; i < prefListeners.size(); i++) {
            ((PreferenceChangeListener) prefListeners.elementAt(i))
                    .preferenceChange(new PreferenceChangeEvent(this, key, value));
        }
    }

    /**
     * 获取首选项饿值
     *
     * @param key          键
     * @param defaultValue 默认值
     * @return String : 如果存在, 返回key对应的值; 否则, 返回默认值
     */
    @Override
    public String get(String key, String defaultValue) {
        checkNullAndIllegalArgument(key);
        String value;
        synchronized (lock) {
            if (isRemoved()) {
                throw new IllegalStateException(NODE_REMOVED_EXCEPTION);
            }
            // Any exception from the store hook, not only a missing key, makes the default value
            // the result.
            try {
                value = getSpi(key);
                if (value == null)
                    value = defaultValue;
            } catch (Exception e) {
                value = defaultValue;
            }
        }
        return value;
    }

    /**
     * 移除首选项
     *
     * @param key
     */
    @Override
    public void remove(String key) {
        if (key == null)
            throw new NullPointerException();
        // Unlike put, this notifies listeners while still holding the lock, and the event's null
        // value signals that the key was removed.
        synchronized (lock) {
            if (isRemoved()) {
                throw new IllegalStateException(NODE_REMOVED_EXCEPTION);
            }
            removeSpi(key);
            for (int i = 0; i < prefListeners.size(); i++)
                ((PreferenceChangeListener) prefListeners.elementAt(i)).preferenceChange(
                        new PreferenceChangeEvent(this, key, null));
        }
    }

    /**
     * 移除所有的首选项
     *
     * @throws BackingStoreException
     */
    @Override
    public void clear() throws BackingStoreException {
        synchronized (lock) {
            // Removes keys one at a time through remove, so each key fires its own change event.
            // The key snapshot is taken once, under the lock that remove takes again.
            String[] keysStr = keys();
            for (String aKeysStr : keysStr) {
                remove(aKeysStr);
            }
        }
    }

    @Override
    public void putInt(String key, int value) {
        put(key, Integer.toString(value));
    }

    /**
     * @param key
     * @param defaultValue 默认值
     * @return 从首选项中取出int值
     */
    @Override
    public int getInt(String key, int defaultValue) {
        checkNullAndIllegalArgument(key);
        int result = defaultValue;
        // Reading with a null default means a missing key and an unparsable value both fall back
        // to defaultValue; for example, "12x" gives defaultValue.
        String valueStr = get(key, null);
        if (valueStr != null) {
            try {
                result = Integer.parseInt(valueStr);
            } catch (NumberFormatException e) {
                result = defaultValue;
            }
        }
        return result;
    }

    @Override
    public void putLong(String key, long value) {
        put(key, Long.toString(value));
    }

    @Override
    public long getLong(String key, long defaultValue) {
        checkNullAndIllegalArgument(key);
        long result = defaultValue;
        // Same fallback as getInt, using Long.parseLong.
        String valueStr = get(key, null);
        if (valueStr != null) {
            try {
                result = Long.parseLong(valueStr);
            } catch (NumberFormatException e) {
                result = defaultValue;
            }
        }
        return result;
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, String.valueOf(value));
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        checkNullAndIllegalArgument(key);

        boolean result = defaultValue;
        String valueStr = get(key, null);
        if (valueStr != null) {
            // Only "true" or "false", in any letter case, count as booleans; "1" or "yes" give
            // defaultValue.
            if (valueStr.equalsIgnoreCase("true"))
                result = true;
            else if (valueStr.equalsIgnoreCase("false"))
                result = false;
            else
                result = defaultValue;
        }
        return result;
    }

    @Override
    public void putFloat(String key, float value) {
        put(key, Float.toString(value));
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        checkNullAndIllegalArgument(key);

        float result = defaultValue;
        String valueStr = get(key, null);
        if (valueStr != null) {
            try {
                // Float.parseFloat also accepts forms such as "NaN" and "1e3", so these parse
                // instead of falling back.
                result = Float.parseFloat(valueStr);
            } catch (NumberFormatException e) {
                result = defaultValue;
            }
        }
        return result;
    }

    @Override
    public void putDouble(String key, double value) {
        put(key, Double.toString(value));
    }

    @Override
    public double getDouble(String key, double defaultValue) {
        checkNullAndIllegalArgument(key);
        double result = defaultValue;
        String valueStr = get(key, null);
        if (valueStr != null) {
            try {
                result = Double.parseDouble(valueStr);
            } catch (NumberFormatException e) {
                result = defaultValue;
            }
        }
        return result;
    }

    @Override
    public void putByteArray(String key, byte[] value) {
        checkNullAndIllegalArgument(key);
        // Base64 turns every 3 bytes into 4 characters, so capping the input at three quarters of
        // the value limit keeps the encoded string within the limit that put enforces.
        if (value.length > Preferences.MAX_VALUE_LENGTH / 4 * 3)
            throw new IllegalArgumentException();
        put(key, getBase64EncodedString(value));
    }

    @Override
    public byte[] getByteArray(String key, byte[] defaultValue) {
        checkNullAndIllegalArgument(key);
        byte[] result = defaultValue;
        String valueStr = get(key, null);
        if (valueStr != null) {
            try {
                // A string containing a character outside the Base64 alphabet decodes to null,
                // which becomes defaultValue here.
                result = getBase64DecodedBytes(valueStr);
                if (result == null)
                    result = defaultValue;
            } catch (Exception e) {
                result = defaultValue;
            }
        }
        return result;
    }

    @Override
    public String[] keys() throws BackingStoreException {
        synchronized (lock) {
            if (isRemoved()) {
                throw new IllegalStateException(NODE_REMOVED_EXCEPTION);
            }
            return keysSpi();
        }
    }

    /**
     * 调用节点的childrenNamesSpi()方法
     *
     * @return 所有子节点, 按字典序排列
     * @throws BackingStoreException
     */
    @Override
    public String[] childrenNames() throws BackingStoreException {
        synchronized (lock) {
            if (isRemoved()) {
                throw new IllegalStateException(NODE_REMOVED_EXCEPTION);
            }
            // The TreeSet sorts the store's names into lexicographic order and drops repeated
            // names.
            TreeSet set = new TreeSet();
            String[] names = childrenNamesSpi();

            for (String name : names) {
                set.add(name);
            }

            return (String[]) set.toArray(new String[names.length]);
        }
    }

    @Override
    public Preferences parent() {
        synchronized (lock) {
            if (isRemoved()) {
                throw new IllegalStateException(NODE_REMOVED_EXCEPTION);
            }
            return myAbsPrefsParent;
        }
    }

    /**
     * 创建该节点并在可用就取出
     * 如果名称是空串, 返回当前节点
     * 如果有双斜杆, 抛出IllegalArgumentException
     * 如果有尾斜杆, 抛出IllegalArgumentException
     *
     * @param path 路径
     * @return Preferences : 对应的偏好对象
     */
    @Override
    public Preferences node(String path) {
        synchronized (lock) {
            if (isRemoved()) {
                throw new IllegalStateException(NODE_REMOVED_EXCEPTION);
            }
            // The slash checks run first so that malformed paths fail before any lookup. "/" on
            // its own passes the trailing-slash test because of the length guard.
            if (path.indexOf("//") != -1)
                throw new IllegalArgumentException("Consecutive slashes in path");
            if (path.length() > 1 && path.endsWith("/"))
                throw new IllegalArgumentException("Path ends with slash");
            if (path.equals("")) {
                return this;
            }
            if (path.equals("/")) {
                return myAbsPrefsRoot;
            }
            // A relative path is resolved under this node's lock; for example, "a/b" walks to
            // child a, then to its child b.
            if (path.charAt(0) != '/')
                return iterateNodeForSlash(path);
        }
        // An absolute path is passed to the root with its leading slash stripped, outside this
        // node's lock; for example, "/a/b" becomes root.node("a/b").
        return myAbsPrefsRoot.node(path.substring(1));
    }

    @Override
    public boolean nodeExists(String path) throws BackingStoreException {
        synchronized (lock) {
            if (isRemoved()) {
                throw new IllegalStateException(NODE_REMOVED_EXCEPTION);
            }
            // Like node(""), an empty path names this node. "/" is answered before the slash
            // checks run.
            if (path.equals("")) {
                return true;
            }
            if (path.equals("/")) {
                return true;
            }
            if (path.indexOf("//") != -1)
                throw new IllegalArgumentException("Consecutive slashes in path");
            if (path.endsWith("/"))
                throw new IllegalArgumentException("Path ends with slash");
            // Relative paths are probed without creating nodes; see nodeExistsForSlash.
            if (!path.startsWith("/"))
                return nodeExistsForSlash(path);
        }
        return myAbsPrefsRoot.nodeExists(path.substring(1));
    }

    /**
     * 删除该节点和所有子节点
     * 从CachedChild中取出节点并改变他们的状态, 递归删除子节点
     *
     * @throws BackingStoreException
     */
    @Override
    public void removeNode() throws BackingStoreException {
        if (myAbsPrefsParent == null)
            throw new UnsupportedOperationException("Can't remove the root!");

        // Locking both the parent and this node keeps other code that synchronizes on either
        // object out while this node is taken apart.
        synchronized (myAbsPrefsParent) {
            synchronized (this) {
                if (isRemoved()) {
                    throw new IllegalStateException("Node already removed.");
                }
                // Descendants are removed first, including those found only in the store, and this
                // node's own store data goes with them.
                removeAll();
                AbstractPreferences parentNode = (AbstractPreferences) parent();
                // Listeners are notified before removed is set, because each event is built with
                // parent(), which throws on a removed node.
                for (int i = 0; i < parentNode.nodeListeners.size(); i++) {
                    ((NodeChangeListener) parentNode.nodeListeners.elementAt(i))
                            .childRemoved(
                                    new NodeChangeEvent(parent(), this));
                }
                removed = true;
                // Evicting the name means a later node() call on the parent builds a fresh object
                // through childSpi.
                myAbsPrefsParent.cachedChild.remove(myAbsPrefsName);
            }
        }
    }

    /**
     * @return 节点名
     */
    @Override
    public String name() {
        return myAbsPrefsName;
    }

    @Override
    public String absolutePath() {
        // A child of the root gets "/" plus its name, which avoids a doubled slash; deeper nodes
        // append to the parent's path, so child b of /a gives "/a/b".
        if (myAbsPrefsParent == null)
            return "/";
        else if (myAbsPrefsParent == myAbsPrefsRoot)
            return "/" + myAbsPrefsName;
        else
            return myAbsPrefsParent.absolutePath() + "/" + myAbsPrefsName;
    }

    @Override
    public boolean isUserNode() {
        // The comparison is by identity, so only nodes whose shared root is the exact object
        // returned by userRoot() count as user nodes.
        Preferences userNode = Preferences.userRoot();
        if (myAbsPrefsRoot == userNode)
            return true;
        return false;
    }

    @Override
    public String toString() {
        String user = isUserNode() ? "User" : "System";
        return user + " Preference Node: " + absolutePath();
    }

    /**
     * 对该节点和所有缓存的子节点调用flushSpi()方法
     *
     * @throws BackingStoreException
     */
    @Override
    public void flush() throws BackingStoreException {
        flushAllNode();
    }

    /**
     * 对该节点和所有缓存的子节点调用syncSpi()方法
     *
     * @throws BackingStoreException
     */
    @Override
    public void sync() throws BackingStoreException {
        syncAllNode();
    }

    @Override
    public void addPreferenceChangeListener(PreferenceChangeListener pcl) {
        if (pcl == null)
            throw new NullPointerException("Change listener is null.");
        if (isRemoved()) {
            throw new IllegalStateException(NODE_REMOVED_EXCEPTION);
        }
        // Listeners are kept in registration order and duplicates are allowed; each registration
        // receives its own call.
        prefListeners.add(pcl);
    }

    @Override
    public void removePreferenceChangeListener(PreferenceChangeListener pcl) {
        // Registration is checked before the removed state, so an unknown listener gives
        // IllegalArgumentException even on a removed node.
        if (!prefListeners.contains(pcl)) {
            throw new IllegalArgumentException("Listener not registered.");
        }
        if (isRemoved()) {
            throw new IllegalStateException(NODE_REMOVED_EXCEPTION);
        }
        prefListeners.remove(pcl);
    }

    @Override
    public void addNodeChangeListener(NodeChangeListener ncl) {
        if (ncl == null)
            throw new NullPointerException("Change listener is null.");
        if (isRemoved()) {
            throw new IllegalStateException(NODE_REMOVED_EXCEPTION);
        }
        nodeListeners.add(ncl);
    }

    @Override
    public void removeNodeChangeListener(NodeChangeListener ncl) {
        if (!nodeListeners.contains(ncl)) {
            throw new IllegalArgumentException("Listener not registered.");
        }
        if (isRemoved()) {
            throw new IllegalStateException(NODE_REMOVED_EXCEPTION);
        }
        nodeListeners.remove((Object) ncl);
    }

    /**
     * 将该节点(包括其父节点路径)以xml格式写入输出流
     * 每进入一层节点, 写一个<node name="node name">的顶元素,
     * 最后统一写入对应的</node>尾元素
     *
     * @param os 输出流
     * @throws IOException
     * @throws BackingStoreException
     */
    @Override
    public void exportNode(OutputStream os) throws IOException, BackingStoreException {
        // Ancestors come from getParents and this node's name is appended, so for /a/b the list is
        // [a, b]; the root exports with an empty list.
        ArrayList parents = getParents();
        if (this != myAbsPrefsRoot)
            parents.add(myAbsPrefsName);

        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        // positionTrack is the indent in spaces: two for the root element, then two more for each
        // nested node.
        int positionTrack = 2;

        writeHeader(bw, positionTrack);
        positionTrack += 2;

        if (this == myAbsPrefsRoot)
            writeRootMap(bw, positionTrack);
        else {
            bw.write(spaces(positionTrack) + "<map />");
            bw.newLine();
        }

        // Worked for /a/b: the root map is "<map />" at 4, node a opens at 4 with "<map />" at 6,
        // node b opens at 6 with its entries at 8, and writeTail(2, 8) closes b at 6, a at 4, then
        // root and preferences.
        for (int index = 0; index < parents.size(); index++) {
            writeNode(bw, (String) parents.get(index), positionTrack);
            positionTrack += 2;
            if (index == parents.size() - 1)
                writeMapEntries(bw, this, keys(), positionTrack);
            else
                bw.write(spaces(positionTrack) + "<map />");
            bw.newLine();
        }
        writeTail(bw, parents.size(), positionTrack);
        bw.flush();
        bw.close();
    }

    /**
     * 将该节点及其全部子树(先将存储中的子节点放入缓存)以xml格式写入输出流
     * 先写出父节点路径(每个父节点写<map />), 再写当前节点的map数据,
     * 然后遍历所有缓存的子节点, 最后写入尾元素
     *
     * @param os 输出流
     * @throws IOException
     * @throws BackingStoreException
     */
    @Override
    public void exportSubtree(OutputStream os) throws IOException, BackingStoreException {

        int positionTrack = 2;
        // Unlike exportNode, this ancestor list leaves out the node itself, which is written
        // separately below with its real map.
        ArrayList parents = getParents();
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writeHeader(bw, positionTrack);
        positionTrack += 2;
        if (this == myAbsPrefsRoot)
            writeRootMap(bw, positionTrack);
        else {
            bw.write(spaces(positionTrack) + "<map />");
            bw.newLine();
        }
        for (int index = 0; index < parents.size(); index++) {
            writeNode(bw, (String) parents.get(index), positionTrack);
            positionTrack += 2;
            bw.write(spaces(positionTrack) + "<map />");
            bw.newLine();
        }
        if (this != myAbsPrefsRoot) {
            writeNode(bw, myAbsPrefsName, positionTrack);
            positionTrack += 2;
            writeMapEntries(bw, this, keys(), positionTrack);
            bw.newLine();
        }
        // Descendants are written depth-first, starting at the indent just inside this node.
        int childTrack = navigateChildNodes(bw, this, positionTrack);
        // navigateChildNodes closes each child it opens, so the difference is 0 unless a child
        // was left open. parents.size() adds the ancestors, plus one for this node unless it is
        // the root. Example: /a gives (6 - 6) / 2 + 1 = 1 closing tag.
        int entireTail = (childTrack - positionTrack) / 2 + (parents.size() + (this != myAbsPrefsRoot ? 1 : 0));
        writeTail(bw, entireTail, childTrack);
        bw.newLine();
        bw.flush();
        bw.close();
    }

    /**
     * @return 返回缓存的child
     */
    protected final AbstractPreferences[] cachedChildren() {
        // Returns a new array of the cached nodes in the hash map's iteration order; later changes
        // to the cache do not alter it.
        return (AbstractPreferences[]) cachedChild.values().toArray(new AbstractPreferences[0]);
    }

    /**
     * SPI = Service Provider Interface
     *
     * @param key
     * @param value
     */
    protected abstract void putSpi(String key, String value);

    /**
     * @param key
     * @return 如果key存在, 返回key对应的值; 否则, 返回null
     */
    protected abstract String getSpi(String key);

    protected abstract void removeSpi(String key);

    protected abstract void removeNodeSpi() throws BackingStoreException;

    /**
     * @return 返回该节点中的所有键
     * @throws BackingStoreException
     */
    protected abstract String[] keysSpi() throws BackingStoreException;

    /**
     * @return 所有子节点
     * @throws BackingStoreException
     */
    protected abstract String[] childrenNamesSpi() throws BackingStoreException;

    /**
     * 在childrenNames()中查找同名子节点, 找到则通过childSpi返回, 否则返回null
     *
     * @param name 子节点名字
     * @return 子节点
     * @throws BackingStoreException
     */
    protected AbstractPreferences getChild(String name) throws BackingStoreException {
        synchronized (lock) {
            // Going through childrenNames means a removed node throws here and the store's full
            // name list is read on every call; childSpi is called only for a name the store
            // reports.
            String[] children = childrenNames();
            for (String aChildren1 : children) {
                if (aChildren1.equals(name)) {
                    return childSpi(aChildren1);
                }
            }
            return null;
        }
    }

    /**
     * @param name 子节点名
     * @return 返回AbstractPreferences对象
     */
    protected abstract AbstractPreferences childSpi(String name);

    /**
     * 同步该节点的数据
     *
     * @throws BackingStoreException
     */
    protected abstract void syncSpi() throws BackingStoreException;

    /**
     * in-Memory数据移入尾存储
     *
     * @throws BackingStoreException
     */
    protected abstract void flushSpi() throws BackingStoreException;

    protected boolean isRemoved() {
        // Reads the flag without taking the lock.
        return removed;
    }

    /**
     * 1. 判断key是否是null, 如果是, 抛出NullPointerException
     * 2. 判断key的长度, 如果大于MAX_KEY_LENGTH = 80, 抛出IllegalArgumentException
     *
     * @param str 键
     */
    private void checkNullAndIllegalArgument(String str) {
        if (str == null)
            throw new NullPointerException();
        if (str.length() > Preferences.MAX_KEY_LENGTH)
            throw new IllegalArgumentException("Key too long: " + str);
    }

    private void removeAll() throws BackingStoreException {
        synchronized (lock) {
            // Store-only children are pulled into the cache first so that they are also removed
            // and reported.
            cacheStoredChildren();
            // Each child's event is built before the child is marked removed, because
            // absPrefs.parent() throws once the flag is set.
            for (AbstractPreferences absPrefs : (Collection<AbstractPreferences>) cachedChild.values()) {
                for (int i = 0; i < nodeListeners.size(); i++) {
                    ((NodeChangeListener) nodeListeners.elementAt(i)).
                            childRemoved(new NodeChangeEvent(absPrefs.parent(), absPrefs));
                }
                synchronized (absPrefs) {
                    absPrefs.removed = true;
                    absPrefs.removeAll();
                }
            }
            // Clearing the cache after the walk, and only then calling removeNodeSpi, means the
            // children's store data is gone before this node's.
            cachedChild.clear();
            removeNodeSpi();
        }
    }

    /**
     * Puts the children that are only in the store into the cache, so that removal and subtree
     * export, which walk the cache, reach them too.
     */
    private void cacheStoredChildren() throws BackingStoreException {
        String[] names = childrenNamesSpi();
        for (int i = 0; i < names.length; i++) {
            // Names already in the cache keep their existing object, so childSpi is called only
            // for names not yet cached.
            if (!cachedChild.containsKey(names[i]))
                cachedChild.put(names[i], childSpi(names[i]));
        }
    }

    /**
     * 1. 从缓存中取出子节点
     * 2. 如果不存在, 使用childSpi得到并放入缓存, 如果是新节点则通知监听器
     * 3. 如果还有更多的"/", 则递归搜索
     *
     * @param pathname 路径
     * @return 该节点下的Preferences对象
     */
    private Preferences iterateNodeForSlash(String pathname) {
        // Because the delimiters come back as tokens, the first token is the first name segment,
        // and any further token means a slash and more path follow.
        StringTokenizer st = new StringTokenizer(pathname, "/", true);      // 以/分隔, 包括/
        String child = st.nextToken();

        synchronized (lock) {
            AbstractPreferences absPrefs = (AbstractPreferences) cachedChild.get(child);
            // A cached child skips both the length check and the store; only the first lookup
            // calls childSpi.
            if (absPrefs == null) {
                if (child.length() > Preferences.MAX_NAME_LENGTH) {
                    throw new IllegalArgumentException(child + " too long");
                }
                absPrefs = childSpi(child);
                if (absPrefs.newNode) {
                    for (int j = 0; j < nodeListeners.size(); j++) {
                        ((NodeChangeListener) nodeListeners.elementAt(j))
                                .childAdded(new NodeChangeEvent(absPrefs.parent(), absPrefs));
                    }
                }
                cachedChild.put(child, absPrefs);
            }
            if (!st.hasMoreTokens()) {
                return absPrefs;
            }
            // Drops the name and its slash; for example, "a/b/c" with child "a" continues as "b/c"
            // in node a. node() has already rejected double and trailing slashes, so the remainder
            // is never empty.
            return absPrefs.iterateNodeForSlash(pathname.substring(child.length() + 1, pathname.length()));
        }
    }

    /**
     * 与上述方法相似
     *
     * @param pathname 路径
     * @return 节点是否存在
     * @throws BackingStoreException
     */
    private boolean nodeExistsForSlash(String pathname) throws BackingStoreException {
        StringTokenizer st = new StringTokenizer(pathname, "/", true);
        String child = st.nextToken();
        synchronized (lock) {
            AbstractPreferences absPrefs = (AbstractPreferences) cachedChild.get(child);
            if (absPrefs == null) {
                if (child.length() > Preferences.MAX_NAME_LENGTH) {
                    throw new IllegalArgumentException(child + " too long");
                }
                // getChild reads the store's names instead of calling childSpi directly, so a
                // missing node is reported as false rather than created.
                absPrefs = getChild(child);
                if (absPrefs == null)
                    return false;
                cachedChild.put(child, absPrefs);
            }

            if (!st.hasMoreTokens())
                return true;
            return absPrefs.nodeExistsForSlash(pathname.substring(child.length() + 1, pathname.length()));
        }
    }

    /**
     * 1. 刷新本节点的数据
     * 2. 刷新当前节点所有缓存子节点的数据
     *
     * @throws BackingStoreException
     */
    private void flushAllNode() throws BackingStoreException {
        Collection coll;
        synchronized (lock) {
            if (isRemoved()) {
                throw new IllegalStateException(NODE_REMOVED_EXCEPTION);
            }
            // Only this node's hook runs under its lock. Children are flushed after the lock is
            // released, so this path never holds two node locks at once.
            flushSpi();
            coll = cachedChild.values();
        }

        // Only cached children are reached; a child that exists only in the store is not flushed.
        for (Object aColl : coll) {
            AbstractPreferences absPrefs = (AbstractPreferences) aColl;
            if (absPrefs != null)
                absPrefs.flushAllNode();
        }
    }

    /**
     * Same order as flushAllNode, with syncSpi in place of flushSpi.
     */
    private void syncAllNode() throws BackingStoreException {
        Collection coll;
        synchronized (lock) {
            if (isRemoved()) {
                throw new IllegalStateException(NODE_REMOVED_EXCEPTION);
            }
            syncSpi();
            coll = cachedChild.values();
        }

        for (Object aColl : coll) {
            AbstractPreferences absPrefs = (AbstractPreferences) aColl;
            if (absPrefs != null)
                absPrefs.syncAllNode();
        }
    }

    private byte[] getBase64DecodedBytes(String str) {
        ByteArrayOutputStream decodeStream = new ByteArrayOutputStream(str.length() / 4 * 3);
        char[] bytes = new char[str.length()];
        str.getChars(0, str.length(), bytes, 0);
        int lastPos = -1;
        int index = 0;

        // This first pass rewrites each character in place to its 6-bit value and stops at the
        // first '='. Any other character makes the whole decode return null.
        while (index < bytes.length && lastPos == -1) {
            if (bytes[index] >= 'A' && bytes[index] <= 'Z')
                bytes[index] -= 'A';
            else if (bytes[index] >= 'a' && bytes[index] <= 'z')
                bytes[index] = (char) (bytes[index] + 26 - 'a');
            else if (bytes[index] >= '0' && bytes[index] <= '9')
                bytes[index] = (char) (bytes[index] + 52 - '0');
            else if (bytes[index] == '+')
                bytes[index] = 62;      // 计算位置
            else if (bytes[index] == '/')
                bytes[index] = 63;
            else if (bytes[index] == '=')
                lastPos = index;
            else
                return null;
            index++;
        }

        // lenToDecode counts the 6-bit values still left, so a final partial group of two or three
        // values yields one or two bytes.
        int lenToDecode = (lastPos == -1 ? bytes.length : lastPos);
        int addNum = 0;
        while (lenToDecode > 0) {
            // Worked example "TWE=": the values are 19, 22 and 4, with lastPos 3. The first byte
            // is 19<<2 plus (22&0x30)>>4, which is 76+1 = 77. The second is (22&0x0f)<<4 plus
            // (4&0x3c)>>2, which is 96+1 = 97.
            byte all = (byte) (bytes[addNum] << 2);
            if (lenToDecode >= 2)
                all += (bytes[addNum + 1] & 0x30) >> 4;
            decodeStream.write(all);
            if (lenToDecode >= 3) {
                all = (byte) ((bytes[addNum + 1] & 0x000f) << 4);
                all += (bytes[addNum + 2] & 0x3c) >> 2;
                decodeStream.write(all);
            }
            if (lenToDecode >= 4) {
                all = (byte) ((bytes[addNum + 2] & 0x03) << 6);
                all += (bytes[addNum + 3]);
                decodeStream.write(all);
            }
            addNum += 4;
            lenToDecode -= 4;
        }

        return decodeStream.toByteArray();
    }

    /**
     * Base64使用64个Ascii集合中的字符编码。Base64将输入的字符串分为24位的块
     * 每个块被边界的4个6 bit的标识所取代。每个标识符用64个字符表示。所有文本
     * 被适当的Base64char所取代。字节未位的组块传统的填充了一个或两个=符号
     * 64个标识范围从0-63，标识被表示为不同的字符如下：
     * 0-25 'A' - 'Z' 累加A = 0, B = 1, ...
     * 26-51 'a' - 'z' 累加a = 26, b = 27, ...
     * 52-61 '0' - '9' 累加0 = 52, 1 = 53, ...
     * 62 '+'
     * 63 '/'
     *
     * @param bytes 字节
     * @return 返回编码后的字符串
     */
    private String getBase64EncodedString(byte[] bytes) {
        // Writes four characters for each started group of three bytes; an empty array gives the
        // empty string.
        StringBuffer resultSB = new StringBuffer(bytes.length / 3 * 4);
        int index = 0;
        int len = bytes.length;
        int lenToEncode;
        char[] chars = new char[4];
        lenToEncode = len;

        while (lenToEncode > 0) {
            // Worked example for bytes 77 and 97: chars[0] = 76>>2 = 19, chars[1] = (1<<4) +
            // (96>>4) = 22, chars[2] = 1<<2 = 4, and chars[3] = '@'. Mapping these gives "TWE=".
            chars[0] = (char) ((bytes[index] & 0xfc) >> 2);
            chars[1] = (char) ((bytes[index] & 0x03) << 4);
            if (lenToEncode >= 2) {
                chars[1] += (char) ((bytes[index + 1] & 0xf0) >> 4);
                chars[2] = (char) ((bytes[index + 1] & 0x0f) << 2);
                if (lenToEncode >= 3) {
                    chars[2] += (char) ((bytes[index + 2] & 0xc0) >> 6);
                    chars[3] = (char) (bytes[index + 2] & 0x3f);
                } else {
                    // '@' has the value 64, which is beyond every Base64 index, so the last branch
                    // of the mapping loop turns it into the '=' pad.
                    chars[3] = '@';
                }
            } else {
                chars[2] = '@';
                chars[3] = '@';
            }
            // All four slots are set on every pass before this mapping runs, so values from the
            // previous group never carry over.
            for (int i = 0; i < 4; i++) {
                if (chars[i] < 26)
                    chars[i] += 'A';
                else if (chars[i] < 52)
                    chars[i] = (char) (chars[i] + 'a' - 26);
                else if (chars[i] < 62)
                    chars[i] = (char) (chars[i] + '0' - 52);
                else if (chars[i] == 62)
                    chars[i] = '+';
                else if (chars[i] == 63)
                    chars[i] = '/';
                else
                    chars[i] = '=';
            }
            // 递增变量
            resultSB.append(chars);
            lenToEncode -= 3;
            index += 3;
        }

        return resultSB.toString();
    }

    /**
     * <map>
     * <entry key="name" value="Some Name"/>
     * <entry key="animal" value="horse"/>
     * <entry key="number" value="42"/>
     * <entry key="profession" value="Knight"/>
     * </map>
     *
     * @param bw       输出流
     * @param absPrefs 当前节点
     * @param keys     字符串
     * @param spaces   空格数
     * @throws IOException
     */
    private void writeMapEntries(BufferedWriter bw, AbstractPreferences absPrefs, String[] keys,
                                 int spaces) throws IOException {
        // Neither branch ends with a newline; the callers write it.
        if (keys.length == 0) {
            bw.write(spaces(spaces) + "<map />");
            return;
        }
        bw.write(spaces(spaces) + "<map>");
        bw.newLine();
        spaces += 2;

        for (int index = 0; index < keys.length; index++) {
            // Each value is read again through get, so a key removed since keys() was taken is
            // skipped rather than written with a null value.
            String value = absPrefs.get(keys[index], null);
            if (value != null) {
                bw.write(spaces(spaces) + "<entry key=\"" + escapeXml(keys[index]) + "\" " +
                        "value=\"" + escapeXml(value) + "\" />");
                bw.newLine();
            }
        }
        spaces -= 2;
        bw.write(spaces(spaces) + "</map>");
    }

    /**
     * 转义xml属性值中的特殊字符
     *
     * @param str 原始字符串
     * @return 转义后的字符串
     */
    private String escapeXml(String str) {
        // '&' is replaced first so the '&' of the later escapes is not escaped again: "<" becomes
        // "&lt;", not "&amp;lt;".
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String spaces(int num) {
        String space = "";
        for (int index = 0; index < num; index++) {
            space += " ";
        }
        return space;
    }

    /**
     * The root element is written at the indent passed in, and its type attribute follows
     * isUserNode.
     */
    private void writeHeader(BufferedWriter bw, int positionTrack) throws IOException {
        bw.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        bw.newLine();
        bw.newLine();
        bw.write("<!DOCTYPE preferences SYSTEM 'http://java.sun.com/dtd/preferences.dtd'>");
        bw.newLine();
        bw.newLine();
        bw.write("<preferences EXTERNAL_XML_VERSION=\"1.0\">");
        bw.newLine();
        if (isUserNode()) {
            bw.write(spaces(positionTrack) + "<root type=\"user\">");
            bw.newLine();
        } else {
            bw.write(spaces(positionTrack) + "<root type=\"system\">");
            bw.newLine();
        }
    }

    private void writeTail(BufferedWriter bw, int tail, int positionTrack) throws IOException {
        // Each closing node tag steps the indent back by two before it is written, matching the
        // indent its opening tag had.
        for (int index = 0; index < tail; index++) {
            positionTrack -= 2;
            bw.write(spaces(positionTrack) + "</node>");
            bw.newLine();
        }
        positionTrack -= 2;
        bw.write(spaces(positionTrack) + "</root>");
        bw.newLine();
        positionTrack -= 2;
        bw.write(spaces(positionTrack) + "</preferences>");
        bw.newLine();
    }

    private void writeNode(BufferedWriter bw, String name, int positionTrack) throws IOException {
        bw.write(spaces(positionTrack) + "<node name=\"" + escapeXml(name) + "\">");
        bw.newLine();
    }

    private ArrayList getParents() {
        ArrayList mParents = new ArrayList();
        AbstractPreferences parent = (AbstractPreferences) parent();
        while (parent != null) {
            // Inserting at the front orders the chain from the topmost ancestor down, and the root
            // is skipped because its name is empty; for example, /a/b/c gives [a, b].
            if (!parent.myAbsPrefsName.equals(""))
                mParents.add(0, parent.myAbsPrefsName);      // 将每一个命名为absParName = "name"的节点放置在list中
            parent = (AbstractPreferences) parent.parent();
        }
        return mParents;
    }

    private void writeRootMap(BufferedWriter bw, int positionTrack) throws IOException, BackingStoreException {
        // An empty key list gives a one-line empty map; otherwise the entries are written through
        // writeMapEntries.
        if (myAbsPrefsRoot.keys().length == 0)
            bw.write(spaces(positionTrack) + "<map />");
        else
            writeMapEntries(bw, myAbsPrefsRoot, myAbsPrefsRoot.keys(), positionTrack);
        bw.newLine();
    }

    private int navigateChildNodes(BufferedWriter bw, AbstractPreferences absPrefs, int positionTrack)
            throws IOException, BackingStoreException {
        // Store-only children are cached first so that the walk reaches them.
        absPrefs.cacheStoredChildren();
        Set cacheSet = absPrefs.cachedChild.keySet();
        String[] childNames = (String[]) cacheSet.toArray(new String[cacheSet.size()]);

        for (int index = 0; index < childNames.length; index++) {
            // Each child opens at the given indent, has its map and descendants written two spaces
            // deeper, and closes back at the given indent, so a normal return hands back the
            // indent it received.
            writeNode(bw, childNames[index], positionTrack);
            positionTrack += 2;

            AbstractPreferences child = (AbstractPreferences) absPrefs.cachedChild.get(childNames[index]);
            if (child == null) {
                bw.write(spaces(positionTrack) + "<map />");
                bw.newLine();
                // A name whose cache entry is null gets an empty map and an early return at the
                // deeper indent, leaving its node tag open for the caller's tail count to close.
                return positionTrack;
            }
            writeMapEntries(bw, child, child.keys(), positionTrack);
            bw.newLine();
            positionTrack = navigateChildNodes(bw, child, positionTrack);
            positionTrack -= 2;
            bw.write(spaces(positionTrack) + "</node>");
            bw.newLine();
        }
        return positionTrack;
    }
}
