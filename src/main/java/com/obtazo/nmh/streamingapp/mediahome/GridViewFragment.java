/*
 * Shows the children of one MediaNode as a grid of thumbnails, either as a flat list or flattened
 * from each child's own children under sticky group headers. loadContent loads or reloads the node
 * and fills groupItems, which GroupGridAdapter reads for cells and headers. A global layout
 * listener sizes the columns and cell height once loadContent has run and the node is loaded.
 * Tapping a container opens MediaViewActivity, and tapping media builds a play list in
 * SelectionNodeManager before starting MediaPreviewActivity. A long press starts a toolbar action
 * mode in which ModeCallback and CheckedItemManager track the checked grid positions.
 */
package com.obtazo.nmh.streamingapp.mediahome;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streamingapp.Utility.SelectionNodeManager;
import com.obtazo.nmh.streamingapp.common.CheckedItemManager;
import com.obtazo.nmh.streamingapp.common.DrawerLayoutActivity;
import com.obtazo.nmh.streamingapp.common.MediaNode;
import com.obtazo.nmh.streamingapp.localgallary.LocalGallaryActivity;
import com.obtazo.nmh.streamingapp.localrender.MediaPreviewActivity;
import com.obtazo.nmh.streamingapp.widget.MultiSwipeRefreshLayout;
import com.obtazo.nmh.streamingapp.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.obtazo.nmh.upnplib.localImp.SDCardStatusManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GridViewFragment extends Fragment{
		private static org.apache.log4j.Logger Log4j = org.apache.log4j.Logger.getLogger(GridViewFragment.class);
		private static final String ID = GridViewFragment.class.getSimpleName();
	    /**
	     * Set in onCreate from node.isHeaderGridview(). It picks the grouped or plain layout and
	     * decides whether getGroupItems flattens the grandchildren into groups.
	     */
	    protected boolean isGroup = false;
	    /**
	     * The node whose children are shown, restored from saved state or from the arguments.
	     * While it is null, loadContent and the layout listener return early.
	     */
	    protected MediaNode node;
	    /**
	     * Read back from an ordinal stored under "RootSource". The Movie and TV values change cell
	     * sizing and which video labels a cell shows.
	     */
	    private MediaNode.MediaItemsRootSourceType mRootSourceType;
	    /**
	     * Picks both the cell layout and the height ratio the layout listener applies for sources
	     * other than Movie and TV.
	     */
	    private MediaNode.ShowType showType = MediaNode.ShowType.Media;
	    /**
	     * Read by the adapter and the click handler. It is null until the first load builds it,
	     * and after getGroupItems it always holds at least one entry.
	     */
	    private List<GroupItem> groupItems;
	    private GridView gridView;
	    private  TextView noContent;
	    private View loading;
	    private LayoutInflater inflater;
	    private GroupGridAdapter adapter;
	    private Toolbar toolbar;
	    private ModeCallback mCallback;
	    private MultiSwipeRefreshLayout mSwipeRefreshLayout;
	    /**
	     * Keyed by grid position, so its indexes follow the order of groupItems.
	     */
	    CheckedItemManager mCheckedItemManager;
	    /**
	     * Set true by showSelectMode and onPrepareActionMode and cleared in onDestroyActionMode.
	     * While it is true, clicks toggle checks instead of opening items.
	     */
	    private boolean isSelectMode = false;
	    /**
	     * getGroupItems overwrites this for every item it builds, so it ends up holding the last
	     * item's value. It is saved under "Key_Container" and steers the TV sizing branch.
	     */
	    private boolean isContainer;
	    /**
	     * When true, the layout listener recomputes the columns even if the adapter already has a
	     * size, and it calls notifyDataSetChanged instead of setAdapter.
	     */
	    boolean isConConfigurationChanged = false;
	    /**
	     * Stays false until loadContent has run once, and until then the layout listener does
	     * nothing.
	     */
	    private boolean isContainerCalculatedDone;
	    /**
	     * One grid cell. GroupId is the sticky header id and GroupName is the header text. node is
	     * null only in the placeholder that getGroupItems adds for an empty list.
	     */
	    protected static class GroupItem {
	        public int GroupId;
	        public String GroupName;
	        public MediaNode node;
	    }
	    
		/**
		 * Both orientations set the same flag, so the next layout pass measures the new width and
		 * refreshes the grid in place.
		 */
		public void onConfigurationChanged(Configuration newConfig) {
			super.onConfigurationChanged(newConfig);
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) 
			{
				isConConfigurationChanged = true;
			}
			else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) 
			{
				isConConfigurationChanged = true;
			}
			
	    }
	    /**
	     * In grouped mode each grandchild becomes one item, labelled with its parent's title and
	     * numbered by that parent's index in node.children. For example, children A (two kids), B
	     * (children null) and C (one kid) give ids 0, 0, 2. In flat mode each child is one item
	     * with GroupId 0 and this node's title.
	     */
	    private List<GroupItem> getGroupItems() 
	    {
	        ArrayList<GroupItem> items = new ArrayList<GroupItem>();
	        if (node.children != null) {
	            if (isGroup) {
	                int groupId = 0;
	                for (MediaNode mn: node.children) {
	                    if (mn.children != null) {
	                            for (MediaNode node : mn.children) {
	                                    GroupItem gi = new GroupItem();
	                                    gi.GroupName = mn.mediaData.title;
	                                    gi.node = node;
	                                    gi.GroupId = groupId;
	                                    isContainer = gi.node.isContainer();
	                                    items.add(gi);
	                            }
	                    }
	                    // The increment sits outside the null check, so ids keep tracking the
	                    // index in node.children even when a group adds no items.
	                    ++groupId;
	                }
	            }
	            else 
	            {
	                    // The loop variable shadows the field only inside the body, so
	                    // node.children still reads the field, and the title below needs
	                    // this.node.
	                    for (MediaNode node : node.children)
	                    {
	                            GroupItem gi = new GroupItem();
	                            gi.GroupName = this.node.mediaData.title;
	                            gi.node = node;
	                            gi.GroupId = 0;
	                            isContainer = gi.node.isContainer();
	                            items.add(gi);
	                    }
	            }
	        }
	        
			// An empty result gets a single placeholder with a null node. getView draws a blank
			// view for it and the click handler ignores it.
			if (items.size() == 0) 
			{
                    GroupItem item = new GroupItem();
                    item.GroupName = "";
                    item.node = null;
                    item.GroupId = 0;
                    items.add(item);
			}

	        return items;
	    }
	    
	    /**
	     * Checks every adapter position, including a placeholder. mCallback must already exist,
	     * which happens only after showSelectMode.
	     */
	    public void selectedAll(){
	    	for(int i = 0; i<this.adapter.getCount(); ++i)	{
	    		mCheckedItemManager.setItemCheckState(i, true);
	    	}
	    	
	    	mCallback.updateSeletedCount();
	    }
	    
	    /**
	     * Clears every check and refreshes the count in the action bar. The caller redraws the
	     * grid.
	     */
	    public void unSelectedAll()
	    {
	    	mCheckedItemManager.clearCheckedState();
	    	mCallback.updateSeletedCount();
	    }
	    /**
	     * Pairs a node with its running playable index so that makePlaybackItems can put the
	     * picked nodes back into the caller's order.
	     */
	    private class Node4Sort{
	    	public MediaNode node;
	    	public int index;
	    }
	    /**
	     * startPosition is a grid position. arrCheckedPositions is null for a single tap, or holds
	     * the sorted checked positions from the action mode. The method returns quietly for the
	     * placeholder, a detached fragment, invalid media, or a node that is neither video nor
	     * image.
	     */
	    private void startToPreviewItem(int startPosition, int[] arrCheckedPositions)
		{
			MediaNode node = groupItems.get(startPosition).node;
			if(node == null || getLifecycleActivity() == null)
			    return  ;

			if(!node.hasValidMedia())
			{
			    return ;
			}
			
			Intent intent = null;
		   
			// Video and image both open the same activity. Any other kind leaves intent null, so
			// nothing starts.
			if (node.isVideo()) 
			{
				intent = new Intent(getLifecycleActivity(), MediaPreviewActivity.class);
			}
			else if (node.isImage()) 
			{
				intent = new Intent(getLifecycleActivity(), MediaPreviewActivity.class);
			}					
			
			
			if (intent != null) 
			{
			    // Saves the parent node, not the tapped child, so the preview knows which folder
			    // the play list came from.
			    this.node.saveTo(intent);
			    // The play list has to be stored before startActivity, because the preview reads
			    // it from SelectionNodeManager.
			    makePlaybackItems(arrCheckedPositions);
			    int itemIndex = startPosition;
			    if (arrCheckedPositions == null && (this.node.isBrowser4Folder() || this.node.isThirdPartyMediaServer()))
			    {
			        // The play list holds only the non-container children, so count those before the cell.
			        itemIndex = 0;
			        // For cells folder, photo, folder, video, tapping the video at position 3
			        // counts one non-container before it, so ItemIndex is 1, the video's slot in
			        // the list [photo, video]. In other cases ItemIndex stays the grid position.
			        for (int i = 0; i < startPosition; i++)
			        {
			            MediaNode prev = groupItems.get(i).node;
			            if (prev != null && !prev.isContainer())
			                itemIndex++;
			        }
			    }
			    intent.putExtra("ItemIndex", itemIndex);

			    // PositionList is sent only on the multi-select path.
			    if(arrCheckedPositions != null && arrCheckedPositions.length > 0){
			        intent.putExtra("PositionList", arrCheckedPositions);
			    }
			    startActivity(intent);
			}
		}
		/**
		 * Has four branches. With checked positions under a folder browser or third-party server,
		 * it takes node.children at each position directly. With checked positions otherwise, it
		 * numbers the playable nodes across children and one level of grandchildren and picks the
		 * matching ones. Without checked positions, it takes every non-container child, plus
		 * non-container grandchildren outside folder and server nodes.
		 */
		protected void makePlaybackItems(int[] arrCheckedPositions){
			ArrayList<MediaNode> mPlayList = new ArrayList<MediaNode>();
			if( node != null && node.children != null){
				if(arrCheckedPositions != null && arrCheckedPositions.length > 0){
					int index = -1;
					int length = arrCheckedPositions.length;
					// Cloned so the caller's order is kept for the final pass, while the sorted
					// copy lets one advancing pointer, tempIndex, match positions during a single
					// walk.
					int[] arrPositions = arrCheckedPositions.clone();
					Arrays.sort(arrPositions);
					ArrayList<Node4Sort> tempList = new ArrayList<Node4Sort>();
					int tempIndex = 0;
					if(this.node.isBrowser4Folder() || this.node.isThirdPartyMediaServer())
					{
						for(int i = 0; i < arrCheckedPositions.length; i++)
						{
							MediaNode subNode = node.children.get(arrCheckedPositions[i]);
							
							mPlayList.add(subNode);
						}
					}else
					{
						// Example: children photoA, folder{photoB, videoC}, photoD with checked
						// [3,1] sort to [1,3]. The walk numbers photoA 0, photoB 1, videoC 2 and
						// photoD 3, and collects B(1) and D(3). The final pass then yields [D, B].
						for(MediaNode subNode : node.children)
						{
							if(subNode.isContainer() == false)
							{
								if(subNode.isContainer() == false)
								{
									index++;
									// Matching depends on ascending order. Each hit moves on to
									// the next wanted position, and the walk stops once all of
									// them are found.
									if(arrPositions[tempIndex] == index){
										tempIndex++;
										Node4Sort item = new Node4Sort();

										item.index = index;
										item.node = subNode;
										tempList.add(item);
										if(tempIndex >= length){
											break;
										}
									}
								}
							}else
							{
								
								if(subNode.children != null)
								{
									for(MediaNode mn: subNode.children)
									{
										if(mn.isContainer() == false)
										{
											index++;
											if(arrPositions[tempIndex] == index){
												tempIndex++;
												Node4Sort item = new Node4Sort();

												item.index = index;
												item.node = mn;

												tempList.add(item);
												if(tempIndex >= length){
													// This break leaves only the grandchild loop. The
													// check after it ends the outer walk.
													break;
												}
											}

										}
											
									}
								}
							}
							
							if(tempIndex >= length){
								break;
							}
						}
						
						// For each position in the caller's order, appends the collected node with
						// that index, so the play list follows the check order.
						for(int j = 0; j < length; j++){
							for(Node4Sort item:tempList){
								if(item.index == arrCheckedPositions[j])
									mPlayList.add(item.node);
								
							}
						}
							
					}

						
				}else{
					if(this.node.isBrowser4Folder() || this.node.isThirdPartyMediaServer())
					{
						for(MediaNode subNode : node.children)
						{
							// Containers are skipped, so only media children reach the play list.
							if(subNode.isContainer()|| subNode.isContainer())
								continue;
							mPlayList.add(subNode);
						}
						
							
					}else{
						for(MediaNode subNode : node.children)
						{
							if(subNode.isContainer())
							{
								if(subNode.children != null)
								{
									for(MediaNode mn: subNode.children)
									{
										if(mn.isContainer() == false)
											mPlayList.add(mn);
									}
								}
							}else
							{
								if(subNode.isContainer() == false)
									mPlayList.add(subNode);
							}
						}
					}
					
						
				}
			}
			// Always replaces the shared play list, with an empty list when node or its children
			// are null.
			SelectionNodeManager.getInstance().setPlayList(mPlayList);				
					
		}
	    
	    @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if(savedInstanceState != null){
				this.node = MediaNode.loadFrom(savedInstanceState);
				int rootSourceType = savedInstanceState.getInt("RootSource", 0);
				// values()[ordinal] reverses the ordinal() written by onSaveInstanceState and by
				// the container click. A missing key gives 0, the first constant.
				this.mRootSourceType =  MediaNode.MediaItemsRootSourceType.values()[rootSourceType];
				isContainer = savedInstanceState.getBoolean("Key_Container",false);
			}else{
				if (getArguments() != null){
					this.node = MediaNode.loadFrom(getArguments());
					int rootSourceType = getArguments().getInt("RootSource", 0);
					this.mRootSourceType =  MediaNode.MediaItemsRootSourceType.values()[rootSourceType];
				}
			}
			if(node != null){
				isGroup = node.isHeaderGridview();
				showType = node.getShowType();
			}
			adapter = new GroupGridAdapter();
			mCheckedItemManager = new CheckedItemManager();
		}
	    
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				final Bundle savedInstanceState) {
			super.onCreateView(inflater, container, savedInstanceState);
			final View rootView = this.isGroup ? inflater.inflate(R.layout.fragment_groupgridview,container, false) : inflater.inflate(R.layout.fragment_gridview, container, false);
			this.inflater = inflater;
			loading =  rootView.findViewById(R.id.loading);
			this.noContent = (TextView)rootView.findViewById(R.id.nocontent);
			this.noContent.setVisibility(View.GONE);
			final int mPhotoSize = getResources().getDimensionPixelSize(R.dimen.photo_size);
			final int mPhotoSpacing = getResources().getDimensionPixelSize(R.dimen.photo_spacing);
			gridView = (GridView) rootView.findViewById(R.id.gridView);
			// With saving off, the grid does not restore its own state. The fragment rebuilds the
			// contents itself.
			gridView.setSaveEnabled(false);
			// Runs on every layout pass. It computes columns and height only when the adapter has
			// no size yet or the configuration changed, and only after loadContent has run and the
			// node has loaded.
			gridView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				public void onGlobalLayout() {
					
					if(isContainerCalculatedDone == false){
						return ;
					}
					
					int numColumns = 0;
					int itemHeight = 0;
					// Once a size is known and nothing changed, later passes leave the adapter
					// untouched.
					if (adapter.getNumColumns() > 0 && adapter.getmItemHeight() > 0 && !isConConfigurationChanged)
					{
					}
					else
					{
						if (node == null)
						{
							return;
						}

						if(node.isLoaded == true){
							// The division is between ints, so this is already the integer
							// quotient. For example, width 1080 with photo size 200 and spacing 10
							// gives 1080/210 = 5 columns. A width of 600 gives 2, which is raised
							// to 3.
							int columns = (int) Math.floor(gridView.getWidth() / (mPhotoSize + mPhotoSpacing));
							if (columns <= 3) {
								
								columns = 3;
							}					
	
							numColumns = columns;
							// With 5 columns at width 1080, colWidth = 216 - 10 = 206, and cells
							// start square at 206.
							final int colWidth = gridView.getWidth() / columns - mPhotoSpacing;
							itemHeight = colWidth;
							adapter.setNumColumns(columns);
							if( mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie 
									|| mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_TV) 
							{
								//电影或者电视剧时，滤镜海报适配
								if(isContainer == false && mRootSourceType != MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie)
								{
									// This path is for TV items that are not containers. The count
									// is not raised to 3 here, only to at least 1, so a grid
									// narrower than one photo plus spacing still gets one column.
									numColumns = Math.max(1, (int) Math.floor(gridView.getWidth() / (mPhotoSize + mPhotoSpacing)));
									// With width 1080 and 5 columns, width = 206 and itemHeight =
									// 206*56/100 = 115, a wide frame.
									final int width = gridView.getWidth() / numColumns - mPhotoSpacing;
									itemHeight =   width   * 56 / 100; 
									adapter.setNumColumns(numColumns);
									itemHeight =   width   * 56 / 100; 
		 
									adapter.setItemHeight(itemHeight);
									adapter.setViewId(R.layout.group_item);
								} 
								else
								{
									// Movie cells, and TV cells while isContainer is true, are
									// poster shaped: 206 becomes 309.
									itemHeight =   itemHeight   * 3 / 2 ;
									adapter.setItemHeight(itemHeight);
	 							
									adapter.setViewId(R.layout.group_item);
								}
								
							}
							else{
								
								// Heights scale by a ratio over 290, multiplying first to keep
								// precision. For 206 this gives Timeline 257, Face 312, Place and
								// Rated 274, Album and AITags 261. Marked and the default stay
								// square.
								if(showType == MediaNode.ShowType.Timeline){
										itemHeight =   itemHeight   * 362 / 290 ;
										adapter.setItemHeight(itemHeight);
										adapter.setViewId(R.layout.timeline_item);
									}
									else if(showType == MediaNode.ShowType.Face){
										
										itemHeight =    itemHeight   * 440 / 290 ;
										adapter.setItemHeight(itemHeight);
										adapter.setViewId(R.layout.face_item);
									}
									else if(showType == MediaNode.ShowType.Place){
										
										itemHeight =    itemHeight   * 386 / 290 ;
										adapter.setItemHeight(itemHeight);
										adapter.setViewId(R.layout.place_item);
									}
									else if(showType == MediaNode.ShowType.Rated){
										
										itemHeight =    itemHeight   * 386 / 290 ;
										adapter.setItemHeight(itemHeight);
										adapter.setViewId(R.layout.rated_item);
									}
									else if(showType == MediaNode.ShowType.Marked){
										
										adapter.setItemHeight(itemHeight );
										adapter.setViewId(R.layout.marked_item);
									}
									else if(showType == MediaNode.ShowType.Album){
										
										itemHeight =   itemHeight   * 368 / 290 ;
										adapter.setItemHeight(itemHeight);
										adapter.setViewId(R.layout.album_item);
									}
									else if(showType == MediaNode.ShowType.AITags){
										itemHeight =   itemHeight   * 368 / 290 ;
										adapter.setItemHeight(itemHeight);
										adapter.setViewId(R.layout.album_item);
									}
									else{
										adapter.setItemHeight(itemHeight);
										adapter.setViewId(R.layout.group_item);
									}
								
							}
							// The first sizing attaches the adapter. After a configuration change
							// or refresh the adapter is already attached, so it is only notified,
							// and the flag is cleared.
							gridView.setNumColumns(numColumns);
							if(isConConfigurationChanged){
								isConConfigurationChanged = false;
								adapter.notifyDataSetChanged();
								
							}else{
								gridView.setAdapter(adapter);
							}
	
						}
						
					}
				}
			});
			

			// Starts select mode with the pressed cell checked. Returning true consumes the press,
			// so no click follows it.
			gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						 
						if(!isSelectMode){
							showSelectMode(position);
						}
						return true;
					}
				});
			
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// In select mode a click toggles the cell's check, and unchecking the last
						// cell ends the action mode.
						if (isSelectMode) {
                            mCheckedItemManager.setItemCheckState(position, !mCheckedItemManager.isItemChecked(position));
                            adapter.notifyDataSetChanged();
							mCallback.updateSeletedCount();
							
							if(mCheckedItemManager.isExistCheckedItem() == false){
								mCallback.finish();
							}
							
						} else {
							// Clicks that arrive before the items are built, or fall outside them,
							// are ignored.
							if (groupItems == null || position < 0 || position >= groupItems.size()) {
								return;
	                        }
							
							GroupItem item = groupItems.get(position);
							if(item == null){
								return ;
	                        }
							
							MediaNode mn = item.node;
							// The placeholder has a null node, so clicks on it do nothing.
							if(mn != null){
								if(getLifecycleActivity() == null){
									return ;
			                        }
								if(mn.isContainer())
								{
										// Containers open a new MediaViewActivity for that node
										// and pass the root source ordinal on, so the next grid
										// sizes its cells the same way.
										Intent intent = new Intent(getLifecycleActivity(), MediaViewActivity.class);
										mn.saveTo(intent);
										intent.putExtra("RootSource", mRootSourceType.ordinal());
	
										startActivity(intent);
								}
								else{
									startToPreviewItem( position, null);					
								}
								
							}
							
							
                                                 
						}
                    }
			});

			// The two false flags tell ImageLoader to keep loading images while scrolling and
			// flinging. The inner listener only toggles pull-to-refresh.
			PauseOnScrollListener listener = new PauseOnScrollListener(ImageLoader.getInstance(), false, false,
					new AbsListView.OnScrollListener() {
                            @Override
                            public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                                    if (mSwipeRefreshLayout != null) {
                                            if( gridView.getChildCount() != 0)
                                            {
                                                    // With no node or an empty grid, pull-to-refresh
                                                    // stays disabled.
                                                    if (node == null)
                                                    {
                                                            mSwipeRefreshLayout.setEnabled(false);
                                                            return;
                                                    }

                                                    // Enable or disable the SwipeRefreshLayout based on what is currently at the top of the gridView
                                                    boolean enabled = firstVisibleItem == 0 && gridView.getChildCount() > 0 && gridView.getChildAt(0) != null && gridView.getChildAt(0).getTop() >= 0;
                                                    if (enabled) 
                                                    {
                                                            // The gridView is at the top, therefore enable the SwipeRefreshLayout
                                                            mSwipeRefreshLayout.setEnabled(true);
                                                    } 
                                                    else 
                                                    {
                                                            // The gridView is not at the top, disable the SwipeRefreshLayout
                                                            mSwipeRefreshLayout.setEnabled(false);
                                                    }
                                            }
                                            else
                                            {
                                                    mSwipeRefreshLayout.setEnabled(false);
                                            }			
                                    }						

                            }

                            @Override
                            public void onScrollStateChanged(AbsListView view, int scrollState) {
                            }
					});
			
			gridView.setOnScrollListener(listener);
			// A zero delay still runs on a later turn of the main loop, after this method returns
			// and the view exists. mLogStartTime marks the start for the timing log.
			new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						mLogStartTime = System.currentTimeMillis();
						loadContent( false);
					}
			},0);
			
			mSwipeRefreshLayout = (MultiSwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
			if (mSwipeRefreshLayout != null)
			{
				// A refresh checks the SD card, shows the spinner and reloads. It also sets the
				// flag, so the next layout pass refreshes the grid instead of attaching the
				// adapter again.
				mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
						@Override
						public void onRefresh() {
							SDCardStatusManager.getInst().checkSDCardStatus(); 
							mSwipeRefreshLayout.setRefreshing(true);
							loadContent( true);
							isConConfigurationChanged = true;
						}
                });
                // Hands the refresh layout to a DrawerLayoutActivity host.
                if(getLifecycleActivity() != null && getLifecycleActivity() instanceof DrawerLayoutActivity){
                	((DrawerLayoutActivity)getLifecycleActivity()).enableSwipeRefreshLayout(mSwipeRefreshLayout);
                }
			}

			return rootView;
		}
		private long mLogStartTime;
		/**
		 * When the node is already loaded and this is not a reload, it builds the items from
		 * memory. Otherwise it calls load or reload with a callback that fills the grid.
		 * isContainerCalculatedDone is set at the end in either case, before an asynchronous
		 * callback may have run.
		 */
		protected void loadContent(final boolean isReload) {
			if (node == null)
			{
				return;
			}
			
			// Already loaded: build the items from memory instead of loading again
			if(isReload == false && node.isLoaded == true)
			{
				// Only the assignment depends on the null check. The lines after it run on every
				// already-loaded path, so existing items are kept.
				if (groupItems == null)
					groupItems = getGroupItems();
					loading.setVisibility(View.GONE);
					
				    // Explanatory text appears only for empty face or place nodes. The
				    // "[APPLICATION_NAME]" token is swapped for the app name, with the brackets
				    // escaped for the regex.
				    if (node.getChildrenCount() <= 0)
				    {
				    	if (node.isFace()){
				    		String text = getString(R.string.in_order_to_see_the_faces_of_family_and_friends_on_this_device_please_turn_on_face_recognition_in_ap);
				    		String text2 = getString(R.string.Also_make_sure_to_have_persons_named_so_that_they_appear_in_this_view);
				    		noContent.setText(text.replaceAll("\\[APPLICATION_NAME\\]", getString(R.string.media_home))+"\n"+text2);
				    		noContent.setVisibility(View.VISIBLE);
						}
						else if(node.isPlace()){
							String text = getString(R.string.in_order_to_see_places_you_have_visited_on_this_device_use_the_geo_tagging_functions_in_application_);
							noContent.setText(text.replaceAll("\\[APPLICATION_NAME\\]", getString(R.string.media_home)));
				    		noContent.setVisibility(View.VISIBLE);
						}
					}
				    else
				    {
				    	noContent.setVisibility(View.GONE);
				    }
					
                    if (adapter != null)
                    {
                            adapter.notifyDataSetChanged();
                    }
                    
                    // Uses the same condition as showSelectMode, so the select button shows only
                    // when select mode could actually start.
                    if(!isSelectMode && node.isSlideShow()==false && (node.isSelectable() || getLifecycleActivity() instanceof LocalGallaryActivity)){
                    	if(getLifecycleActivity() instanceof MediaHomeActivity)
                    		((MediaHomeActivity)getLifecycleActivity()).showSelectButton();
                    	if(getLifecycleActivity() instanceof MediaViewActivity)
                    		((MediaViewActivity)getLifecycleActivity()).showSelectButton();	
	                }	
			}
			else
			{
				MediaNode.LoadedCallback callback = new MediaNode.LoadedCallback() {
                            @Override
                            public void onLoaded(MediaNode sender) {
                                    if (sender.isLoaded) {
                                            // In grouped mode each child is loaded in turn, and
                                            // each completion rebuilds the items and redraws, so
                                            // groups appear as they arrive.
                                            if(isGroup)
                                            {
                                                    loading.setVisibility(View.GONE);
                                                    for(MediaNode mn : sender.children)
                                                    {
                                                            mn.load(new MediaNode.LoadedCallback() {

                                                                    @Override
                                                                    public void onLoaded(MediaNode sender) 
                                                                    {
                                                                            loading.setVisibility(View.GONE);

                                                                            boolean allLoadedDone = true;
                                                                            for(MediaNode node : node.children)
                                                                            {
                                                                                    if(node.isLoaded == false)
                                                                                    {
                                                                                            allLoadedDone = false;
                                                                                            break;
                                                                                    }
                                                                            }

                                                                            // Rebuilt on every child completion, so earlier
                                                                            // groups show before later ones finish loading.
                                                                            groupItems = getGroupItems();

                                                                            if (adapter != null)
                                                                            {
                                                                                    adapter.notifyDataSetChanged();
                                                                            }
                                                                    }
                                                            });
                                                    }
                                            }
                                            else
                                            {
                                                    groupItems = getGroupItems();

                                                   loading.setVisibility(View.GONE);

                                                   int childCount = sender.getChildrenCount();
                                                   // getString needs an attached fragment, so empty
                                                   // text is set only while the activity exists.
                                                   if (childCount <= 0 && getLifecycleActivity() != null)
                                                   {
	                                                    	if (sender.isFace()){
	                                                    		String text = getString(R.string.in_order_to_see_the_faces_of_family_and_friends_on_this_device_please_turn_on_face_recognition_in_ap);
	                                                    		String text2 = getString(R.string.Also_make_sure_to_have_persons_named_so_that_they_appear_in_this_view);
	                                                    		noContent.setText(text.replaceAll("\\[APPLICATION_NAME\\]", getString(R.string.media_home))+"\n"+text2);
	                                                    		noContent.setVisibility(View.VISIBLE);
															}
															else if(sender.isPlace()){
																String text = getString(R.string.in_order_to_see_places_you_have_visited_on_this_device_use_the_geo_tagging_functions_in_application_);
																noContent.setText(text.replaceAll("\\[APPLICATION_NAME\\]", getString(R.string.media_home)));
													    		noContent.setVisibility(View.VISIBLE);
															}
                                                    }
													 else
									                 {
									                   	noContent.setVisibility(View.GONE);
									                 }

                                                   if (adapter != null)
                                                   {
                                                           adapter.notifyDataSetChanged();
                                                   }
                                            }

                                            if(!isSelectMode && node.isSlideShow()==false && (node.isSelectable() || getLifecycleActivity() instanceof LocalGallaryActivity)){
                                            	if(getLifecycleActivity() instanceof MediaHomeActivity)
                                            		((MediaHomeActivity)getLifecycleActivity()).showSelectButton();
                                            	if(getLifecycleActivity() instanceof MediaViewActivity)
                                            		((MediaViewActivity)getLifecycleActivity()).showSelectButton();	
                                            }	

                                    }
                                    else {
                                            // A load that did not finish only hides the spinner
                                            // and leaves the current items as they are.
                                            loading.setVisibility(View.GONE);
                                    }
                                    // Stops the refresh spinner on both outcomes.
                                    if(mSwipeRefreshLayout != null)
                                    	mSwipeRefreshLayout.setRefreshing(false);
                                    long endTime = System.currentTimeMillis();
                                    
                                    Log4j.debug("loadContent cost: "+(endTime - mLogStartTime) + " milliseconds");
                            }
					};
					// A reload comes from pull-to-refresh. The first load uses load.
					if (isReload) {
						node.reload(callback);
					}
					else
					{
						this.node.load(callback);
					}
						
			}
			isContainerCalculatedDone = true;

		}
		
		@Override
		public void onPause() {
			super.onPause();
			// Cancels loading the node while the fragment is paused.
			if (node != null)
			{
				node.cancel();
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// Redraws cells on return, for example thumbnails or checks that changed meanwhile.
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
		@Override
		public void onSaveInstanceState(Bundle outState) {
			if (node != null)
			{
				node.saveTo(outState);
			}
			outState.putInt("RootSource", mRootSourceType.ordinal());
			outState.putBoolean("Key_Container", isContainer);
			super.onSaveInstanceState(outState);
		}
	    /**
	     * Drives the toolbar action mode for multi-select. onPrepareActionMode turns select mode
	     * on and keeps the mode for finish(), and onDestroyActionMode turns it off and clears the
	     * checks.
	     */
	    private class ModeCallback implements ActionMode.Callback {
	        private View mMultiSelectActionBarView;
	        private TextView mSelectedCount;
	        private ActionMode currentActionMode;
	        /**
	         * Does nothing until onPrepareActionMode has stored a mode.
	         */
	        public void finish(){
	        	if(currentActionMode != null){
	        		currentActionMode.finish();
	        	}
	        }
	        @Override
	        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
	            switch (item.getItemId()) {
	                case R.id.action_play:
	                    // The positions are copied before finish(), because ending the mode clears
	                    // the checks in onDestroyActionMode. The preview starts at the first
	                    // checked cell.
	                    int[] arrCheckedPositions = mCheckedItemManager.getSortedPositionsAsArray();
	                    if(arrCheckedPositions != null && arrCheckedPositions.length > 0){
	                        finish();
	                        startToPreviewItem(arrCheckedPositions[0],arrCheckedPositions);
	                    }
	                    break;
	                case R.id.action_select:
						// Works as a toggle: when every cell is checked it clears them all,
						// otherwise it checks them all.
						if(mCheckedItemManager.getCheckedItemCount() == adapter.getCount()){
							unSelectedAll();
						}else{
							selectedAll();
						}
						adapter.notifyDataSetChanged();
						
	                    break;

	            }

				// Ends the mode whenever nothing is left checked, for example after play or after
				// clearing all checks.
				if(mCheckedItemManager.isExistCheckedItem() == false){
					finish();
				}
	            return true;
	        }

	        @Override
	        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	        	try{
			        getLifecycleActivity().getMenuInflater().inflate(R.menu.multi_select_menu, menu);
			
			        if (mMultiSelectActionBarView == null) {
			            mMultiSelectActionBarView = LayoutInflater.from(getLifecycleActivity()).inflate(R.layout.list_multi_select_actionbar, null);
			            mSelectedCount = (TextView) mMultiSelectActionBarView.findViewById(R.id.title);
			        }
			        mode.setCustomView(mMultiSelectActionBarView);
			        if (getLifecycleActivity() instanceof MediaHomeActivity) {
			            MediaHomeActivity activity = (MediaHomeActivity) getLifecycleActivity();
			            activity.updateTabHost(true);
			        }
	        	}
	        	catch(java.lang.NoClassDefFoundError e)
	        	{}
	        	

			        return true;
	        }

	        @Override
	        public void onDestroyActionMode(ActionMode mode) 
	        {
	            isSelectMode = false;
	            if (getLifecycleActivity() instanceof MediaHomeActivity) 
	            {
	                MediaHomeActivity activity = (MediaHomeActivity) getLifecycleActivity();
	                activity.updateTabHost(false);
	            }
	            mCheckedItemManager.clearCheckedState();
	            adapter.notifyDataSetChanged();
	        }

	        @Override
	        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	        	try{
		            isSelectMode = true;
		            // Builds a title view here if onCreateActionMode did not make one.
		            if (mMultiSelectActionBarView == null) {
		                View actionBarView = LayoutInflater.from(getLifecycleActivity()).inflate(R.layout.list_multi_select_actionbar, null);
		                mode.setCustomView((ViewGroup) actionBarView);
		                mSelectedCount = (TextView) actionBarView.findViewById(R.id.title);
		            }
		
		            currentActionMode = mode;
		
		
	        	}
	        	catch(java.lang.NoClassDefFoundError e)
	        	{}
	            return true;
	        }

	        /**
	         * Replaces "[NUMBER]" with the count, so 3 checked cells gives the text with 3. It
	         * returns when detached, because getResources needs an activity.
	         */
	        public void updateSeletedCount() {
	            if(getLifecycleActivity()== null)
	            {
	                return ;
	            }

	            String count  = getResources().getString(R.string.number_items_selected).replace("[NUMBER]", Integer.toString(mCheckedItemManager.getCheckedItemCount()));
	            mSelectedCount.setText(count);

	        }
	    }
	    /**
	     * Serves cells and sticky headers from the fragment's groupItems. The layout listener sets
	     * the column count, cell height and layout id, and each cell and header is built from the
	     * GroupItem at its position.
	     */
	    public class  GroupGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter{
	        private int mItemHeight = 0;
	        private int mNumColumns = 0;
	        private int mViewId = R.layout.group_item;
	        /**
	         * A repeated value is ignored. It never notifies, so callers redraw or attach the
	         * adapter themselves.
	         */
	        public void setItemHeight(int height) {
	            if (height == mItemHeight) {
	                    return;
	            }
	            mItemHeight = height;
	    }
	    
	          
	          public int getNumColumns() {
	                return mNumColumns;
	          }
	          
	          public int getmItemHeight() {
	                return mItemHeight;
	          }
	          public void setNumColumns(int mNumColumns) {
	                this.mNumColumns = mNumColumns;
	          }
	          public void setViewId(int mViewId) {
	                this.mViewId = mViewId;
	          }
	          
	          /**
	           * Each layout holds only some of these views, so every field except mImageView may
	           * be null and is checked before use.
	           */
	          public class ViewHolder{
	              public ImageView mImageView;
				  public ImageView mMarked;				 
				  public ImageView mRate;
				  public ImageView mVideoIcon;
				  public TextView mTextTime;
				  public TextView mTitle;
				  public TextView mVideoName;
	              public ImageView mImgCheckBox;
	          }
	          
				@Override
				public int getCount() {
					if (groupItems != null) {
						return groupItems.size();
					}
					return 0;
				}

				@Override
				public Object getItem(int position) {
					if (groupItems != null) {
						return groupItems.get(position);
					}
					return null;
				}

				@Override
				public long getItemId(int position) {
					return position;
				}

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// The placeholder gets a bare View, so its null node is never read.
					if(groupItems.size() == 1 && groupItems.get(0).node == null){
						View v = new View(parent.getContext());
						return v;
					}
					
					ViewHolder holder;
					// Only tagged views are reused, so the placeholder's untagged view is never
					// recycled as a cell.
					if (convertView != null && convertView.getTag() != null) {
                        holder = (ViewHolder) convertView.getTag();
					} else {
                        holder = new ViewHolder();
						// Uses the inflater saved in onCreateView and the layout id chosen by the
						// layout listener.
						convertView = inflater.inflate(mViewId,	parent, false);
						
						holder.mImageView = (ImageView) convertView.findViewById(R.id.cover);
						holder.mVideoIcon = ((ImageView) convertView.findViewById(R.id.videoIcon));
						 holder.mTextTime = ((TextView) convertView.findViewById(R.id.time));
						 
						 holder.mTitle =  ((TextView) convertView.findViewById(R.id.title));
						 holder.mRate = ((ImageView) convertView.findViewById(R.id.rate));
						 holder.mImgCheckBox = (ImageView) convertView.findViewById(R.id.imgCheckBox);
						 holder.mVideoName = (TextView) convertView.findViewById(R.id.videoName);
						 holder.mMarked = (ImageView)convertView.findViewById(R.id.markedIcon);
						
						
						// Clears the image on a new cell before its thumbnail is set.
						holder.mImageView.setImageResource(0);
                        convertView.setTag(holder);
					}
					

					// Brings a recycled cell to the current height, so cells made before a resize
					// match again.
					if (convertView.getLayoutParams().height != mItemHeight) {
                            ViewGroup.LayoutParams lp = convertView.getLayoutParams();
                            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                            lp.height = mItemHeight;
                            convertView.setLayoutParams(lp);
					}
					
					
					groupItems.get(position).node.setThumbnail(holder.mImageView,mRootSourceType);
					String title = groupItems.get(position).node.mediaData.title;
					if(holder.mTitle != null && title != null)
					{
						holder.mTitle.setText(title);
					}	
					if(holder.mRate != null && title != null)
					{
						// The star drawable comes from the first digit 1 to 5 found in the title,
						// checked in that order. For example, "4 stars" gives four stars.
						if (title.contains("1")) 
						{
							holder.mRate.setImageResource(R.drawable.tableview_1star);
						}
						else if (title.contains("2")) 
						{
							holder.mRate.setImageResource(R.drawable.tableview_2star);
						}
						else if (title.contains("3")) 
						{
							holder.mRate.setImageResource(R.drawable.tableview_3star);
						} 
						else if (title.contains("4")) 
						{
							holder.mRate.setImageResource(R.drawable.tableview_4star);
						} 
						else if (title.contains("5")) 
						{
							holder.mRate.setImageResource(R.drawable.tableview_5star);
						} 
					}
					
					if(holder.mVideoIcon != null){
						if(groupItems.get(position).node!= null && groupItems.get(position).node.isVideo())
						{
							// Movie and TV cells hide the play icon and the duration.
							if(mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie || mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_TV)
							{
								holder.mVideoIcon.setVisibility(View.GONE);
								holder.mTextTime.setVisibility(View.GONE);
							}
							else
							{
								holder.mVideoIcon.setVisibility(View.VISIBLE);
								String duration = groupItems.get(position).node.mediaData.duration;
								if(duration == null)
									duration = "";
	
								// Drops a leading zero hour, so "00:03:25" shows as "03:25", while
								// "01:00:00" stays as it is.
								if(duration.startsWith("00:")){
									duration = duration.substring(3);
								}		
								holder.mTextTime.setText(duration);
								holder.mTextTime.setVisibility(View.VISIBLE);
							}
							
							holder.mVideoName.setVisibility(View.VISIBLE);
							holder.mVideoName.setText(groupItems.get(position).node.mediaData.title);
	
						}
						else if(mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_TV)
						{
						    holder.mVideoName.setVisibility(View.VISIBLE);
                            holder.mVideoName.setText(groupItems.get(position).node.mediaData.title);
							holder.mVideoIcon.setVisibility(View.GONE);
						}
						else if(mRootSourceType == MediaNode.MediaItemsRootSourceType.mediaItemsRootSourceType_Movie)
						{
							holder.mVideoName.setVisibility(View.VISIBLE);
                            holder.mVideoName.setText(groupItems.get(position).node.mediaData.title);
							holder.mVideoIcon.setVisibility(View.GONE);
						}
						else
						{
							holder.mVideoIcon.setVisibility(View.GONE);
							holder.mTextTime.setVisibility(View.GONE);
							holder.mVideoName.setVisibility(View.GONE);
						}
					}
					if(holder.mMarked != null){
						// The Marked view leaves the marker as the layout sets it. Every other
						// view hides it.
						if(showType == MediaNode.ShowType.Marked){

						}else{
							holder.mMarked.setVisibility(View.GONE);
						}
					}
	
					if(holder.mImgCheckBox != null){
						// Checked cells dim the image to 0.3. Every other case sets it back to 1,
						// so a recycled cell does not stay dimmed.
						if(isSelectMode){
                            holder.mImgCheckBox.setVisibility(View.VISIBLE);
                            boolean checked = mCheckedItemManager.isItemChecked(position);
                            if(checked){
                                holder.mImgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_selected);
								holder.mImageView.setAlpha(0.3f);
                            }else{
                                holder.mImgCheckBox.setBackgroundResource(R.drawable.tableview_selectmode_unselected);
								holder.mImageView.setAlpha(1.0f);
                            }
						}else {
                            holder.mImgCheckBox.setVisibility(View.GONE);
							holder.mImageView.setAlpha(1.0f);
                        }
					}

					return convertView;
				}
				@Override
				public long getHeaderId(int position) {
					if (groupItems != null) {
						return groupItems.get(position).GroupId;
						
					}
					return 0;
				}
				
				public class HeaderViewHolder{
					 public TextView mTextView;
	                 public ImageView imgCheck;	
				}
				@Override
				public View getHeaderView(int position, View convertView,ViewGroup parent) {
					HeaderViewHolder holder;
					if (convertView == null) {
						holder = new HeaderViewHolder();

						convertView = inflater.inflate(R.layout.group_header, parent, false);
						holder.mTextView = (TextView) convertView.findViewById(R.id.title);
						convertView.setTag(holder);
					
					} else {
						holder = (HeaderViewHolder) convertView.getTag();
					}
					
					holder.mTextView.setText(groupItems.get(position).GroupName);			
					return convertView;
				}
				
				/**
				 * Returns the text between the last "/" and the last ".": "/a/b/photo.jpg" gives
				 * "photo". It returns null when either character is missing.
				 */
				private String getFileName(String pathandname) { 
					int start = pathandname.lastIndexOf("/"); 
					int end = pathandname.lastIndexOf("."); 
					if (start != -1 && end != -1) { 
						return pathandname.substring(start + 1, end); 
					} else { 
						return null; 
					} 

				} 
			}

    /**
     * Runs only when select mode is off, the node is not a slideshow, and the node is selectable
     * or the host is LocalGallaryActivity. It expects node to be set. It makes a new callback,
     * looks up the toolbar once, and starts the action mode on it.
     */
    public void showSelectMode(int position){
        if(!isSelectMode && node.isSlideShow()==false && (node.isSelectable()|| getLifecycleActivity() instanceof LocalGallaryActivity)){
	    	isSelectMode = true;
			mCallback = new ModeCallback();

            if(toolbar == null && getLifecycleActivity() != null)
			toolbar = (Toolbar)getLifecycleActivity().findViewById(R.id.toolbar);
			if(toolbar != null)
			{
                toolbar.startActionMode(mCallback);
			}

            // A negative position starts select mode with nothing checked.
            if(position >= 0){
                mCheckedItemManager.setItemCheckState(position, true);
            }
            adapter.notifyDataSetChanged();
            mCallback.updateSeletedCount();

        }
    }
}
