/*
 * Vertical list view that builds one row per Channel from the channel_list_item layout inside a
 * rounded-corner container. Each row shows the name, description and bitrate, plus an icon fetched
 * through ImageLoader. Rows carry the channel name as their tag and handle touches themselves. A
 * row is highlighted on press and cleared on cancel or release, and on release it is passed to the
 * registered click listener.
 */
package com.obmero.prirono.jcb.custom;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.commons.asyncimage.ImageLoader;
import com.obmero.prirono.jcb.R;
import com.obmero.prirono.jcb.holder.Channel;

import java.util.ArrayList;

public class RoundedList extends LinearLayout implements View.OnTouchListener{
	
    public interface OnItemClickListener{
    	   public void onItemClick(View v);
    }
	
	private static final String TAG = "octoplayer";
	private LinearLayout contentView;
	private Context context;
	private ImageLoader imageLoader;
	private OnItemClickListener itemClickListener;
	
	public RoundedList(Context mContext) {
		super(mContext);
		setOrientation(VERTICAL);

		context = mContext;
		imageLoader = new ImageLoader(mContext);

		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(lp);
	}
	
	public void setTitle(String title){
		TextView titleView = (TextView) LayoutInflater.from(context).inflate( R.layout.channel_list_title, null);
		titleView.setText(title);
		// Inserted at index 0 so the title sits above any content added by setItems, whichever is
		// called first; each call adds another title.
		addView(titleView, 0);
	}
	
	public void setOnItemClickListener(OnItemClickListener listener){
		itemClickListener = listener; 
	}
	
	public void setItems(ArrayList<Channel> items){
		// Each call appends a new rounded container rather than replacing the previous one, so
		// calling it twice shows both lists.
		contentView = new LinearLayout(context);
		contentView.setBackgroundResource(R.drawable.rounded_corners);
		contentView.setOrientation(VERTICAL);
		addView(contentView);
		
		LayoutInflater mInflater = LayoutInflater.from(context);
		
		boolean firstLine = true;
		
		for (Channel item : items){
			//separator line between rows
			if (!firstLine){
				LinearLayout.LayoutParams lpLine = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 2);
				View line = new View(context);
				line.setBackgroundColor(Color.BLACK);
				line.setLayoutParams(lpLine);
				contentView.addView(line);
			}
			else
				firstLine = false;
				
			RelativeLayout relativeLayout = (RelativeLayout) mInflater.inflate( R.layout.channel_list_item, null);
			relativeLayout.setOnTouchListener(this);
			// Listeners receive the row view, and this tag is the only channel data stored on it,
			// so channels sharing a name can't be told apart by tag.
			relativeLayout.setTag(item.getName());	
			
			TextView nameView = (TextView)relativeLayout.findViewById(R.id.channel_list_name);
			TextView descView = (TextView) relativeLayout.findViewById(R.id.channel_list_desc);
			TextView bitrateView = (TextView) relativeLayout.findViewById(R.id.channel_list_bitrate);
			ImageView imageView = (ImageView)relativeLayout.findViewById(R.id.channel_list_image);
			
			nameView.setText(item.getName());
			descView.setText(item.getDescription());
			bitrateView.setText(item.getBitrate());
			imageLoader.DisplayImage(item.getIcon(), imageView);
			
			contentView.addView(relativeLayout);
		}
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
	        v.setBackgroundColor(context.getResources().getColor(R.color.row_highlight));
	    else if (event.getAction() == MotionEvent.ACTION_CANCEL)
	    	v.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
		else if (event.getAction() == MotionEvent.ACTION_UP){
	    	v.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
	    	if (itemClickListener != null)
	    		itemClickListener.onItemClick(v);
	    }
		// Consuming every event keeps the gesture coming to this row through ACTION_UP.
		// ACTION_MOVE is ignored, so releasing after dragging off the row still fires the listener
		// unless the parent cancels the gesture.
		return true;
	}
}
