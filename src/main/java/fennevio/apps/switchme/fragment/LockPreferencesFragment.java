/*
 * Preference screen built from R.xml.lock_settings_activity and stored in the "switchme"
 * preferences. Changing the auto log-off interval rewrites its summary. Turning the lock on
 * enables the notification, checks overlay permission and posts a config-changed broadcast.
 * Clicking the keyguard entry opens the system security settings. The summary is first set from
 * AppSettings in onPreferencesCreated, and after that from the new value in onPreferenceChange.
 */
package fennevio.apps.switchme.fragment;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;

import fennevio.apps.switchme.AppSettings;
import fennevio.apps.switchme.R;
import fennevio.apps.switchme.activity.LockScreen;
import fennevio.apps.switchme.base.TimePickerPreference;
import fennevio.apps.switchme.components.SwitchMeService;

import tiny.lib.misc.UiThread;
import tiny.lib.misc.annotations.InjectPreference;
import tiny.lib.misc.annotations.PreferenceLayout;
import tiny.lib.misc.app.ExPreferenceFragment;

@PreferenceLayout(xml = "R.xml.lock_settings_activity", prefsName = "switchme")
public class LockPreferencesFragment extends ExPreferenceFragment {

    @InjectPreference(key = "R.string.cfg_lock_enabled", onChange = true)
    CheckBoxPreference lockEnabledPref;

    @InjectPreference(key = "R.string.cfg_auto_log_off_interval", onChange = true)
    TimePickerPreference autoLogOffIntervalPref;

    @InjectPreference(key = "R.string.cfg_virt_keyguard_settings", onClick = true)
    Preference kgSettingsPref;


    public LockPreferencesFragment() {
        super();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (kgSettingsPref == preference) {
            try {
                Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
                // NO_HISTORY keeps the settings screen off the back stack once the user leaves it.
                // A failure to start it is swallowed.
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);
            } catch (Exception e) {
                // Ignore
            }
        }
        // Returns super's result in every case, including after opening settings.
        return super.onPreferenceClick(preference);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == autoLogOffIntervalPref) {
            // A new value of 0 gives the disabled summary and any other value gives the enabled
            // one. Returning true lets the preference store the value.
            if ((Long) newValue == 0) {
                autoLogOffIntervalPref.setSummary(R.string.summary_auto_log_off_disabled);
            } else {
                autoLogOffIntervalPref.setSummary(R.string.summary_auto_log_off_enabled);
            }
            return true;
        } else if (lockEnabledPref == preference) {
            // Only turning the lock on has side effects; turning it off is just stored.
            if ((Boolean) newValue) {
                AppSettings.setNotificationEnabled(true);
                // The new value is stored only after this listener returns true, so the broadcast
                // posted here runs after the value is saved.
                UiThread.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SwitchMeService.broadcastConfigChanged();
                    }
                }, 200L);

                LockScreen.checkOverlayPermission(getContext());
            }
            return true;
        }
        return super.onPreferenceChange(preference, newValue);
    }

    @Override
    protected void onPreferencesCreated() {
        super.onPreferencesCreated();

        updateAutoLogOffSummary();
    }

    private void updateAutoLogOffSummary() {
        // Reads the stored setting, since no new value is at hand when the screen is created.
        if (AppSettings.getAutoLogOffIntervalMillis() == 0) {
            autoLogOffIntervalPref.setSummary(R.string.summary_auto_log_off_disabled);
        } else {
            autoLogOffIntervalPref.setSummary(R.string.summary_auto_log_off_enabled);
        }
    }
}
