/*
 * Builds and shows a dialog for editing the text replacement pairs stored through ReaderUtils. It
 * loads the pairs into replaceStrings, shows each pair as a row with a remove button, and offers
 * two fields and an add button for a new pair. Every add or remove changes replaceStrings, writes
 * it back through save and rebuilds the rows through listPairs, so the rows on screen follow the
 * stored state.
 */
package com.ixrino.mail.reader.activity.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrino.mail.reader.R;
import com.ixrino.mail.reader.bo.ReplaceStrings;
import com.ixrino.mail.reader.util.ReaderUtils;

/**
 * Dialog that lists, adds and removes the original -> replacement pairs the Talker applies to
 * what it speaks.
 */
public class ReplacementsHelper {

	private final Context context;
	private final DisplayMetrics metrics;
	/**
	 * Loaded anew each time the dialog opens; the add and remove listeners change this object in
	 * place before save writes it.
	 */
	private ReplaceStrings replaceStrings;
	/**
	 * Holds only the pair rows. listPairs clears and refills it, while the fields and the add
	 * button stay in the outer layout.
	 */
	private LinearLayout pairsLayout;

	public ReplacementsHelper(Context context, DisplayMetrics metrics) {
		this.context = context;
		this.metrics = metrics;
	}

	public void showReplacementsDialog() {
		replaceStrings = ReaderUtils.getReplaceStrings(context);

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		TextView example = new TextView(context);
		example.setText(R.string.dialog_msg_replacements_example);
		content.addView(example);
		pairsLayout = new LinearLayout(context);
		pairsLayout.setOrientation(LinearLayout.VERTICAL);
		content.addView(pairsLayout);

		final EditText originalText = new EditText(context);
		originalText.setHint(R.string.dialog_text_original);
		content.addView(originalText);
		final EditText replacementText = new EditText(context);
		replacementText.setHint(R.string.dialog_text_replacement);
		content.addView(replacementText);
		Button addButton = new Button(context);
		addButton.setText(R.string.button_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String original = originalText.getText().toString();
				// An empty original is refused with a toast, but an empty replacement is accepted,
				// so a pair can map text to nothing.
				if (TextUtils.isEmpty(original)) {
					Toast.makeText(context, R.string.toast_orig_text_cannot_be_empty, Toast.LENGTH_SHORT).show();
					return;
				}
				replaceStrings.addCouple(original, replacementText.getText().toString());
				save();
				// The fields are cleared only after an add goes through, so a refused entry keeps
				// what was typed.
				originalText.setText("");
				replacementText.setText("");
			}
		});
		content.addView(addButton);
		listPairs();

		ScrollView scroll = new ScrollView(context);
		scroll.addView(content);
		AlertDialog dialog = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT)
				.setTitle(R.string.dialog_title_replacements)
				.setView(scroll)
				.setPositiveButton(R.string.button_done, null)
				.create();
		dialog.show();
		// Called after show, when the window exists. The width is 90% of the screen, so a 1080 px
		// screen gives 972 px.
		dialog.getWindow().setLayout(metrics.widthPixels * 9 / 10, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void listPairs() {
		pairsLayout.removeAllViews();
		if (!replaceStrings.hasReplacements()) {
			return;
		}
		for (final ReplaceStrings.StringCouple couple : replaceStrings.getReplaceStrings()) {
			LinearLayout row = new LinearLayout(context);
			TextView pairText = new TextView(context);
			pairText.setText(couple.getOriginal() + " -> " + couple.getReplacement());
			row.addView(pairText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			Button removeButton = new Button(context);
			removeButton.setText(R.string.button_remove);
			removeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the captured couple from the live list; save then rebuilds every
					// row, which drops this one.
					replaceStrings.getReplaceStrings().remove(couple);
					save();
				}
			});
			row.addView(removeButton);
			pairsLayout.addView(row);
		}
	}

	private void save() {
		// A failed write only shows a toast. The in-memory change stays and the rows are still
		// rebuilt.
		if (!ReaderUtils.saveReplaceStrings(context, replaceStrings)) {
			Toast.makeText(context, R.string.toast_save_failed, Toast.LENGTH_SHORT).show();
		}
		listPairs();
	}
}
