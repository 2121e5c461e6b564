/*
 * Lists the liked items stored as a JSON array under the "liked" key of the package-named shared
 * preferences, newest first. onCreate reads an optional "zenekeres" extra, sets up the list and
 * adapter, then loads the items and either shows them or shows an empty-list dialog. Tapping a row
 * opens a dialog to share the item, request it in ZenekeresActivity, or unlike it. Unliking asks
 * for confirmation, removes the item from the stored array and reloads the list. Back and the
 * close buttons leave through onStreamClick.
 */
package org.renralor.android.mixradio.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import org.renralor.android.mixradio.R;

public class KedveltActivity extends TabbedActivityBase {
    private View root;
    private ListView listView;
    private ProgressBar progressBar;
    private ListaAdapter adapter;
    /**
     * Items parsed from preferences in reverse stored order; null when parsing yields nothing.
     */
    private ArrayList<String> zenek = null;
    private String kertZene = null;
    /**
     * Taken from the "zenekeres" extra, 0 when absent, and passed on unchanged to
     * ZenekeresActivity.
     */
    private int zenekeres = 0;
    SharedPreferences prefs;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always leaves this screen; there is no history to step through first.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            vissza();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContent(R.layout.kedvelt);
        setCurrent(R.id.rl_kedvelt);
        setHeaderContent(true);
        setHeaderCloseText(R.string.tv_stream);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (extras.containsKey("zenekeres")){
                zenekeres = extras.getInt("zenekeres", 0);
            }
        }

        root = findViewById(R.id.rl_kedvelt);
        root.setBackgroundColor(Color.TRANSPARENT);

        listView = findViewById(R.id.listView);
        listView.setBackgroundResource(R.drawable.background);

        // The cast requires the ListView's parent to be a LinearLayout, or a ClassCastException is
        // thrown.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) listView.getLayoutParams();
        layoutParams.setMargins(0, 0, 0, 0);
        listView.setLayoutParams(layoutParams);

        progressBar = findViewById(R.id.progressBar);

        prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        adapter = new ListaAdapter();
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(listItemClicked);

        // Loading must come first because fillAdatok reads zenek to decide between the list and
        // the empty-list dialog.
        loadAdatok();
        fillAdatok();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        overridePendingTransition(R.anim.slide_in_up, R.anim.fade_out);
    }

    @Override
    protected void onPause() {
        super.onPause();
        overridePendingTransition(R.anim.fade, R.anim.slide_out_down);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void loadAdatok() {
        zenek = new ArrayList<>();

        Gson gson = new Gson();
        String json = prefs.getString("liked", "");
        // With the raw ArrayList type, each element has whatever type Gson parses it to; a JSON
        // array of strings gives strings. fromJson can return null, which is why zenek is checked
        // below.
        zenek = gson.fromJson(json, ArrayList.class);

        // Reversing puts the most recently appended item first: a stored ["a","b","c"] is shown as
        // c, b, a.
        if (zenek != null)
            Collections.reverse(zenek);
    }

    private void fillAdatok() {
        // The adapter reads zenek on every call, so invalidating it makes the list redraw from the
        // newly loaded data.
        adapter.notifyDataSetInvalidated();

        // An empty or missing list hides the ListView and shows a dialog whose only button leaves
        // the screen.
        if ((zenek == null || zenek.size() == 0 || zenek.isEmpty())) {
            listView.setVisibility(View.GONE);
            uresPopup();
        } else
            listView.setVisibility(View.VISIBLE);
    }

    /**
     * Works on a fresh read of the stored array rather than on zenek, so it is not affected by the
     * reversed display order. Nothing is written if the item is not found.
     */
    public void nemkedvel(String zene) {
        ArrayList<String> querys = new ArrayList<>();

        boolean setTxt = false;
        Gson gson = new Gson();
        String json = prefs.getString("liked", "");
        querys = gson.fromJson(json, ArrayList.class);

        if (querys != null) {
            for (String query : querys) {
                if (zene.equals(query)) {
                    setTxt = true;
                    break;
                }
            }
        } else {
            querys = new ArrayList<>();
        }

        if (setTxt) {
            // remove(Object) drops only the first equal entry, so a duplicate item needs one call
            // per copy.
            querys.remove(zene);
            // commit writes synchronously, so the loadAdatok call below reads the updated value.
            prefs.edit().putString("liked", new Gson().toJson(querys)).commit();

            loadAdatok();
            fillAdatok();
        }
    }

    public void megosztas(String zene) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, zene);
        intent.setType("text/plain");
        // Offers a chooser with no title for sharing the item as plain text.
        startActivity(Intent.createChooser(intent, null));
    }

    private void showPopup(String title, String zene) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // Not cancelable, so it can be closed only with Vissza or by picking an item.
        dialog.setCancelable(false);
        dialog.setTitle(zene);
        dialog.setNegativeButton("Vissza", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        dialog.setItems(new CharSequence[]{"Megosztás", "Zenekérés", "Mégsem kedvelem"},

                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positions follow the item array: 0 shares, 1 opens ZenekeresActivity
                        // with zenekeres and the chosen item as "kertzene", 2 asks to confirm the
                        // unlike.
                        switch (which) {
                            case 0: megosztas(zene); break;
                            case 1:
                                Intent intent = new Intent(KedveltActivity.this, ZenekeresActivity.class);
                                intent.putExtra("zenekeres", zenekeres);
                                intent.putExtra("kertzene", zene);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                // This screen stays open; RESULT_CLOSE only takes effect when it
                                // finishes.
                                setResult(RESULT_CLOSE);
                                break;
                            case 2: torlesErosit(zene); break;
                        }
                    }
                });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    private void torlesErosit(String zene) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setTitle("Biztos nem kedveled?");
        dialog.setMessage(zene);

        dialog.setPositiveButton("Biztos", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                nemkedvel(zene);
            }
        });

        dialog.setNegativeButton("Mégsem", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancelling goes back to the action dialog for the same item instead of just
                // closing.
                showPopup("", zene);
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    private void uresPopup() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setCancelable(false);
        dialog.setTitle("");
        dialog.setMessage("Ha kedvelsz zenéket, azok ezen a listán fognak megjelenni.");

        dialog.setPositiveButton("Vissza", new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                vissza();
            }
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }

    private class ListaAdapter extends BaseAdapter {
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            // Returns 0 while zenek is null, so the list can be attached before any data is
            // loaded.
            return zenek != null && !zenek.isEmpty() ? zenek.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call.
            View view = layoutInflater.inflate(R.layout.kedvelt_item, null);

            String zene = zenek.get(position);
            if (zene != null) {
                TextView textView = view.findViewById(R.id.tv_leiras);
                // The stored text is rendered as HTML in legacy mode; the raw string is kept as
                // the row's tag.
                textView.setText(HtmlCompat.fromHtml(zene, HtmlCompat.FROM_HTML_MODE_LEGACY));
                view.setTag(zene);
            }

            return view;
        }

    }

    private AdapterView.OnItemClickListener listItemClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Rows are built in zenek order, so the position indexes the same reversed list.
            String zene = zenek.get(position);
            showPopup("", zene);
        }
    };

    public static int getResourceId(Context context, String name, String defType) {
        // Returns 0 when the package has no matching resource.
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }

    private void vissza() {
        super.onStreamClick(null);
    }

    public void onVisszaClick(View view) {
        // Leaves the same way Back does.
        vissza();
    }
}
