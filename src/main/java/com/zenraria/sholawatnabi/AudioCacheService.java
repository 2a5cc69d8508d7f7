/*
 * Holds a map of audio cache entries and drives three helper services for downloading files,
 * saving the map and loading it, turning their broadcasts into updates on the map and into this
 * service's own broadcasts. Work starts either from start intents in onStartCommand or from bound
 * clients calling startDownload, deleteCachedFile, saveCache or loadCache directly. Each helper
 * reports back to one of the inner receivers that onCreate registers. Those receivers change the
 * entry state, and every status change goes out both as a broadcast and to the external listener.
 * The fields savingFile, loadingFile and pendingFile keep saves and loads in order, so a load of
 * the file being saved waits until the saver replies. onDestroy unregisters the receivers, saves
 * the map and sets it to null, after which the CacheController methods return empty defaults.
 */
package com.zenraria.sholawatnabi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheController {
	/**
	 * Actions that onStartCommand accepts; ACTION_START and ACTION_SET_ITEM reach branches that do
	 * no work beyond starting the service.
	 */
	public static final String ACTION_START 	= "com.zenraria.sholawatnabi.AudioCache.action.START";
	
	public static final String ACTION_DOWNLOAD 	= "com.zenraria.sholawatnabi.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE 	= "com.zenraria.sholawatnabi.AudioCache.action.DELETE";
	
	public static final String ACTION_SAVE_CACHE = "com.zenraria.sholawatnabi.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.zenraria.sholawatnabi.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM	 = "com.zenraria.sholawatnabi.AudioCache.action.SET_ITEM";
	
	/**
	 * Used by ACTION_SAVE_CACHE and ACTION_LOAD_CACHE when the intent has no filename or an empty
	 * one.
	 */
	public static final String DEFAULT_CACHE_FILENAME = "com.zenraria.sholawatnabi_cache.dat";
	
	/**
	 * Actions this service sends to clients with sendBroadcast; each goes out with
	 * CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.zenraria.sholawatnabi.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.zenraria.sholawatnabi.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_CANCELLED = "com.zenraria.sholawatnabi.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.zenraria.sholawatnabi.AudioCache.broadcast.ERROR";
	public static final String BROADCAST_STATUS_CHANGE = "com.zenraria.sholawatnabi.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_DELETED = "com.zenraria.sholawatnabi.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.zenraria.sholawatnabi.AudioCache.broadcast.ALREADY_IN_CACHE";
	
	public static final String BROADCAST_SAVED = "com.zenraria.sholawatnabi.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_LOADED = "com.zenraria.sholawatnabi.AudioCache.broadcast.LOADED";
	
	/**
	 * Extra keys shared by the start intents, the intents sent to the helper services and the
	 * broadcasts going both ways.
	 */
	public static final String EXTRA_TO_PATH = "com.zenraria.sholawatnabi.extra.TO_PATH";
	public static final String EXTRA_FROM_URI = "com.zenraria.sholawatnabi.extra.FROM_URI";
	public static final String EXTRA_AUTOPLAY = "com.zenraria.sholawatnabi.extra.AUTOPLAY";
	public static final String EXTRA_FILENAME = "com.zenraria.sholawatnabi.extra.FILENAME";
	public static final String EXTRA_ERROR_MESSAGE = "com.zenraria.sholawatnabi.extra.ERROR_MESSAGE";
	public static final String EXTRA_AUDIO_CACHE = "com.zenraria.sholawatnabi.extra.AUDIO_CACHE";
	public static final String EXTRA_STATUS = "com.zenraria.sholawatnabi.extra.STATUS";
	public static final String EXTRA_FILE = "com.zenraria.sholawatnabi.extra.FILE";
	public static final String EXTRA_OVERWRITE = "com.zenraria.sholawatnabi.extra.OVERWRITE";
	public static final String EXTRA_ACCEPT_HEADER = "com.zenraria.sholawatnabi.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zenraria.sholawatnabi.extra.UNACCEPTABLE_MIME_TYPES";
	
	// Broadcasts sent by FileDownloader
	static final String DOWNLOADER_BROADCAST_DOWNLOADED = "com.zenraria.sholawatnabi.FileDownloader.broadcast.DOWNLOADED";
	static final String DOWNLOADER_BROADCAST_DOWNLOADING = "com.zenraria.sholawatnabi.FileDownloader.broadcast.DOWNLOADING";
	private static final String DOWNLOADER_BROADCAST_CANCELLED = "com.zenraria.sholawatnabi.FileDownloader.broadcast.CANCELLED";
	static final String DOWNLOADER_BROADCAST_ERROR = "com.zenraria.sholawatnabi.FileDownloader.broadcast.ERROR";
	
	// Broadcasts sent by AudioCacheSaver
	static final String SAVER_BROADCAST_SAVED = "com.zenraria.sholawatnabi.AudioCacheSaver.broadcast.SAVED";
	private static final String SAVER_BROADCAST_CANCELLED = "com.zenraria.sholawatnabi.AudioCacheSaver.broadcast.CANCELLED";
	static final String SAVER_BROADCAST_ERROR = "com.zenraria.sholawatnabi.AudioCacheSaver.broadcast.ERROR";
	
	// Broadcasts sent by AudioCacheLoader
	static final String LOADER_BROADCAST_LOADED = "com.zenraria.sholawatnabi.AudioCacheLoader.broadcast.LOADED";
	private static final String LOADER_BROADCAST_CANCELLED = "com.zenraria.sholawatnabi.AudioCacheLoader.broadcast.CANCELLED";
	static final String LOADER_BROADCAST_ERROR = "com.zenraria.sholawatnabi.AudioCacheLoader.broadcast.ERROR";
	
	/**
	 * The live entry map that every CacheController method delegates to; a successful load
	 * replaces it as a whole and onDestroy sets it to null.
	 */
	CacheController cache = new AudioCacheMap();

	/**
	 * Name of the last file whose load completed; it stays empty until then, and onDestroy saves
	 * to it, so with no completed load nothing is saved because saveCache rejects empty names.
	 */
	String loadedFile = "";
	/**
	 * Names of the save and the load in flight; helper replies are handled only when their
	 * filename equals these, and saveCache and loadCache refuse a second request for the same
	 * name.
	 */
	private String savingFile;
	private String loadingFile;
	/**
	 * A load that was asked for while the same file was being saved; the saver receiver starts it
	 * once that save ends, whether it was saved, cancelled or failed.
	 */
	String pendingFile = "";
	private boolean saving;
	private boolean loading;
	
	/**
	 * Single external listener; each status change from the map reaches it after the status
	 * broadcast has been sent.
	 */
	private CacheListener listener;
	
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Turns FileDownloader events into entry state and outgoing broadcasts; events with a missing
	 * or empty URI, or for a URI the map does not contain, are dropped.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver 
	{
	   @Override
	   public void onReceive(Context context, Intent intent) 
	   {        
	      final String action = intent.getAction();
	      if(DOWNLOADER_BROADCAST_DOWNLOADING.equals(action))
	      {
	    	  final String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
	    	  if(from_uri != null && from_uri.length() > 0 && cache.contains(from_uri)) {
	    		  final String to_path = intent.getStringExtra(EXTRA_TO_PATH);
	    		  cache.setStatus(from_uri, CacheItem.CacheState.DOWNLOADING);
			      broadcastDownloading(from_uri, to_path);
	    	  }
	      }

	      // The downloaded flag is set before the DOWNLOADED status, and the autoplay flag from
	      // the downloader is passed on to the outgoing broadcast unchanged.
	      if(DOWNLOADER_BROADCAST_DOWNLOADED.equals(action))
	      {
	    	  final String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
	    	  if(from_uri != null && from_uri.length() > 0 && cache.contains(from_uri)) {
	    		  final String to_path = intent.getStringExtra(EXTRA_TO_PATH);
	    		  cache.setDownloaded(from_uri, true);
	    		  cache.setStatus(from_uri, CacheItem.CacheState.DOWNLOADED);
			      final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			      broadcastDownloaded(from_uri, to_path, autoPlay);
	    	  }
	      }
	      else
	      if(DOWNLOADER_BROADCAST_CANCELLED.equals(action))
	      {
	    	  final String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
	    	  if(from_uri != null && from_uri.length() > 0 && cache.contains(from_uri)) {
	    		  cache.setStatus(from_uri, CacheItem.CacheState.CANCELLED);
	    	  }
	      }
	      else
	      if(DOWNLOADER_BROADCAST_ERROR.equals(action))
	      {
	    	  final String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
	    	  // The downloader's message is forwarded when it is non-empty; otherwise the
	    	  // no-argument broadcastError sends an ERROR with an empty EXTRA_FILE and no message.
	    	  if(from_uri != null && from_uri.length() > 0 && cache.contains(from_uri)) {
	    		  cache.setStatus(from_uri, CacheItem.CacheState.ERROR);
	
			      final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
			      if(message != null && message.length() > 0)
			    	  broadcastError(message);
			      else
			    	  broadcastError();
	    	  }
	      }
      }
	}

	/**
	 * Each outcome of a save clears the in-flight save state and then starts any load that was
	 * waiting behind it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver 
	{
	   @Override
	   public void onReceive(Context context, Intent intent) 
	   {        
	      final String action = intent.getAction();

	      if(SAVER_BROADCAST_SAVED.equals(action))
	      {
	    	  final String filename = intent.getStringExtra(EXTRA_FILENAME);
      		  // Replies for any other name are ignored, including one from an earlier save whose
      		  // savingFile was replaced by a save under a different name.
      		  if(filename != null && filename.equals(savingFile)) {
			      broadcastSaved(filename);
		    	  saving = false;
		    	  savingFile = "";
		    	  
		    	  // savingFile is cleared before loadCache runs, otherwise loadCache would find
		    	  // the name still being saved and put it back into pendingFile. Example: loading
		    	  // "a.dat" during a save of "a.dat" sets pendingFile to "a.dat"; on SAVED,
		    	  // savingFile becomes "", loadCache starts the loader and pendingFile returns to
		    	  // "".
		    	  if(pendingFile != null && pendingFile.length() > 0) {
		    		  loadCache(pendingFile);
		    		  pendingFile = "";
		    	  }
		      }
	      }
	      else
	      if(SAVER_BROADCAST_CANCELLED.equals(action))
	      {
	    	  final String filename = intent.getStringExtra(EXTRA_FILENAME);
      		  if(filename != null && filename.equals(savingFile)) {
			      broadcastCancelled(filename);
		    	  saving = false;
		    	  savingFile = "";
		    	  
		    	  if(pendingFile != null && pendingFile.length() > 0) {
		    		  loadCache(pendingFile);
		    		  pendingFile = "";
		    	  }
		      }
	      }
	      else
	      if(SAVER_BROADCAST_ERROR.equals(action))
	      {
	    	  final String filename = intent.getStringExtra(EXTRA_FILENAME);
      		  if(filename != null && filename.equals(savingFile)) {
			      broadcastError();
		    	  saving = false;
		    	  savingFile = "";
		    	  
		    	  if(pendingFile != null && pendingFile.length() > 0) {
		    		  loadCache(pendingFile);
		    		  pendingFile = "";
		    	  }
		      }
	      }
      }
	}

	/**
	 * Applies load results; only a LOADED reply replaces the map, while a cancel or an error
	 * leaves the current map in place.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver 
	{
	   @Override
	   public void onReceive(Context context, Intent intent) 
	   {        
	      final String action = intent.getAction();

	      if(LOADER_BROADCAST_LOADED.equals(action))
	      {
	    	  final String filename = intent.getStringExtra(EXTRA_FILENAME);
	      	  if(filename != null && filename.equals(loadingFile)) {
	      		  loadedFile = filename;
	      		  // The loaded map replaces the current object completely, so whatever entries the
	      		  // previous map held are dropped rather than merged.
	      		  cache = (AudioCacheMap) intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
	      		  
	      		  if(filename.equals(pendingFile))
	      			pendingFile = "";
	      		  
	      		  // The forwarding listener is attached again because the one set in onCreate
	      		  // belonged to the replaced map object.
	      		  cache.setListener(new CacheListener() {
	      				@Override
	      				public final void onStatusChanged(String file, CacheItem.CacheState status) {
	      					broadcastStatus(file, status);
	                		if(listener != null)
	                			listener.onStatusChanged(file, status);
	      				}
	      		  	});

	      		  // LOADED is broadcast only after the new map and its listener are in place, so a
	      		  // client reacting to it queries the new map.
	      		  broadcastLoaded(filename);
	      		  loading = false;
	      		  loadingFile = "";
	      	}
		  }
	      else
	      if(LOADER_BROADCAST_CANCELLED.equals(action))
	      {
	    	  final String filename = intent.getStringExtra(EXTRA_FILENAME);
	      	  if(filename != null && filename.equals(loadingFile)) {
			      broadcastCancelled(filename);
		      	  loading = false;
		      	  loadingFile = "";
		      }
		  }
	      else
	      if(LOADER_BROADCAST_ERROR.equals(action))
	      {
	    	  final String filename = intent.getStringExtra(EXTRA_FILENAME);
	    	  if(filename != null && filename.equals(loadingFile)) {
	    		  broadcastError();
		    	  loading = false;
		    	  loadingFile = "";
		      }
	      }
      }
	}

	private final Handler handler = new Handler();

	/**
	 * On Android 13 and later the receiver is registered as not exported, so other apps cannot
	 * send to it; older versions use the two-argument overload.
	 */
	private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	@Override
	public void onCreate() {
		// A fresh map replaces a null field or the shared EMPTY_CACHE instance before the listener
		// is attached.
		if(cache == null || cache == AudioCacheMap.EMPTY_CACHE)
			cache = new AudioCacheMap();
		
		// Status changes reported by the map become BROADCAST_STATUS_CHANGE broadcasts first and
		// then reach the external listener.
		cache.setListener(new CacheListener() {
			@Override
			public final void onStatusChanged(String file, CacheItem.CacheState status) {
				broadcastStatus(file, status);
        		if(listener != null)
        			listener.onStatusChanged(file, status);
			}
		});

		// Each receiver is created and registered only while its field is null, and onDestroy
		// unregisters it and clears the field; the saver and loader setups also reset their
		// in-flight state.
		if(downloaderReceiver == null) {
		    IntentFilter filter = new IntentFilter(DOWNLOADER_BROADCAST_DOWNLOADED);
		    filter.addAction(DOWNLOADER_BROADCAST_DOWNLOADING);
		    filter.addAction(DOWNLOADER_BROADCAST_CANCELLED);
		    filter.addAction(DOWNLOADER_BROADCAST_ERROR);
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
	        downloaderReceiver = new FileDownloaderReceiver();
	        registerLocalReceiver(downloaderReceiver, filter);
        }
		if(saverReceiver == null) {
		    IntentFilter filter = new IntentFilter(SAVER_BROADCAST_SAVED);
		    filter.addAction(SAVER_BROADCAST_CANCELLED);
		    filter.addAction(SAVER_BROADCAST_ERROR);
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
	        registerLocalReceiver(saverReceiver, filter);
	        saving = false;
	        savingFile = "";
		}
		if(loaderReceiver == null) {
		    IntentFilter filter = new IntentFilter(LOADER_BROADCAST_LOADED);
		    filter.addAction(LOADER_BROADCAST_CANCELLED);
		    filter.addAction(LOADER_BROADCAST_ERROR);
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
	        registerLocalReceiver(loaderReceiver, filter);
	        loading = false;
	        loadingFile = "";
		}
	}

	@Override
	public void onDestroy() {
		// Unregistering stops helper replies from reaching the receivers, and clearing savingFile
		// here means the saveCache call below is not blocked by an earlier save of the same name.
		if(downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFile = "";
		}
		if(loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFile = "";
		}
		
		// Saves the map to the last loaded file; no reply to this save can be handled, because the
		// saver receiver is already unregistered.
		saveCache(loadedFile);
		
		if(cache != null)//save cache should go first
			cache.setListener(null);

		// From here on the delegating methods return their defaults, and startDownload and
		// deleteCachedFile return false.
		cache = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind builds a new ServiceBinder around this service.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return true; // true if you would like onRebind() to be called on the next client binding
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start intent must carry an action; an action matching none of the branches does
		// nothing.
		String action = intent.getAction();
		if(action.equals(ACTION_START)) {
		}
		else
		if(action.equals(ACTION_SAVE_CACHE)) {
			// A missing or empty filename falls back to DEFAULT_CACHE_FILENAME, so a save and a
			// load without names use the same file.
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || filename.length() == 0)
				filename = DEFAULT_CACHE_FILENAME;
			saveCache(filename);
		}
		else
		if(action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if(filename == null || filename.length() == 0)
				filename = DEFAULT_CACHE_FILENAME;
			loadCache(filename);
		}
		else
		if(action.equals(ACTION_SET_ITEM)) {
		}
		else
		if(action.equals(ACTION_DOWNLOAD)) {
			// Missing booleans default to false, so a plain download request neither overwrites a
			// cached file nor autoplays.
			String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			startDownload(from_uri, overwrite, autoPlay);
		}
		else
		if(action.equals(ACTION_DELETE)) {
			String from_uri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(from_uri);
		}

		// With START_NOT_STICKY the system does not recreate the service after killing it unless
		// new start intents are pending.
		return START_NOT_STICKY;
	}

	/**
	 * The CacheController methods below delegate to the current map and, once cache is null,
	 * return an empty item, "", false or NONE, or do nothing.
	 */
	@Override
	public final CacheItem getItem(String uri) {
		if(cache != null)
			return cache.getItem(uri);
		return CacheItem.empty();
	}

	@Override
	public final String getCacheFolder() {
		if(cache != null)
			return cache.getCacheFolder();
		return "";
	}

	@Override
	public final void setListener(CacheListener listener) {
		this.listener = listener;
	}

	final void broadcastLoaded(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_LOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	
    	sendBroadcast(intent);    	
	}


	/**
	 * Starts AudioCacheLoader unless the name is empty, the map is gone or the same file is
	 * already loading; the result comes back through AudioCacheLoaderReceiver.
	 */
	final void loadCache(String filename) {
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(loadingFile)) {
			// A load of the file being saved waits in pendingFile until the saver replies.
			if(filename.equals(savingFile)) {
				pendingFile = filename;
				return;
			}
			Intent i = new Intent(this, AudioCacheLoader.class);
			i.putExtra(EXTRA_FILENAME, filename);
			loading = true;
			loadingFile = filename;
			startService(i);
			// Clearing pendingFile when it holds this name keeps the saver receiver from starting
			// the same load a second time.
			if(filename.equals(pendingFile)) pendingFile = "";
		}
	}

	final void broadcastSaved(String filename) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	
    	sendBroadcast(intent);    	
	}


	/**
	 * Passes the map, cast to AudioCacheMap, to AudioCacheSaver, and the result comes back through
	 * AudioCacheSaverReceiver. A save under the name already in flight is ignored, while a save
	 * under a different name replaces savingFile, so replies to the earlier save are then ignored.
	 */
	final void saveCache(String filename) {
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent i = new Intent(this, AudioCacheSaver.class);
			i.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap) cache);
			i.putExtra(EXTRA_FILENAME, filename);
			saving = true;
			savingFile = filename;
			startService(i);
		}
	}

	final void broadcastError() {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILE, "");
    	
    	sendBroadcast(intent);    	
	}

	/**
	 * The status goes out as its enum constant name, for example DOWNLOADING as "DOWNLOADING",
	 * with the URI under EXTRA_FILE.
	 */
	final void broadcastStatus(String uri, CacheItem.CacheState status) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_STATUS_CHANGE);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	intent.putExtra(EXTRA_FILE, uri);
    	
    	sendBroadcast(intent);    	
	}

	/**
	 * The cancelled name goes under EXTRA_FILENAME, whereas the download broadcasts put the URI
	 * under EXTRA_FROM_URI.
	 */
	final void broadcastCancelled(String uri) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_CANCELLED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, uri);
    	
    	sendBroadcast(intent);    	
	}

	@Override
	public final boolean contains(String uri) {
		if(cache != null)
			return cache.contains(uri);
		return false;
	}

	@Override
	public final boolean hasFile(String uri) {
		if(cache != null)
			return cache.hasFile(uri);
		return false;
	}

	@Override
	public final CacheItem.CacheState getStatus(String uri) {
		if(cache != null)
			return cache.getStatus(uri);
		return CacheItem.CacheState.NONE;
	}

	@Override
	public final void setProgress(String uri, int progress) {
		if(cache != null)
			cache.setProgress(uri, progress);
	}

	@Override
	public final void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
		if(cache != null)
			cache.setProgressStatus(uri, progress, status);
	}

	@Override
	public final void setStatus(String uri, CacheItem.CacheState status) {
		if(cache != null)
			cache.setStatus(uri, status);
	}

	@Override
	public final String getPath(String uri) {
		if(cache != null)
			return cache.getPath(uri);
		return "";
	}

	@Override
	public final void setPath(String uri, String path) {
		if(cache != null)
			cache.setPath(uri, path);
	}

	@Override
	public final void setDownloaded(String uri, boolean downloaded) {
		if(cache != null)
			cache.setDownloaded(uri, downloaded);
	}

	@Override
	public final String getTempPath(String uri) {
		if(cache != null)
			return cache.getTempPath(uri);
		return "";
	}

	@Override
	public final String generatePath(String uri) {
		if(cache != null)
			return cache.generatePath(uri);
		return "";
	}

	final void broadcastDownloading(String from_uri, String to_path) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_DOWNLOADING);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FROM_URI, from_uri);
    	intent.putExtra(EXTRA_TO_PATH, to_path);
    	
    	sendBroadcast(intent);    	
	}

	final void broadcastDownloaded(String from_uri, String to_path, boolean autoPlay) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_DOWNLOADED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FROM_URI, from_uri);
    	intent.putExtra(EXTRA_TO_PATH, to_path);
    	intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
    	
    	sendBroadcast(intent);    	
	}

	final void broadcastError(String message) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// The message travels under EXTRA_ERROR_MESSAGE, as in the delete-failure broadcast.
    	intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    	
    	sendBroadcast(intent);    	
	}

	/**
	 * Returns true when a download was started or the file is already cached, and false when the
	 * map is gone, the URI is missing or empty, or storage is not ready.
	 */
	public final boolean startDownload(String from_uri, boolean overWrite, boolean autoPlay) {
		if(cache == null)
			return false;

		if(from_uri != null && from_uri.length() > 0) {
			
			if(!overWrite) {
				// Without overwrite, an entry counts as cached only while its recorded path still
				// exists on disk; if that file is missing, a fresh download starts.
				if(cache.hasFile(from_uri)) {
					final String to_path = cache.getPath(from_uri);
					if(new File(to_path).exists()) {

						cache.setStatus(from_uri, CacheItem.CacheState.READY);
				    	Intent intent = new Intent();
				    	intent.setAction(BROADCAST_ALREADY_IN_CACHE);
				    	intent.addCategory(Intent.CATEGORY_DEFAULT);
				    	intent.putExtra(EXTRA_FROM_URI, from_uri);
				    	intent.putExtra(EXTRA_TO_PATH, to_path);
				    	intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				    	
				    	sendBroadcast(intent);
						return true;
					}
				}
			}
			
			if(CacheSettings.isStorageReady()) {
				// QUEUED is set before the downloader starts; DOWNLOADING and DOWNLOADED arrive
				// later through FileDownloaderReceiver.
				cache.setStatus(from_uri, CacheItem.CacheState.QUEUED);
				
				// The cache folder is created first so the generated path has a parent directory;
				// the path is then stored on the entry and read back for the downloader intent.
				new File(cache.getCacheFolder()).mkdirs();
				final String to_path = cache.generatePath(from_uri);
				cache.setPath(from_uri, to_path);

			    Intent i = new Intent(this, FileDownloader.class);
			    i.putExtra(EXTRA_FROM_URI, from_uri);
			    i.putExtra(EXTRA_TO_PATH, cache.getPath(from_uri));
			    // The downloader is asked for audio content, and text/html is listed as an
			    // unacceptable type.
			    i.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
			    i.putExtra(EXTRA_AUTOPLAY, autoPlay);
			    i.putExtra(EXTRA_OVERWRITE, false);
			    ArrayList<String> mime = new ArrayList<String>();
			    mime.add("text/html");
			    i.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mime);
			    startService(i);
			    return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns true whenever the entry has a file and storage is ready, even while the asynchronous
	 * delete is still running or when the stored path is empty; the outcome arrives later through
	 * the callback.
	 */
	public final boolean deleteCachedFile(final String from_uri) {
		if(cache != null && from_uri != null && from_uri.length() > 0 && CacheSettings.isStorageReady() && cache.hasFile(from_uri)) {
			final String to_path = cache.getPath(from_uri);
			if(to_path != null && to_path.length() > 0) {
				if(new File(to_path).exists()) {
					// DeleteFileTask deletes the file in the background. On success the callback
					// resets the entry and sends BROADCAST_DELETED; on failure it sends
					// BROADCAST_ERROR with a localized message naming the path and the URI under
					// EXTRA_FILE.
					DeleteFileTask task = new DeleteFileTask(new DeleteFileCallback() {
						@Override
						public void onResult(boolean result) {
							if(result) {
								// The service's own setters, which do nothing once onDestroy has
								// cleared cache.
								setDownloaded(from_uri, false);
								setStatus(from_uri, CacheItem.CacheState.READY);
						    	broadcastDeleted(from_uri, to_path);
							}
							else {
								String message = getString(R.string.unable_to_delete_file, to_path);
						    	Intent intent = new Intent();
						    	intent.setAction(BROADCAST_ERROR);
						    	intent.addCategory(Intent.CATEGORY_DEFAULT);
						    	intent.putExtra(EXTRA_ERROR_MESSAGE, message);
						    	intent.putExtra(EXTRA_FILE, from_uri);
						    	
						    	sendBroadcast(intent);
							}
						}
					});
					task.execute(to_path);
				}
				else {
					// A file already gone from disk is only marked as not downloaded and reset to
					// READY, with no DELETED broadcast.
					cache.setDownloaded(from_uri, false);
					cache.setStatus(from_uri, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Sent only from the delete callback, after the asynchronous delete has succeeded.
	 */
	final void broadcastDeleted(String from_uri, String to_path) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_DELETED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FROM_URI, from_uri);
    	intent.putExtra(EXTRA_TO_PATH, to_path);
    	
    	sendBroadcast(intent);    	
	}

}
