/*
 * Generic contract to look up, store and remove cached values by key.
 */
package com.ralvelix.umarksdk.asynchttpstack.cache;

public interface Cache<K, V> {
    public V get(K url);

    public void put(K url, V response);

    public void remove(K url);

}
