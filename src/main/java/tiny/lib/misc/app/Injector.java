/*
 * Turns layout, view and preference annotations into resource ids and fills the annotated fields
 * by reflection. layoutOf and resolve pick the content layout; injectViews and injectPreferences
 * walk the class and its superclasses, take the first matching annotation on each field, find the
 * view or preference, optionally make the target its listener and store it through set. The view
 * or preference tree must already exist when the inject methods run.
 */
package tiny.lib.misc.app;

import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import java.lang.reflect.Field;

import tiny.lib.misc.annotations.BindView;
import tiny.lib.misc.annotations.ContentLayout;
import tiny.lib.misc.annotations.ContentView;
import tiny.lib.misc.annotations.InjectPreference;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.annotations.Layout;
import tiny.lib.misc.annotations.LayoutId;
import tiny.lib.misc.annotations.PreferenceField;
import tiny.lib.misc.annotations.PreferenceKey;
import tiny.lib.misc.annotations.ViewById;
import tiny.lib.misc.annotations.ViewId;

/**
 * Reads the layout, view and preference annotations for the Ex* bases. A "R.type.name" string
 * resolves through Resources.getIdentifier in the app's package.
 */
final class Injector {
    private Injector() {
    }

    static int resolve(Context context, String name) {
        // An empty name means "not given" and maps to 0, the value getIdentifier also returns for
        // an unknown resource.
        if (name.length() == 0) {
            return 0;
        }
        // The name must have at least three dot-separated parts: "R.layout.main" splits into R,
        // layout and main and looks up getIdentifier("main", "layout", package).
        String[] parts = name.split("\\.");
        return context.getResources().getIdentifier(parts[2], parts[1], context.getPackageName());
    }

    /**
     * The layout cls names through Layout, ContentLayout, ContentView or LayoutId; 0 for none.
     */
    static int layoutOf(Context context, Class<?> cls) {
        Layout layout = cls.getAnnotation(Layout.class);
        ContentLayout contentLayout = cls.getAnnotation(ContentLayout.class);
        ContentView contentView = cls.getAnnotation(ContentView.class);
        LayoutId layoutId = cls.getAnnotation(LayoutId.class);
        // Checked in a fixed order, so when a class carries several of these annotations the
        // earlier one wins.
        if (layout != null) {
            return resolve(context, layout.value());
        } else if (contentLayout != null) {
            return contentLayout.value() != 0 ? contentLayout.value() : resolve(context, contentLayout.layout());
        } else if (contentView != null) {
            return resolve(context, contentView.value().length() > 0 ? contentView.value() : contentView.layout());
        }
        return layoutId != null ? resolve(context, layoutId.value()) : 0;
    }

    /**
     * Fills target's annotated view fields from root. A view marked clickable (clickListener)
     * sends its clicks to target, which must be a View.OnClickListener.
     */
    static void injectViews(Object target, View root) {
        Context context = root.getContext();
        // Stops at the first class in the android. package, so fields of the subclass and of the
        // library bases are scanned but framework fields are not.
        for (Class<?> cls = target.getClass(); !cls.getName().startsWith("android."); cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                ViewById viewById = field.getAnnotation(ViewById.class);
                InjectView injectView = field.getAnnotation(InjectView.class);
                BindView bindView = field.getAnnotation(BindView.class);
                ViewId viewId = field.getAnnotation(ViewId.class);
                int id;
                boolean click = false;
                // As in layoutOf, the first annotation found decides the id and whether clicks are
                // wired; fields with none are skipped.
                if (viewById != null) {
                    id = resolve(context, viewById.value());
                    click = viewById.clickable();
                } else if (injectView != null) {
                    // A nonzero id wins over the name, so id 5 with value "R.id.x" looks up 5.
                    id = injectView.id() != 0 ? injectView.id() : resolve(context, injectView.value());
                    click = injectView.clickListener();
                } else if (bindView != null) {
                    id = resolve(context, bindView.id());
                } else if (viewId != null) {
                    id = resolve(context, viewId.value());
                } else {
                    continue;
                }
                View view = root.findViewById(id);
                if (click) {
                    // The cast requires target to implement View.OnClickListener, as
                    // ExtendedActivity, ExFragment and ExDialogFragment do.
                    view.setOnClickListener((View.OnClickListener) target);
                }
                set(field, target, view);
            }
        }
    }

    /**
     * Fills target's annotated preference fields from screen by key. onClick, onChange and listen
     * send those events to target.
     */
    static void injectPreferences(ExPreferenceFragment target, PreferenceScreen screen) {
        Context context = screen.getContext();
        // Stops before ExPreferenceFragment itself, so only subclass fields are scanned and its
        // preferenceManager and preferenceRoot are never touched.
        for (Class<?> cls = target.getClass(); cls != ExPreferenceFragment.class; cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                PreferenceKey preferenceKey = field.getAnnotation(PreferenceKey.class);
                InjectPreference injectPreference = field.getAnnotation(InjectPreference.class);
                PreferenceField preferenceField = field.getAnnotation(PreferenceField.class);
                String key;
                boolean click;
                boolean change;
                if (preferenceKey != null) {
                    key = preferenceKey.key();
                    click = change = preferenceKey.listen();
                } else if (injectPreference != null) {
                    key = injectPreference.key();
                    click = injectPreference.onClick();
                    change = injectPreference.onChange();
                } else if (preferenceField != null) {
                    key = preferenceField.key();
                    click = preferenceField.onClick();
                    change = preferenceField.onChange();
                } else {
                    continue;
                }
                // The annotation key names a string resource whose text is the preference key:
                // "R.string.sound" resolves to that string's id, getString gives its text, and the
                // screen is searched for that key.
                Preference preference = screen.findPreference(context.getString(resolve(context, key)));
                if (click) {
                    preference.setOnPreferenceClickListener(target);
                }
                if (change) {
                    preference.setOnPreferenceChangeListener(target);
                }
                set(field, target, preference);
            }
        }
    }

    private static void set(Field field, Object target, Object value) {
        // setAccessible lets private fields be filled; an IllegalAccessException still thrown is
        // rethrown unchecked as IllegalStateException.
        field.setAccessible(true);
        try {
            field.set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
