/*
 * Provides a home screen widget that shows a fixed label and opens the profile switch dialog when
 * tapped. updateWidgets builds one RemoteViews layout and pushes it to the given widgets, or to
 * every widget of this provider. A tap sends an explicit broadcast back to this provider, and
 * onReceive turns it into a dialog launch. The same receiver starts the service when a
 * boot-completed broadcast arrives. onUpdate calls SwitchMeService.broadcastWidgetUpdate instead
 * of building views itself.
 */
package fennevio.apps.switchme.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import fennevio.apps.switchme.R;
import fennevio.apps.switchme.components.SwitchMeService;

import tiny.lib.log.Logger;

public class ProfileSwitchWidgetProvider extends AppWidgetProvider {

    // constants
    private static final String ACTION_SELECT_PROFILE = "ProfileSwitchWidgetProvider.ACTION_SELECT_PROFILE";

    /**
     * A null manager falls back to the default instance, and null or empty ids fall back to all
     * placed widgets of this provider. _ProfileName is not read here.
     */
    public static void updateWidgets(Context _Context, AppWidgetManager _AppWidgetManager, String _ProfileName, int... _AppWidgetIds) {
        if (_AppWidgetManager == null)
            _AppWidgetManager = AppWidgetManager.getInstance(_Context);

        assert _AppWidgetManager != null;

        if ((_AppWidgetIds == null) || (_AppWidgetIds.length == 0))
            _AppWidgetIds = _AppWidgetManager.getAppWidgetIds(new ComponentName(_Context, ProfileSwitchWidgetProvider.class));

        RemoteViews _RemoteViews = new RemoteViews(_Context.getPackageName(), R.layout.widget_layout);

        // Initial widget state
        PendingIntent _PendingIntent = createSelectIntent(_Context);
        // The same PendingIntent is attached to the root view and both children, so a tap anywhere
        // on the widget opens the dialog.
        _RemoteViews.setOnClickPendingIntent(R.id.profile_change_widget, _PendingIntent);
        _RemoteViews.setOnClickPendingIntent(R.id.app_icon, _PendingIntent);
        _RemoteViews.setOnClickPendingIntent(R.id.profile_text, _PendingIntent);
        _RemoteViews.setTextViewText(R.id.profile_text, _Context.getString(R.string.widget_label));

        // Instruct the widget manager to update the widget
        _AppWidgetManager.updateAppWidget(_AppWidgetIds, _RemoteViews);
    }

    private static PendingIntent createSelectIntent(Context _Context) {
        // Request code 0 and an identical explicit intent mean repeated calls resolve to the same
        // pending broadcast.
        return PendingIntent.getBroadcast(_Context, 0, new Intent(ACTION_SELECT_PROFILE, null, _Context, ProfileSwitchWidgetProvider.class), 0);
    }

    @Override
    public void onDeleted(Context _Context, int[] _AppWidgetIds) {
        super.onDeleted(_Context, _AppWidgetIds);
    }

    @Override
    public void onDisabled(Context _Context) {
        super.onDisabled(_Context);
    }

    @Override
    public void onEnabled(Context _Context) {
        super.onEnabled(_Context);
    }

    @Override
    public void onReceive(Context _Context, Intent _Intent) {
        Logger.info("OnReceive(%s)", _Intent);

        if ((_Intent != null) && (ACTION_SELECT_PROFILE.equals(_Intent.getAction()))) {
            Intent dialogIntent = ProfileSwitchDialog.createIntent();
            // Together with the NEW_TASK flag from createIntent, clearing the task drops any
            // earlier copy of the dialog, so each tap starts it fresh.
            dialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            _Context.startActivity(dialogIntent);
        }
        if ((_Intent != null) && Intent.ACTION_BOOT_COMPLETED.equals(_Intent.getAction()))
            SwitchMeService.startOnBoot(_Context);

        // Called last so that standard widget broadcasts still reach onUpdate and the other
        // lifecycle callbacks.
        super.onReceive(_Context, _Intent);
    }

    @Override
    public void onUpdate(Context _Context, AppWidgetManager _AppWidgetManager, int[] _AppWidgetIds) {
        super.onUpdate(_Context, _AppWidgetManager, _AppWidgetIds);
        SwitchMeService.broadcastWidgetUpdate();
    }
}
