/*
 * Shows which media formats a UPnP renderer accepts, grouped by MIME type. setupData finds the
 * device node named by the "DeviceIdentifier" extra. If the device has the ConnectionManager
 * service, it shows a progress dialog and calls GetProtocolInfo on a background thread. That
 * thread parses the Sink output into allLists as MIME kind, then subtype, then DLNA profile names,
 * and reports a status through notifyUI. notifyUI adds one section per kind, each with a
 * ListViewAdapter whose rows are subtypes. Tapping a row that has profile names opens
 * MediaDetailsActivity with the subtype and its names.
 */
package com.obtazo.nmh.streamingapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtazo.nmh.streamingapp.common.ListWithSectionAdapter;
import com.obtazo.nmh.streamingapp.common.SSDPDeviceNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cybergarage.upnp.Action;
import org.cybergarage.upnp.Argument;
import org.cybergarage.upnp.ArgumentList;
import org.cybergarage.upnp.Device;
import org.cybergarage.upnp.Service;

public class CompatilibityActivity extends HelperActivity {
/**
 * Extra keys read by MediaDetailsActivity: this one carries the tapped subtype, Media_Values its
 * profile names.
 */
public static String Media_Key = "Media_Key";
public static String Media_Values = "Media_Values";
/**
 * If the device lacks this service type, setupData shows no dialog and the list stays empty.
 */
private static final String ConnectionManager = "urn:schemas-upnp-org:service:ConnectionManager:1";
private ListView listView;
private ListWithSectionAdapter listWithSectionAdapter;
private ProgressDialog dialog;
private String[] mSinks = null;
private SSDPDeviceNode deviceNode;
/**
 * Maps a MIME kind such as "video" to its subtypes such as "mp4", each with its profile names;
 * keys keep the case in which they were first seen.
 */
Map<String, Map<String , ArrayList<String>> > allLists = new HashMap<>();
@Override
protected void setupViews() {
	overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
	setContentView(R.layout.activity_compatibility);
	listView = (ListView) findViewById(R.id.listview_protocol);
	listWithSectionAdapter = new ListWithSectionAdapter(this, true, 0);
	listView.setAdapter(listWithSectionAdapter);
}

@Override
protected void setupToolbar() {
	super.setupToolbar();
	getSupportActionBar().setTitle(R.string.device_compatibility);
}

@Override
protected void setupData() {
	super.setupData();
	
	
	// A missing identifier, or an unknown node or device, returns quietly and leaves the list
	// empty.
	final String IDROOT = getIntent().getStringExtra("DeviceIdentifier");
	if (null == IDROOT) {
		return;
	}
	deviceNode = SSDPDeviceNode.getNode(IDROOT);
	if(null == deviceNode || null == deviceNode.device) {
		return ;
	}
	
	final Device mDevice = deviceNode.device;
	final Service mService = mDevice.getService(ConnectionManager);
	
	if (mService != null) {
		dialog = new ProgressDialog(this);
		// Every return path of the worker below ends in exactly one notifyUI call, which dismisses
		// this dialog.
		dialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				Action protocolInfoAction = mService.getAction("GetProtocolInfo");
				if (null != protocolInfoAction) {
					if (protocolInfoAction.postControlAction() == true) {
						int status = protocolInfoAction.getStatus().getCode();
						// A posted action can still carry a non-200 code; 403 here leads to the
						// render-limitation alert.
						if (status != 200) {
							notifyUI(status);
							return;
						}

						ArgumentList out = protocolInfoAction.getOutputArgumentList();
						if (out != null) {
							Argument sinks = out.getArgument("Sink");
							if (sinks != null) {
								String val = sinks.getValue();
								if (null != val) {
									// Example:
									// "http-get:*:video/mp4:DLNA.ORG_PN=AVC_MP4_BL;DLNA.ORG_OP=01"
									// splits into 4 fields, kind "video", subtype "mp4" and
									// profile "AVC_MP4_BL".
									mSinks = val.split(",");

									// Each sink entry is "protocol:network:mimeType:additionalInfo"
									for (int i = 0; i < mSinks.length; i++) {
										final String[] parts = mSinks[i].split(":");

										// Entries with more or fewer than 4 fields, for example
										// extra ':' in the last field, are skipped.
										if (parts.length == 4) {
											final String rawMIMEType = parts[2], rawPN = parts[3];
											final String[] mimeParts = rawMIMEType.split("/");
											final String[] flags = rawPN.split(";");
											// "*" means no profile: the subtype is still recorded,
											// but with an empty list.
											String profileName = "*";
											if (flags.length > 0 && (flags[0].contains("DLNA.ORG_PN="))) {
												final String[] pnItems = flags[0].split("=");
												// For "DLNA.ORG_PN=" with nothing after '=', split
												// drops the empty tail, so the key text itself
												// becomes the profile name.
												if (pnItems.length > 1) {
													profileName = pnItems[1];
												} else if (pnItems.length > 0) {
													profileName = pnItems[0];
												}
											}
											// MIME types without exactly one '/' are skipped.
											if (mimeParts.length == 2) {
												// Group profile names by MIME kind, then by MIME subtype
												boolean result = false;
												// The kind is matched by a case-insensitive scan
												// rather than get(), so "Video/MP4" joins an
												// existing "video" entry.
												for(String key  : allLists.keySet()){
													if(key.equalsIgnoreCase(mimeParts[0])){
														Map<String , ArrayList<String>> mimeLists = allLists.get(key);
														if(mimeLists == null){
															mimeLists = new HashMap<>();
															allLists.put(key , mimeLists);
														}
														boolean find = false;
														for(String iKey: mimeLists.keySet()){
															ArrayList<String>profileNames = mimeLists.get(iKey);
															if(iKey.equalsIgnoreCase(mimeParts[1])){
																// Duplicates are not filtered, so a profile listed
																// twice by the device appears twice.
																if (!profileName.equalsIgnoreCase("*")) {
																	profileNames.add(profileName);
																}
																find = true;
																break;
															}
														}
														if(!find){	
															ArrayList<String>profileNames = new ArrayList<>();
															if (!profileName.equalsIgnoreCase("*")) {
																profileNames.add(profileName);
															}
															mimeLists.put(mimeParts[1] , profileNames);
														}
														result = true;
														break;
													}
												}
												// A kind not seen before gets both map levels at
												// once.
												if(result == false){
													ArrayList<String>profileNames = new ArrayList<>();
													Map<String , ArrayList<String>> mimeLists = new HashMap<>();
													if (!profileName.equalsIgnoreCase("*")) {
														profileNames.add(profileName);
													}
													mimeLists.put(mimeParts[1],profileNames);
													allLists.put(mimeParts[0], mimeLists);
												}
											}
										}
									}
								}
							} else {
								notifyUI(0);
								return;
							}
						} else {
							notifyUI(0);
							return;
						}
					} else {
						int status = protocolInfoAction.getStatus().getCode();
						notifyUI(status);
						return;
					}
				} else {
					notifyUI(0);
					return;
				}
				// Also reached when Sink has a null value, which reports 200 with an empty list.
				notifyUI(200);
			}
		}

		).start();
	}
}

/**
 * Runs on the UI thread; unless the screen was destroyed meanwhile, the dialog is dismissed first
 * whatever the status, and only 200 fills the list.
 */
private void notifyUI(final int status ) {
	runOnUiThread(new Runnable() {

		@Override
		public void run() {
			if (isDestroyed()) {
				return;
			}
			dialog.dismiss();
			if (status == 200) {
				// Sections follow HashMap iteration order, not the device's order; any code other
				// than 200 and 403, such as 0, leaves the list empty with no message.
				for(String keys: allLists.keySet()){
					Map<String , ArrayList<String>> map = allLists.get(keys);
					ListViewAdapter adapter = new ListViewAdapter();
					adapter.setContent(map);
					listWithSectionAdapter.addSection(keys, adapter);
				}
				listWithSectionAdapter.notifyDataSetChanged();
			} else if (status == 403) {
				String text = getResources().getString(R.string.error_limitation_of_render_title);
				text += "\n";
				text += getResources().getString(R.string.error_limitation_of_render_content);
				// The device's display name replaces the [DEVICE_NAME] marker in the combined
				// title and content text.
				text = text.replace("[DEVICE_NAME]", deviceNode.getDisplayName());
				String title = getResources().getString(R.string.app_name);

				AlertDialog.Builder builder = new AlertDialog.Builder(CompatilibityActivity.this);
				builder.setMessage(text);
				builder.setTitle(title);
				builder.setCancelable(false);
				builder.setNegativeButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	);
}


/**
 * Stored as the row view's tag, so a recycled row skips the findViewById lookups.
 */
private class ViewHolder {
	public TextView name;
	public ImageView imageView;
}


/**
 * One instance per MIME kind; each row is a subtype and its item is the subtype key.
 */
private class ListViewAdapter extends BaseAdapter {
	Map<String , ArrayList<String>> mMaps;

	public ListViewAdapter() {
		super();
		mMaps = new HashMap<>();
	}
	public void setContent(Map<String , ArrayList<String>> map) {
		// Copies the entries into its own map; the profile lists themselves are shared, not
		// copied.
		mMaps.clear();
		mMaps.putAll(map);
	}

	@Override
	public int getCount() {
		return mMaps.size();
	}

	@Override
	public Object getItem(int position) {
		// Position maps to a key through keySet order; getView and the click handler use the same
		// order while the map is unchanged.
		return mMaps.keySet().toArray()[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled view without a holder tag is inflated again rather than reused.
		if (null == convertView || null == convertView.getTag()) {
			holder = new ViewHolder();
			convertView = getLayoutInflater().inflate(R.layout.info_item, parent, false);
			holder.name = (TextView) convertView.findViewById(R.id.info_title);
			holder.imageView = (ImageView)convertView.findViewById(R.id.imageview_indicator);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		// Set again on every bind so the handler uses this row's current position.
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String key = mMaps.keySet().toArray()[position].toString();
				ArrayList<String> values  = mMaps.get(key);
				// Subtypes with no profile names open nothing.
				if(values.size() > 0){
					Intent intent = new Intent(CompatilibityActivity.this, MediaDetailsActivity.class);
				intent.putExtra(Media_Key, key );
				intent.putStringArrayListExtra(Media_Values,values);
				startActivity(intent);
				}
				return;
			}
		}

		);

		String key = mMaps.keySet().toArray()[position].toString();
		ArrayList<String> values  = mMaps.get(key);
		// The indicator is hidden exactly when a tap would open nothing, matching the size check
		// in the click handler.
		if(values.size() == 0){
			holder.imageView.setVisibility(View.GONE);
		}else{
			holder.imageView.setVisibility(View.VISIBLE);
		}

		holder.name.setText(key);
		return convertView;
	}

}

}
