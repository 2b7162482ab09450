/*
 * Mutable holder of DRM settings: scheme UUID, license URI, session and playback flags and key set
 * id. Both constructors set sessionType and keyFactory to shared empty read-only collections, so
 * neither starts out null; the no-argument constructor leaves uuid null.
 */
package unnamed;

import android.net.Uri;

import java.util.UUID;

public final class DrmConfig {
    public Uri licenseUri;
    public boolean multiSession;
    public boolean forceDefaultLicenseUri;
    public boolean playClearContent;
    public byte[] keySetId;
    public ReadOnlyMap sessionType;
    public ReadOnlyList keyFactory;
    public UUID uuid;

    public DrmConfig() {
        sessionType = ReadOnlyMap.EMPTY;
        ReadOnlyListIterator emptyIterator = ReadOnlyList.EMPTY_ITERATOR;
        keyFactory = ArrayReadOnlyList.EMPTY;
    }

    public DrmConfig(UUID uuid) {
        this.uuid = uuid;
        sessionType = ReadOnlyMap.EMPTY;
        ReadOnlyListIterator emptyIterator = ReadOnlyList.EMPTY_ITERATOR;
        keyFactory = ArrayReadOnlyList.EMPTY;
    }
}
