/*
 * Holds the app's playback and render preferences in one eagerly created singleton, loaded once
 * from the "settings.perf" SharedPreferences and kept in memory. Each setter updates its field
 * first and then writes the same key with apply(), so reads never wait on the disk write.
 * Resolution and quality are also copied into static fields of LocalMediaServer at load time and
 * on change. The same object picks which resource of a MediaItem to send to a renderer, using the
 * renderer's protocol info and the transcoding and quality settings. parseSize is a standalone
 * helper that parses "WxH" strings.
 */
package com.obtazo.nmh.streamingapp.common;

import android.content.SharedPreferences;
import android.util.Pair;

import com.obtazo.nmh.billing.InAppBillingStateManager;
import com.obtazo.nmh.streamingapp.MainApplication;
import com.obtazo.nmh.streamingapp.R;
import com.obtazo.nmh.streaminglib.ItemType;
import com.obtazo.nmh.streaminglib.MediaItem;
import com.obtazo.nmh.upnplib.localImp.LocalMediaServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class RenderSettings {
	
	private static Logger Log4j = Logger.getLogger(RenderSettings.class);
	
	/**
	 * Built during class initialization, so the constructor calls MainApplication.getInstance()
	 * the first time any code touches RenderSettings; the application instance must already exist
	 * by then.
	 */
	private static RenderSettings s_inst = new RenderSettings();
	private static final String PREFS_NAME = "settings.perf";
	
	private Quality quality;
	private Transcoding transcoding;
	private Resolution resolution;
	private boolean isNeedShowTips;
	private boolean canReceiveMessage;
	private int appLaunchCount;
	private boolean isNeedCheckTenTimes;
	private int photoDuration;
	private PlayMode playMode;
	private boolean isKeepDeviceAwake;
	private boolean videoTutorial;
	/**
	 * This initializer is always overwritten by the constructor, which reads the stored value.
	 */
	private PlayerType playerType = PlayerType.NativePlayer;
	/**
	 * Prefix of every preference key, for example "settingString_quality"; changing it leaves all
	 * previously stored values unread.
	 */
	private String settingString = "settingString";
	private boolean isNeverShowAgainFor4K = false;
	
	/**
	 * Value is the int that is persisted, so renumbering constants changes how stored settings are
	 * read back. Each toString returns a localized label and needs the application instance.
	 */
	public enum Quality {
		Low(0) {
			public String toString() 
			{
				return MainApplication.getInstance().getString(R.string.Low);
			}
		},
		Middle(1) {
			public String toString() 
			{
				return MainApplication.getInstance().getString(R.string.Medium);
			}
		},
		High(2) {
			public String toString() 
			{
				return MainApplication.getInstance().getString(R.string.High);
			}
		};
		
		public final int Value;
		
		Quality(int value) {
			Value = value;
		}
		
		/**
		 * Keyed by Value so fromInt can map a stored int back to a constant without scanning.
		 */
		private static final Map<Integer, Quality> s_map = new HashMap<Integer, Quality>(6);
		
		static {
	        for (Quality val : values())
	            s_map.put(val.Value, val);
	    }
		
		/**
		 * An unknown stored int, for example 7, falls back to High rather than returning null.
		 */
		public static Quality fromInt(int val) {
			Quality qualiy = s_map.get(val);
			if(qualiy == null) {
				return Quality.High;
			}
			
			return qualiy;
	    }
	};
		
	public enum Transcoding {
		Auto(0) {
			public String toString() 
			{
				return MainApplication.getInstance().getString(R.string.Auto);
			}
		},
		On(1) {
			public String toString() 
			{
				return MainApplication.getInstance().getString(R.string.On);
			}
		},
		Off(2) {
			public String toString() 
			{
				return MainApplication.getInstance().getString(R.string.Off);
			}
		};
		
		public final int Value;
		
		Transcoding(int value) {
			Value = value;
		}
		
		private static final Map<Integer, Transcoding> s_map = new HashMap<Integer, Transcoding>(6);
		
		static {
	        for (Transcoding val : values())
	            s_map.put(val.Value, val);
	    }
		
		/**
		 * Returns null when the int matches no constant, unlike Quality.fromInt.
		 */
		public static Transcoding fromInt(int val) {
	        return s_map.get(val);
	    }
	};
	
	public enum Resolution {
		Original(0) {
			public String toString() 
			{
				return MainApplication.getInstance().getString(R.string.Original);
			}
		},
		FourK(1) {
			public String toString() 
			{
				return MainApplication.getInstance().getString(R.string.resolution_4k);
			}
		},
		FullHD(2) {
			public String toString() 
			{
				return MainApplication.getInstance().getString(R.string.resolution_full_hd);
			}
		},
		HD(3) {
			public String toString() 
			{
				return MainApplication.getInstance().getString(R.string.resolution_hd);
			}
		};
		
		public final int Value;
		
		Resolution(int value) {
			Value = value;
		}
		
		private static final Map<Integer, Resolution> s_map = new HashMap<Integer, Resolution>(6);
		
		static {
	        for (Resolution val : values())
	            s_map.put(val.Value, val);
	    }
		
		/**
		 * Returns null for an unknown int, like the other fromInt methods here except Quality's.
		 */
		public static Resolution fromInt(int val) {
	        return s_map.get(val);
	    }
	};
	
	public enum PlayMode {
		NormalPlayback(0) {
			public String toString() 
			{
				return MainApplication.getInstance().getString(R.string.normal_playback);
			}
		},
		RepeatOnePlayback(1) {
			public String toString() 
			{
				return MainApplication.getInstance().getString(R.string.single_clip_playback);
			}
		},
		RandomPlayback(2) {
			public String toString() 
			{
				return MainApplication.getInstance().getString(R.string.random_playback);
			}
		};

		public final int Value;

		PlayMode(int value) {
			Value = value;
		}

		private static final Map<Integer, PlayMode> s_map = new HashMap<Integer, PlayMode>(6);

		static {
			for (PlayMode val : values())
				s_map.put(val.Value, val);
		}

		public static PlayMode fromInt(int val) {
			return s_map.get(val);
		}
	};
	
	public enum PlayerType {
		NativePlayer(0) {
			public String toString() 
			{
				return MainApplication.getInstance().getString(R.string.Native_player);
			}
		},
		AdvancePlayer(1) {
			public String toString() 
			{
				return MainApplication.getInstance().getString(R.string.Advanced_Player);
			}
		};

		public final int Value;

		PlayerType(int value) {
			Value = value;
		}

		private static final Map<Integer, PlayerType> s_map = new HashMap<Integer, PlayerType>(6);

		static {
			for (PlayerType val : values())
				s_map.put(val.Value, val);
		}

		public static PlayerType fromInt(int val) {
			return s_map.get(val);
		}
	};

	/** for singleton */
	private RenderSettings() {
		// Mode 0 is MODE_PRIVATE. The second argument of each getter below is the default used on
		// first launch or when the key is absent.
		SharedPreferences settings = MainApplication.getInstance().getSharedPreferences(PREFS_NAME, 0);
		quality = Quality.fromInt(settings.getInt(settingString + "_quality", Quality.High.Value));
		transcoding = Transcoding.fromInt(settings.getInt(settingString + "_transcoding", Transcoding.Auto.Value));
		resolution = Resolution.fromInt(settings.getInt(settingString + "_resolution", Resolution.FullHD.Value));
		photoDuration = settings.getInt(settingString + "_photo_duration", 3);
		isNeedShowTips = settings.getBoolean(settingString + "_is_need_show_tips", true);
		canReceiveMessage = settings.getBoolean(settingString + "_can_receive_message", false);
		isNeedCheckTenTimes = settings.getBoolean(settingString + "_is_need_check_ten_times", false);
		appLaunchCount = settings.getInt(settingString + "_app_launch_count", 0);
		playMode = PlayMode.fromInt(settings.getInt(settingString + "_play_mode", PlayMode.NormalPlayback.Value));
		isKeepDeviceAwake = settings.getBoolean(settingString + "_device_awake", false);
		videoTutorial = settings.getBoolean(settingString + "_video_tutorial", true);
		playerType = PlayerType.fromInt(settings.getInt(settingString + "_playerType", PlayerType.NativePlayer.Value));
		isNeverShowAgainFor4K = settings.getBoolean(settingString + "_neverShowAgainFor4K", false);
		// Copies the loaded values into LocalMediaServer so it sees them before any setter runs.
		// setQuality also updates qualityForNMH, which this load step does not.
		LocalMediaServer.mTvResolution = resolution.Value;
		LocalMediaServer.quality = quality.Value;
		// Downgrades only the in-memory value. The stored AdvancePlayer choice stays on disk until
		// getPlayerType writes over it.
		if(playerType == PlayerType.AdvancePlayer && !InAppBillingStateManager.getInstance().isAllFeaturesAllowed()) {
			playerType = PlayerType.NativePlayer;
		}
	}

	public static RenderSettings getInstance() {
		return s_inst;
	}
	
	/**
	 * Re-checks billing on every call; while features are not allowed, each call persists
	 * NativePlayer, overwriting any stored AdvancePlayer choice.
	 */
	public PlayerType getPlayerType() {
		if(!InAppBillingStateManager.getInstance().isAllFeaturesAllowed()){
			setPlayerType(PlayerType.NativePlayer);
		}
		
		return playerType;
	}
	
	/**
	 * Stores the value with no billing check; getPlayerType applies that check on read.
	 */
	public void setPlayerType(PlayerType value) {
		this.playerType = value;
		SharedPreferences.Editor editor = MainApplication.getInstance().getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putInt(settingString + "_playerType", playerType.Value);
		editor.apply();
	}

	public Quality getQuality() {
		return quality;
	}			
	
	/**
	 * Besides persisting, pushes the new value into both LocalMediaServer quality fields, so a
	 * change takes effect there without reloading.
	 */
	public void setQuality(Quality value) {
		quality = value;
		SharedPreferences.Editor editor = MainApplication.getInstance().getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putInt(settingString + "_quality", quality.Value);
		editor.apply();
		LocalMediaServer.quality = quality.Value;
		LocalMediaServer.qualityForNMH = quality.Value;
	}
	
	public boolean getNeverShowAgainFor4K() {
        return isNeverShowAgainFor4K;
    }

    public void setNeverShowAgainFor4K(boolean isNeverShowAgainFor4K) {
        this.isNeverShowAgainFor4K = isNeverShowAgainFor4K;
        SharedPreferences.Editor editor = MainApplication.getInstance().getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putBoolean(settingString + "_neverShowAgainFor4K", isNeverShowAgainFor4K);
        editor.apply();
    }

	public Transcoding getTranscoding() {
		return transcoding;
	}
	
	public void setTranscoding(Transcoding value) {
		transcoding = value;
		SharedPreferences.Editor editor = MainApplication.getInstance().getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putInt(settingString + "_transcoding", transcoding.Value);
		editor.apply();
	}
	
	public Resolution getResolution() {
		return resolution;
	}
	
	public void setResolution(Resolution value) {
		resolution = value;
		// The LocalMediaServer copy is updated before the preference write is queued.
		LocalMediaServer.mTvResolution = value.Value;
		SharedPreferences.Editor editor = MainApplication.getInstance().getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putInt(settingString + "_resolution", resolution.Value);
		editor.apply();
	}
	
	public boolean getIsNeedShowTips() {
		return isNeedShowTips;
	}
	
	public void setIsNeedShowTips(boolean value) {
		isNeedShowTips = value;
		SharedPreferences.Editor editor = MainApplication.getInstance().getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putBoolean(settingString + "_is_need_show_tips", isNeedShowTips);
		editor.apply();
	}
	
	public boolean getIsNeedCheckTenTimes() {
		return isNeedCheckTenTimes;
	}
	
	public void setIsNeedCheckTenTimes(boolean value) {
		isNeedCheckTenTimes = value;
		SharedPreferences.Editor editor = MainApplication.getInstance().getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putBoolean(settingString + "_is_need_check_ten_times", isNeedCheckTenTimes);
		editor.apply();
	}
	
	public boolean getCanReceiveMessage() {
		return canReceiveMessage;
	}
	
	public void setCanReceiveMessage(boolean value) {
		canReceiveMessage = value;
		SharedPreferences.Editor editor = MainApplication.getInstance().getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putBoolean(settingString + "_can_receive_message", canReceiveMessage);
		editor.apply();
	}
	
	public int getAppLaunchCount() {
		return appLaunchCount;
	}
	
	/**
	 * Stores the given value as is; counting launches is left to the caller.
	 */
	public void setAppLaunchCount(int value) {
		appLaunchCount = value;
		SharedPreferences.Editor editor = MainApplication.getInstance().getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putInt(settingString + "_app_launch_count", appLaunchCount);
		editor.apply();
	}
	
	public int getPhotoDuration() {
		return photoDuration;
	}
	
	public void setPhotoDuration(int value) {
		photoDuration = value;
		SharedPreferences.Editor editor = MainApplication.getInstance().getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putInt(settingString + "_photo_duration", photoDuration);
		editor.apply();
	}
	
	public PlayMode getPlayMode() {
		return playMode;
	}
	
	public void setPlayMode(PlayMode value) {
		playMode = value;
		SharedPreferences.Editor editor = MainApplication.getInstance().getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putInt(settingString + "_play_mode", playMode.Value);
		editor.apply();
	}
	
	public boolean getKeepDeviceAwake() {
		return isKeepDeviceAwake;
	}
	
	public void setKeepDeviceAwake(boolean value) {
		isKeepDeviceAwake = value;
		SharedPreferences.Editor editor = MainApplication.getInstance().getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putBoolean(settingString + "_device_awake", isKeepDeviceAwake);
		editor.apply();
	}
	
	public boolean getVideoTutorial() {
		return videoTutorial;
	}

	public void setVideoTutorial(boolean value) {
		videoTutorial = value;
		SharedPreferences.Editor editor = MainApplication.getInstance().getSharedPreferences(PREFS_NAME, 0).edit();
		editor.putBoolean(settingString + "_video_tutorial", videoTutorial);
		editor.apply();
	}

	/**
	 * Picks a resource of the item according to the transcoding and quality settings.
	 * @return index of the chosen resource, or -1
	 */
	public int choosePlayableUrl(String protocolInfo, MediaItem item)
	{
		// Returns -1 when the item or the renderer gives no URL, item mime type or protocol info
		// to match against.
		if(item.mediaUrl == null || item.mimeType == null || protocolInfo == null)
			return -1;

		// Both helpers lowercase the mime types they look for, so the protocol info is lowercased
		// once here for the contains checks.
		protocolInfo = protocolInfo.toLowerCase();
		Integer best = -1;
		// Auto first tries the original, non-converted resource. If the renderer does not list its
		// mime type, the chooseTransOn result replaces it, even if that index is -1. Example:
		// resource 0 is original "video/x-mkv" and not listed, so best becomes whatever
		// chooseTransOn returns.
		if(transcoding == Transcoding.Auto)
		{
			Pair<Integer,Boolean> X = chooseTransOff(protocolInfo, item);
			best = X.first;
			if(!X.second) {
				X = chooseTransOn(protocolInfo, item);
				best = X.first;
				if(!X.second)
				{
					// Only logs: a non-negative index is still returned even though its mime type
					// was not confirmed as accepted.
					if( best >= 0 )
						Log4j.debug("-- no playable url--");
				} 
			}
		}
		else if( transcoding == Transcoding.Off )
		{
			// Off never looks past the first non-converted resource, even when that one is not
			// accepted.
			Pair<Integer,Boolean> X = chooseTransOff(protocolInfo, item);
			best = X.first;
			if(!X.second) 
			{
				if(best>=0)
					Log4j.debug("-- no playable url--");
			} 
		}
		else if( transcoding == Transcoding.On )
		{
			Pair<Integer,Boolean> X = chooseTransOn(protocolInfo, item);
			best = X.first;
			if(!X.second) 
			{
				if(best >= 0 )
					Log4j.debug("-- no playable url--");
			} 
		}
		// Logs every resource and the final choice for diagnosis; this does not change the result.
		if(item.resources != null) {
			for(MediaItem.MediaRes res : item.resources) {
				Log4j.debug(String.format("resources: %s, %s, %dx%d, %s", res.mediaUrl, res.mimeType, res.width, res.height, res.isConverted.toString()));
			}
			Log4j.debug("select: " + best + " with " + quality.name());
		}
		return best;
	}
	
	/**
	 * Among resources whose mime type the renderer accepts, picks one by width according to the quality setting.
	 */
	private Pair<Integer,Boolean> chooseTransOn(String protocolInfo, MediaItem item)
	{
		String mimeType = item.mimeType;
		String url = item.mediaUrl;
		Boolean isSelected = false;
		Integer iSelected = -1;
		ArrayList<MediaItem.MediaRes> matches = new ArrayList<MediaItem.MediaRes>();
		// protocolInfo is already checked non-null by choosePlayableUrl; resources may be null,
		// which leaves only the fallback check at the end.
		if(protocolInfo != null && item.resources != null)
		{
			for(int k = 0;k < item.resources.size(); k++)
			{
				MediaItem.MediaRes res = item.resources.get(k);
				String s = null;
				if( res != null )
				{
					s = res.mimeType;
					// Strips parameters, so "video/mp4;codec=x" is matched as "video/mp4".
					if(s!= null && s.contains(";")) s=s.substring(0, s.indexOf(";"));
					// A resource with a null mime type becomes "", which every string contains, so
					// such a resource always counts as a match.
					if( protocolInfo != null && protocolInfo.contains(s==null?"":s.toLowerCase()))
					{
						matches.add(res);
					}
				}
			}
			if( matches.size()>0 )
			{
				String select = null;
				// Orders matches widest first, so index 0 is the largest rendition.
				Collections.sort(matches, new Comparator<MediaItem.MediaRes>(){

					@Override
					public int compare(MediaItem.MediaRes a,
							MediaItem.MediaRes b) {
						try
						{
							return a.width > b.width ? -1 : 1;
						} catch (Exception ex)
						{
							ex.printStackTrace();
							return 0;
						}
					}
				});
				select = matches.get(0).mediaUrl;
				
				// High keeps the widest match; Middle takes the second widest when there are at
				// least two; Low takes the third widest for image items with more than two
				// matches, and otherwise the narrowest. Example: widths 1920, 1280, 640, 320 give
				// an image 640 and a video 320 on Low.
				if (quality == Quality.Middle && matches.size() > 1) {
					select = matches.get(1).mediaUrl;
				} else if (quality == Quality.Low) {
					if(matches.size() > 2 && item.type == ItemType.ImageItem) {
						select = matches.get(2).mediaUrl;
					}else {
						select = matches.get(matches.size() - 1).mediaUrl;
					}
				}
				// Maps the chosen URL back to its position in item.resources, using the first
				// resource with an equal URL. A null chosen URL leaves iSelected at -1.
				for(int k = 0;k < item.resources.size(); k++)
				{
					if( item.resources.get(k) != null && item.resources.get(k).mediaUrl != null && item.resources.get(k).mediaUrl.equals(select))
					{
						iSelected = k;
						break;
					}
				}
				// Marks success whenever any resource matched, even if the URL lookup found no
				// index.
				isSelected = true;
			}
		}
		// With no indexed match, reports success if the renderer accepts the item's own mime type,
		// returning -1 together with true.
		if(iSelected == -1 && protocolInfo != null && mimeType != null && protocolInfo.contains(mimeType.toLowerCase())) isSelected = true;
		return new Pair<Integer,Boolean>(iSelected, isSelected);
	}
	
	/**
	 * Picks the first non-converted resource and reports whether the renderer accepts its mime type.
	 */
	private Pair<Integer,Boolean> chooseTransOff(String protocolInfo, MediaItem item)
	{
		String mimeType = item.mimeType;
		String url = item.mediaUrl;
		Boolean isSelected = false;
		Integer iSelected = -1;
		if(protocolInfo != null && item.resources != null)
		{
			for(int k = 0;k < item.resources.size(); k++)
			{
				MediaItem.MediaRes res = item.resources.get(k);
				// Takes the first resource not flagged as converted; later originals are not
				// considered.
				if( res != null && !res.isConverted )
				{
					url = res.mediaUrl;
					mimeType = res.mimeType;
					iSelected = k;
					
					break;
				}
			}
		}
		// Matches the full mime string including any ";" parameters, unlike chooseTransOn. Without
		// a non-converted resource the result is never marked accepted.
		if(iSelected>=0 && protocolInfo != null && mimeType != null && protocolInfo.contains(mimeType.toLowerCase())) isSelected = true;
		return new Pair<Integer,Boolean>(iSelected, isSelected);
	}
	
	/**
	 * 
	 * @param resolution
	 * format is [0-9]+[*x][0-9]+
	 * @return width and height, or (0, 0) if it cannot be parsed
	 */
	public static Pair<Integer,Integer> parseSize(String resolution)
	{
		// '*' is looked for first; only a lowercase 'x' is tried next, so "1920X1080" yields (0,
		// 0).
		int p = resolution.indexOf('*');
		if(p < 0) p = resolution.indexOf('x');
		Integer w,h;
		if(p<0)
			return new Pair( 0, 0);
		try
		{
			w = Integer.parseInt(resolution.substring(0,p));
			// ++p skips the separator. Example: "1920x1080" gives p = 4, width 1920 and height
			// 1080; "12x" fails to parse and yields (0, 0).
			h = Integer.parseInt(resolution.substring(++p));
		} catch(NumberFormatException e)
		{
			w = 0; h = 0;
		}
		return new Pair(w, h);
	}
}
