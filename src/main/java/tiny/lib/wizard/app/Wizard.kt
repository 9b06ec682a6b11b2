/*
 * Implements a step-by-step wizard as a RelativeLayout. WizardStep objects are shown one at a
 * time, each with a title view and a content view handed to two SlidePresenter instances. The back
 * and next buttons call goBack and goNext, which ask the current step's canGoBack or canGoNext and
 * then pick a target index that goTo shows. Within this file, pos changes only in goTo, which also
 * sets button texts, inflates a step on its first visit, records history in pageStack and runs the
 * step's hooks. The WizardStep setters check whether they run on the main thread and either change
 * the views at once or post the change.
 */
package tiny.lib.wizard.app

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView
import fr.castorflex.android.smoothprogressbar.SmoothProgressBar
import tiny.lib.ext.core.app.ThreadAssertions
import tiny.lib.misc.UiThread
import tiny.lib.misc.layout.LayoutParamsBuilder
import tiny.lib.wizard.R
import tiny.lib.wizard.widget.SlidePresenter
import java.util.Stack
import kotlin.properties.Delegates

/**
 * Holds the navigation state (pos, pageStack, firstShow) and the view handles, which all assume
 * the layout inflated in applyAttributes contains the ids looked up below.
 */
public class Wizard : RelativeLayout {
    /**
     * Button captions used by goTo and reset. getString gives null for an absent attribute, and
     * the constructor without attributes sets none, so these can stay null; the buttons then show
     * empty text.
     */
    public var backText: CharSequence? = null
    public var nextText: CharSequence? = null
    public var closeText: CharSequence? = null
    public var exitText: CharSequence? = null
    public var finishText: CharSequence? = null
    /**
     * Inflated once per step in goTo. The content layout must contain wizardPageCustomView and
     * wizardPageText for WizardStep's lazy lookups.
     */
    public var titleLayout: Int = R.layout.wizard_title
    public var contentLayout: Int = R.layout.wizard_content
    public var progressDrawable: Int = R.drawable.wizard_progress_bar_drawable
    /**
     * Unlike the lazy buttons, this is looked up on every access; the !! and the cast throw if the
     * layout lacks wizardProgress as a SmoothProgressBar.
     */
    public val progressBar: SmoothProgressBar
        get() = findViewById<View>(R.id.wizardProgress)!! as SmoothProgressBar
    /**
     * Resolved and cached on first access, which applyAttributes makes right after inflating the
     * layout.
     */
    public val backButton: Button by lazy(LazyThreadSafetyMode.NONE) {
        this@Wizard.findViewById<View>(R.id.wizardBackButton) as Button
    }
    public val nextButton: Button by lazy(LazyThreadSafetyMode.NONE) {
        this@Wizard.findViewById<View>(R.id.wizardNextButton) as Button
    }
    /**
     * Indices into this list are what pos, jumpTarget, pageStack and goTo refer to.
     */
    public val steps: MutableList<WizardStep> = ArrayList()
    /**
     * -1 means no step is shown yet; goNext then shows step 0, and goBack has no current step to
     * ask.
     */
    public var pos: Int = -1
    public val titlePresenter: SlidePresenter by lazy(LazyThreadSafetyMode.NONE) {
        this@Wizard.findViewById<View>(R.id.wizardTitlePresenter) as SlidePresenter
    }
    public val contentPresenter: SlidePresenter by lazy(LazyThreadSafetyMode.NONE) {
        this@Wizard.findViewById<View>(R.id.wizardContentPresenter) as SlidePresenter
    }
    public val layoutInflater: LayoutInflater by lazy(LazyThreadSafetyMode.NONE) {
        LayoutInflater.from(this@Wizard.getContext()!!)
    }
    /**
     * Runs when navigation falls off the front: Back with empty history, or goTo with a negative
     * index.
     */
    public var exitClosure: () -> Unit = {

    }
    /**
     * Runs when goTo gets an index at or past steps.size, which Next on the last step produces
     * unless that step has a jumpTarget.
     */
    public var finishClosure: () -> Unit = {

    }
    /**
     * goTo pushes the old pos on every non-reversed move and goBack pops it, so Back retraces
     * jumps instead of going to pos - 1.
     */
    public val pageStack = Stack<Int>()

    public constructor(context: Context) : super(context) {
        applyAttributes(context, null)
    }

    public constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        applyAttributes(context, attrs)
    }

    public constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyAttributes(context, attrs)
    }

    /**
     * Shared by all constructors. The order matters: attributes first, then inflation into this
     * view, and only then the progress bar and button lookups, which need the inflated children.
     */
    private fun applyAttributes(context: Context, attrs: AttributeSet?) {
        var wizardLayout: Int = R.layout.wizard_layout;
        if (null != attrs) {
            val arr = context.obtainStyledAttributes(attrs, R.styleable.Wizard)

            if (null != arr) {
                backText = arr.getString(R.styleable.Wizard_back_text)
                nextText = arr.getString(R.styleable.Wizard_next_text)
                closeText = arr.getString(R.styleable.Wizard_close_text)
                exitText = arr.getString(R.styleable.Wizard_exit_text)
                finishText = arr.getString(R.styleable.Wizard_finish_text)

                // getResourceId returns the given default for a missing attribute, so each value
                // keeps the built-in resource unless overridden.
                wizardLayout = arr.getResourceId(R.styleable.Wizard_wizard_layout, wizardLayout)

                titleLayout = arr.getResourceId(R.styleable.Wizard_title_layout, titleLayout)
                contentLayout = arr.getResourceId(R.styleable.Wizard_content_layout, contentLayout)
                progressDrawable = arr.getResourceId(R.styleable.Wizard_progress_drawable, progressDrawable)

                arr.recycle()
            }
        }

        // attachToRoot true makes the layout's children children of this view, where the
        // findViewById lookups find them.
        LayoutInflater.from(context).inflate(wizardLayout, this, true);

        // getDrawable with a theme argument exists from Lollipop; older versions use the
        // one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            progressBar.setProgressDrawable(getResources().getDrawable(progressDrawable, null))
        else
            progressBar.setProgressDrawable(getResources().getDrawable(progressDrawable))

        backButton.setOnClickListener {
            goBack()
        }

        nextButton.setOnClickListener {
            goNext()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
    }

    /**
     * Runs the block with the new step as receiver, then appends it. Setters that reach views or
     * wizard (title, contentText, setNextEnabled and the like) fail inside this block, because
     * goTo assigns wizard, titleView and contentView only when the step is first shown.
     */
    public fun addStep(init: WizardStep.() -> Unit): WizardStep {
        val s = WizardStep()
        s.init()
        steps.add(s)
        return s
    }

    public fun exitWith(exit: () -> Unit) {
        exitClosure = exit
    }

    /**
     * Does nothing while Next is disabled or either presenter is animating. With pos -1 it shows
     * step 0 unconditionally; otherwise canGoNext must agree, a non-negative jumpTarget replaces
     * pos + 1, and the step's reversed flag keeps it out of pageStack.
     */
    public fun goNext() {
        if (nextButton.isEnabled() && !titlePresenter.isAnimating() && !contentPresenter.isAnimating()) {
            if (pos < 0) {
                goTo(pos + 1)
            } else {
                val t = steps.get(pos)
                if (t.canGoNext(t)) {
                    if (t.jumpTarget >= 0) {
                        goTo(t.jumpTarget, t.getReversed())
                    } else {
                        goTo(pos + 1, t.getReversed())
                    }
                }
            }
        }
    }

    /**
     * Calls goTo with reversed false, so the current index is recorded in pageStack.
     */
    public fun goToStep(index: Int) {
        goTo(index)
    }

    /**
     * A disabled button or a running animation makes this a no-op, and a current step's canGoBack
     * veto blocks both outcomes. The popped index is shown with reversed true so goTo does not
     * push it again; an empty stack exits through exitClosure.
     */
    public fun goBack() {
        if (backButton.isEnabled() && !titlePresenter.isAnimating() && !contentPresenter.isAnimating()) {
            if (pos >= 0) {
                val t = steps.get(pos)

                if (t.canGoBack(t)) {
                    if (!pageStack.isEmpty()) {
                        goTo(pageStack.pop()!!, true)
                    } else {
                        exitClosure()
                    }
                }
            } else {
                if (!pageStack.isEmpty()) {
                    goTo(pageStack.pop()!!, true)
                } else {
                    exitClosure()
                }
            }
        }
    }

    /**
     * After this, the next Back from the current step calls exitClosure; pos and the shown step
     * are unchanged.
     */
    public fun reset() {
        pageStack.clear()
        backButton.setText(exitText)
    }

    /**
     * Makes the first goTo pass false as the presenters' last argument; cleared at the end of each
     * goTo that shows a step.
     */
    public var firstShow = true;

    /**
     * goNext, goBack, goToStep and navigateTo all end here. Calls are dropped while a presenter
     * animates, and out-of-range indices become exitClosure or finishClosure calls instead of a
     * list lookup.
     */
    public fun goTo(index: Int, reversed: Boolean = false) {

        if (titlePresenter.isAnimating() || contentPresenter.isAnimating())
            return

        // Branch order matters. The step already shown is left as it is. With 4 steps, index 0
        // gets exit/next, 1 and 2 get back/next, and 3 gets back/finish. A one-step wizard hits
        // the index 0 branch, so its next button never shows finishText.
        if (index == pos) {
            return
        } else if (1 <= index && (steps.size - 2) >= index) {
            backButton.setText(backText)
            nextButton.setText(nextText)
        } else if (index == 0) {
            backButton.setText(exitText)
            nextButton.setText(nextText)
        } else if (index == (steps.size - 1)) {
            backButton.setText(backText)
            nextButton.setText(finishText)
        } else if (index < 0) {
            exitClosure()
            return
        } else if (index >= steps.size) {
            finishClosure()
            return
        }

        val t = steps.get(index)

        // A step that refuses entry is skipped in the direction of travel
        if (!t.enterCheck(t)) {
            // pos is moved one step toward the refused index before retrying. Example going
            // forward: pos 1, step 2 refuses, pos becomes 2 and goNext asks step 2's canGoNext and
            // goes to 3 or step 2's jumpTarget. Going back, goBack asks the step now at pos and
            // pops the next history entry.
            if (index < pos) {
                pos--
                goBack()
            } else {
                pos++
                goNext()
            }
            return
        }

        // Example: 0 to 1 pushes 0; step 1 is reversed, so 1 to 2 pushes nothing, and Back from 2
        // lands on 0.
        if (pos >= 0 && !reversed) {
            pageStack.push(pos)
        }

        // Every show resets progress and enables and reveals both buttons; a step can still change
        // them in showHook, which runs after this.
        progressBar.setIndeterminate(false)
        progressBar.setProgress(0)
        backButton.setEnabled(true)
        nextButton.setEnabled(true)
        backButton.setVisibility(View.VISIBLE)
        nextButton.setVisibility(View.VISIBLE)
        // Taken before pos is overwritten so the previous step's hideHook can run in the content
        // callback.
        val lastT = if (pos >= 0) steps.get(pos) else null
        t.wizard = this
        // Later visits reuse the same views and skip contentFactory and inflateHook. The views are
        // inflated with attachToRoot false and only handed to the presenters below.
        if (!t.inflated) {
            t.titleView = layoutInflater.inflate(titleLayout, titlePresenter, false)!! as ViewGroup
            t.contentView = layoutInflater.inflate(contentLayout, contentPresenter, false)!! as ViewGroup
            // A null result adds nothing; any other view is appended to the custom container.
            val s = t.contentFactory(t)
            if (null != s) {
                t.customView.addView(s)
            }
            t.inflateHook(t)
            t.inflated = true
        }

        titlePresenter.prepare()
        contentPresenter.prepare()
        // Undoes a hideText from an earlier visit; a step that wants the text hidden calls
        // hideText from showHook.
        t.textView.setVisibility(View.VISIBLE)
        t.showHook(t)
        // The title and content presenters get opposite direction flags (index > pos, index <
        // pos), both computed from the old pos because pos is assigned only after these calls.
        titlePresenter.present(t.titleView, { ->
        }, index > pos, LayoutParamsBuilder.create(LayoutParamsBuilder.DEFAULT_WIDTH, LayoutParamsBuilder.DEFAULT_HEIGHT).build(), !firstShow)
        // The content callback runs the new step's leaveHook and then the previous step's
        // hideHook; the title callback is empty.
        contentPresenter.present(t.contentView, { ->
            t.leaveHook(t)
            if (null != lastT)
                lastT.hideHook(lastT)
        }, index < pos, null, !firstShow)

        pos = index

        firstShow = false
    }

    /**
     * Hooks and checks are stored as functions of the step and called by Wizard with the step as
     * argument. The view properties become usable only after goTo assigns wizard and inflates
     * titleView and contentView.
     */
    public class WizardStep {
        /**
         * Delegates.notNull throws IllegalStateException on a read before the first assignment,
         * which goTo makes when it shows this step.
         */
        public var wizard: Wizard by Delegates.notNull()
        public var inflated: Boolean = false
        /**
         * When true, Next and navigateTo from this step pass reversed true, so this step is never
         * pushed onto pageStack.
         */
        private var reversed: Boolean = false
        /**
         * Asked by goTo before showing the step; false makes goTo skip the step in the direction
         * of travel.
         */
        public var enterCheck: (Wizard.WizardStep) -> Boolean = {
            true
        }
            private set
        /**
         * Hooks are assigned through onInflate, onShow, onLeave and onHide or their aliases.
         */
        public var inflateHook: (Wizard.WizardStep) -> Unit = {

        }
            private set
        public var leaveHook: (Wizard.WizardStep) -> Unit = {

        }
            private set
        public var showHook: (Wizard.WizardStep) -> Unit = {

        }
            private set
        public var hideHook: (Wizard.WizardStep) -> Unit = {

        }
            private set
        /**
         * Vetoes asked by goBack and goNext with the current step; onBack and onNext also assign
         * them.
         */
        public var canGoBack: (Wizard.WizardStep) -> Boolean = {
            true
        }
        public var canGoNext: (Wizard.WizardStep) -> Boolean = {
            true
        }
        /**
         * Runs once, on the first show; setCustomLayout replaces it.
         */
        public var contentFactory: (Wizard.WizardStep) -> View? = {
            null
        }
            private set
        /**
         * -1 means Next goes to pos + 1. A non-negative value is the Next target, and one at or
         * past steps.size ends the wizard through finishClosure.
         */
        public var jumpTarget: Int = -1
        public var titleView: ViewGroup by Delegates.notNull()
        public var contentView: ViewGroup by Delegates.notNull()

        /**
         * Each lookup caches its first result; the !! throws when the id is missing from the
         * inflated layout.
         */
        public val customView: ViewGroup by lazy(LazyThreadSafetyMode.NONE) { contentView.findViewById<View>(R.id.wizardPageCustomView)!! as ViewGroup }
        public val textView: TextSwitcher by lazy(LazyThreadSafetyMode.NONE) { contentView.findViewById<View>(R.id.wizardPageText)!! as TextSwitcher }
        public val titleTextView: TextSwitcher by lazy(LazyThreadSafetyMode.NONE) { titleView.findViewById<View>(R.id.wizardPageTitle) as TextSwitcher }
        private val helpTextView: TextView by lazy(LazyThreadSafetyMode.NONE) { titleView.findViewById<View>(R.id.wizardHelpButton) as TextView }

        public fun getReversed(): Boolean {
            return reversed
        }

        // The names the step DSL is called with (AboutActivity): hooks, and properties over the setters below
        public fun inflateHook(closure: Wizard.WizardStep.() -> Unit) = onInflate(closure)
        public fun showHook(closure: Wizard.WizardStep.() -> Unit) = onShow(closure)
        public fun leaveHook(closure: Wizard.WizardStep.() -> Unit) = onLeave(closure)
        public fun hideHook(closure: Wizard.WizardStep.() -> Unit) = onHide(closure)
        /**
         * With no argument this marks the step reversed.
         */
        public fun isReversed(stat: Boolean = true) = setReversed(stat)
        public fun isInflated(): Boolean = inflated
        public fun isNextVisible(visible: Boolean) = setNextVisible(visible)
        public val textContent: TextSwitcher get() = textView
        /**
         * Each of these properties stores the value and forwards it to the matching setter. The
         * getter returns the last value assigned, not what the view shows, and assigning needs the
         * step's views or wizard to be set.
         */
        public var title: CharSequence = ""
            set(text) { field = text; setTitleText(text) }
        public var contentText: CharSequence = ""
            @JvmName("contentText") set(text) { field = text; setContentText(text) }
        public var titleRes: Int = 0
            @JvmName("titleRes") set(res) { field = res; setTitleRes(res) }
        public var contentTextRes: Int = 0
            set(res) { field = res; setContentRes(res) }
        public var backTextRes: Int = 0
            @JvmName("backTextRes") set(res) { field = res; setBackTextRes(res) }
        public var nextTextRes: Int = 0
            @JvmName("nextTextRes") set(res) { field = res; setNextTextRes(res) }
        /**
         * Takes effect only if set before the step's first show, because goTo runs contentFactory
         * once.
         */
        public var customLayout: Int = 0
            @JvmName("customLayout") set(res) { field = res; setCustomLayout(res) }

        public fun setReversed(stat: Boolean = true) {
            reversed = stat
        }

        public fun onInflate(closure: (Wizard.WizardStep) -> Unit) {
            inflateHook = closure
        }

        /**
         * Inflated against customView for its layout params but not attached; goTo adds the
         * returned view.
         */
        public fun setCustomLayout(layoutRes: Int) {
            contentFactory = { s ->
                val inf = LayoutInflater.from(s.customView.getContext()!!)
                inf.inflate(layoutRes, s.customView, false)
            }
        }

        /**
         * Unlike the other registrars, this returns the closure it stores.
         */
        public fun onLeave(closure: (Wizard.WizardStep) -> Unit): (Wizard.WizardStep) -> Unit {
            leaveHook = closure
            return closure
        }

        /**
         * GONE also frees the text's space in the layout.
         */
        public fun hideText() {
            textView.setVisibility(View.GONE)
        }

        public fun onShow(closure: (Wizard.WizardStep) -> Unit) {
            showHook = closure
        }

        public fun onHide(closure: (Wizard.WizardStep) -> Unit) {
            hideHook = closure
        }

        public fun onBack(closure: (Wizard.WizardStep) -> Boolean) {
            canGoBack = closure
        }

        public fun onNext(closure: (Wizard.WizardStep) -> Boolean) {
            canGoNext = closure
        }

        /**
         * Every setter below follows this pattern: on the main thread the change is applied at
         * once, and on any other thread it is deferred through UiThread.post, so the view may not
         * yet be updated when the call returns.
         */
        public fun setTitleText(text: CharSequence) {
            ThreadAssertions.assertThread()
            if (Thread.currentThread() == UiThread.mainThread()) {
                titleTextView.setText(text)
            } else {
                UiThread.post { ->
                    titleTextView.setText(text)
                }
            }
        }

        public fun setContentText(text: CharSequence) {
            ThreadAssertions.assertThread()
            if (Thread.currentThread() == UiThread.mainThread()) {
                textView.setText(text)
            } else {
                UiThread.post { ->
                    textView.setText(text)
                }
            }
        }

        /**
         * In the posted branch, the string is resolved with the wizard's context only when the
         * posted block runs.
         */
        public fun setTitleRes(res: Int) {
            ThreadAssertions.assertThread()
            if (Thread.currentThread() == UiThread.mainThread()) {
                titleTextView.setText(wizard.getContext()!!.getString(res))
            } else {
                UiThread.post { ->
                    titleTextView.setText(wizard.getContext()!!.getString(res))
                }
            }
        }

        public fun setContentRes(res: Int) {
            ThreadAssertions.assertThread()
            if (Thread.currentThread() == UiThread.mainThread()) {
                textView.setText(wizard.getContext()!!.getString(res))
            } else {
                UiThread.post { ->
                    textView.setText(wizard.getContext()!!.getString(res))
                }
            }
        }

        /**
         * This acts on the wizard's shared button, not on this step, and lasts only until goTo
         * re-enables both buttons on the next show.
         */
        public fun setNextEnabled(enabled: Boolean) {
            ThreadAssertions.assertThread()
            if (Thread.currentThread() == UiThread.mainThread()) {
                wizard.nextButton.setEnabled(enabled)
            } else {
                UiThread.post { ->
                    wizard.nextButton.setEnabled(enabled)
                }
            }
        }

        public fun setBackEnabled(enabled: Boolean) {
            ThreadAssertions.assertThread()
            if (Thread.currentThread() == UiThread.mainThread()) {
                wizard.backButton.setEnabled(enabled)
            } else {
                UiThread.post { ->
                    wizard.backButton.setEnabled(enabled)
                }
            }
        }

        public fun setNextTextRes(res: Int) {
            ThreadAssertions.assertThread()
            if (Thread.currentThread() == UiThread.mainThread()) {
                wizard.nextButton.setText(wizard.getContext()!!.getString(res))
            } else {
                UiThread.post { ->
                    wizard.nextButton.setText(wizard.getContext()!!.getString(res))
                }
            }
        }

        public fun setBackTextRes(res: Int) {
            ThreadAssertions.assertThread()
            if (Thread.currentThread() == UiThread.mainThread()) {
                wizard.backButton.setText(wizard.getContext()!!.getString(res))
            } else {
                UiThread.post { ->
                    wizard.backButton.setText(wizard.getContext()!!.getString(res))
                }
            }
        }

        /**
         * INVISIBLE keeps the button's space in the layout, unlike GONE; goTo makes it visible
         * again on every show.
         */
        public fun setNextVisible(visible: Boolean) {
            ThreadAssertions.assertThread()
            if (Thread.currentThread() == UiThread.mainThread()) {
                wizard.nextButton.setVisibility(if (visible) View.VISIBLE else View.INVISIBLE)
            } else {
                UiThread.post { ->
                    wizard.nextButton.setVisibility(if (visible) View.VISIBLE else View.INVISIBLE)
                }
            }
        }

        /**
         * goTo turns indeterminate mode off on every show.
         */
        public fun setProgressIndeterminate(indeterminate: Boolean = true) {
            ThreadAssertions.assertThread()
            if (Thread.currentThread() == UiThread.mainThread()) {
                wizard.progressBar.setIndeterminate(indeterminate)
            } else {
                UiThread.post { ->
                    wizard.progressBar.setIndeterminate(indeterminate)
                }
            }
        }

        /**
         * Routes to Wizard.reset, so the next Back from this step exits.
         */
        public fun resetWizard() {
            ThreadAssertions.assertThread()
            if (Thread.currentThread() == UiThread.mainThread()) {
                wizard.reset()
            } else {
                UiThread.post { ->
                    wizard.reset()
                }
            }
        }

        /**
         * Sets in and out animations for the content TextSwitcher from resource ids; needs
         * contentView and wizard to be set.
         */
        public fun setAnimations(inanim: Int, outanim: Int) {
            textView.setInAnimation(wizard.getContext()!!, inanim)
            textView.setOutAnimation(wizard.getContext()!!, outanim)
        }

        /**
         * The reversed default is this step's own flag, matching goNext, so leaving a reversed
         * step adds no history entry.
         */
        public fun navigateTo(index: Int, reversed: Boolean = getReversed()) {
            ThreadAssertions.assertThread()
            if (Thread.currentThread() == UiThread.mainThread()) {
                wizard.goTo(index, reversed)
            } else {
                UiThread.post { ->
                    wizard.goTo(index, reversed)
                }
            }
        }

    }
}
