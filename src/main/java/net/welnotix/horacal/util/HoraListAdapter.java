/*
 * Fills a list with one row per array string, each row showing the text and a toggle. Positions 0
 * to 6 pick a fixed text color and a string resource used as the preference key for the toggle's
 * saved state. Flipping a toggle stores 1 or 0 through PrefsStore under the row's text, which is
 * kept as the button's tag. Row views are reused through a ViewHolder tag, so each call sets the
 * row's text, tag and listener again.
 */
package net.welnotix.horacal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import net.welnotix.horacal.R;

public class HoraListAdapter extends ArrayAdapter<String> {

    private Context context;
    private SharedPreferences prefs;
    private PrefsStore store;
    private int layoutResId;
    /**
     * The same array given to the superclass, kept so getView can index it by position.
     */
    private String items[] = null;

    public HoraListAdapter(Context context, int layoutResourceId, String[] data) {
        super(context, layoutResourceId, data);
        this.layoutResId = layoutResourceId;
        this.context = context;
        this.items = data;
        // LocationService and MomentListAdapter open the same file name, so all three see the
        // same values.
        prefs = context.getSharedPreferences("net.welnotix.horacal.sharedPref", Context.MODE_PRIVATE);
        // Saved states are read through prefs directly, while toggle changes are written through
        // store.
        store = PrefsStore.getInstance(prefs);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(layoutResId, parent, false);
            holder = new ViewHolder();
            holder.horaText = view.findViewById(R.id.horaList_hora);
            holder.toggle = view.findViewById(R.id.horaList_toggleButton);
            view.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
        }
        view.setBackgroundColor(Color.DKGRAY);
        String item = items[position];
        int checkedState;
        holder.horaText.setText(item);
        // The tag is set before setChecked below: a reused view still carries the listener from
        // its earlier row, and setChecked fires it when the state changes, so that listener must
        // already see this row's key.
        holder.toggle.setTag(item);

        // Any position past 6 matches no case and leaves the reused view's color and check state
        // as they were. A saved 1 checks the toggle, 0 unchecks it, any other number leaves it
        // alone, and a missing key reads as 0.
        switch (position) {
            case 0:
                holder.horaText.setTextColor(Color.rgb(184, 115, 51));
                // The read key is this string resource, while the listener writes under the row
                // text; the two match only when items[0] equals that resource string. The same
                // holds for every case below.
                checkedState = prefs.getInt(context.getString(R.string.txt_ravi_hora), 0);
                if (checkedState == 1) {
                    holder.toggle.setChecked(true);
                } else if (checkedState == 0) {
                    holder.toggle.setChecked(false);
                }
                break;
            case 1:
                holder.horaText.setTextColor(Color.rgb(205, 201, 201));
                checkedState = prefs.getInt(context.getString(R.string.txt_chandhra_hora), 0);
                if (checkedState == 1) {
                    holder.toggle.setChecked(true);
                } else if (checkedState == 0) {
                    holder.toggle.setChecked(false);
                }
                break;
            case 2:
                holder.horaText.setTextColor(Color.rgb(205, 38, 38));
                checkedState = prefs.getInt(context.getString(R.string.txt_kuja_hora), 0);
                if (checkedState == 1) {
                    holder.toggle.setChecked(true);
                } else if (checkedState == 0) {
                    holder.toggle.setChecked(false);
                }
                break;
            case 3:
                holder.horaText.setTextColor(Color.rgb(146, 208, 80));
                checkedState = prefs.getInt(context.getString(R.string.txt_budha_hora), 0);
                if (checkedState == 1) {
                    holder.toggle.setChecked(true);
                } else if (checkedState == 0) {
                    holder.toggle.setChecked(false);
                }
                break;
            case 4:
                holder.horaText.setTextColor(Color.rgb(255, 193, 37));
                checkedState = prefs.getInt(context.getString(R.string.txt_guru_hora), 0);
                if (checkedState == 1) {
                    holder.toggle.setChecked(true);
                } else if (checkedState == 0) {
                    holder.toggle.setChecked(false);
                }
                break;
            case 5:
                holder.horaText.setTextColor(Color.rgb(255, 255, 0));
                checkedState = prefs.getInt(context.getString(R.string.txt_shukra_hora), 0);
                if (checkedState == 1) {
                    holder.toggle.setChecked(true);
                } else if (checkedState == 0) {
                    holder.toggle.setChecked(false);
                }
                break;
            case 6:
                holder.horaText.setTextColor(Color.rgb(13, 13, 13));
                checkedState = prefs.getInt(context.getString(R.string.txt_shani_hora), 0);
                if (checkedState == 1) {
                    holder.toggle.setChecked(true);
                } else if (checkedState == 0) {
                    holder.toggle.setChecked(false);
                }
                break;
        }

        // A new listener per call replaces any the reused button had; the key comes from the
        // button's tag at the moment of the change, not from position.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    store.putInt(buttonView.getTag().toString(), 1);
                } else if (!isChecked) {
                    store.putInt(buttonView.getTag().toString(), 0);
                }
            }
        };

        holder.toggle.setOnCheckedChangeListener(listener);
        return view;
    }

    /**
     * Caches the row's two child views in the row's tag so findViewById runs only when a row is
     * first inflated.
     */
    static class ViewHolder {
        TextView horaText;
        ToggleButton toggle;
    }

}
