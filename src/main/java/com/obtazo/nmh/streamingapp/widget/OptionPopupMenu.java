/*
 * Shows a list of text options in a popup anchored to a view and reports the tapped index to a
 * registered listener. The constructor inflates the layout and binds the inner adapter to the
 * shared string list. changeData appends strings, puts the longest one into the txtLongerName text
 * view and refreshes the rows. The row at currentPosition is drawn in the primary color and the
 * others in the body-text color, so setCheckedPosition shows only on the next redraw.
 */
package com.obtazo.nmh.streamingapp.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtazo.nmh.streamingapp.R;

import java.util.ArrayList;
import java.util.List;

public class OptionPopupMenu extends PopupWindow {

	private Context mContext;
	
	private List<String> list = new ArrayList<String>();
	
	private OnPopupWindowClickListener listener;
	
	private DeviceMenuAdapter adapter;
	
	
	private String longerName = "";
	private int currentPosition = 0;
	
	public OptionPopupMenu(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	public void setCheckedPosition(int position) {
		currentPosition = position;
	}
	
	TextView txtItem;
	/**
	 * Row height in dp, scaled to pixels in showMenu.
	 */
	private int menuItemHeight = 47;
	/**
	 * Gap subtracted in showMenu as raw pixels, without density scaling.
	 */
	private int TopMargin = 6;
	
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popmenu_playlist_list, null);
		setContentView(view);

		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(new BitmapDrawable());
		this.setOutsideTouchable(true);
		
		txtItem = (TextView) view.findViewById(R.id.txtLongerName);
		txtItem.setText(longerName);
		
		ListView lvGroup = (ListView) view.findViewById(R.id.lvGroup);
		adapter = new DeviceMenuAdapter();
		lvGroup.setAdapter(adapter);
		lvGroup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Closes the popup before reporting the position; with no listener set, a tap only
				// closes it.
				OptionPopupMenu.this.dismiss();
				if (listener != null) {
					listener.onPopupWindowItemClick(position);
				}
				
			}
		});
	}

	public class DeviceMenuAdapter extends BaseAdapter {
		private int mItemHeight = 0;
		private int mNumColumns = 0;

		@Override
		public int getCount() {
			if (null != list) {
				return list.size();
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			if (null != list) {
				return list.get(position);
			} else {
				return null;
			}
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(mContext);
			ViewHolder holder = null;
			// A row is inflated only when no recycled view is offered; later binds reuse the
			// ViewHolder stored in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.popmenu_playlist_item, parent, false);

				holder.mTextName = (TextView) convertView.findViewById(R.id.popup_item);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String item = list.get(position);
			holder.mTextName.setText(item);
			// The color is set on every bind, since a recycled row may still carry the highlight
			// of another position.
			int color = (position == currentPosition) ?  mContext.getResources().getColor(R.color.primaryColor)
					: mContext.getResources().getColor(R.color.data_item_lightbg_body_text);
			holder.mTextName.setTextColor(color);
			return convertView;
		}
		
		public class ViewHolder {
			public TextView mTextName;
		}
		
	}

	public void setOnPopupWindowClickListener(OnPopupWindowClickListener listener) {
		this.listener = listener;
	}

	
	
	public interface OnPopupWindowClickListener {
		public void onPopupWindowItemClick(int position);
	}
	
	/**
	 * Appends, so repeated calls accumulate entries. longerName only ever grows, null strings are
	 * skipped when measuring, and an empty argument still refreshes the adapter.
	 */
	public void changeData(List<String> mList) {
		list.addAll(mList);
		if(null != list && list.size()>0){
			for(String item:list){
				if(null != item && item.length() > longerName.length()){
					longerName = item;
				}
			}
			txtItem.setText(longerName);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Computes a spot above the anchor as if stacking rows of menuItemHeight dp. Example: at
	 * density 2.0 with 4 entries and the anchor at y=800, y is 800-4*94-6=418, and x is the
	 * anchor's left edge.
	 */
	public void showMenu(View parent) {
		int[] location = new int[2];
		parent.getLocationOnScreen(location);
		this.getHeight();
		 float scale = mContext.getResources().getDisplayMetrics().density; 
		 int menuItemHeight = (int) (this.menuItemHeight *scale +0.5f);
		
		this.showAtLocation(parent,Gravity.NO_GRAVITY, location[0], location[1] -menuItemHeight*list.size()-TopMargin);
		this.showAsDropDown(parent);
	}

}
