/*
 * Shows an update screen whose button opens this app's store listing, and passes every click to
 * the base activity's handler first.
 */
package fennevio.apps.switchme.activity;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import tiny.lib.misc.annotations.Layout;
import tiny.lib.misc.annotations.ViewById;
import tiny.lib.misc.app.ExtendedActivity;

@Layout("R.layout.activity_update")
public class UpdateSwitchMeActivity extends ExtendedActivity {

	@ViewById(value = "R.id.updateBtn", clickable = true) Button update;


	@Override
	public void onClick(final View v) {
		super.onClick(v);
		if (v.equals(update)) {
			// The listing address ends with the running package name, so it stays correct under
			// any application ID.
			final Uri uri = Uri.parse("market://details?id=" + getApplication().getPackageName());
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

}
