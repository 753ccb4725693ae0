/*
 * Shows a list of device entries in a popup placed above an anchor view, and reports the tapped
 * row index to a registered listener. The constructor inflates the layout and binds the inner
 * adapter to the shared list. changeData appends entries, copies the longest name into the
 * txtLongerName text view and refreshes the rows. The adapter reads both the list and the checked
 * position from the outer class, so setCheckedPosition shows only on the next redraw. showMenu
 * sizes its upward offset from the current entry count, so data should be added before showing.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.localrender.DevicePopupMenuItem;

import java.util.ArrayList;
import java.util.List;

public class DevicePopupMenu extends PopupWindow {

	private Context mContext;
	
	private List<DevicePopupMenuItem> list = new ArrayList<DevicePopupMenuItem>();
	
	private OnPopupWindowClickListener listener;
	
	private DeviceMenuAdapter adapter;
	
	/**
	 * Row height in dp; showMenu converts it to pixels with the screen density.
	 */
	private int menuItemHeight = 47;
	/**
	 * Extra gap subtracted in showMenu; it is applied as raw pixels, without density scaling.
	 */
	private int TopMargin = 6;
	
	private int width = 0;
	/**
	 * Longest item name seen so far; changeData replaces it only with a strictly longer name, so
	 * it never shrinks.
	 */
	private String longerName = "";
	/**
	 * Index of the row that shows the check icon; defaults to the first row.
	 */
	private int currentPosition = 0;
	
	public DevicePopupMenu(Context context) {
		super(context);
		mContext = context;
		initView();
	}

	/**
	 * Only stores the index; rows pick it up when the adapter is next notified, for example
	 * through update().
	 */
	public void setCheckedPosition(int position) {
		currentPosition = position;
	}
	
	TextView txtItem;
	
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.popmenu_group_list, null);
		setContentView(view);

		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Being focusable, having a background drawable and being outside-touchable together let a
		// touch outside the popup dismiss it.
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
				// closes the menu.
				DevicePopupMenu.this.dismiss();
				if (listener != null) {
					listener.onPopupWindowItemClick(position);
				}
				
			}
		});
	}

	/**
	 * Adapter over the outer list; item ids are simply the row positions.
	 */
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
			// A row is inflated only when no recycled view is offered; the ViewHolder kept in the
			// tag avoids repeating the findViewById lookups on reuse.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.popmenu_group_item, parent, false);

				holder.mImageView = (ImageView) convertView.findViewById(R.id.imgCheck);
				holder.mTextName = (TextView) convertView.findViewById(R.id.popup_item);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final DevicePopupMenuItem item = list.get(position);
			// Rows flagged showCart always show the lock image, whatever the selection; other rows
			// show the check image only at currentPosition. Both branches set visibility because a
			// recycled row may still carry the previous row's state.
			if (item.showCart) {
				holder.mImageView.setImageDrawable(mContext.getResources().getDrawable(R.mipmap.lock));
				holder.mImageView.setVisibility(View.VISIBLE);
			} else {
				holder.mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.leftdrawer_setting_selected));
				holder.mImageView.setVisibility((position == currentPosition) ? View.VISIBLE : View.GONE);
			}

			holder.mTextName.setText(item.name);
			return convertView;
		}
		
		public class ViewHolder {
			public ImageView mImageView;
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
	 * Appends to the existing entries instead of replacing them, so calling twice with the same
	 * list shows every entry twice. An empty argument leaves the header text unchanged but still
	 * notifies the adapter.
	 */
	public void changeData(List<DevicePopupMenuItem> mList) {
		list.addAll(mList);
		if(null != list && list.size()>0){
			for(DevicePopupMenuItem item:list){
				if(null != item.name && item.name.length() > longerName.length()){
					longerName = item.name;
				}
			}
			txtItem.setText(longerName);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Places the popup's top-left corner above the anchor by the total row height plus TopMargin.
	 * Example: at density 2.0 a row is (int)(47*2.0+0.5)=94 px, so with 3 entries and the anchor
	 * at y=1000 the popup's y is 1000-282-6=712, and x matches the anchor's left edge.
	 */
	public void showMenu(View parent) {
		int[] location = new int[2];
		parent.getLocationOnScreen(location);
		this.getHeight();
		 float scale = mContext.getResources().getDisplayMetrics().density; 
		 // Adding 0.5 before the int cast rounds to the nearest pixel instead of truncating.
		 int menuItemHeight = (int) (this.menuItemHeight *scale +0.5f);
		
		this.showAtLocation(parent,Gravity.NO_GRAVITY, location[0], location[1] -menuItemHeight*list.size()-TopMargin);
	}

	@Override
	public void update() {
		if (null != adapter) {
			adapter.notifyDataSetChanged();
	
		}

		
	}

}
