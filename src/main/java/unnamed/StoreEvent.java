package unnamed;

import com.valnomex.whitelabel.managers.store.model.StoreObject;

/**
 * Notification payload for StoreFetchManager observers. Types: 1 a freshly fetched store, 2 the
 * fetch failed and there is no cached store, 3 the store was cleared, 4 the fetch failed and the
 * cached store is kept.
 */
public final class StoreEvent {

    /**
     * Meant to be one of 1 to 4. Nothing here checks the value.
     */
    private final int type;

    private final StoreObject storeObject;

    /**
     * Type 1: the fetched store equals the one held before. Type 4: the store is the cached copy
     * just read, rather than the one already held.
     */
    private final boolean sameOrCached;

    /**
     * Any type and any store, null included, are stored as given.
     */
    public StoreEvent(int type, StoreObject storeObject, boolean sameOrCached) {
        this.type = type;
        this.storeObject = storeObject;
        this.sameOrCached = sameOrCached;
    }

    public int getType() {
        return type;
    }

    public StoreObject getStoreObject() {
        return storeObject;
    }

    public boolean isSameOrCached() {
        return sameOrCached;
    }
}
