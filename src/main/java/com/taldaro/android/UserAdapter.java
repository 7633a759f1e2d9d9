/*
 * Turns a list of Long timestamps in seconds into rows that show a 1-based position and a short
 * local time, coloured by which third of the list the row falls in. getView reuses recycled rows
 * through a ViewHolder kept in the row tag, and addAll adds items one at a time below API 11.
 */
package com.taldaro.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Collection;
import java.util.List;

public class UserAdapter extends ArrayAdapter<Long> {
	
	static class ViewHolder {

	    public TextView time;
	    public TextView order;
	  }

	  Context context;
	  int resource;
	  Typeface tf;

	  public UserAdapter(Context context, int resource, List<Long> objects, Typeface tf) {
	    super(context, resource, objects);
	    this.resource = resource;
	    this.context = context;
	    this.tf = tf;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {

	    View rowView = convertView;

	    Long time = getItem(position);

	    // reuse views
	    if (rowView == null) {
	      // Only a new row is inflated and searched for its child views; a recycled convertView
	      // already carries its holder in its tag.
	      rowView = LayoutInflater.from(context).inflate(resource, null);

	      // configure view holder

	      ViewHolder holder = new ViewHolder();
	      holder.time = (TextView) rowView.findViewById(R.id.user_arrival);
	      holder.time.setTypeface(tf, Typeface.BOLD);
	      
	      holder.order = (TextView) rowView.findViewById(R.id.user_order);
	      holder.order.setTypeface(tf, Typeface.BOLD);
  
	      rowView.setTag(holder);
	    }

	    ViewHolder viewHolder = (ViewHolder) rowView.getTag();
	    viewHolder.order.setText("#"+(position+1));
	    // The values are seconds, so multiplying by 1000 gives the milliseconds that format
	    // expects; e.g. 3600 becomes 3600000.
	    viewHolder.time.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(time*1000));
	    
	    int myColor;
	    // Integer division: with 10 rows third is 3, so positions 0-3 get colour 1, 4-6 colour 2
	    // and 7-9 colour 3. With fewer than 3 rows third is 0, so position 0 gets colour 1 and any
	    // later position gets colour 3.
	    int third = getCount()/3;
	    
	    if (position > (third*2))
	    	myColor = R.color.number_color_3;
	    else if (position > third)
	    	myColor = R.color.number_color_2;
	    else
	    	myColor = R.color.number_color_1;
	    	
	    viewHolder.time.setTextColor(context.getResources().getColor(myColor));

	    return rowView;
	  }

	@Override
	@SuppressLint("NewApi")
	@SuppressWarnings("unchecked")
	public void addAll(Collection collection) {
	    // ArrayAdapter.addAll exists only from API 11. Older versions add each element cast to
	    // Long, so a non-Long element throws ClassCastException.
	    if (Build.VERSION.SDK_INT >= 11) {
	    	super.addAll(collection);
	    } else {
	        for (Object item : collection) {
	            add((Long)item);
	        }
	    }
	}

}
