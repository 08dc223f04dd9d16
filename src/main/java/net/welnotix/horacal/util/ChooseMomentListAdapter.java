/*
 * Backs a list with one row per moment name, each holding the name and a day toggle and a night
 * toggle whose states are kept as 0/1 ints in the shared preferences file. getView binds a row in
 * three steps. It tags each toggle with the row's name plus a day or night suffix, then sets the
 * colour and checked state of the first three rows from stored values. Last, it attaches one
 * listener that writes 1 or 0 under the tapped toggle's tag through PrefsStore. Reads and writes
 * meet on the same key only when the name at a position matches the string used for that
 * position's reads.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.welnotix.horacal.R;

public class ChooseMomentListAdapter extends ArrayAdapter<String> {
    private int layoutResId;
    private SharedPreferences prefs;
    /**
     * PrefsStore keeps whichever SharedPreferences it was first given, so its writes reach the
     * file opened here only if it was first created with that file.
     */
    private PrefsStore prefsStore;

    private Context context;
    private String[] moments = null;

    public ChooseMomentListAdapter(Context context, int layoutResId, String[] moments) {
        super(context, layoutResId, moments);
        this.layoutResId = layoutResId;
        this.context = context;
        this.moments = moments;
        this.prefs = context.getSharedPreferences("net.welnotix.horacal.sharedPref", Context.MODE_PRIVATE);
        this.prefsStore = PrefsStore.getInstance(prefs);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        // Rows are recycled: the holder built on first inflation is kept in the view's tag and
        // fetched again, so findViewById runs once per row view.
        MomentViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
            holder = new MomentViewHolder();
            holder.nameView = convertView.findViewById(R.id.momentList_moment);
            holder.dayToggle  = convertView.findViewById(R.id.momentList_toggleButtonDay);
            holder.nightToggle  = convertView.findViewById(R.id.momentList_toggleButtonNight);
            convertView.setTag(holder);
        } else {
            holder = (MomentViewHolder) convertView.getTag();
        }

        String moment = moments[position];
        holder.nameView.setText(moment);
        // Each toggle's tag is its storage key, for example the name at position 0 followed by the
        // day suffix. The tag is set before the checked state below, so a listener left on a
        // recycled row writes under this row's key.
        holder.dayToggle.setTag(moment + context.getString(R.string.pref_moments_day));
        holder.nightToggle.setTag(moment + context.getString(R.string.pref_moments_night));

        // Only positions 0 to 2 are styled and restored, in the order Rahu, Gulika, Yamagandam.
        // Any later row keeps the colour and checked state its recycled view last had.
        switch (position) {
            case 0:
                holder.nameView.setTextColor(Color.rgb(209, 0, 0));
                // A stored 1 checks the toggle, and a stored 0 or a missing key unchecks it. Any
                // other value leaves the toggle as the recycled view had it.
                if (prefs.getInt(context.getString(R.string.pref_moments_rahu) + context.getString(R.string.pref_moments_day), 0) == 1) {
                    holder.dayToggle.setChecked(true);
                } else {
                    if (prefs.getInt(context.getString(R.string.pref_moments_rahu) + context.getString(R.string.pref_moments_day), 0) == 0) {
                        holder.dayToggle.setChecked(false);
                    }
                }

                if (prefs.getInt(context.getString(R.string.pref_moments_rahu) + context.getString(R.string.pref_moments_night), 0) == 1) {
                    holder.nightToggle.setChecked(true);
                } else {
                    if (prefs.getInt(context.getString(R.string.pref_moments_rahu) + context.getString(R.string.pref_moments_night), 0) == 0) {
                        holder.nightToggle.setChecked(false);
                    }
                }
                break;
            case 1:
                holder.nameView.setTextColor(Color.rgb(0, 167, 209));
                if (prefs.getInt(context.getString(R.string.pref_moments_gulika) + context.getString(R.string.pref_moments_day), 0) == 1) {
                    holder.dayToggle.setChecked(true);
                } else {
                    if (prefs.getInt(context.getString(R.string.pref_moments_gulika) + context.getString(R.string.pref_moments_day), 0) == 0) {
                        holder.dayToggle.setChecked(false);
                    }
                }

                if (prefs.getInt(context.getString(R.string.pref_moments_gulika) + context.getString(R.string.pref_moments_night), 0) == 1) {
                    holder.nightToggle.setChecked(true);
                } else {
                    if (prefs.getInt(context.getString(R.string.pref_moments_gulika) + context.getString(R.string.pref_moments_night), 0) == 0) {
                        holder.nightToggle.setChecked(false);
                    }
                }
                break;
            case 2:
                holder.nameView.setTextColor(Color.rgb(142, 0, 209));
                if (prefs.getInt(context.getString(R.string.pref_moments_yamagandam) + context.getString(R.string.pref_moments_day), 0) == 1) {
                    holder.dayToggle.setChecked(true);
                } else {
                    if (prefs.getInt(context.getString(R.string.pref_moments_yamagandam) + context.getString(R.string.pref_moments_day), 0) == 0) {
                        holder.dayToggle.setChecked(false);
                    }
                }

                if (prefs.getInt(context.getString(R.string.pref_moments_yamagandam) + context.getString(R.string.pref_moments_night), 0) == 1) {
                    holder.nightToggle.setChecked(true);
                } else {
                    if (prefs.getInt(context.getString(R.string.pref_moments_yamagandam) + context.getString(R.string.pref_moments_night), 0) == 0) {
                        holder.nightToggle.setChecked(false);
                    }
                }
                break;
        }

        // The listener reads its key from the button's tag rather than from the row, so one
        // instance serves both toggles. It is attached after the restores above, so it does not
        // fire for them.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    prefsStore.putInt(compoundButton.getTag().toString(), 1);
                } else if (! b) {
                    prefsStore.putInt(compoundButton.getTag().toString(), 0);
                }
            }
        };

        holder.dayToggle.setOnCheckedChangeListener(listener);
        holder.nightToggle.setOnCheckedChangeListener(listener);

        return convertView;
    }

    static class MomentViewHolder {
        TextView nameView;
        ToggleButton dayToggle;
        ToggleButton nightToggle;
    }
}
