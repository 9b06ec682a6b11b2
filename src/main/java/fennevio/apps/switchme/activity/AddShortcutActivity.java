/*
 * Declares an activity with no members of its own; everything it shows or does comes from its base
 * class and layout annotation.
 */
package fennevio.apps.switchme.activity;

import fennevio.apps.switchme.base.RootedActivity;

import tiny.lib.misc.annotations.Layout;

@Layout("R.layout.activity_addshorcut")
public class AddShortcutActivity extends RootedActivity {

}
