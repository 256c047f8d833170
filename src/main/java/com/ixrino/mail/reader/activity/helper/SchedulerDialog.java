/*
 * Shows a dialog of 24 check boxes, one per hour, pre-checked from the stored mute hours. On Done
 * it collects the checked hours into a new Hours object, stores it and broadcasts the change on
 * the UI action. The boxes stay in hourChecks between show and save, so save reads the boxes of
 * the most recently shown dialog.
 */
package com.ixrino.mail.reader.activity.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixrino.mail.reader.R;
import com.ixrino.mail.reader.bo.Actions;
import com.ixrino.mail.reader.bo.Hours;
import com.ixrino.mail.reader.util.ReaderUtils;

/**
 * Mute-hours dialog: one check per hour of the day; periodic mail checks skip the checked hours.
 */
public class SchedulerDialog {

	private final Context context;
	private final int heightPixels;
	/**
	 * The index equals the hour of the day, 0 to 23.
	 */
	private final CheckBox[] hourChecks = new CheckBox[24];

	public SchedulerDialog(Context context, int heightPixels) {
		this.context = context;
		this.heightPixels = heightPixels;
	}

	public void show() {
		View view = View.inflate(context, R.layout.scheduler, null);
		LinearLayout checksLayout = (LinearLayout) view.findViewById(R.id.checksLayout);
		Hours muteHours = ReaderUtils.getMuteHours(context);
		for (int hour = 0; hour < hourChecks.length; hour++) {
			hourChecks[hour] = new CheckBox(context);
			// Hour 7, for example, is labelled 07:00 - 07:59.
			hourChecks[hour].setText(String.format("%02d:00 - %02d:59", hour, hour));
			// A null hour list counts as no mute hours, which leaves every box unchecked.
			hourChecks[hour].setChecked(muteHours.getHours() != null && muteHours.isWithinIntervals(hour));
			checksLayout.addView(hourChecks[hour]);
		}
		AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(R.string.dialog_title_mute_hours)
				.setView(view)
				.setPositiveButton(R.string.button_done, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						save();
					}
				})
				.setNegativeButton(R.string.button_cancel, null)
				.create();
		dialog.show();
		// Keeps the dialog, with its buttons, inside the screen.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, heightPixels * 4 / 5);
	}

	private void save() {
		Hours hours = new Hours();
		for (int hour = 0; hour < hourChecks.length; hour++) {
			if (hourChecks[hour].isChecked()) {
				hours.addHour(hour);
			}
		}
		boolean saved = ReaderUtils.saveMuteHours(context, hours);
		Toast.makeText(context, saved ? R.string.toast_mutehours_saved : R.string.toast_save_failed,
				Toast.LENGTH_SHORT).show();
		// The change is broadcast even when the write failed.
		context.sendBroadcast(new Intent(Actions.UI).putExtra(Actions.Extras.MUTE_HOURS_CHANGED, true));
	}
}
