/*
 * A home-screen widget shows a logo button that asks the mail checker to run now, and shows a
 * progress flipper while a check is running. A tap sends ACTION_CHECK_NOW back to this provider.
 * onReceive passes it on as an Actions.UI broadcast and sets a static flag. Later Actions.SERVICE
 * status broadcasts redraw every placed copy of the widget. A failure or nothing-new toast appears
 * only when the flag shows that this widget started the check.
 */
package com.ixrino.mail.reader.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.ixrino.mail.reader.R;
import com.ixrino.mail.reader.bo.Actions;
import com.ixrino.mail.reader.util.ReaderUtils;

public class CheckerWidget extends AppWidgetProvider {

  private static final String LOG_TAG = "com.ixrino.mail.reader.widget.CheckerWidget";

  private static final String ACTION_CHECK_NOW = "com.ixrino.mail.reader.widget.ACTION_CHECK_NOW";

  /**
   * Static, so every CheckerWidget object in the process shares it between the separate broadcasts
   * that handle the tap and the later results.
   */
  private static boolean requestedCheck = false;

  @Override
  public void onUpdate(final Context context, final AppWidgetManager appWidgetManager,
      final int[] appWidgetIds) {
    // A periodic or first update always draws the idle state, with the button showing and the
    // flipper hidden.
    updateWidgets(appWidgetManager, context, appWidgetIds, false);
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

  // While a check is running the progress flipper replaces the clickable button.
  private void updateWidgets(final AppWidgetManager appWidgetManager, final Context context,
      final int[] appWidgetIds, final boolean checkRunning) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_checker);
    views.setImageViewResource(R.id.imgButtonWidgetSwitch, R.drawable.gmail_reader_logo);
    views.setViewVisibility(R.id.imgButtonWidgetSwitch, checkRunning ? View.GONE : View.VISIBLE);
    views.setViewVisibility(R.id.viewFlipper, checkRunning ? View.VISIBLE : View.GONE);
    // An explicit intent to this class, so the tap comes back to onReceive below and is not sent
    // to other receivers.
    final Intent checkNowIntent = new Intent(context, getClass());
    checkNowIntent.setAction(ACTION_CHECK_NOW);
    views.setOnClickPendingIntent(R.id.imgButtonWidgetSwitch,
      PendingIntent.getBroadcast(context,
        /* requestCode */0,
        checkNowIntent,
        0));
    // The same views go to every id passed in, so all copies of the widget look the same.
    appWidgetManager.updateAppWidget(appWidgetIds, views);
  }

  @Override
  public void onReceive(final Context context, final Intent intent) {
    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    final ComponentName thisWidget = new ComponentName(context, CheckerWidget.class);
    // Every placed instance of this widget, so status updates redraw all of them and not only the
    // one that was tapped.
    final int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

    final String action = intent.getAction();
    if (action != null) {
      if (action.equals(ACTION_CHECK_NOW)) {
        Intent mailCheckNowIntent = new Intent(Actions.UI);
        mailCheckNowIntent.putExtra(Actions.Extras.MAIL_CHECK_NOW, true);
        context.sendBroadcast(mailCheckNowIntent);

        // Records that the widget started this check, so the later failure or nothing-new result
        // shows a toast.
        requestedCheck = true;
      } else if (action.equals(Actions.SERVICE)) {
        // The extras are tested in this order, and only the first one present is handled.
        if (intent.hasExtra(Actions.Extras.MAILCHECK_RUNNING)) {
          updateWidgets(appWidgetManager, context, appWidgetIds, true);
        } else if (intent.hasExtra(Actions.Extras.MAILCHECK_FINISHED)) {
          updateWidgets(appWidgetManager, context, appWidgetIds, false);
          requestedCheck = false;
        } else if (intent.hasExtra(Actions.Extras.MAIL_CHECK_FAILED)) {
          if (requestedCheck) {
            // so we initiated the check, we're going to show toast about that.
            final String[] accounts = ReaderUtils.getAccounts(context);
            // With no account configured, a fixed no-account message is shown instead of the
            // failure text carried in the extra.
            if (accounts == null || accounts.length == 0) {
              Toast.makeText(context, R.string.toast_no_account_present, Toast.LENGTH_LONG).show();
            } else {
              Toast.makeText(context, intent.getStringExtra(Actions.Extras.MAIL_CHECK_FAILED), Toast.LENGTH_LONG)
                  .show();
            }
          }
          updateWidgets(appWidgetManager, context, appWidgetIds, false);
          // Also cleared when the check finishes, so a later check it did not start shows no toast.
          requestedCheck = false;
        } else if (intent.hasExtra(Actions.Extras.MAIL_NOTHING_NEW)) {
          if (requestedCheck) {
            // nothing new and we initiated the check, we're going to show toast about that.
            Toast.makeText(context, R.string.text_nothing_to_read, Toast.LENGTH_LONG).show();
          }
          requestedCheck = false;
        }
      }
    }
    // Lets the base provider dispatch the standard widget broadcasts, such as the one that reaches
    // onUpdate.
    super.onReceive(context, intent);
  }
}
