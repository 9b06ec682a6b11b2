/*
 * Represents a user profile that travels either as a Parcel or as string key/value pairs, and
 * decides whether switching to it needs a password or a lock pattern. The pattern is a list of
 * cells stored as a dash-joined row-column string, converted by parsePattern and formatPattern.
 * Numeric fields read from pairs fall back to 0 when their text does not parse. Icons resolve to a
 * custom image URI, or else a resource id, loaded through Picasso.
 */
package fennevio.apps.switchme.profile;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.view.LockPatternView;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.misc.util.StringUtils;

public class Profile implements Parcelable, KeyValue {
    public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
        @Override // android.os.Parcelable.Creator
        public Profile createFromParcel(Parcel parcel) {
            // Fields are read in exactly the order writeToParcel writes them. hidden and
            // switchCount are not in the parcel, so they keep the constructor defaults of false
            // and 0.
            Profile profile = new Profile();
            profile.id = parcel.readString();
            profile.name = parcel.readString();
            profile.created = parcel.readLong();
            profile.lastSwitched = parcel.readLong();
            profile.password = parcel.readString();
            profile.pattern = Profile.parsePattern(parcel.readString());
            profile.admin = parcel.readInt() > 0;
            profile.iconIndex = parcel.readInt();
            profile.iconCustomImage = parcel.readString();
            return profile;
        }

        @Override // android.os.Parcelable.Creator
        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };
    public long created;
    public boolean hidden;
    public String id;
    public int iconIndex;
    public long lastSwitched;
    public String name;
    public String password;
    public List<LockPatternView.PatternCell> pattern;
    public int switchCount;
    public boolean admin = false;
    public String iconCustomImage = "";

    /**
     * Returns 0 for null or non-numeric text instead of throwing; for example, "abc" gives 0.
     */
    private static long parseLong(String sz) {
        try {
            return Long.valueOf(sz).longValue();
        } catch (Exception e) {
            return 0L;
        }
    }

    private static int parseInt(String sz) {
        try {
            return Integer.valueOf(sz).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the text as row-column pairs: "0-1-2-2" gives cells (0,1) and (2,2), and a trailing
     * odd number is dropped, so "0-1-2" gives one cell. Null or empty text yields null rather than
     * an empty list, and a non-numeric part throws NumberFormatException.
     */
    private static List<LockPatternView.PatternCell> parsePattern(String sz) {
        if (sz == null || sz.isEmpty()) {
            return null;
        }
        String[] digits = sz.split("-");
        List<LockPatternView.PatternCell> items = new ArrayList<>();
        if (digits != null) {
            for (int i = 0; i <= digits.length - 2; i += 2) {
                items.add(LockPatternView.PatternCell.of(Integer.valueOf(digits[i]).intValue(), Integer.valueOf(digits[i + 1]).intValue()));
            }
        }
        return items;
    }

    private static String formatPattern(List<LockPatternView.PatternCell> list) {
        // The flag turns true after the first cell, so a dash goes between cells but not before
        // the first one; an empty list yields an empty string.
        boolean first = false;
        StringBuilder sb = new StringBuilder();
        if (list == null) {
            return null;
        }
        for (LockPatternView.PatternCell cell : list) {
            if (first) {
                sb.append("-");
            } else {
                first = true;
            }
            sb.append(cell.getRow());
            sb.append("-");
            sb.append(cell.getColumn());
        }
        return sb.toString();
    }

    public String getId() {
        return this.id;
    }

    public boolean hasSameId(Profile other) {
        return other != null && StringUtils.areEqual(other.id, this.id);
    }

    /**
     * Two profiles are equal when their ids match; any other object falls back to identity
     * comparison.
     */
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other instanceof Profile) {
            return hasSameId((Profile) other);
        }
        return super.equals(other);
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeLong(this.created);
        dest.writeLong(this.lastSwitched);
        dest.writeString(this.password);
        dest.writeString(formatPattern(this.pattern));
        dest.writeInt(this.admin ? 1 : 0);
        dest.writeInt(this.iconIndex);
        dest.writeString(this.iconCustomImage);
    }

    public String toString() {
        return this.name;
    }

    public boolean isLocked() {
        return usesPatternOnly() || hasPassword();
    }

    public boolean usesPatternOnly() {
        // True when no password is set and the pattern has at least one cell; a non-empty password
        // makes this false even when a pattern exists.
        return (this.password == null || this.password.isEmpty()) && this.pattern != null && this.pattern.size() > 0;
    }

    public boolean hasPassword() {
        return (this.password == null || this.password.isEmpty()) ? false : true;
    }

    @Override // fennevio.apps.switchme.profile.KeyValue
    public void set(String key, String value) {
        if ("id".equals(key)) {
            this.id = value;
        } else if ("name".equals(key)) {
            this.name = value;
        } else if ("pwd".equals(key)) {
            this.password = value;
        } else if ("pattern".equals(key)) {
            this.pattern = parsePattern(value);
        } else if ("created".equals(key)) {
            this.created = parseLong(value);
        } else if ("last_switched".equals(key)) {
            this.lastSwitched = parseLong(value);
        } else if ("admin".equals(key)) {
            this.admin = parseLong(value) > 0;
        } else if ("icon_idx".equals(key)) {
            this.iconIndex = parseInt(value);
        } else if ("icon_custom_image".equals(key)) {
            this.iconCustomImage = value;
        } else if ("switch_count".equals(key)) {
            this.switchCount = parseInt(value);
        }
    }

    @Override // fennevio.apps.switchme.profile.KeyValue
    public String[] toArray() {
        List<String> list = new ArrayList<>();
        list.add("name");
        list.add(this.name);
        list.add("pwd");
        list.add(this.password);
        list.add("pattern");
        list.add(formatPattern(this.pattern));
        list.add("created");
        list.add(Long.toString(this.created));
        list.add("last_switched");
        list.add(Long.toString(this.lastSwitched));
        list.add("admin");
        list.add(Long.toString(this.admin ? 1 : 0));
        list.add("icon_idx");
        list.add(Integer.toString(this.iconIndex));
        list.add("icon_custom_image");
        list.add(this.iconCustomImage);
        list.add("switch_count");
        list.add(Integer.toString(this.switchCount));
        return list.toArray(new String[list.size()]);
    }

    public android.net.Uri getIconUri() {
        return !TextUtils.isEmpty(iconCustomImage) ? Uri.parse(iconCustomImage) : null;
    }

    @NonNull
    public RequestCreator loadIcon(final Picasso picasso) {
        final Uri uri = getIconUri();
        if (uri != null) {
            return picasso.load(uri);
        } else {
            // Falls back to the default drawable when iconIndex is 0; the constructor never sets
            // 0, but parsing a bad icon_idx does.
            if (iconIndex != 0) return picasso.load(iconIndex);
            else return picasso.load(R.drawable.icon_user_default);
        }
    }

    public Profile() {
        this.hidden = false;
        // New profiles start with the default icon and an empty, non-null pattern list.
        this.iconIndex = R.drawable.icon_user_default;
        this.switchCount = 0;
        this.pattern = new ArrayList();
    }
}
