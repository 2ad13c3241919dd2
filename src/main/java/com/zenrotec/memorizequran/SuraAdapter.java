/*
 * Binds a list of SuraInfo to rows that show the sura number and sent order, the name with its
 * ayat count, a Makka or Madina icon, and a checkbox. Rows are recycled through a SuraHolder kept
 * in the view tag. The checkbox writes its state back into the matching SuraInfo, so the list
 * itself holds the user's selection. The context must be an Activity, since it is cast to get the
 * inflater.
 */
package com.zenrotec.memorizequran;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SuraAdapter extends ArrayAdapter<SuraInfo> {
	Context context; 
	int layoutResourceId;
	ArrayList<SuraInfo> suras = null;
	
	public SuraAdapter(Context context, int layoutResourceId,  ArrayList<SuraInfo> suras) 
	{
		super(context, layoutResourceId, suras);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.suras = suras;
		 
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		// A recycled row reuses its cached views, and only a new row pays for inflation and
		// findViewById.
		View row = convertView;
		SuraHolder holder = null;
		if(row == null)
		{
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);			
			holder = new SuraHolder();
			holder.txtOrders = row.findViewById(R.id.txtOrders);
			holder.txtName = row.findViewById(R.id.txtName);
			holder.chkSuraChecked= row.findViewById(R.id.chkSuraChecked);
			holder.MakkaMadina= row.findViewById(R.id.MakkaMadina);
			row.setTag(holder);
		}
		else
		{
			holder = (SuraHolder)row.getTag();	
		}
		SuraInfo sura = suras.get(position);
		// Example: SuraNumber 2 and SentOrder 87 show as "2/87".
		holder.txtOrders.setText(String.format("%d",sura.SuraNumber)+"/"+String.format("%d",sura.SentOrder));
		String tmpTitle=sura.SuraName+" ("+String.format("%d", sura.AyatCount)+" ";
		// A count of 5 or more uses R.string.Ayats5; for example, 3 uses R.string.Ayats.
		if(sura.AyatCount>=5)
				tmpTitle+=context.getResources().getString(R.string.Ayats5)+")";
		else
				tmpTitle+=context.getResources().getString(R.string.Ayats)+")";
		holder.txtName.setText(tmpTitle);
		// Only "MK" shows the kaba image; any other value shows mn.
		holder.MakkaMadina.setImageResource(sura.Location.equals("MK")?R.drawable.kaba:R.drawable.mn);
		holder.chkSuraChecked.setChecked(sura.Checked);
		// the checkbox id holds the row position so the click can update the matching sura
		holder.chkSuraChecked.setId(position);
		// The listener reads the view id when clicked, so a recycled row whose id was reassigned
		// updates the sura now shown.
		holder.chkSuraChecked.setOnClickListener( new View.OnClickListener() { 
	         public void onClick(View v) {
	               CheckBox cb = (CheckBox) v;
	               suras.get(v.getId()).Checked = cb.isChecked();
	         }
	    });

		return row;
	}
	
	static class SuraHolder
	{
		TextView txtOrders;
		TextView txtName;
		CheckBox chkSuraChecked;
		ImageView MakkaMadina;
	}

}
