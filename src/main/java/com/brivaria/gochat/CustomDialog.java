/*
 * Builds a dialog without the platform title bar, using a LinearLayout of its own as the whole
 * content. The Builder's setters only store the texts, listeners and content view, turning
 * resource ids into text through the context as they are called. create reads them once and
 * returns a new CustomDialog for the caller to show.
 */
package com.brivaria.gochat;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog of a title, a content view and up to two buttons, put together by its Builder. The
 * buttons' listeners close the dialog themselves; a button without one just closes it.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Each setter returns the Builder, so calls chain; a later call to the same setter replaces
	 * the earlier value.
	 */
	public static class Builder {

		private final Context mContext;
		private CharSequence mTitle;
		private View mContentView;
		private CharSequence mPositiveText, mNegativeText;
		private DialogInterface.OnClickListener mPositiveListener, mNegativeListener;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(int titleId) {
			mTitle = mContext.getText(titleId);
			return this;
		}

		public Builder setContentView(View view) {
			mContentView = view;
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
			mPositiveText = mContext.getText(textId);
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
			mNegativeText = mContext.getText(textId);
			mNegativeListener = listener;
			return this;
		}

		/**
		 * Lays out, one under the other, the title, the content view and the buttons (positive on
		 * the left), leaving out what was not set.
		 */
		public CustomDialog create() {
			CustomDialog dialog = new CustomDialog(mContext);
			// Must come before setContentView, since a window feature cannot be requested once
			// content has been added.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// One padding value is used on all four sides of the title.
			int padding = GtokApplication.getInstance().toDip(10);

			LinearLayout layout = new LinearLayout(mContext);
			layout.setOrientation(LinearLayout.VERTICAL);
			if (mTitle != null) {
				TextView title = new TextView(mContext);
				title.setText(mTitle);
				title.setTextSize(20);
				title.setPadding(padding, padding, padding, padding);
				layout.addView(title);
			}
			if (mContentView != null)
				layout.addView(mContentView, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			// With neither button text set, no button row is added at all.
			if (mPositiveText != null || mNegativeText != null) {
				LinearLayout buttons = new LinearLayout(mContext);
				buttons.setOrientation(LinearLayout.HORIZONTAL);
				if (mPositiveText != null)
					addButton(buttons, dialog, mPositiveText, mPositiveListener,
							DialogInterface.BUTTON_POSITIVE);
				if (mNegativeText != null)
					addButton(buttons, dialog, mNegativeText, mNegativeListener,
							DialogInterface.BUTTON_NEGATIVE);
				layout.addView(buttons);
			}
			dialog.setContentView(layout);
			return dialog;
		}

		private void addButton(LinearLayout buttons, final CustomDialog dialog, CharSequence text,
				final DialogInterface.OnClickListener listener, final int which) {
			Button button = new Button(mContext);
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// A listener given here gets the dialog and BUTTON_POSITIVE or
					// BUTTON_NEGATIVE; the dialog stays open unless the listener dismisses it.
					if (listener != null)
						listener.onClick(dialog, which);
					else
						dialog.dismiss();
				}
			});
			// Width 0 with weight 1 makes the buttons share the row equally: two buttons get half
			// each, and a single button fills the row.
			buttons.addView(button, new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
	}

}
