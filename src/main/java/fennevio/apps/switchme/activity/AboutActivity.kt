/*
 * Builds an About screen as a chain of wizard steps: an app info page, a third-party license list,
 * the app license page, and then one page for each license text file. The steps are appended in
 * order, so the indices passed to navigateTo depend on that order: 0 and 2 for the fixed pages, 1
 * for the list, and 3 plus the list position for each license. Each page reads its asset file in
 * runAsync and passes the text through an optional transform. The list step fills its adapter and
 * appends the license pages in the same sorted order.
 */
package fennevio.apps.switchme.activity

import android.content.Context
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import fennevio.apps.switchme.R
import fennevio.apps.switchme.base.RootedActivity
import tiny.lib.ext.common.childSequence
import tiny.lib.ext.common.runAsync
import tiny.lib.misc.annotations.ContentLayout
import tiny.lib.misc.app.ExViewHolder
import tiny.lib.misc.app.bindView
import tiny.lib.wizard.app.Wizard
import tiny.lib.wizard.widget.SlidePresenter

/**
 * Activity for showing information about the application
 */
@ContentLayout(layout = "R.layout.activity_wizard")
class AboutActivity : RootedActivity() {

	private val wizard: Wizard by bindView()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Step 0. Before Html.fromHtml runs, the placeholders are replaced, so "%app_name%"
		// becomes the app_name string.
		buildPage(getString(R.string.about_title, getString(R.string.app_name)), "about/app/about.html", isHtml = true) {
			val info = packageManager!!.getPackageInfo(packageName, 0)
			Html.fromHtml(it.replace("%company_name%", getString(R.string.developer))
				.replace("%app_name%", getString(R.string.app_name))
				.replace("%version_code%", info.versionCode.toString())
				.replace("%version_name%", info.versionName!!)
				.replace("%privacy_url%", getString(R.string.privacy_url)))!!
		}.showHook {
			(textContent as ViewGroup).childSequence().forEach {
				(it as? TextView)?.apply {
					// Autolinking is switched off for each TextView child, which leaves the links
					// to the spans produced by Html.fromHtml.
					autoLinkMask = 0
					linksClickable = true
				}
			}

			backTextRes = R.string.third_party_licenses
			// Each lambda jumps straight to a step and returns false. Back opens the license list
			// (step 1) and next opens the app license (step 2).
			canGoBack = { navigateTo(1);false }
			nextTextRes = R.string.app_license
			canGoNext = { navigateTo(2);false }
		}

		// Step 1. It only exists after the page above is added.
		wizard.addStep {
			customLayout = R.layout.license_list

			inflateHook {
				titleRes = R.string.third_party_licenses
				contentTextRes = R.string.loading
			}

			showHook { isNextVisible(false) }

			leaveHook {
				isReversed()
				this@AboutActivity.runAsync {
					val presenter = customView.findViewById<SlidePresenter>(R.id.licenseListPresenter)!!
					val list = customView.findViewById<ListView>(R.id.licenseList)!!
					val adapter = LicenseAdapter(this@AboutActivity)

					// The files are sorted and each one is added to the adapter and appended as a
					// page in one loop. This keeps adapter position i matched to step 3 + i: for
					// example, the second sorted file opens step 4.
					resources!!.assets!!.list("about/licenses")!!.toList().sorted().forEach { file ->
						val name = file.substring(0, file.indexOf(".txt"))
						adapter.add(file)
						buildPage(name, "about/licenses/$file")
					}

					onPostExecute {
						hideText()
						list.adapter = adapter
						presenter.show()
						list.onItemClickListener = AdapterView.OnItemClickListener { adapterView, view, i, l ->
							// license pages follow the three fixed pages
							navigateTo(3 + i)
						}
						setProgressIndeterminate(false)
					}
					// These hooks replace the loading ones, so later visits hide the text and do
					// not list the assets again.
					showHook {
						isNextVisible(false)
						hideText()
					}
					leaveHook { }
				}
			}
		}

		// Step 2. Unlike step 0, it does not substitute %privacy_url%.
		buildPage(getString(R.string.about_title, getString(R.string.app_name)), "about/app/license.html", isHtml = true) {
			val info = packageManager!!.getPackageInfo(packageName, 0)
			Html.fromHtml(it.replace("%company_name%", getString(R.string.developer))
				.replace("%app_name%", getString(R.string.app_name))
				.replace("%version_code%", info.versionCode.toString())
				.replace("%version_name%", info.versionName!!))!!
		}.showHook {
			isNextVisible(false)
			backTextRes = R.string.wizardBack
			canGoBack = { navigateTo(0);false }
		}

		wizard.exitWith { finish() }
		wizard.goToStep(0)
	}

	/**
	 * On step 0 the system back action runs; on any other step the wizard moves back one step.
	 */
	override fun onBackPressed() = if (wizard.pos == 0)
		super.onBackPressed()
	else
		wizard.goBack()

	internal class ViewHolder(root: View) : ExViewHolder(root) {
		val title: TextView by lazy(LazyThreadSafetyMode.NONE) { root.findViewById<TextView>(R.id.title)!! }
	}

	/**
	 * Items are asset file names. Each row shows the name without its ".txt" suffix.
	 */
	private class LicenseAdapter(ctx: Context) : ArrayAdapter<String>(ctx, R.layout.license_list_item) {
		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			val item = getItem(position)!!
			val title = item.substring(0, item.indexOf(".txt"))

			// A recycled row reuses the holder attached to it, and only a new row inflates the
			// layout.
			val view = convertView ?: ViewHolder(
				LayoutInflater.from(context!!).inflate(R.layout.license_list_item, parent, false)!!).root

			(ExViewHolder.obtain(view) as ViewHolder).title.text = title

			return view
		}
	}

	/**
	 * Appends one step whose asset text is read in the background, passed through transform
	 * (identity by default) and shown as content.
	 */
	fun buildPage(title: String, file: String, isHtml: Boolean = false, transform: (String) -> CharSequence = { it }) = wizard.addStep {
		inflateHook {
			setAnimations(R.anim.slide_from_bottom, R.anim.slide_to_top)
			this.title = title
			contentTextRes = R.string.loading
		}

		showHook {
			isInflated()

			isNextVisible(false)

			// Plain-text pages go back to the loading text on each show, because hideHook clears
			// their text.
			if (!isHtml)
				contentTextRes = R.string.loading
		}

		leaveHook {
			isReversed()

			this@AboutActivity.runAsync {
				// The whole asset is read into memory, decoded as UTF-8 by Kotlin's reader().
				resources!!.assets!!.open(file).use { it.reader().readText() }.run {
					contentText = transform(this)

					onPostExecute {
						runOnUiThread {
							setProgressIndeterminate(false)
						}
						// HTML pages replace this hook with an empty one, so they are not
						// reloaded.
						if (isHtml) {
							// HTML pages are loaded only once
							leaveHook { }
						}
					}
				}
			}
		}

		// Only plain-text pages drop their text when hidden. HTML pages keep theirs, since they
		// are never reloaded.
		hideHook {
			if (!isHtml) {
				// clear the loaded text
				(textContent as ViewGroup).childSequence().forEach { (it as? TextView)?.text = null }
			}
		}
	}
}
