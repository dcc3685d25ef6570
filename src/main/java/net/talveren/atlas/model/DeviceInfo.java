/*
 * Holds, unchangeable, the values Atlas settles on at initialization; AtlasTest expects store
 * "google" by default and undi as 36 upper-case characters.
 */
package net.talveren.atlas.model;

/**
 * What Atlas knows of this install: app id, store, device id (undi) and the rooted flag.
 */
public class DeviceInfo {
    public final String appId;
    public final String store;
    public final String undi;
    public final boolean rooted;

    public DeviceInfo(String appId, String store, String undi, boolean rooted) {
        this.appId = appId;
        this.store = store;
        this.undi = undi;
        this.rooted = rooted;
    }
}
