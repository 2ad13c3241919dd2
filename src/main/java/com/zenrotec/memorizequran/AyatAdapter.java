/*
 * Binds a list of AyatInfo entries to list rows. Each row shows the ayat and page numbers, a
 * checkbox and, when the DisplayAyats preference allows, the ayat text in an asset font at a
 * chosen size. Rows are reused through a holder stored in the view's tag. The entry marked Playing
 * is drawn in cyan. Ticking a checkbox updates that entry's Checked flag and saves a
 * comma-separated list of every checked ayat number under "SelectedAyats" in default shared
 * preferences.
 */
package com.zenrotec.memorizequran;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

//
//  AyatAdapter
//
public class AyatAdapter extends ArrayAdapter<AyatInfo> {
    Context context;
    int layoutResourceId;
    /**
     * This is the same list handed to super. The checkbox listener changes its entries by index
     * and reads all of them, so its order must match the row positions.
     */
    ArrayList<AyatInfo> ayats = null;

    public AyatAdapter(Context context, int layoutResourceId, ArrayList<AyatInfo> ayats) {
        super(context, layoutResourceId, ayats);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.ayats = ayats;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        AyatHolder holder = null;

        // The display preference is read again on every bind. The inflater below casts the
        // context to Activity, so the adapter must be built with an Activity.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean displayAyats = true;
        // If the stored value has another type, getBoolean throws; the empty catch then keeps the
        // default of true.
        try {
            displayAyats = prefs.getBoolean("DisplayAyats", true);
        } catch (Exception e) {
        }

        // Only a freshly inflated row looks up its child views and gets a holder; a recycled
        // convertView already carries its holder in the tag.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new AyatHolder();
            holder.txtAyatNo = row.findViewById(R.id.txtAyatNo);
            holder.txtPageNo = row.findViewById(R.id.txtPageNo);
            holder.chkChecked = row.findViewById(R.id.chkChecked);
            holder.txtAyatBody = row.findViewById(R.id.txtAyatBody);
            holder.llSeparator = row.findViewById(R.id.llSeparator);
            row.setTag(holder);

            holder.txtAyatNo.setOnClickListener(chkListener);
            holder.txtPageNo.setOnClickListener(chkListener);
        } else {
            holder = (AyatHolder) row.getTag();
        }

        // The position indexes ayats directly. For example, AyatNumber 5 is shown as the AyatNo
        // string, a space and "5".
        AyatInfo ayat = ayats.get(position);
        holder.txtAyatNo.setText(context.getResources().getString(R.string.AyatNo) + " " + String.format("%d", ayat.AyatNumber));
        holder.txtPageNo.setText( context.getResources().getString(R.string.PageNo) + " " + String.format("%d", ayat.PageNumber));
        if (displayAyats) {
            String fontName = prefs.getString("quran_font", "Emine.ttf");
            String fontSize = prefs.getString("quran_font_size", "1X");
            // The typeface is loaded from the assets on every bind, using the file named by
            // quran_font (default "Emine.ttf").
            Typeface tf = Typeface.createFromAsset(context.getAssets(), fontName);
            holder.txtAyatBody.setTypeface(tf);
            holder.txtAyatBody.setText(ayat.Text);

            // The labels 1X, 1.5X and 2X map to 20, 30 and 40 sp, compared without regard to case.
            // Any other label leaves the size the view already has.
            if (fontSize.compareToIgnoreCase("1X") == 0) {
                holder.txtAyatBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            } else if (fontSize.compareToIgnoreCase("1.5X") == 0) {
                holder.txtAyatBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f);
            } else if (fontSize.compareToIgnoreCase("2X") == 0) {
                holder.txtAyatBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40f);
            }
            holder.txtAyatBody.setGravity(Gravity.RIGHT);

            // setTextDirection and setTextAlignment exist only from API 17, so older devices rely
            // on the right gravity alone.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                holder.txtAyatBody.setTextDirection(TextView.TEXT_DIRECTION_RTL);
                holder.txtAyatBody.setTextAlignment(TextView.TEXT_ALIGNMENT_VIEW_END);
            }
        }
        else{
            holder.txtAyatBody.setVisibility(View.GONE);
            holder.llSeparator.setVisibility(View.GONE);
        }

        holder.chkChecked.setChecked(ayat.Checked);
        // The checkbox's view id is replaced by the row position so the click listener can find
        // its entry with v.getId(). The holder keeps the reference, so lookup by resource id is no
        // longer needed.
        holder.chkChecked.setId(position);

        // The playing entry uses cyan for the texts and the separator. Other entries use white
        // text and a light grey separator.
        if (ayat.Playing){
            holder.txtAyatNo.setTextColor(Color.parseColor("#00FFFF"));
            holder.txtPageNo.setTextColor(Color.parseColor("#00FFFF"));
            if (displayAyats) {
                holder.txtAyatBody.setTextColor(Color.parseColor("#00FFFF"));
            }
            if (displayAyats) {
                holder.llSeparator.setBackgroundColor(Color.parseColor("#00FFFF"));
            }
        }
        else{
            holder.txtAyatNo.setTextColor(Color.parseColor("#FFFFFF"));
            holder.txtPageNo.setTextColor(Color.parseColor("#FFFFFF"));
            if (displayAyats) {
                holder.txtAyatBody.setTextColor(Color.parseColor("#FFFFFF"));
            }
            if (displayAyats) {
                holder.llSeparator.setBackgroundColor(Color.parseColor("#DEDEDE"));
            }
        }

        // A new listener is set on each bind and replaces the one from the row's previous
        // position.
        holder.chkChecked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox chkChecked = (CheckBox) v;
                // The selection string is rebuilt from every entry in list order, not just the one
                // clicked. With ayats 2 and 7 checked it becomes "2,7"; with none checked it is
                // "".
                ayats.get(v.getId()).Checked = chkChecked.isChecked();
                String SelectedAyats = "";
                for(int i = 0; i < ayats.size(); i++){
                    if (ayats.get(i).Checked){
                        SelectedAyats += String.format("%d", ayats.get(i).AyatNumber) + ",";
                    }
                }
                // Drops the comma left after the last number.
                if (SelectedAyats.endsWith(",")){
                    SelectedAyats = SelectedAyats.substring(0, SelectedAyats.length() - 1);
                }
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                editor.putString("SelectedAyats", SelectedAyats);
                // commit writes synchronously on the UI thread.
                editor.commit();
            }
        });

        return row;
    }

    public View.OnClickListener chkListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Caches the child views looked up once per inflated row, so rebinding avoids repeated
     * findViewById calls.
     */
    static class AyatHolder {
        TextView txtAyatBody;
        TextView txtAyatNo;
        TextView txtPageNo;
        TextView txtAyatNrArabic;
        CheckBox chkChecked;
        LinearLayout llSeparator;
    }
}
