package tiny.lib.misc.app;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import tiny.lib.misc.annotations.PreferenceLayout;
import tiny.lib.misc.annotations.PreferenceResource;
import tiny.lib.misc.annotations.PreferenceXml;
import tiny.lib.misc.annotations.XmlResource;

/**
 * A support fragment that shows the android.preference screen its annotation names (XmlResource,
 * PreferenceXml, PreferenceLayout, PreferenceResource), kept in the preferences file the
 * annotation names or else the default one. The annotated preference fields are filled in
 * onCreate, and the clicks and changes they ask for come to onPreferenceClick and
 * onPreferenceChange.
 */
public class ExPreferenceFragment extends Fragment implements Preference.OnPreferenceClickListener,
        Preference.OnPreferenceChangeListener {
    private PreferenceManager preferenceManager;
    private PreferenceScreen preferenceRoot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity(), 100);
        onCreatePreferences();
    }

    /**
     * Inflates the annotated screen and fills the preference fields.
     */
    protected void onCreatePreferences() {
        XmlResource xmlResource = getClass().getAnnotation(XmlResource.class);
        PreferenceXml preferenceXml = getClass().getAnnotation(PreferenceXml.class);
        PreferenceLayout preferenceLayout = getClass().getAnnotation(PreferenceLayout.class);
        PreferenceResource preferenceResource = getClass().getAnnotation(PreferenceResource.class);
        int xml;
        String name = "";
        if (xmlResource != null) {
            xml = xmlResource.value();
        } else if (preferenceXml != null) {
            xml = Injector.resolve(getActivity(), preferenceXml.value());
        } else if (preferenceLayout != null) {
            xml = Injector.resolve(getActivity(), preferenceLayout.xml());
            name = preferenceLayout.prefsName();
        } else {
            xml = Injector.resolve(getActivity(), preferenceResource.xml());
            name = preferenceResource.name();
        }
        if (name.length() > 0) {
            preferenceManager.setSharedPreferencesName(name);
        }
        preferenceRoot = preferenceManager.inflateFromResource(getActivity(), xml, null);
        Injector.injectPreferences(this, preferenceRoot);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ListView(getActivity());
    }

    /**
     * Shows the preferences in the view, then calls onPreferencesCreated.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preferenceRoot.bind((ListView) view);
        onPreferencesCreated();
    }

    /**
     * Called each time the preferences are shown in a new view.
     */
    protected void onPreferencesCreated() {
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    /**
     * Returns true: the new value is stored.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
    }

    public PreferenceScreen getPreferenceRoot() {
        return preferenceRoot;
    }
}
