/*
 * Holds its own ProtectedHashMap, created along with the object. It passes every map call straight
 * to that map and returns its result unchanged, adding no behaviour of its own.
 */
package com.hp.nss.sal.device.borg;

import java.util.Set;

/*
 * Wraps a ProtectedHashMap, delegating each map operation to it.
 */
public class UnlockableProtectedHashMap {

    //
    // my copy of the protected hashmap
    //

    ProtectedHashMap myProtectedHashMap = new ProtectedHashMap();

    public Set keySet() {
    return myProtectedHashMap.keySet();
    }

    public boolean containsKey(Object key) {
    return myProtectedHashMap.containsKey(key);
    }

    public Object get(Object key) {
        return myProtectedHashMap.get(key);
    }

    /**
     * Whatever the wrapped map returns for put is handed back as is, with no checks here.
     */
    public Object put(Object key, Object value) {
        return myProtectedHashMap.put(key, value);
    }

    public Object remove(Object key)
    {
        return myProtectedHashMap.remove(key);
    }

    public int size() {
        return myProtectedHashMap.size();
    }

    public void clear() {
        myProtectedHashMap.clear();
    }

}
