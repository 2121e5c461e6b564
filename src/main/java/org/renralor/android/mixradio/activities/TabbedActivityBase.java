/*
 * Gives subclasses a screen built from a header container and a content frame, both taken from
 * R.layout.tabbed_frame in onCreate. Subclasses call setContent, setHeaderContent,
 * setHeaderCloseText and setCurrent after super.onCreate, since content and headerContainer are
 * set only there. The result defaults to RESULT_CANCELED. A child that returns RESULT_CLOSE closes
 * this activity too and passes RESULT_CLOSE on to its own caller.
 */
package org.renralor.android.mixradio.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.renralor.android.mixradio.R;

/**
 * Base for activities that show a header and a content frame.
 */
public class TabbedActivityBase extends ActivityBase {
	private FrameLayout content;
	private FrameLayout headerContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tabbed_frame);

		// Callers see a cancel unless something sets another result, such as RESULT_CLOSE below.
		setResult(Activity.RESULT_CANCELED);
		content = findViewById(R.id.content);
		headerContainer = findViewById(R.id.header_container);
	}

	public void setHeaderContent(boolean hasCloseButton) {
		View header = null;
		
		// Each call adds one more header view. setHeaderCloseText finds tv_header_close only in a
		// header inflated before it is called.
		if (hasCloseButton == true){
			header = getLayoutInflater().inflate(R.layout.header, null);
		}else{
			header = getLayoutInflater().inflate(R.layout.header2, null);
		}

		headerContainer.addView(header);
	}
	
	public void setHeaderCloseText(int resource) {
		TextView txt = headerContainer.findViewById(R.id.tv_header_close);
		if (txt != null){
			txt.setText(resource);
		}
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The same result is passed up, so a chain of these activities closes one by one back to
		// the first caller that does not handle it.
		if (resultCode == RESULT_CLOSE) {
			// Propagate back action
			setResult(RESULT_CLOSE);
			finish();
		}
	}

	/**
	 * Menu events
	 */
	public void openMenu() {
		showMenu(true);
	}

	public void onMoreClick(View view) {
		showMenu(false);
	}

	// ---------------------------------------------------------
	// --- Protected methods
	// ---------------------------------------------------------
	protected void setContent(int layout) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// It is inflated without a parent, so the root's layout attributes are not applied; the
		// View overload then sets MATCH_PARENT on both axes.
		View contentLayout = inflater.inflate(layout, null);
		setContent(contentLayout);
	}

	protected void setContent(View contentView) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		contentView.setLayoutParams(params);

		content.addView(contentView);
	}

	protected void setCurrent(int currentId){
		currentViewId = currentId;
	}
}
