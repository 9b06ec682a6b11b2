/*
 * An entry point that only forwards. When AppSettings.isRootRequested() is true, it opens
 * MainActivity and copies this intent's extras, such as a profile id. Otherwise it opens the
 * wizard with argument 0. It then finishes itself in either case.
 */
package fennevio.apps.switchme.activity;

import android.content.Intent;
import android.os.Bundle;

import fennevio.apps.switchme.AppSettings;

import tiny.lib.ext.IntentsKt;
import fennevio.apps.switchme.base.NonRootedActivity;

public final class SwitchMeMainActivity extends NonRootedActivity {

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (AppSettings.isRootRequested()) {
      final Intent mainIntent = IntentsKt.createActionIntent(MainActivity.class, null);
      if (getIntent().getExtras() != null) {
        mainIntent.putExtras(getIntent().getExtras());
      }
      startActivity(mainIntent);
    } else {
      startActivity(WizardActivity.createIntent(0));
    }
    finish();
  }
}
