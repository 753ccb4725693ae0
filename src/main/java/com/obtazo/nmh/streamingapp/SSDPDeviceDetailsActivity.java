/*
 * Shows the details of one SSDP-discovered device, chosen by the "DeviceIdentifier" intent extra,
 * as a list of name/value rows under a header with the device icon, type and connection status. It
 * can also show a list of demo media that opens in a preview screen. setupViews builds the lists
 * and finds the header views, and setupData reads them, so setupViews must run first. setupData
 * looks up the node and fills filterdList through doFilter; while no rows exist it registers as a
 * device listener. deviceListChanged then re-runs doFilter on the UI thread and refreshes the
 * adapter, and onDestroy unregisters the listener.
 */
package com.obtazo.nmh.streamingapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtazo.commonandroid.FileUtility;
import com.obtazo.nmh.streamingapp.Utility.SPUtility;
import com.obtazo.nmh.streamingapp.Utility.SelectionNodeManager;
import com.obtazo.nmh.streamingapp.common.DeviceManager;
import com.obtazo.nmh.streamingapp.common.ISSDPDeviceListener;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.common.SSDPDeviceManagerHelper;
import com.obtazo.nmh.streamingapp.common.SSDPDeviceNode;
import com.obtazo.nmh.streamingapp.localrender.MediaPreviewActivity;
import com.obtazo.nmh.streaminglib.CommonUtils;
import com.obtazo.nmh.streaminglib.IRenderControl;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.uicommon.customcontroller.ListViewForScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.cybergarage.xml.Node;

public class SSDPDeviceDetailsActivity extends HelperActivity implements ISSDPDeviceListener {
	private TextView typeTextView;
	private TextView statusTextView;
	private ImageView imageView;
	private ImageView storeImageView;
	/**
	 * Device looked up from the intent identifier; stays null when the extra is absent or the
	 * lookup finds nothing, and then setupData leaves every view untouched.
	 */
	private SSDPDeviceNode deviceNode;
	private ListViewForScrollView listView, listDemoView;
    private View footerView;
	private static ConcurrentHashMap<String, Bitmap> thumbnailCache = new ConcurrentHashMap<String, Bitmap>();
	/**
	 * Property rows built by doFilter and read by ListViewAdapter; it is cleared and rebuilt on
	 * every doFilter call.
	 */
	private List<Node> filterdList = new ArrayList<Node>();
	private ListViewAdapter adapter;
	/**
	 * UPnP service type that a device must offer, along with a "MediaRender" device type, to keep
	 * the compatibility footer.
	 */
	private static final String ConnectionManager = "urn:schemas-upnp-org:service:ConnectionManager:1";
	private ProgressDialog dialog;
	private static Logger Log4j = Logger.getLogger(SSDPDeviceDetailsActivity.class);
	/**
	 * Demo entries appended by composeSampleList in photo, audio, video order; DemoListViewAdapter
	 * picks its thumbnails by that position.
	 */
	private List<MediaNode> mediaNodeList=new ArrayList<MediaNode>();
	private TextView deviceInfoTextView;
	/**
	 * Raw identifier from the intent, kept so that getDeviceID can map it to a renderer id later.
	 */
	String identifier;
	
	
	@Override
	protected void setupViews() {
		overridePendingTransition(R.anim.abc_fade_in,R.anim.abc_fade_out);
		setContentView(R.layout.activity_device_details);
		setupListView();
	}

	@Override
	protected void setupData() {
		super.setupData();

		//Get intent and setup dataNode
		String in=getIntent().getStringExtra("DeviceIdentifier");
		identifier=in;
		if(in!=null)
			deviceNode=SSDPDeviceNode.getNode(in);
		
		// With no node found, none of the header views, rows or listener are set up.
		if(deviceNode!=null){
			//Update Views
			doFilter();
			
			
			//Update status
			if(deviceNode.alive)
				statusTextView.setText(getResources().getString(R.string.device_connected));
			else
				statusTextView.setText(getResources().getString(R.string.device_not_connected));
			
			//Update Type
			if(deviceNode.device!=null){
				typeTextView.setText(deviceNode.getDisplayName());
			}
			else{
				typeTextView.setText(getResources().getString(R.string.check_details_not_identified));
			}
			
			// Replaces the toolbar title with the device's remote address.
			getSupportActionBar().setTitle(deviceNode.remoteAddress);
			
			
			//Remove compablity if it is not media renderer,
			if(deviceNode.device!=null)
			{
				// The footer is added unconditionally in setupListView and removed here for
				// anything that is not an identified media renderer with a ConnectionManager
				// service.
				String type=deviceNode.device.getDeviceType();
				if(deviceNode.device.getService(ConnectionManager)==null ||
						!type.contains("MediaRender"))
				{
					listView.removeFooterView(footerView);
				}
			}
			else
			{
				listView.removeFooterView(footerView);
			}
			
			
			//Update image
			String url=deviceNode.getIconUrl();
			// With an icon URL, the image loads asynchronously using options built around the same
			// resource id that is used directly when there is no URL.
			if(url!=null){
				DisplayImageOptions options=SPUtility.buildOPtionsWithResourceId(deviceNode.deviceIcon());
				ImageLoader.getInstance().displayImage(url, imageView,options);
			}
			else
				imageView.setImageDrawable(getResources().getDrawable(deviceNode.deviceIcon()));
			
			if(deviceNode.errorDescription!=null){
				deviceInfoTextView.setText(getString(R.string.device_device_error));
			}
			
			// No rows means the device description is not available yet (no device and no error),
			// so the activity waits for deviceListChanged to fill them in.
			if(filterdList.size()==0){
				SSDPDeviceManagerHelper.getInst().addDeviceListner(this);
			}
		}
	}

	@Override
	protected void setupToolbar() {
		super.setupToolbar();
		getSupportActionBar().setTitle(R.string.check_connection_title);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the listener added in setupData so that no further callbacks reach a
		// destroyed activity.
		SSDPDeviceManagerHelper.getInst().removeDeviceListener(this);
	}
	
	private void setupListView(){
		
		// The header and footer must be added before setAdapter below, so both are inflated first.
		listView = (ListViewForScrollView) findViewById(R.id.listview_device_property);

        //Add headview
        View view = getLayoutInflater().inflate(R.layout.device_property_header, null);
        if (view != null) {
            listView.addHeaderView(view);
            // These header views are the fields that setupData fills in, so they stay null if the
            // header fails to inflate.
            typeTextView = (TextView) view.findViewById(R.id.deviceTypeTextView);
            statusTextView = (TextView) view.findViewById(R.id.statusTextView);
            imageView = (ImageView) view.findViewById(R.id.imageview_type);
            deviceInfoTextView = (TextView) view.findViewById(R.id.textView_deviceInfo);
        }

        //Add footerview
        footerView=getLayoutInflater().inflate(R.layout.device_property_footer, null);
        if(footerView!=null)
        {
        	listView.addFooterView(footerView);
        	
        	RelativeLayout compability=(RelativeLayout)footerView.findViewById(R.id.rl_compatibility);
        	if(compability!=null){
        		
        		compability.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Does nothing while the device is unknown; otherwise the node is
						// serialized into the intent for the compatibility screen.
						if(deviceNode!=null)
						{
							Intent intent = new Intent(SSDPDeviceDetailsActivity.this, CompatilibityActivity.class);
							deviceNode.savetoBundle(intent);
							startActivity(intent);
						}
					}
				});
        	}
        }

        adapter=new ListViewAdapter();
        listView.setAdapter(adapter);

        // The demo section is built only when the launching intent asks for it; otherwise
        // listDemoView stays null.
        boolean  needShowSample = getIntent().getBooleanExtra("KEY_ISSHOW_SAMPLE", false);
        if( needShowSample ){// add Sample UI
        	composeSampleList();
            listDemoView = (ListViewForScrollView) findViewById(R.id.lstDemo);

          //Add headview
            View headerSample = getLayoutInflater().inflate(R.layout.device_property_header, null);
            if (headerSample != null)
            {
            	// Reuses the device header layout but hides its device part, so it only shows the
            	// playback-test caption.
            	LinearLayout deviceHeaderWrapper = (LinearLayout)headerSample.findViewById(R.id.deviceHeaderWrapper);
            	deviceHeaderWrapper.setVisibility(View.GONE);

            	TextView textView_deviceInfo = (TextView) headerSample.findViewById(R.id.textView_deviceInfo);
            	textView_deviceInfo.setText(getString(R.string.playback_test));

            	listDemoView.addHeaderView(headerSample);
            }

            final DemoListViewAdapter demoAdapter = new DemoListViewAdapter();

            listDemoView.setAdapter(demoAdapter);

            final Activity thisActivity = this;
            listDemoView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

						// the header row shifts positions by one
						MediaNode foldernode =(MediaNode)demoAdapter.getItem(i-1);

						if(foldernode==null)
							return;
						Intent intent = new Intent(thisActivity, MediaPreviewActivity.class);
						foldernode.saveTo(intent);
						// Passes the renderer id from getDeviceID rather than the raw identifier,
						// so that Chromecast devices resolve to their render-list id.
						intent.putExtra("DeviceIdentifier", getDeviceID());				
						intent.putExtra("ItemIndex", 0);
						
						// The node is registered with the selection manager before the preview
						// activity starts.
						SelectionNodeManager.getInstance().addNode(foldernode);
						startActivity(intent);
					}
          	});
        }
		
	}
	
	/**
	 * Returns the intent identifier unchanged unless the device is a Chromecast. In that case the
	 * identifier is normalized and matched against the media render list, and the first match's
	 * original id is returned. Example: "uuid:AB-12" becomes "ab12", and a render id "Cast-AB12xx"
	 * lowercases to "cast-ab12xx", which contains it, so "Cast-AB12xx" is returned. If nothing
	 * matches, the raw identifier is returned.
	 */
	private String getDeviceID() {
		String ret = this.identifier;
		
		if (deviceNode != null && deviceNode.isChromecast()) {
			String identifier = this.identifier;
			identifier = identifier.replace("-", "");
			identifier = identifier.replace("uuid:", "");
			identifier = identifier.toLowerCase();
			
			List<IRenderControl> renders = DeviceManager.getMediaRenderList();
			for(IRenderControl rendercontrol : renders) {
				String renderId = rendercontrol.getId();
				renderId = renderId.toLowerCase();
				
				// A substring test, so the first render in list order whose id contains the
				// normalized identifier wins.
				if (renderId.contains(identifier)) {
					ret = rendercontrol.getId();
					break;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Reads metadata from a local audio or video file into mediaItem and points its mediaUrl at
	 * the file. Width and height become 0 when missing. The duration, which the retriever reports
	 * in milliseconds, is formatted only when present. Any exception ends the method early and
	 * leaves the remaining fields as they were.
	 */
	private void composeCommonPropertyForVideoAudioMediaItem(MediaItem mediaItem, String filePathName) {
		try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(filePathName);

            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String tmpAlbum = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String tmpMimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
            String tmpArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String tmpDuration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            String tmpDate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            String tmpWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String tmpHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            // Released before the fields are assigned; every value needed has already been copied
            // into locals.
            retriever.release();

            // Callers overwrite this mime type with a fixed value after the call.
            mediaItem.mimeType = tmpMimeType;
            mediaItem.date = tmpDate;

            if (!TextUtils.isEmpty(tmpDuration)) {
            	mediaItem.duration = CommonUtils.durationToString(Long.valueOf(tmpDuration));
            }
             
            mediaItem.album = tmpAlbum;
            mediaItem.artist = tmpArtist;
            mediaItem.width = TextUtils.isEmpty(tmpWidth)?0:Integer.valueOf(tmpWidth);
            mediaItem.height = TextUtils.isEmpty(tmpHeight)?0:Integer.valueOf(tmpHeight);

            mediaItem.mediaUrl = "file://" + filePathName;

        } catch (Exception ex) {
        }
	}
	
	/**
	 * Copies the three demo assets into a "temp" folder under the app cache when they are not
	 * already there, and appends one entry per available file. Each entry is a wrapper MediaNode
	 * whose only child wraps the same MediaItem. Files that already exist are not copied again.
	 * The result is false if the folder cannot be created or the video copy fails; photo and audio
	 * failures only drop their entries.
	 */
	private boolean composeSampleList(){
		boolean ret = true;
		final String DemoAudioName = "Demo_Music.mp3";
		final String DemoVideoName = "Demo_Video.mp4";

        String cachePath = FileUtility.getCacheFolder(getApplicationContext()).getPath()+"/temp";

        boolean dirOK = true;
        File file = new File(cachePath);
        if (!file.exists()){// if the temp folder is not existed, create the folder
        	// Any later step depends on this folder; if mkdirs fails, no entries are added.
        	dirOK = file.mkdirs();
        }

        if (dirOK){// if the temp folder is jus ready, copy the file from assets to target dir
        	final String photoName = "Demo_Photo.jpg";

        	String pathPhotoName = cachePath+ "/"+ photoName;
        	File filePhotoName = new File(pathPhotoName);

        	boolean photoOK = true;
        	if (!filePhotoName.exists()){
	            photoOK = FileUtility.copyFileFromAssets(MainApplication.getInstance().getApplicationContext(), photoName, pathPhotoName);
        	}

        	// The photo needs no metadata read; its size and mime type are set directly.
        	if (photoOK){
	            final String photoTitle = photoName.replace("_"," ");
	            MediaItem mediaItem = new MediaItem("2", photoTitle, ItemType.ImageItem);
	            int width = 2000;
	            int height = 1333;
	            final String mimeType = "image/jpeg";

	            mediaItem.width = width;
	            mediaItem.height = height;
	            mediaItem.mimeType = mimeType;
	            mediaItem.mediaUrl = "file://" + pathPhotoName;
	            String thumb = "demophoto://";
	            mediaItem.thumbnailUrl = thumb;

	            // The wrapper and its child share one MediaItem; the wrapper is what the list
	            // shows and what a click passes to the preview.
	            MediaNode mediaNode = new MediaNode("10",mediaItem, false);
	            MediaNode mediaNode2 = new MediaNode("10",mediaItem, false);
	            mediaNode2.children= new ArrayList<MediaNode>();
	            mediaNode2.children.add(mediaNode);
	            mediaNodeList.add(mediaNode2);
        	}
        }

        if (dirOK){// if the temp folder is jus ready, copy the file from assets to target dir
	        String pathAudioName = cachePath+ "/"+ DemoAudioName;
	        // Built but not used below.
	        String pathAudioThumbName = cachePath+ "/Demo_Music_thumb.mp3";
	        File fileAudioName = new File(pathAudioName);

	        boolean audioOK = true;
	        if (!fileAudioName.exists())
	            audioOK = FileUtility.copyFileFromAssets(MainApplication.getInstance().getApplicationContext(), DemoAudioName, pathAudioName);

	        if (audioOK){
		        String title = DemoAudioName;
		        title = title.replace("_"," ");
		        MediaItem mediaItem = new MediaItem("1", title, ItemType.AudioItem);
		        composeCommonPropertyForVideoAudioMediaItem(mediaItem, pathAudioName);
		        String mimetype = "audio/mpeg";
		        mediaItem.mimeType = mimetype;
		        String thumb = "demoaudio://";
	            mediaItem.thumbnailUrl = thumb;
		        MediaNode mediaNode = new MediaNode("12",mediaItem, true);
		        MediaNode mediaNode2 = new MediaNode("12",mediaItem, true);
		        mediaNode2.children= new ArrayList<MediaNode>();
		        mediaNode2.children.add(mediaNode);
		        mediaNodeList.add(mediaNode2);
	        }
        }

        // copy Demo video
        if (dirOK){// if the temp folder is jus ready, copy the file from assets to target dir
	        String pathVideoName = cachePath+ "/"+ DemoVideoName;
	        File fileVideoName = new File(pathVideoName);

	        // The video step reuses ret, so its copy result becomes part of the method's return
	        // value.
	        if (!fileVideoName.exists())
	            ret = FileUtility.copyFileFromAssets(MainApplication.getInstance().getApplicationContext(), DemoVideoName, pathVideoName);

	        if (ret){
		        String title = DemoVideoName;
		        title = title.replace("_"," ");
		        MediaItem mediaItem = new MediaItem("2", title, ItemType.VideoItem);
		        composeCommonPropertyForVideoAudioMediaItem(mediaItem, pathVideoName);
		        String mimetype = "video/mp4";
		        mediaItem.mimeType = mimetype;
		        String thumb = "demovideo://";
	            mediaItem.thumbnailUrl = thumb;
		        MediaNode mediaNode = new MediaNode("11",mediaItem, false);
		        MediaNode mediaNode2 = new MediaNode("11",mediaItem, false);
		        mediaNode2.children= new ArrayList<MediaNode>();
		        mediaNode2.children.add(mediaNode);
		        mediaNodeList.add(mediaNode2);
	        }
        }
        return dirOK && ret;
	}
	
	/**
	 * Rebuilds filterdList. A described device yields five rows: manufacturer, display name,
	 * shortened type, model name and model number. With no description, an error row is added if
	 * the node has an error; otherwise a progress dialog is shown once (dialog is created only
	 * while null) until deviceListChanged fills the rows.
	 */
	private void doFilter(){
		//Clear old datalist
		filterdList.clear();
		
		if(deviceNode!=null&&deviceNode.device!=null){
			//Add manufacture
			Node node=new Node();
			node.setName(getString(R.string.device_manufacturer));
			node.setValue(deviceNode.device.getManufacture());
			filterdList.add(node);
			
			//Add device name
			node=new Node();
			node.setName(getString(R.string.device_device_name));
			node.setValue(deviceNode.getDisplayName());
			filterdList.add(node);
			
			//Add device type
			node=new Node();
			node.setName(getString(R.string.device_device_type));
			String type=deviceNode.device.getDeviceType();
			// Keeps the second-to-last colon-separated field. Example:
			// "urn:schemas-upnp-org:device:MediaRenderer:1" splits into 5 parts, so index 3,
			// "MediaRenderer", is shown. With 2 or fewer parts the full string is kept.
			String[] types=type.split(":");
			if((types.length-2)>0)
				type=types[types.length-2];
			node.setValue(type);
			filterdList.add(node);
			
			//Add model name
			node=new Node();
			node.setName(getString(R.string.device_device_model_name));
			node.setValue(deviceNode.device.getModelName());
			filterdList.add(node);
			
			//Add model number
			node=new Node();
			node.setName(getString(R.string.device_device_model_number));
			node.setValue(deviceNode.device.getModelNumber());
			filterdList.add(node);
		}
		else{
			if(deviceNode.errorDescription!=null){
				Node node=new Node();
				// The only row in this case; ListViewAdapter then hides the title and shows just
				// this value.
				node.setName("error");
				node.setValue(deviceNode.errorDescription);
				filterdList.add(node);
			}
			else{
				if(dialog==null){
					dialog=new ProgressDialog(this);
					dialog.show();
				}
			}
		}
	}

	@Override
	public void deviceListChanged(List<SSDPDeviceNode> deviceNodes) {
		// The callback may come from a non-UI thread, and doFilter and the adapter touch views, so
		// the work is posted to the UI thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				doFilter();
				
				// Only once rows exist (described device or error) is the progress dialog
				// dismissed and the list refreshed; an empty result keeps waiting for the next
				// callback.
				if(filterdList.size()>0){
					dialog.dismiss();
					
					if(deviceNode.errorDescription!=null){
						deviceInfoTextView.setText(getString(R.string.device_device_error));
					}
					
					adapter.notifyDataSetChanged();
				}
			}
		});
		
	}
	
	/**
	 * Shows filterdList as title/value rows, recycling views through a ViewHolder stored in the
	 * view tag.
	 */
	public class ListViewAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return filterdList.size();
		}

		@Override
		public Object getItem(int position) {
			return filterdList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    View v = convertView;
		    ViewHolder holder;

		    // A recycled view without a holder tag is treated like no view and inflated fresh.
		    if (v == null||v.getTag() == null) {
		        holder = new ViewHolder();
		        v = getLayoutInflater().inflate(R.layout.device_property_item, parent, false);
		        holder.propertyTitle=(TextView)v.findViewById(R.id.property_title);
		        holder.propertyValue=(TextView)v.findViewById(R.id.property_value);
		        v.setTag(holder);
		    }
		    else
		    	holder=(ViewHolder)v.getTag();
		    
		    Node node=filterdList.get(position);
		    // A single row is the error row from doFilter, so the title is hidden and the value
		    // fills the row with side margins.
		    if(filterdList.size()==1){
		    	holder.propertyTitle.setVisibility(View.GONE);
		    	holder.propertyValue.setGravity(Gravity.LEFT);
		    	
		    	LinearLayout.LayoutParams params =new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
		    	int leftRightMargin=(int) getResources().getDimension(R.dimen.margion_check_devices_left);
		    	int topBottomMargin=(int) getResources().getDimension(R.dimen.margin_normal);
		    	params.setMargins(leftRightMargin, topBottomMargin, leftRightMargin, topBottomMargin);
		    	
		    	holder.propertyValue.setLayoutParams(params);
		    	holder.propertyValue.setText(node.getValue());
		    }
		    else{
			    holder.propertyTitle.setText(node.getName());
			    holder.propertyValue.setText(node.getValue());
		    }
		    
		    return v;
		}

		private class ViewHolder {
	        public TextView propertyTitle;
	        public TextView propertyValue;

	    }
	}

	/**
	 * Shows mediaNodeList as folder-style rows with a fixed thumbnail chosen by position.
	 */
	public class DemoListViewAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return mediaNodeList.size();
		}

		@Override
		public Object getItem(int position) {

			// Out-of-range positions return null instead of throwing; the item click handler
			// relies on this for the header row.
			if( position < 0 || position >= mediaNodeList.size())
				return null;

			return mediaNodeList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    View v = convertView;
		    ViewHolder holder;

		    if (v == null||v.getTag() == null) {
		        holder = new ViewHolder();
		        View tagged = getLayoutInflater().inflate(R.layout.fragment_listview_folder, parent, false);

		        holder.mImageView = ((ImageView)tagged.findViewById(R.id.imgThumbnail));
		        holder.mTextLine1 = (TextView)tagged.findViewById(R.id.txtTitle);
		        holder.imgArrowIcon = (ImageView)tagged.findViewById(R.id.arrowIcon);

		        holder.mImageView.setImageResource(0);
		        holder.isFolder=true;
		        tagged.setTag(holder);
		    }
		    else
		    	holder=(ViewHolder)v.getTag();

			v = getLayoutInflater().inflate(R.layout.fragment_listview_folder, parent, false);

			// Side padding uses the same dimension as the device rows' left margin, so both lists
			// line up.
			int margin=(int)getResources().getDimension(R.dimen.margion_check_devices_left);
			v.setPadding(margin, 0, margin, 0);

	        holder.mImageView = ((ImageView)v.findViewById(R.id.imgThumbnail));
	        holder.mTextLine1 = (TextView)v.findViewById(R.id.txtTitle);
	        holder.imgArrowIcon = (ImageView)v.findViewById(R.id.arrowIcon);

	        holder.mImageView.setImageResource(0);
	        holder.isFolder=true;

		    MediaNode childnode=mediaNodeList.get(position);


		    MediaNode appNode =mediaNodeList.get(position);
		    // The title comes from the wrapper's MediaItem, which is the same item held by its
		    // child.
		    String title=appNode.mediaData.title;


		    holder.mTextLine1.setText(title);

		    holder.mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		    if(holder.mImageView!= null)
		    {
		    	// Positions 0, 1 and 2 get the photo, music and video thumbnails, matching the
		    	// order in which composeSampleList appends them.
		    	if( position == 0 )
		    	{// thumb of demo photos
		    		holder.mImageView.setImageDrawable(getResources().getDrawable(R.drawable.thumb_demo_photo));
		    	}
		    	else if(position == 1)
                {// thumb of demo audio
                    holder.mImageView.setImageDrawable(getResources().getDrawable(R.drawable.thumb_demo_music));
                }
		    	else if(position == 2)
                {// thumb of demo video
                    holder.mImageView.setImageDrawable(getResources().getDrawable(R.drawable.thumb_demo_video));
                }
		    }

		    return v;
		}

		/**
		 * Holds the row's views; only mTextLine1, mImageView and imgArrowIcon are assigned in
		 * getView.
		 */
		public class ViewHolder {

			public TextView mTextLine1;
			public TextView mTextLine2;
			public TextView mTextLine3;

			public ImageView mImageView;
			public ImageView imgCheckBox;
			public ImageView imgArrowIcon;
			public boolean isFolder;
 	    }
	}
}
