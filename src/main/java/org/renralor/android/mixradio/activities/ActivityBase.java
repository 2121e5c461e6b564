/*
 * Gives the app's screens shared behaviour: each instance finishes itself when the exit broadcast
 * arrives, the menu key opens a dialog of string-resource items, and the click handlers start
 * other screens or close this one. The exit receiver is registered in onCreate and unregistered in
 * onDestroy, so it is active for the activity's whole life. The navigation handlers compare the
 * clicked view's id with currentViewId so that clicking the current screen does nothing. The menu
 * dialog sends its choices back into those same click handlers.
 */
package org.renralor.android.mixradio.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import org.renralor.android.mixradio.R;

public class ActivityBase extends Activity {

    /**
     * Action of the exit broadcast; sending it finishes every instance of this class that is still
     * registered.
     */
    public static final String BROADCAST_EXIT = "org.renralor.android.mixradio.EXIT";
    public static final int ACTIVITY_DEFAULT = 1;
    /**
     * Result code passed to setResult by the stream and navigation handlers.
     */
    public static final int RESULT_CLOSE = 2;

    /**
     * Compared with the clicked view's id by the navigation handlers; a match means the screen
     * already shown was clicked, so nothing is started.
     */
    protected int currentViewId = 0;

    private BroadcastReceiver exitBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registerReceiver(exitBroadcastReceiver, new IntentFilter(BROADCAST_EXIT));
    }

    /**
     * overridePendingTransition comes after finish so that the zero animations replace this
     * screen's closing transition.
     */
    public void onStreamClick(View view) {
        setResult(RESULT_CLOSE);
        finish();
        overridePendingTransition(0, 0);
    }

    public void onHirekClick_old(View view) {
        // A null view, as passed from the menu dialog when no matching view exists, always starts
        // the target.
        if (view == null || currentViewId != view.getId()) {
            Intent intent = new Intent(this, HirekActivity.class);
            // With CLEAR_TOP, if the target is already in the task, the activities above it are
            // cleared instead of a second copy being stacked on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            // This screen is not finished here, so RESULT_CLOSE only reaches the caller when it
            // finishes later.
            setResult(RESULT_CLOSE);
        }
    }

    public void onMusorokClick(View view) {
        if (view == null || currentViewId != view.getId()) {
            Intent intent = new Intent(this, MusorokActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            setResult(RESULT_CLOSE);
        }
    }

    public void onInfoClick(View view) {
        if (view == null || currentViewId != view.getId()) {
            Intent intent = new Intent(this, InformaciokActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);

            setResult(RESULT_CLOSE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The key still goes to super afterwards, so the default handling also runs.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showMenu(true);
        }
        return super.onKeyDown(keyCode, event);
    }

    protected void showMenu(boolean showStream) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // String ids serve both as labels and as dispatch keys: with showStream true, position 0
        // is menu_stream and 1 is menu_info; with false, position 0 is menu_info.
        int[] items = showStream
                ? new int[]{
                        R.string.menu_stream,
                        R.string.menu_info,
                    }
                : new int[]{
                        R.string.menu_info,
                    };

        CharSequence[] dialogItems = new CharSequence[items.length];

        for (int index = 0; index < items.length; index++) {
            dialogItems[index] = getString(items[index]);
        }

        builder.setItems(dialogItems, new DialogListener(items));

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private class DialogListener implements DialogInterface.OnClickListener {
        private int[] items;

        public DialogListener(int[] items) {
            this.items = items;
        }

        public void onClick(DialogInterface dialog, int which) {
            // The switch uses the string id rather than the position, so it stays correct when the
            // stream entry is left out.
            switch (items[which]) {
                case R.string.menu_stream:
                    onStreamClick(findViewById(R.id.rl_radio));
                    break;
                case R.string.menu_info:
                    onInfoClick(findViewById(R.id.rl_info));
                    break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so the error is logged instead of crashing onDestroy.
        try {
            unregisterReceiver(exitBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the link in another app. A link that no installed app can open does nothing.
     */
    protected void openLink(String url) {
        // Only ActivityNotFoundException is caught; any other exception from startActivity
        // propagates.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void onRenralorClick(View view) {
        // Every exception is swallowed, so a failed launch gives no feedback.
        try {
            startActivity(new Intent(
                    android.content.Intent.ACTION_VIEW,
                    Uri.parse("http://appmaker.example"))
            );
        } catch (Exception e) {
        }
    }

    /**
     * Finishes without setting a result, unlike onStreamClick.
     */
    public void onCloseClick(View view) {
        finish();
    }
}
