/*
 * Shows one profile's details on a preference screen: status text lines and a storage usage bar
 * with a row for each size category. onPreferencesShown adds four size rows to the usage group
 * once, reads the Profile that newInstance stored in the fragment arguments, and calls
 * bindProfile. bindProfile resets the status lines and the bar, marks every size row as
 * calculating, and fills in the fixed status text. It then subscribes to the profile's status
 * stream, bound to the fragment lifecycle. Each emitted usage fills the bar and row summaries on
 * the main thread, and an error shows a dialog that offers a retry or closes the activity.
 */
package fennevio.apps.switchme.fragment

import android.os.Bundle
import android.preference.PreferenceGroup
import android.text.format.DateUtils
import android.text.format.Formatter
import android.view.View
import com.trello.rxlifecycle.components.support.tiny.kt.ExKtRxPreferenceFragment
import fennevio.apps.switchme.R
import fennevio.apps.switchme.base.BaseActivity
import fennevio.apps.switchme.profile.Profile
import fennevio.apps.switchme.profile.ProfileManager
import fennevio.apps.switchme.profile.ShortcutHelper
import fennevio.apps.switchme.view.prefs.JustTextPreference
import fennevio.apps.switchme.view.prefs.StorageItemPreference
import fennevio.apps.switchme.view.prefs.UsageBarPreference
import kotlin.properties.Delegates
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.subscribeBy
import tiny.lib.ext.core.app.ThreadAssertions
import tiny.lib.ext.kt.ui.dialog.DialogBuilder
import tiny.lib.misc.annotations.XmlResource

@XmlResource(value = R.xml.preferences_profile_info)
class ProfileInfoPreferenceFragment : ExKtRxPreferenceFragment() {

    private val statusPreference: JustTextPreference by ThreadAssertions.bindPreference(R.string.cfg_virt_profile_status)
    private val usagePreference: UsageBarPreference by ThreadAssertions.bindPreference(R.string.cfg_virt_profile_data_usage)
    private val usagePreferenceGroup: PreferenceGroup by ThreadAssertions.bindPreference(R.string.cfg_virt_data_usage_group)

    /**
     * Reading this before onPreferencesShown() assigns it throws IllegalStateException.
     */
    private var profile: Profile by Delegates.notNull()

    private val availablePreference: StorageItemPreference
        get() = usagePreferenceGroup.findPreference("usage_available") as StorageItemPreference

    /**
     * The lookup by key keeps a repeated onPreferencesShown() from adding a second row with the same key. The key
     * is what the availablePreference getter casts from, so that getter throws until this has run.
     */
    private fun addAvailablePreference(pref: StorageItemPreference) {
        if (usagePreferenceGroup.findPreference("usage_available") == null) {
            pref.setKey("usage_available")
            pref.setPersistent(false)
            usagePreferenceGroup.addPreference(pref)
        }
    }

    private val appPreference: StorageItemPreference
        get() = usagePreferenceGroup.findPreference("usage_app") as StorageItemPreference

    /**
     * Same pattern as addAvailablePreference, for the "usage_app" key that the appPreference
     * getter casts from.
     */
    private fun addAppPreference(pref: StorageItemPreference) {
        if (usagePreferenceGroup.findPreference("usage_app") == null) {
            pref.setKey("usage_app")
            pref.setPersistent(false)
            usagePreferenceGroup.addPreference(pref)
        }
    }

    private val dataPreference: StorageItemPreference
        get() = usagePreferenceGroup.findPreference("usage_data") as StorageItemPreference

    private fun addDataPreference(pref: StorageItemPreference) {
        if (usagePreferenceGroup.findPreference("usage_data") == null) {
            pref.setKey("usage_data")
            pref.setPersistent(false)
            usagePreferenceGroup.addPreference(pref)
        }
    }

    private val dalvikPreference: StorageItemPreference
        get() = usagePreferenceGroup.findPreference("usage_dalvik") as StorageItemPreference

    private fun addDalvikPreference(pref: StorageItemPreference) {
        if (usagePreferenceGroup.findPreference("usage_dalvik") == null) {
            pref.setKey("usage_dalvik")
            pref.setPersistent(false)
            usagePreferenceGroup.addPreference(pref)
        }
    }

    /**
     * The rows are added before bindProfile runs because its success path reads them through the
     * key-lookup getters, which throw if a row is missing.
     */
    override fun onPreferencesShown() {
        super.onPreferencesShown()

        addAvailablePreference(StorageItemPreference(activity, R.string.available_usage, R.color.usage_available))
        addAppPreference(StorageItemPreference(activity, R.string.app_usage, R.color.usage_app))
        addDataPreference(StorageItemPreference(activity, R.string.data_usage, R.color.usage_data))
        addDalvikPreference(StorageItemPreference(activity, R.string.dalvik_usage, R.color.usage_dalvik))

        // Both `!!` throw NullPointerException if the fragment has no arguments or the key is
        // absent, so the fragment must be built through newInstance.
        profile = arguments!!.getParcelable<Profile>("switchme_profile")!!

        bindProfile(profile)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    fun bindProfile(profile: Profile) {
        statusPreference.clearTexts()
        usagePreference.clearEntries()

        // For an empty group, 0..-1 is an empty range and the loop does nothing. Only
        // StorageItemPreference rows get the placeholder summary.
        val itemCount = usagePreferenceGroup.preferenceCount

        for (i in 0..itemCount - 1) {
            val pref = usagePreferenceGroup.getPreference(i)
            if (pref != null && pref is StorageItemPreference)
                pref.setSummary(R.string.calculating_size)
        }

        // Counts the status slots used so far, so optional lines shift the later ones. With admin
        // and locked set, created goes to slot 2 and last switch to slot 3; with neither set, they
        // go to slots 0 and 1.
        var txtIdx = 0

        if (profile.admin) statusPreference.setTextRes(txtIdx++, R.string.is_admin)
        if (profile.isLocked) statusPreference.setTextRes(txtIdx++, R.string.password_protected)

        statusPreference.setText(txtIdx++, getString(R.string.fmt_created, ShortcutHelper.formatDateTime(profile.created)))
        statusPreference.setText(txtIdx++, getString(R.string.fmt_last_switch, ShortcutHelper.getRelativeTime(activity, profile.lastSwitched, DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0)))

        (activity as BaseActivity).supportActionBar!!.apply { title = profile.name }

        // compose(bindFragment()) ends the subscription with the fragment's lifecycle. observeOn
        // moves both callbacks to the main thread, which the onError assertion relies on.
        ProfileManager.getInstance().getProfileStatus(profile).compose(bindFragment()).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                onError = {
                    ThreadAssertions.assertUiThread()
                    DialogBuilder().apply {
                        setTitle(R.string.error)
                        setMessage(R.string.error_getting_profile_info)
                        // Retrying calls bindProfile again. It clears the status texts and bar
                        // entries before it subscribes anew.
                        setPositiveButton(R.string.retry) { bindProfile(profile) }
                        // Cancel closes the whole host activity, not just this fragment.
                        setNegativeButton(R.string.cancel) { activity!!.finish() }
                    }.create().show()
                },

                onNext = { usage ->
                    with(ShortcutHelper.getInstance()) {
                        // Example: an appSize of 1 GiB on a total of 32 GiB gives a bar fraction
                        // of 0.03125. If total were 0, the float division would give infinity or
                        // NaN instead of throwing.
                        val total = getTotalBytes()

                        // Bar segments are fractions of the total storage size
                        usagePreference.addEntry(1, usage.appSize.toFloat() / total, 0xFF77831A.toInt())
                        usagePreference.addEntry(2, usage.size.toFloat() / total, 0xFF8E562A.toInt())
                        usagePreference.addEntry(3, usage.dalvikCacheSize.toFloat() / total, 0xFF7C3030.toInt())

                        // This row shows the same total that the bar fractions are divided by.
                        availablePreference.summary = Formatter.formatShortFileSize(activity, total)
                        appPreference.summary = Formatter.formatShortFileSize(activity, usage.appSize.toLong())
                        dataPreference.summary = Formatter.formatShortFileSize(activity, usage.size.toLong())
                        dalvikPreference.summary = Formatter.formatShortFileSize(activity, usage.dalvikCacheSize.toLong())
                    }
                })
    }

    companion object {
        /**
         * Lets Java callers use ProfileInfoPreferenceFragment.newInstance without going through
         * Companion.
         */
        @JvmStatic
        fun newInstance(profile: Profile): ProfileInfoPreferenceFragment {

            val fragment = ProfileInfoPreferenceFragment()

            val args = Bundle()
            // This key must match the one onPreferencesShown() reads.
            args.putParcelable("switchme_profile", profile)
            // The profile travels in the arguments Bundle, which is why it must be Parcelable.
            fragment.arguments = args

            return fragment
        }
    }
}
