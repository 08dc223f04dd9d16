/*
 * Shows one row per hora name. The name is coloured by which planet string it equals, and below it
 * sits every detail value stored under that name, joined by newlines. Display choices come from
 * the shared preferences file. TIME_FORMAT 1 switches the times to a monospace font. The row whose
 * name equals CURRENT_HORA blinks, but only while FUTURE_DATE is 0.
 */
package net.welnotix.horacal.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.welnotix.horacal.R;

public class HoraPeriodListAdapter extends ArrayAdapter<String> {
    private int layoutResId;
    private SharedPreferences prefs;

    private Context context;
    private List<String> horaNames = null;
    /**
     * Each map pairs hora names with a detail string. A name may appear in several maps, which
     * gives several lines in its row.
     */
    private List<HashMap<String, String>> details = null;

    public HoraPeriodListAdapter(Context context, int layoutResId, ArrayList<String> horaNames, ArrayList<HashMap<String, String>> details) {
        super(context, layoutResId, horaNames);
        this.layoutResId = layoutResId;
        this.context = context;
        this.horaNames = horaNames;
        this.details = details;
        this.prefs = context.getSharedPreferences("net.welnotix.horacal.sharedPref", Context.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        HoraViewHolder holder;

        // Rows are recycled: the holder is built on first inflation, stored in the view's tag and
        // read back on later binds.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
            holder = new HoraViewHolder();
            holder.horaNameView = convertView.findViewById(R.id.horaList_horaName);
            holder.horaTimeView = convertView.findViewById(R.id.horaList_horaTime_1);
            convertView.setTag(holder);
        } else {
            holder = (HoraViewHolder) convertView.getTag();
        }

        // The background is set on every bind, so new and recycled rows look the same.
        convertView.setBackgroundColor(Color.DKGRAY);

        holder.horaNameView.setText(horaNames.get(position));
        holder.horaTimeView.setText(joinDetails(horaNames.get(position), position));

        if (prefs.getInt("TIME_FORMAT", 0) == 1) {
            holder.horaTimeView.setTypeface(Typeface.MONOSPACE);
        }

        // A name that equals none of the seven strings keeps the text colour its recycled view
        // last had.
        if (horaNames.get(position).equals(context.getString(R.string.txt_ravi_hora))) {
            holder.horaNameView.setTextColor(Color.rgb(184, 115, 51));
        } else if (horaNames.get(position).equals(context.getString(R.string.txt_chandhra_hora))) {
            holder.horaNameView.setTextColor(Color.rgb(205, 201, 201));
        } else if (horaNames.get(position).equals(context.getString(R.string.txt_kuja_hora))) {
            holder.horaNameView.setTextColor(Color.rgb(205, 38, 38));
        } else if (horaNames.get(position).equals(context.getString(R.string.txt_budha_hora))) {
            holder.horaNameView.setTextColor(Color.rgb(146, 208, 80));
        } else if (horaNames.get(position).equals(context.getString(R.string.txt_guru_hora))) {
            holder.horaNameView.setTextColor(Color.rgb(255, 193, 37));
        } else if (horaNames.get(position).equals(context.getString(R.string.txt_shukra_hora))) {
            holder.horaNameView.setTextColor(Color.rgb(255, 255, 0));
        } else if (horaNames.get(position).equals(context.getString(R.string.txt_shani_hora))) {
            holder.horaNameView.setTextColor(Color.rgb(13, 13, 13));
        }

        // The blink fades from invisible to fully visible over 800 ms and reverses without end.
        // Clearing the animation in the other branch stops a recycled view that blinked for an
        // earlier row.
        if (holder.horaNameView.getText().equals(prefs.getString("CURRENT_HORA", ""))
                && prefs.getInt("FUTURE_DATE", 0) == 0) {
            Animation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(800);
            animation.setStartOffset(20);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(Animation.INFINITE);
            holder.horaNameView.setAnimation(animation);
        } else {
            holder.horaNameView.setAnimation(null);
        }
        return convertView;
    }

    /**
     * Gathers the value for this row's name from every map that contains it, one per line, and
     * removes the trailing newline. For example, two maps holding "a" and "b" give "a\nb", and no
     * map holding it gives "".
     */
    private String joinDetails(String hora, int position) {
        StringBuilder sb = new StringBuilder();
        for (HashMap<String, String> map : details) {
            if ( map.containsKey(horaNames.get(position)) ) {
                sb.append(map.get(horaNames.get(position)));
                sb.append("\n");
            }
        }
        // Drops the last newline, and Math.max keeps the length at zero when nothing was appended.
        sb.setLength(Math.max(sb.length() - 1, 0));
        return sb.toString();
    }

    static class HoraViewHolder {
        TextView horaNameView;
        TextView horaTimeView;
    }
}
