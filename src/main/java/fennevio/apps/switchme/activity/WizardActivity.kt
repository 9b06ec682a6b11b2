package fennevio.apps.switchme.activity

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import fennevio.apps.switchme.AppSettings
import fennevio.apps.switchme.R
import fennevio.apps.switchme.base.NonRootedActivity
import fennevio.apps.switchme.exceptions.ProfileLoadException
import fennevio.apps.switchme.profile.ProfileManager
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function3
import tiny.lib.misc.annotations.ContentLayout
import tiny.lib.misc.app.bindView
import tiny.lib.misc.util.IntentFactory
import tiny.lib.wizard.app.Wizard

/**
 * The first run (step 0: root, then the first profile) and the pages telling why the app cannot go on: 6 the
 * profiles could not be loaded, 7 no root, 8 the stored data comes from a newer version.
 */
@ContentLayout(layout = "R.layout.activity_wizard")
class WizardActivity : NonRootedActivity() {

	private val wizard: Wizard by bindView()
	private val pm = ProfileManager.getInstance()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		page(R.string.wizard_title_welcome, R.string.wizard_text_welcome)

		// 1: root check, left out of the history; an installed system goes straight to the profiles
		page(R.string.wizard_title_root, R.string.wizard_text_root).apply {
			setReversed()
			showHook {
				setNextEnabled(false)
				setProgressIndeterminate()
			}
			leaveHook {
				Observable.zip(pm.testRoot(), pm.isCompatible(), pm.isInstalled(), Function3<Boolean, Boolean, Boolean, Boolean> { root, compat, installed ->
					if (root && compat) installed else throw ProfileLoadException()
				}).observeOn(AndroidSchedulers.mainThread()).subscribe({ installed ->
					AppSettings.setRootRequested(true)
					if (installed) openMain() else navigateTo(2)
				}, { navigateTo(4) })
			}
		}

		// 2: the first profile keeps the phone's current data under the name given
		page(R.string.wizard_title_profile, R.string.wizard_text_profile).apply {
			customLayout = R.layout.wizard_profile_name
			onNext {
				val name = customView.findViewById<EditText>(R.id.profileName)!!.text.toString().trim()
				if (name.isEmpty()) {
					contentTextRes = R.string.create_dialog_bad_name
				} else {
					setNextEnabled(false)
					setProgressIndeterminate()
					pm.createFirstProfile(name).observeOn(AndroidSchedulers.mainThread()).subscribe({ openMain() }, {
						setProgressIndeterminate(false)
						setNextEnabled(true)
						contentTextRes = R.string.dialog_create_error_first_profile
					})
				}
				false
			}
		}

		problem(R.string.wizard_title_load_error, R.string.wizard_text_load_error, R.string.retry) { openMain() }
		problem(R.string.wizard_title_no_root, R.string.wizard_text_no_root, R.string.retry) { navigateTo(1) }
		problem(R.string.wizard_title_newer, R.string.wizard_text_newer, R.string.update) {
			startActivity(IntentFactory.create(UpdateSwitchMeActivity::class.java))
		}

		wizard.exitWith { finish() }
		wizard.goToStep(when (intent.getIntExtra(EXTRA_STEP, 0)) { 6 -> 3; 7 -> 4; 8 -> 5; else -> 0 })
	}

	private fun openMain() {
		startActivity(IntentFactory.create(MainActivity::class.java))
		finish()
	}

	private fun page(title: Int, text: Int) = wizard.addStep {
		inflateHook {
			titleRes = title
			contentTextRes = text
		}
	}

	/**
	 * A page of its own: Back closes the wizard, Next (labelled next) runs action.
	 */
	private fun problem(title: Int, text: Int, next: Int, action: Wizard.WizardStep.() -> Unit) = page(title, text).apply {
		setReversed()
		showHook {
			resetWizard()
			nextTextRes = next
		}
		onNext {
			action()
			false
		}
	}

	companion object {
		const val EXTRA_STEP = "step"

		@JvmStatic
		fun createIntent(step: Int): Intent = IntentFactory.create(WizardActivity::class.java).putExtra(EXTRA_STEP, step)
	}
}
