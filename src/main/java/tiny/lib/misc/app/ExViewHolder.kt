package tiny.lib.misc.app

import android.app.Activity
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/**
 * Holds the views of a list row: the holder is kept as the row's tag, and obtain finds it again.
 */
open class ExViewHolder(val root: View) {
    init {
        root.tag = this
    }

    companion object {
        @JvmStatic
        fun obtain(view: View): ExViewHolder = view.tag as ExViewHolder
    }
}

/**
 * A view of this activity's layout found by the property's name: `val wizard: Wizard by
 * bindView()` is the view with id R.id.wizard.
 */
fun <V : View> Activity.bindView(): ReadOnlyProperty<Activity, V> = object : ReadOnlyProperty<Activity, V> {
    override fun getValue(thisRef: Activity, property: KProperty<*>): V =
        thisRef.findViewById<V>(thisRef.resources.getIdentifier(property.name, "id", thisRef.packageName))!!
}
