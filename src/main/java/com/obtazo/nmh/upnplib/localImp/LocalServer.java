/*
 * Presents the media stored on the device as a browsable tree through the IBrowsing interface. The
 * single browser method branches on the id of the requested item. Fixed ids return static menus at
 * once, and other ids start a LocalMediaLoader task whose callback builds the children and passes
 * them to the BrowsingCallback. Album, artist and genre groups and month timelines are built by
 * scanning the loaded song, image and video lists. Those lists are kept in fields so that a later
 * request for one group can filter them without loading again. Each group id carries its key after
 * a fixed prefix, which the drill-down branches cut off by length.
 */
package com.obtazo.nmh.upnplib.localImp;

import android.content.Context;
import android.os.Parcel;

import com.obtazo.nmh.streamingapp.Storage.LocalStorageManager;
import com.obtazo.nmh.streaminglib.BrowsingCallback;
import com.obtazo.nmh.streaminglib.IBrowsing;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.upnplib.localImp.LocalMediaModel.MediaContainer;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class LocalServer implements IBrowsing {
	/**
	 * Serves as the id, the display name, the model name and the model number, and equals compares
	 * on it.
	 */
	public static final String ID = "LocalGallary";
	private static Logger Log4j = Logger.getLogger(LocalServer.class);
	
	/**
	 * Handed to every LocalMediaLoader this class creates.
	 */
	private Context context = null;
	/**
	 * The last full song list, replaced by each music loader callback. The artist and genre
	 * drill-down branches read only this list, so they return an empty result while it is still
	 * null.
	 */
	private ArrayList<MediaItem> listAllMusicItems = null;
	/**
	 * Set by the photo timeline callback and read by the photo month drill-down.
	 */
	private ArrayList<MediaItem> listAllImageItems = null;
	/**
	 * Set by the video timeline callback and read by the video month drill-down.
	 */
	private ArrayList<MediaItem> listAllVideoItems = null;
	
	public LocalServer(Context context) {
		this.context = context;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
	}

	@Override
	public String getId() {
		return LocalServer.ID;
	}

	@Override
	public String getRemote() {
		return "";
	}

	@Override
	public String getLocal() {
		return "";
	}

	@Override
	public String getName() {
		return LocalServer.ID;
	}

	@Override
	public String getModelName() {
		return LocalServer.ID;
	}

	@Override
	public String getModelNumber() {
		return LocalServer.ID;
	}

	@Override
	public String getIcon() {
		return null;
	}

	@Override
	public boolean isReady() {
		return true;
	}

	@Override
	public MediaItem getRootItem() {
		// Id "0" is the one the first branch of browser answers with the Photos, Videos and Music
		// menu.
		return new MediaItem("0", "Root", ItemType.Container);
	}

	@Override
	public void browser(MediaItem item, BrowsingCallback callback) {
		// Uses a fixed range of 0 to 999. Only first reaches the callback, so callers always see
		// first = 0.
		browser(item, 0, 999, callback);
	}

	/**
	 * Scans in order and returns the first item whose title matches strTitle, ignoring case. It
	 * returns null for a null or empty list or an empty key. The timeline callbacks use it so that
	 * each month creates only one group.
	 */
	private static MediaItem findContainer(String strTitle, final ArrayList<MediaItem> list) {
		MediaItem item = null;
		if (list == null || list.size() <= 0 || strTitle.isEmpty()) {
			return item;
		}

		for (MediaItem current : list) {
			if (strTitle.equalsIgnoreCase(current.title)) {
				item = current;
				break;
			}
		}
		return item;
	}

	/**
	 * Same linear scan as findContainer but keyed on album. The grouping callback uses it to
	 * decide whether to add a new group or bump a count.
	 */
	private static MediaItem findContainerByAlbum(String strAlbum, final ArrayList<MediaItem> list) {
		MediaItem item = null;
		if (list == null || list.size() <= 0 || strAlbum.isEmpty()) {
			return item;
		}

		for (MediaItem current : list) {
			if (strAlbum.equalsIgnoreCase(current.album)) {
				item = current;
				break;
			}
		}
		return item;
	}

	/**
	 * Same scan as findContainerByAlbum, keyed on genre.
	 */
	private static MediaItem findContainerByGenre(String strGenre, final ArrayList<MediaItem> list) {
		MediaItem item = null;
		if (list == null || list.size() <= 0 || strGenre.isEmpty()) {
			return item;
		}

		for (MediaItem current : list) {
			if (strGenre.equalsIgnoreCase(current.genre)) {
				item = current;
				break;
			}
		}
		return item;
	}
	
	/**
	 * Same scan as findContainerByAlbum, keyed on artist.
	 */
	private static MediaItem findContainerByArtist(String strArtist, final ArrayList<MediaItem> list) {
		MediaItem item = null;
		if (list == null || list.size() <= 0 || strArtist.isEmpty()) {
			return item;
		}

		for (MediaItem current : list) {
			if (strArtist.equalsIgnoreCase(current.artist)) {
				item = current;
				break;
			}
		}
		return item;
	}

	/**
	 * Only first is forwarded to the callback, and last is not read. Static menus and cache
	 * filters call back before this method returns, while loader branches call back from the
	 * loader's onLoaded.
	 */
	@Override
	public void browser(MediaItem item, long first, long last, final BrowsingCallback loadedCallback) {
		// The three child ids, 3, 1 and 2, are each handled by a later branch.
		if (item.id == "0") { // root
			final ArrayList<MediaItem> subItems = new ArrayList<MediaItem>(3);
			subItems.add(new MediaItem("3", "Photos", ItemType.Container, "photos"));
			subItems.add(new MediaItem("1", "Videos", ItemType.Container, "videos"));
			subItems.add(new MediaItem("2", "Music", ItemType.Container, "music"));
			
			loadedCallback.received(item, first, subItems);
		}
		else if (item.id == "2") { // music
			// In local mode, music is shown as folders. SDCARDPath stays null unless an SD card is
			// the current source. The result is reported with "15", the id whose branch below
			// refreshes a sub-folder.
			if (LocalMediaSourceManager.getInst().isLocal()) {
				String SDCARDPath = null;
				if (LocalMediaSourceManager.getInst().isSDCard())
					SDCARDPath = LocalMediaSourceManager.getInst().getCurrentSDCardPath();
				
				LocalMediaLoader.LoaderCallback call = new LocalMediaLoader.LoaderCallback() {
					@Override
					public void onLoaded(LocalMediaModel model) {
						MediaContainer root = model.getMediaContainer("12");
						loadedCallback.received(root, "15");
					}
				};
				LocalMediaLoader task = new LocalMediaLoader(this.context, call);
				task.execute("12", SDCARDPath);
				
			} else {
				// Outside local mode there are four category menus, and their ids 6 to 9 select
				// the grouping branches below.
				final ArrayList<MediaItem> subItems = new ArrayList<MediaItem>(4);
				subItems.add(new MediaItem("6", "Albums", ItemType.Container, "albums"));
				subItems.add(new MediaItem("7", "Artists", ItemType.Container, "artists"));
				subItems.add(new MediaItem("8", "Genres", ItemType.Container, "genres"));
				subItems.add(new MediaItem("9", "Songs", ItemType.Container, "songs"));
				
				loadedCallback.received(item, first, subItems);
			}
		}
		else if (item.id == "6") { // music - albums
			LocalMediaLoader.LoaderCallback call = new LocalMediaLoader.LoaderCallback() {
				@Override
				public void onLoaded(LocalMediaModel model) {
					final ArrayList<MediaItem> subItems = new ArrayList<MediaItem>();

					// save data
					MediaContainer music = model.getMediaContainer("2");
					// Replacing the cache here is what lets a later album, artist or genre
					// drill-down filter the same songs.
					LocalServer.this.listAllMusicItems = music.subItems;
					if (LocalServer.this.listAllMusicItems != null && LocalServer.this.listAllMusicItems.size() > 0) {
						for (MediaItem childItem : LocalServer.this.listAllMusicItems) {
							String title = null;
							// For example, albums "Rock", "" and "rock " give "Rock", "Unknown"
							// and "rock". The matching ignores case, so the result is a "Rock"
							// group with count 2 and an "Unknown" group with count 1.
							if (childItem.album == null || childItem.album.length() == 0)
								title = "Unknown";
							else
								title = childItem.album.trim();
							
							MediaItem groupByItem = LocalServer.findContainerByAlbum(title, subItems);
							if (groupByItem == null) {
								// The drill-down branch strips this 19-character prefix to recover
								// the title.
								groupByItem = new MediaItem("Music_GroupByAlbum_" + title, title, ItemType.Container);
								// The group takes the thumbnail, artist and genre of the first
								// song that creates it.
								groupByItem.thumbnailUrl = childItem.thumbnailUrl;
								groupByItem.artist = childItem.artist;
								groupByItem.album = title;
								groupByItem.title = title;
								groupByItem.genre = childItem.genre;
								// Counts the songs that fall into this group.
								groupByItem.count = 1;
								subItems.add(groupByItem);
							} else {
								groupByItem.count ++;
							}
							
						}
					}
					
					loadedCallback.received(item, first, subItems);
				}
			};
			LocalMediaLoader task = new LocalMediaLoader(this.context, call);
			task.execute("2");
		}
		else if (item.id == "7") { // music - artists
			LocalMediaLoader.LoaderCallback call = new LocalMediaLoader.LoaderCallback() {
				@Override
				public void onLoaded(LocalMediaModel model) {
					final ArrayList<MediaItem> subItems = new ArrayList<MediaItem>();

					// save data
					MediaContainer music = model.getMediaContainer("2");
					LocalServer.this.listAllMusicItems = music.subItems;
					if (LocalServer.this.listAllMusicItems != null && LocalServer.this.listAllMusicItems.size() > 0) {
						for (MediaItem childItem : LocalServer.this.listAllMusicItems) {
							// Only this grouping skips null entries in the list.
							if (childItem == null)
								continue;
							
							// Trimming comes before the empty test, so an artist made only of
							// spaces is grouped as "Unknown".
							String title = childItem.artist == null ? null : childItem.artist.trim();
							if (title == null || title.length() == 0)
								title = "Unknown";
							
							MediaItem groupByItem = LocalServer.findContainerByArtist(title, subItems);
							if (groupByItem == null) {
								groupByItem = new MediaItem("Music_GroupByArtist_" + title, title, ItemType.Container);
								groupByItem.thumbnailUrl = childItem.thumbnailUrl;
								groupByItem.artist = title;
								groupByItem.album = childItem.album;
								groupByItem.title = title;
								groupByItem.genre = childItem.genre;
								groupByItem.count = 1;
								subItems.add(groupByItem);
							} else {
								groupByItem.count ++;
							}
							
						}
					}
					
					loadedCallback.received(item, first, subItems);
				}
			};
			LocalMediaLoader task = new LocalMediaLoader(this.context, call);
			task.execute("2");
		}
		else if (item.id == "8") { // music - genres
			LocalMediaLoader.LoaderCallback call = new LocalMediaLoader.LoaderCallback() {
				@Override
				public void onLoaded(LocalMediaModel model) {
					final ArrayList<MediaItem> subItems = new ArrayList<MediaItem>();

					// save data
					MediaContainer music = model.getMediaContainer("2");
					LocalServer.this.listAllMusicItems = music.subItems;
					if (LocalServer.this.listAllMusicItems != null && LocalServer.this.listAllMusicItems.size() > 0) {
						for (MediaItem childItem : LocalServer.this.listAllMusicItems) {
							
							String title = null;
							// A null or empty genre goes to "Unknown". Any other genre is trimmed
							// and then matched ignoring case.
							if (childItem.genre == null || childItem.genre.isEmpty())
								title = "Unknown";
							else
								title = childItem.genre.trim();
							
							MediaItem groupByItem = LocalServer.findContainerByGenre(title, subItems);
							if (groupByItem == null) {
								groupByItem = new MediaItem("Music_GroupByGenre_" + title, title, ItemType.Container);
								groupByItem.thumbnailUrl = childItem.thumbnailUrl;
								groupByItem.artist = childItem.artist;
								groupByItem.album = childItem.album;
								groupByItem.title = title;
								groupByItem.genre = title;
								groupByItem.count = 1;
								subItems.add(groupByItem);
							} else {
								groupByItem.count ++;
							}
							
						}
					}
					
					loadedCallback.received(item, first, subItems);
				}
			};
			LocalMediaLoader task = new LocalMediaLoader(this.context, call);
			task.execute("2");
		}
		else if (item.id == "9") { // music - songs
			LocalMediaLoader.LoaderCallback call = new LocalMediaLoader.LoaderCallback() {
				@Override
				public void onLoaded(LocalMediaModel model) {
					// save data
					MediaContainer music = model.getMediaContainer("2");
					LocalServer.this.listAllMusicItems = music.subItems;
					
					// Delivers the field's own list object, not a filtered copy, with no grouping.
					loadedCallback.received(item, first, LocalServer.this.listAllMusicItems);
				}
			};
			LocalMediaLoader task = new LocalMediaLoader(this.context, call);
			task.execute("2");
		}
		else if (item.id.startsWith("Music_GroupByAlbum_")) {// music - group by album
			// "Music_GroupByAlbum_" is 19 characters long, so "Music_GroupByAlbum_Unknown" yields
			// "Unknown".
			String title = item.id.substring(19);
			final ArrayList<MediaItem> subItems = new ArrayList<MediaItem>();
			
			if (title != null && !title.isEmpty()) {
				// If no song list is cached yet, it is reloaded and filtered in the callback.
				// Otherwise the cached list is filtered right away into subItems.
				if (LocalServer.this.listAllMusicItems == null) {
					LocalMediaLoader.LoaderCallback call = new LocalMediaLoader.LoaderCallback() {
						@Override
						public void onLoaded(LocalMediaModel model) {
							final ArrayList<MediaItem> subItems = new ArrayList<MediaItem>();
							final ArrayList<MediaItem> listMusicItems = new ArrayList<MediaItem>();

							// save data
							MediaContainer music = model.getMediaContainer("2");
							LocalServer.this.listAllMusicItems = music.subItems;
							if (LocalServer.this.listAllMusicItems != null && LocalServer.this.listAllMusicItems.size() > 0) {
								for (MediaItem childItem : LocalServer.this.listAllMusicItems) {
									String album = childItem.album;
									// A missing album is treated as "Unknown" so that the group
									// created for such songs finds them again.
									if (album == null || album.length() == 0)
										album = "Unknown";
									
									if (title.equalsIgnoreCase(album)) {
										listMusicItems.add(childItem);
									}
								}
							}
							
							loadedCallback.received(item, first, listMusicItems);
						}
					};
					LocalMediaLoader task = new LocalMediaLoader(this.context, call);
					task.execute("2");
				}
				else{
					for (MediaItem childItem : LocalServer.this.listAllMusicItems) {
						String album = childItem.album;
						if (album == null || album.length() == 0)
							album = "Unknown";
						
						if (title.equalsIgnoreCase(album)) {
							subItems.add(childItem);
						}
					}	
				}
			}
			loadedCallback.received(item, first, subItems);
		}
		else if (item.id.startsWith("Music_GroupByArtist_")) { // music - group by artist
			// "Music_GroupByArtist_" is 20 characters long, one more than the album and genre
			// prefixes.
			String title = item.id.substring(20);
			
			final ArrayList<MediaItem> subItems = new ArrayList<MediaItem>();
			
			// There is no reload here, so songs appear only after a music grouping branch has
			// filled the cache. The artist is compared untrimmed against the trimmed group title.
			if (LocalServer.this.listAllMusicItems != null && title != null && !title.isEmpty()) {
				for (MediaItem childItem : LocalServer.this.listAllMusicItems) {
					
					String artist = childItem.artist;
					if (artist == null || artist.length() == 0)
						artist = "Unknown";
					
					if (title.equalsIgnoreCase(artist)) {
						subItems.add(childItem);
					}
				}
			}
			
			loadedCallback.received(item, first, subItems);
		}
		else if (item.id.startsWith("Music_GroupByGenre_")) { // music - group by genre
			// "Music_GroupByGenre_" is 19 characters long.
			String title = item.id.substring(19);
			
			final ArrayList<MediaItem> subItems = new ArrayList<MediaItem>();
			
			if (LocalServer.this.listAllMusicItems != null && title != null && !title.isEmpty()) {
				for (MediaItem childItem : LocalServer.this.listAllMusicItems) {
					String genre = childItem.genre;
					if (genre == null || genre.length() == 0) {
						genre = "Unknown";
					}
					
					if (title.equalsIgnoreCase(genre)) {
						subItems.add(childItem);
					}
				}
			}
			
			loadedCallback.received(item, first, subItems);
		}
		else if (item.id == "3" || item.id == "1") { // photos / videos
			ArrayList<MediaItem> subItems = new ArrayList<MediaItem>(1);
			
			// In library mode there is a single "timeline" child: id 4 under Photos and id 5 under
			// Videos.
			if (LocalMediaSourceManager.getInst().isLibrary()) {
				String timelineId = null;
				if (item.id == "3")
					timelineId = "4";
				else
					timelineId = "5";
				
				subItems.add(new MediaItem(timelineId, "timeline", ItemType.Container, "timeline"));
				loadedCallback.received(item, first, subItems);
			}
			else if (LocalMediaSourceManager.getInst().isLocal()) {
				String SDCARDPath = null;
				if (LocalMediaSourceManager.getInst().isSDCard()) {
					SDCARDPath = LocalMediaSourceManager.getInst().getCurrentSDCardPath();
					Log4j.debug("local server read path "+SDCARDPath);
				}
				
				if (item.id == "3") {
					LocalMediaLoader.LoaderCallback call = new LocalMediaLoader.LoaderCallback() {
						@Override
						public void onLoaded(LocalMediaModel model) {
							MediaContainer root = model.getMediaContainer("10");
							loadedCallback.received(root, "13");
						}
					};
					LocalMediaLoader task = new LocalMediaLoader(this.context, call);
					task.execute("10", SDCARDPath);
				}
				else if (item.id == "1") {
					LocalMediaLoader.LoaderCallback call = new LocalMediaLoader.LoaderCallback() {
						@Override
						public void onLoaded(LocalMediaModel model) {
							MediaContainer root = model.getMediaContainer("11");
							loadedCallback.received(root, "14");
						}
					};
					LocalMediaLoader task = new LocalMediaLoader(this.context, call);
					task.execute("11", SDCARDPath);
				}
			}
		}
		else if (item.id == "4") { // photo - timeline
			LocalMediaLoader.LoaderCallback call = new LocalMediaLoader.LoaderCallback() {
				@Override
				public void onLoaded(LocalMediaModel model) {
					final ArrayList<MediaItem> subItems = new ArrayList<MediaItem>();

					// save data
					MediaContainer images = model.getMediaContainer("3");
					LocalServer.this.listAllImageItems = images.subItems;
					if (LocalServer.this.listAllImageItems != null && LocalServer.this.listAllImageItems.size() > 0) {
						for (MediaItem childItem : LocalServer.this.listAllImageItems) {
							// Only the first image of each monthAndYear creates a group. Later
							// images add nothing, because no count is kept here.
							String title = childItem.monthAndYear;
							MediaItem groupByItem = LocalServer.findContainer(title, subItems);
							if (groupByItem == null) {
								// Both timeline prefixes are 26 characters long, which matches the
								// substring offset in the drill-down branches.
								groupByItem = new MediaItem("Timeline_ImageGroupByDate_" + title, title, ItemType.Container);
								subItems.add(groupByItem);
							}
							
						}
					}
					
					loadedCallback.received(item, first, subItems);
				}
			};
			LocalMediaLoader task = new LocalMediaLoader(this.context, call);
			task.execute("3");
		}
		else if (item.id == "5") { // video - timeline
			LocalMediaLoader.LoaderCallback call = new LocalMediaLoader.LoaderCallback() {
				@Override
				public void onLoaded(LocalMediaModel model) {
					final ArrayList<MediaItem> subItems = new ArrayList<MediaItem>();

					// save data
					MediaContainer videos = model.getMediaContainer("1");
					// Caches the videos so that the month drill-down can filter them without a
					// loader.
					LocalServer.this.listAllVideoItems = videos.subItems;
					if (LocalServer.this.listAllVideoItems != null && LocalServer.this.listAllVideoItems.size() > 0) {
						for (MediaItem childItem : LocalServer.this.listAllVideoItems) {
							String title = childItem.monthAndYear;
							MediaItem groupByItem = LocalServer.findContainer(title, subItems);
							if (groupByItem == null) {
								groupByItem = new MediaItem("Timeline_VideoGroupByDate_" + title, title, ItemType.Container);
								subItems.add(groupByItem);
							}
						}
					}
					
					loadedCallback.received(item, first, subItems);
				}
			};
			LocalMediaLoader task = new LocalMediaLoader(this.context, call);
			task.execute("1");
		}
		else if (item.id.startsWith("Timeline_ImageGroupByDate_")) { // photo - group by timeline
			String title = item.id.substring(26);
			
			final ArrayList<MediaItem> subItems = new ArrayList<MediaItem>();
			
			if (LocalServer.this.listAllImageItems != null && title != null && !title.isEmpty()) {
				for (MediaItem childItem : LocalServer.this.listAllImageItems) {
					// Compares the month ignoring case against the cached images, which the photo
					// timeline branch must have loaded first.
					if (title.equalsIgnoreCase(childItem.monthAndYear)) {
						subItems.add(childItem);
					}
				}
			}
			
			loadedCallback.received(item, first, subItems);
		}
		else if (item.id.startsWith("Timeline_VideoGroupByDate_")) { // video - group by timeline
			String title = item.id.substring(26);
			
			final ArrayList<MediaItem> subItems = new ArrayList<MediaItem>();
			
			if (LocalServer.this.listAllVideoItems != null && title != null && !title.isEmpty()) {
				for (MediaItem childItem : LocalServer.this.listAllVideoItems) {
					// Filters only the cached videos, so the list is empty until the video
					// timeline branch has run.
					if (title.equalsIgnoreCase(childItem.monthAndYear)) {
						subItems.add(childItem);
					}
				}
			}
			
			loadedCallback.received(item, first, subItems);
		}
		else if (item.id == "13" || item.id == "14" || item.id == "15") {
			// Ids 13, 14 and 15 open a sub-folder for photos, videos and music, and they act only
			// in local mode.
			if (LocalMediaSourceManager.getInst().isLocal()) {
				String currentPath = null;
				String fromOTG = null;
				// An SD card path is joined with the item's relativePath. Otherwise the internal
				// directory is joined with its mediaUrl.
				if (LocalMediaSourceManager.getInst().isSDCard()){
					currentPath = LocalMediaSourceManager.getInst().getCurrentSDCardPath();
					currentPath = currentPath + "/" + item.relativePath;
				}
				else{
					currentPath = LocalStorageManager.getInst().getInternalDirectory();
					currentPath = currentPath + "/" + item.mediaUrl;
				}

				// fromOTG stays null unless the item came from OTG storage, and the loader
				// receives it as its third argument.
				if (item.fromOTGStorage)
					fromOTG = "fromOTG";

				if (item.id == "13") {
					LocalMediaLoader.LoaderCallback call = new LocalMediaLoader.LoaderCallback() {
						@Override
						public void onLoaded(LocalMediaModel model) {
							MediaContainer root = model.getMediaContainer("13");
							// Only the photo folder branch copies the OTG flag onto the loaded
							// container.
							if (item.fromOTGStorage)
								root.fromOTGStorage = true;
							// Folder contents are delivered through refreshed, not received.
							loadedCallback.refreshed(root, "13");
						}
					};
					LocalMediaLoader task = new LocalMediaLoader(this.context, call);
					task.execute("13", currentPath, fromOTG);
				}
				else if (item.id == "14") {
					LocalMediaLoader.LoaderCallback call = new LocalMediaLoader.LoaderCallback() {
						@Override
						public void onLoaded(LocalMediaModel model) {
							MediaContainer root = model.getMediaContainer("14");
							loadedCallback.refreshed(root, "14");
						}
					};
					LocalMediaLoader task = new LocalMediaLoader(this.context, call);
					task.execute("14", currentPath, fromOTG);
				} 
				else if (item.id == "15") {
					LocalMediaLoader.LoaderCallback call = new LocalMediaLoader.LoaderCallback() {
						@Override
						public void onLoaded(LocalMediaModel model) {
							MediaContainer root = model.getMediaContainer("15");
							loadedCallback.refreshed(root, "15");
						}
					};
					LocalMediaLoader task = new LocalMediaLoader(this.context, call);
					task.execute("15", currentPath, fromOTG);
				} 
			}
		} 
		else {
			// Any id not matched above is reported as a failure with a null payload.
			loadedCallback.failure(item, first, null);
		}
	}

	@Override
	public void cancel(MediaItem item) {
	}

	@Override
	public void cancelAll() {
	}
	
	/**
	 * getId always returns ID, so any two LocalServer instances compare equal.
	 */
	@Override 
	public boolean equals(Object object) { 
	      if (this == object) 
	      { 
	         return true; 
	      } 
	      if (object == null || getClass() != object.getClass()) 
	      { 
	         return false; 
	      } 

	      LocalServer item = (LocalServer) object; 
	      if (!this.getId().equals(item.getId())) 
	         return false; 

	      return true; 
	   }
}
