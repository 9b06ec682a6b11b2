/*
 * Holds app-wide settings read from and written as key/value strings. set updates the one field a
 * known key names and ignores other keys, and toArray flattens the fields back into alternating
 * key and value strings for the service to store.
 */
package fennevio.apps.switchme.profile;

import java.util.ArrayList;
import java.util.List;

public class ProfileProps implements KeyValue {
    public long firstRun = 0;
    public boolean notify = false;
    public boolean fastSwitch = false;
    public long appVersionCode = 0;
    public int sdAppCount = 0;
    public int screenThemeId;
    public int pStatus;

    /**
     * Booleans are parsed from integer text, so any non-zero value is true; for example, "notify"
     * with "2" gives true. Text that does not parse leaves the field as it was.
     */
    @Override
    public void set(String key, String value) {
        try {
            if ("first_run".equals(key))
                firstRun = Long.valueOf(value);
            else if ("notify".equals(key))
                notify = Integer.valueOf(value) != 0;
            else if ("fast_switch".equals(key))
                fastSwitch = Integer.valueOf(value) != 0;
            else if ("app_vercode".equals(key))
                appVersionCode = Long.valueOf(value);
            else if ("SD_APP_COUNT".equals(key))
                sdAppCount = Integer.valueOf(value);
            else if ("screen_theme_id".equals(key))
                screenThemeId = Integer.valueOf(value);
            else if ("p_status".equals(key))
                pStatus = Integer.valueOf(value);
        } catch (Exception e) {
            // malformed values are ignored
        }
    }

    /**
     * Returns five pairs in a fixed order, ten strings in total. Booleans are written as "1" or
     * "0", so set reads them back to the same values.
     */
    @Override
    public String[] toArray() {
        List<String> list = new ArrayList<String>();

        list.add("first_run");
        list.add(Long.toString(firstRun));

        list.add("notify");
        list.add(notify ? "1" : "0");

        list.add("fast_switch");
        list.add(fastSwitch ? "1" : "0");

        list.add("app_vercode");
        list.add(Long.toString(appVersionCode));

        list.add("screen_theme_id");
        list.add(Integer.toString(screenThemeId));

        return list.toArray(new String[]{});
    }
}
