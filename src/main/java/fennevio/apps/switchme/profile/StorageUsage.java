/*
 * Collects storage figures for one profile from key/value strings. Size keys are multiplied by
 * 1024 on the way in, giving byte values that createProfile compares with free bytes, while count
 * keys are stored as-is.
 */
package fennevio.apps.switchme.profile;

import java.util.ArrayList;

public class StorageUsage implements KeyValue {
    public long size;
    public long appSize;
    public long dataSize;
    public long dalvikCacheSize;
    public long sysDalvikCacheSize;
    public long appCount;

    public long sdDataSize;
    public long sdAppCount;

    /**
     * For example, "SIZE" with "2048" stores 2,097,152. Unknown keys are ignored, and text that
     * does not parse leaves the earlier value in place.
     */
    @Override
    public void set(final String key, final String value) {
        try {
            if ("SIZE".equals(key))
                size = Long.valueOf(value) * 1024l;
            else if ("SIZE_APP".equals(key))
                appSize = Long.valueOf(value) * 1024l;
            else if ("SIZE_DATA".equals(key))
                dataSize = Long.valueOf(value) * 1024l;
            else if ("SIZE_DALVIK_CACHE".equals(key))
                dalvikCacheSize = Long.valueOf(value) * 1024l;
            else if ("SIZE_SYS_DALVIK_CACHE".equals(key))
                sysDalvikCacheSize = Long.valueOf(value) * 1024l;
            else if ("APP_COUNT".equals(key))
                appCount = Long.valueOf(value);
            else if ("SD_DATA_SIZE".equals(key))
                sdDataSize = Long.valueOf(value) * 1024l;
            else if ("SD_APP_COUNT".equals(key))
                sdAppCount = Long.valueOf(value);
        } catch (Exception e) {
            // malformed values are ignored
        }
    }

    /**
     * Always returns an empty array, so writing this object as key/value data sends no pairs.
     */
    @Override
    public String[] toArray() {
        return new ArrayList<String>().toArray(new String[]{});
    }
}
