/*
 * Fills a list with one row per moment name, pairing each name with the times found for it in a
 * list of maps. Every map holding the row's name adds one line of times under it. Name colors come
 * from comparing the name against string resources, and the time font and the current-period color
 * come from the shared preferences file.
 */
package net.welnotix.horacal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.welnotix.horacal.R;

public class MomentListAdapter extends ArrayAdapter<String> {

    private Context context;
    private SharedPreferences prefs;
    private int layoutResId;
    private List<String> items = null;
    /**
     * Not indexed by position: joinDetails scans every map for the row's name.
     */
    private List<HashMap<String, String>> details;

    public MomentListAdapter(Context context, int layoutResourceId, ArrayList<String> data, ArrayList<HashMap<String, String>> dateTime) {
        super(context, layoutResourceId, data);
        this.layoutResId = layoutResourceId;
        this.context = context;
        this.items = data;
        this.details = dateTime;
        prefs = context.getSharedPreferences("net.welnotix.horacal.sharedPref", Context.MODE_PRIVATE);
    }

    /**
     * Appends, in list order, the value from each map that holds the row's name, one per line,
     * then drops the final newline. For maps {A=6:00-7:30}, {B=9:00}, {A=18:00-19:30}, row A
     * yields "6:00-7:30\n18:00-19:30". At least one map must match, or setLength gets -1 and
     * throws.
     */
    private String joinDetails(String moment, int position) {
        StringBuilder sb = new StringBuilder();
        for (HashMap<String, String> val : details) {
            if (val.containsKey(items.get(position))) {
                sb.append(val.get(items.get(position)));
                sb.append("\n");
            }
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        MomentViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(layoutResId, parent, false);
            holder = new MomentViewHolder();
            holder.nameView = view.findViewById(R.id.momentList_momentName);
            holder.timeView = view.findViewById(R.id.momentList_momentTime);
            view.setTag(holder);
        } else {
            holder = (MomentViewHolder)view.getTag();
        }
        view.setBackgroundColor(Color.WHITE);
        holder.nameView.setText(items.get(position));
        holder.timeView.setText(joinDetails(items.get(position), position));
        holder.timeView.setTextColor(Color.parseColor("#0db0c8"));

        // TIME_FORMAT 1 selects a monospace time font; the current-period row below switches back
        // to the default font.
        if (prefs.getInt("TIME_FORMAT", 0) == 1) {
            holder.timeView.setTypeface(Typeface.MONOSPACE);
        }

        // Exact matches are tested first; the current-period row is matched by prefix, so its name
        // may carry text after that string. Its color comes from the stored CURRENT_HORA_COLOR,
        // which Color.parseColor must accept.
        if (items.get(position).equals(context.getString(R.string.pref_moments_rahu))) {
            holder.nameView.setTextColor(Color.rgb(209, 0, 0));
        } else if (items.get(position).equals(context.getString(R.string.pref_moments_gulika))) {
            holder.nameView.setTextColor(Color.rgb(0, 198, 248));
        } else if (items.get(position).equals(context.getString(R.string.pref_moments_yamagandam))) {
            holder.nameView.setTextColor(Color.rgb(142, 0, 209));
        } else if (items.get(position).startsWith(context.getString(R.string.current_planetary_period))) {
            holder.nameView.setTextColor(Color.parseColor(prefs.getString("CURRENT_HORA_COLOR", "#0db0c8")));
            if (prefs.getInt("TIME_FORMAT", 0) == 1) {
                holder.timeView.setTypeface(Typeface.DEFAULT);
            }
        }

        return view;
    }

    static class MomentViewHolder {
        TextView nameView;
        TextView timeView;
    }

}
