/*
 * Keeps an in-memory audio cache map, answers AudioCache calls by forwarding them to it, and
 * coordinates separate loader, saver and downloader services through broadcasts. Commands arrive
 * through onStartCommand or bound calls and start those services. Their result broadcasts come
 * back to the three receivers registered in onCreate, which update the shared file-name fields and
 * the map, then re-announce the result under this service's own AudioCache actions. Switching
 * caches is ordered: requestCache saves the loaded map first and loads the pending file once the
 * saver reports any outcome. onDestroy unregisters the receivers, hands the loaded map to the
 * saver and then drops it.
 */
package com.mivorio.dev547329.app517555;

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

public class AudioCacheService extends Service implements AudioCache {
	
	/**
	 * Replaced wholesale when a load finishes and set to null in onDestroy, which is why every
	 * forwarding method checks it for null.
	 */
	private AudioCache cache = new AudioCacheMap(); //The cache
	/**
	 * Stays empty until a LOADED result matches; requestCache treats empty as nothing loaded yet.
	 */
	private String loadedFileName = ""; //Name of file in RAM containing cache
	/**
	 * Starts as null and is reset to "" in onCreate; results from the loader are only accepted for
	 * the name held here.
	 */
	private String loadingFileName; //Name of file being loaded into RAM  
	private String savingFileName; //Name of file being written to flash
	/**
	 * Set by requestCache while the current map is being saved; any terminal saver result then
	 * loads it.
	 */
	private String pendingFileName = ""; //Name of file to be loaded after saving current cache
	private boolean loading; //True if currently loading cache into RAM
	private boolean saving; //True if currently writing cache to file from RAM
	private AudioCacheSaverReceiver saverReceiver; //Saving cache receiver
	private AudioCacheLoaderReceiver loaderReceiver; //Loading cache receiver
	private FileDownloaderReceiver downloaderReceiver; //Downloading file receiver
	/**
	 * External callback set through setListener; the map's own listener relays each status change
	 * to it after broadcasting.
	 */
	private StatusListener listener; //Status listener callback
    private final Handler handler = new Handler(); //Message handler
    
    //Receiver to handle messages from cache loader task
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        /**
         * Handles results from the cache loader service; all three outcomes end the current load,
         * but only LOADED installs a new map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	String action = intent.getAction();
		    
		    if ("com.mivorio.dev547329.app517555.AudioCacheLoader.broadcast.LOADED".equals(action)) {
		    	
		    	String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    	// A result for any file other than the one now loading is dropped, e.g. while
		    	// "b.dat" loads, a late LOADED for "a.dat" changes nothing.
		    	if (fileName != null && fileName.equals(loadingFileName)) {
			    	loadedFileName = fileName;
			    	// The parcelled map replaces the current one outright, so the listener
			    	// attached to the old map is lost and must be attached again below.
			    	AudioCacheMap ac = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
		    		cache = ac;
		    		if (fileName.equals(pendingFileName))
		    			pendingFileName = "";		    		
		            
		    		// Same relay as in onCreate: each status change is broadcast and then passed
		    		// to the external listener if one is set.
		    		cache.setListener(new AudioCache.StatusListener() {
		    			@Override
		    			public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
		    				broadcastStatus(fileName, status);
		    				if (listener != null)
		    					listener.onStatusChanged(fileName, status);
		    			}
		  		    });
		    		
		    		Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_LOADED);
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
				    sendBroadcast(broadcastIntent);
				    
			 		// Loading state is cleared only after the new map is in place and LOADED has
			 		// been sent.
			 		loading = false;
			 		loadingFileName = "";
		    	}
		    } else if ("com.mivorio.dev547329.app517555.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
		    	
		    	String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    	if (fileName != null && fileName.equals(loadingFileName)) {
		    		broadcastCancelled(fileName);
			 		loading = false;
			 		loadingFileName = "";				    			    	
		    	}
		    	
		    } else if ("com.mivorio.dev547329.app517555.AudioCacheLoader.broadcast.ERROR".equals(action)) {
		    	
		    	String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    	if (fileName != null && fileName.equals(loadingFileName)) {		    	
		    		broadcastError();		    		
			 		loading = false;
			 		loadingFileName = "";		    		
		    	}
		    }
        }
    }    

    //Receiver to handle messages from Audio cache saver task
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        /**
         * Handles results from the cache saver service; SAVED, CANCELLED and ERROR all end the
         * save and then start any pending load, so a cache switch still goes ahead when the save
         * fails.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	String action = intent.getAction();
		    
		    if ("com.mivorio.dev547329.app517555.AudioCacheSaver.broadcast.SAVED".equals(action)) {
		    	
		    	String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    	if (fileName != null && fileName.equals(savingFileName)) {
		    		
		    		Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(AudioCacheService.ACTION_BROADCAST_SAVED);
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
				    sendBroadcast(broadcastIntent);
		    		
			 		saving = false;
			 		savingFileName = "";
			 		// savingFileName is cleared before loadCache runs; loadCache itself also
			 		// clears pendingFileName when the names match.
			 		if (pendingFileName != null && pendingFileName.length() > 0) {
			 			loadCache(pendingFileName);
			 			pendingFileName = "";	
			 		}	
		    	}
		    } else if ("com.mivorio.dev547329.app517555.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
		    	
		    	String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    	if (fileName != null && fileName.equals(savingFileName)) {
		    		broadcastCancelled(fileName);
			 		saving = false;
			 		savingFileName = "";
			 		if (pendingFileName != null && pendingFileName.length() > 0) {
			 			loadCache(pendingFileName);
			 			pendingFileName = "";
			 		}
		    	}
		    } else if ("com.mivorio.dev547329.app517555.AudioCacheSaver.broadcast.ERROR".equals(action)) {

		    	String fileName = intent.getStringExtra(EXTRA_FILENAME);
		    	if (fileName != null && fileName.equals(savingFileName)) {
		    		broadcastError();

			 		saving = false;
			 		savingFileName = "";
			 		if (pendingFileName != null && pendingFileName.length() > 0) {
			 			loadCache(pendingFileName);
			 			pendingFileName = "";
			 		}
		    	}
		    }
        }
    }
    
    //Save cache if it's in RAM. Call the cache saver
    private void saveCache(String fileName) {
    	
    	// Needs a non-empty name and a map, and skips a name that is already being saved, so a
    	// second save of the same file is dropped until the first reports back.
    	if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName) ) {
	    	Intent save = new Intent(this, AudioCacheSaver.class);
	  		// The map is parcelled into the intent, so the saver works on a copy taken at this
	  		// moment.
	  		save.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
	  		save.putExtra(EXTRA_FILENAME, fileName);
	  		// The saving state is set before the service starts so that the saver receiver's name
	  		// check matches its result.
	  		saving = true;
	  		savingFileName = fileName;
	  		startService(save);
    	}
    }
    
    //Receiver to handle messages from downloader task
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Handles downloader progress for URIs that already have an entry in the map; events for
         * unknown URIs are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	
        	String action = intent.getAction();
		    
		    //File is downloading
		   if ("com.mivorio.dev547329.app517555.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
			   
			   String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			   // Checking isInCache first keeps downloader events from creating or touching
			   // entries for URIs this cache never queued.
			   if (fromURI != null && fromURI.length() > 0 && cache.isInCache(fromURI)){
				   String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				   cache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADING);
				   
				   Intent broadcastIntent = new Intent();
				   broadcastIntent.setAction(ACTION_BROADCAST_DOWNLOADING);
				   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				   broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
				   broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
				   sendBroadcast(broadcastIntent);
			   }
		   }
		   
		   //File has downloaded
		   if ("com.mivorio.dev547329.app517555.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
			   
			   String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			   if (fromURI != null && fromURI.length() > 0 && cache.isInCache(fromURI)){
				   String toPath = intent.getStringExtra(EXTRA_TO_PATH);
				   // The downloaded flag is set before the status changes to DOWNLOADED.
				   cache.setDownloaded(fromURI, true);
				   cache.setStatus(fromURI, CacheItem.CacheState.DOWNLOADED);
				   // The autoplay flag the caller gave to download() travels through the
				   // downloader and is passed on here.
				   boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false); 
				   
				   Intent broadcastIntent = new Intent();
				   broadcastIntent.setAction(ACTION_BROADCAST_DOWNLOADED);
				   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				   broadcastIntent.putExtra(EXTRA_FROM_URI, fromURI);
				   broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
				   broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				   sendBroadcast(broadcastIntent);
			   }
		   }
		    
		   //Download cancelled
		   if ("com.mivorio.dev547329.app517555.FileDownloader.broadcast.CANCELLED".equals(action)) {
			   
			   String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			   if (fromURI != null && fromURI.length() > 0 && cache.isInCache(fromURI)){
				   // A cancelled download only changes the entry's status; no separate AudioCache
				   // action is sent from this branch.
				   cache.setStatus(fromURI, CacheItem.CacheState.CANCELLED);				   
			   }
		   }
		   
		   //Download error
		   if ("com.mivorio.dev547329.app517555.FileDownloader.broadcast.ERROR".equals(action)) {
			   
			   String fromURI = intent.getStringExtra(EXTRA_FROM_URI);
			   if (fromURI != null && fromURI.length() > 0 && cache.isInCache(fromURI)){
				   cache.setStatus(fromURI, CacheItem.CacheState.ERROR);

				   // A message from the downloader goes out in EXTRA_FILE of ERROR; without one,
				   // broadcastError sends an empty EXTRA_FILE.
				   String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
				   if (message != null && message.length() > 0) {
					   Intent broadcastIntent = new Intent();
					   broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
					   broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					   broadcastIntent.putExtra(EXTRA_FILE, message);
					   sendBroadcast(broadcastIntent);
		    		} else {		    		
		    			broadcastError();
		    		}			   
			   }
		   }
        }
    }   

    //Called when created
    @Override
    public void onCreate() {
       
    	// The field initializer normally supplies a map; it is replaced here only when it is null
    	// or the EMPTY instance.
    	if (cache == null || cache == AudioCacheMap.EMPTY)
    		cache = new AudioCacheMap();
    	
		cache.setListener(new AudioCache.StatusListener() {
			@Override
			public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
				broadcastStatus(fileName, status);
				if (listener != null)
					listener.onStatusChanged(fileName, status);
			}
  		});
		
	
		// Each receiver is created and registered only when its field is null, so a repeated
		// onCreate does not register it twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app517555.FileDownloader.broadcast.DOWNLOADED");
	        filter.addAction("com.mivorio.dev547329.app517555.FileDownloader.broadcast.DOWNLOADING");
	        filter.addAction("com.mivorio.dev547329.app517555.FileDownloader.broadcast.CANCELLED");
	        filter.addAction("com.mivorio.dev547329.app517555.FileDownloader.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
        		    
    	if (saverReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app517555.AudioCacheSaver.broadcast.SAVED");
        	filter.addAction("com.mivorio.dev547329.app517555.AudioCacheSaver.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev547329.app517555.AudioCacheSaver.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
    		saverReceiver = new AudioCacheSaverReceiver();
    		if (saverReceiver != null) {
    			registerAppReceiver(saverReceiver, filter);
    			// A fresh saver receiver starts with no save in progress, so a stale name cannot
    			// match its first result.
    			saving=false;
    			savingFileName="";
    		}
    	}
    	
    	if (loaderReceiver == null) {
    		IntentFilter filter = new IntentFilter("com.mivorio.dev547329.app517555.AudioCacheLoader.broadcast.LOADED");
        	filter.addAction("com.mivorio.dev547329.app517555.AudioCacheLoader.broadcast.CANCELLED");
        	filter.addAction("com.mivorio.dev547329.app517555.AudioCacheLoader.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
    		loaderReceiver = new AudioCacheLoaderReceiver();
    		if (loaderReceiver != null) {
    			registerAppReceiver(loaderReceiver, filter);
    			loading=false;
    			loadingFileName="";
    		}
    	}			
    }

    //Registers a receiver for broadcasts sent from within this app
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    	// On API 33 and above the receiver is registered as not exported, so broadcasts from other
    	// apps do not reach it; older versions have no such flag and use the plain call.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    		registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	else
    		registerReceiver(receiver, filter);
    }
	 
	//Called when stopped or destroyed
	@Override
	public void onDestroy() {
		 
		// Receivers are unregistered before the map is dropped, so no late broadcast reaches a
		// handler while cache is null.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
			 
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving=false;
			savingFileName="";
		}

		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading=false;
			loadingFileName="";
		}
		
		// The loaded map is handed to the saver before it is dropped; when nothing was loaded the
		// empty name makes saveCache do nothing.
		saveCache(loadedFileName);
		
		if (cache != null)
			cache.setListener(null);
		
		// From here on the forwarding methods return their defaults and download or delete
		// requests return false.
		cache = null;
    }
	
	//Called by the OS when event intent is supplied
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		final String action = intent.getAction();
	
		// START and SET_ITEM only make sure the service is running; they change no state.
		if (action.equals(ACTION_START)) {
			
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			
			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty file name falls back to CACHE_NAME, for both save and load.
			if (fileName == null || fileName.length() == 0)
				fileName = CACHE_NAME;
			
			saveCache(fileName);
			
		} else if (action.equals(ACTION_LOAD_CACHE)) {

			String fileName = intent.getStringExtra(EXTRA_FILENAME);
			if (fileName == null || fileName.length() == 0)
				fileName = CACHE_NAME;
			
			loadCache(fileName);
			
		} else if (action.equals(ACTION_SET_ITEM)) {
			
		} else if (action.equals(ACTION_DOWNLOAD)) {
			
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			download(fromUri, overwrite, autoPlay);
			
		} else if (action.equals(ACTION_DELETE)) {
			
			String fileUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(fileUri);
			
		}
	
		// START_NOT_STICKY: if the process is killed the service is not restarted until a new
		// intent arrives.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(final Intent intent) {
		// Bound clients receive a binder wrapping this instance, so they can call its public
		// methods such as requestCache directly.
		return new ServiceBinder<AudioCacheService>(this);
	}
	
	@Override
	public boolean onUnbind(final Intent intent) {		
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}
	
	/**
	 * Each AudioCache method forwards to the current map. With no map, it answers with an empty
	 * item, "", false or NONE.
	 */
	@Override
	public final CacheItem getItem(final String fileName) {
		if ( cache != null )
			return cache.getItem(fileName);
			
		return CacheItem.empty();
	}
	
	@Override
	public final String getCacheDirPath() {
		if ( cache != null )
			return cache.getCacheDirPath();
			
		return "";
	}

	@Override
	public final void setListener(StatusListener listener) {
		// Stored on the service rather than on the map, so it survives the map being replaced by a
		// load.
		this.listener = listener;
	}
	
	@Override
	public final void setProgress(String fileName, int progress) {
		if (cache != null)
			cache.setProgress(fileName, progress);
	}

	@Override
	public final void setProgressWithStatus(String fileName, int progress, CacheItem.CacheState status) {
		if (cache != null)
			cache.setProgressWithStatus(fileName, progress, status);
	}

	@Override
	public final void setStatus(final String fileName, final CacheItem.CacheState status) {
		if (cache != null)
			cache.setStatus(fileName, status);
	}
	
	@Override
	public final void setPath(String fileName, String path)  {
		if (cache != null)
			cache.setPath(fileName, path);
	}
	
	@Override
	public final void setDownloaded(String fileName, boolean downloaded)  {
		if (cache != null)
			cache.setDownloaded(fileName, downloaded);
	}
	
	@Override
	public final boolean isInCache(String fileName) {
		if ( cache != null )
			return cache.isInCache(fileName);
		
		return false;
	}
	
	@Override
	public final boolean isCached(String fileName) {
		if ( cache != null )
			return cache.isCached(fileName);
		
		return false;
	}
	
	@Override
	public final CacheItem.CacheState getStatus(String fileName) {
		if ( cache != null )
			return cache.getStatus(fileName);
		
		return CacheItem.CacheState.NONE;
	}
	
	@Override
	public final String getFilePath(final String uri) {
		if (cache != null) 
			return cache.getFilePath(uri);
		
		return "";
	}
	
	@Override
	public final String getTempPath(final String uri) {
		if (cache != null)
			return cache.getTempPath(uri);
		
		return "";
	}
	
	@Override
	public final String generatePath(final String uri) {
		if (cache != null)
			return cache.generatePath(uri);
		
		return "";	
	}
	
	public final boolean download(final String fromUri, boolean overwrite, boolean autoPlay) {
		
		// Returns false when there is no map, the URI is empty, or ConnectionPolicy forbids
		// downloading and the file is not already present.
		if (cache != null && fromUri != null && fromUri.length() > 0) {
			
			// An entry marked cached whose file no longer exists on disk falls through and is
			// downloaded again.
			if (!overwrite && cache.isCached(fromUri)) {
					
				final String path = cache.getFilePath(fromUri);
				  
				File f = new File(path);
				if (f != null && f.exists()) {
				
					cache.setStatus(fromUri, CacheItem.CacheState.READY);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
					broadcastIntent.putExtra(EXTRA_TO_PATH, path);
					broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
					sendBroadcast(broadcastIntent);
				  
					return true;
				}
			}
			
			// The entry is marked QUEUED and given a path before the downloader starts, so the
			// downloader receiver's isInCache check passes for its later events.
			if(ConnectionPolicy.canDownload()) {
				
				cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
				final File cacheDir = new File(cache.getCacheDirPath());
				cacheDir.mkdirs();
				final String path = cache.generatePath(fromUri);
				cache.setPath(fromUri, path);
				
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				// The path is read back from the map after setPath rather than taken from the
				// generated value.
				intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(fromUri));
				intent.putExtra("com.mivorio.dev547329.app517555.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				intent.putExtra(EXTRA_OVERWRITE, false);
			  
				ArrayList<String> bad = new ArrayList<String>();
				bad.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev547329.app517555.extra.UNACCEPTABLE_MIME_TYPES", bad);
			  
				startService(intent);
			  
				return true;
			}
		}
	
		return false;
	}
	  
	/**
	 * Sends ERROR with an empty EXTRA_FILE, for failures that carry no message.
	 */
	final void broadcastError() {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILE, "");
		sendBroadcast(broadcastIntent);
	}
    
	final void broadcastStatus(String fileName, CacheItem.CacheState status) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status goes out as the enum constant's name, so receivers need CacheState.valueOf to
		// read it back.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		broadcastIntent.putExtra(EXTRA_FILE, fileName);
		sendBroadcast(broadcastIntent);
	}
	
	final void broadcastCancelled(String fileName) {
		
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		sendBroadcast(broadcastIntent);
	}
    
	final void loadCache(String fileName) {
		
		// A name already being loaded is skipped; the loading state is set before the service
		// starts so the loader receiver's name check matches.
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(loadingFileName)) {
			Intent load = new Intent(this, AudioCacheLoader.class);
	  		load.putExtra(EXTRA_FILENAME, fileName);
	  		loading = true;
	  		loadingFileName = fileName;
	  		startService(load);
	  		if (fileName.equals(pendingFileName))
	  			pendingFileName = "";
	  		
		}
	}

	public final void requestCache(String fileName) {
		
		// Example: with "a.dat" loaded, requesting "b.dat" sets pending to "b.dat" and saves
		// "a.dat"; when the saver reports back, its receiver calls loadCache("b.dat"). If "a.dat"
		// is already being saved, saveCache drops the duplicate, but pending is still picked up
		// when that save ends.
		if (fileName.length() > 0) {
			if (loadedFileName != null && loadedFileName.length() != 0) {
				//Cache is in RAM
				if (!fileName.equals(loadedFileName)) {
					//Cache needs to be saved and reloaded
					pendingFileName = fileName;
					saveCache(loadedFileName);
				} else {
					//Cache is already loaded
					pendingFileName = "";
				}
				
			} else {
				//Nothing loaded yet, load directly
				loadCache(fileName);
			}
		}
	}
		
	public final void cancelDownload(String fromUri) {
		
		if (cache != null && fromUri != null && fromUri.length() > 0) {
		
			// Only an item now DOWNLOADING gets a CANCEL intent; QUEUED and every other state are
			// left alone, and the outcome later arrives as a CANCELLED broadcast.
			CacheItem.CacheState status = cache.getStatus(fromUri);
		
			if (status != CacheItem.CacheState.QUEUED) {
				if (status == CacheItem.CacheState.DOWNLOADING) {
					Intent intent=new Intent("com.mivorio.dev547329.app517555.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					startService(intent);
				}
			}
		}
	}
    
	public final boolean deleteCachedFile(final String fileUri) {
        
        // Needs a map, a non-empty URI, ConnectionPolicy allowing downloads and a cached entry;
        // otherwise returns false, and it returns true whenever these hold, even with an empty
        // path.
        if (cache != null && fileUri != null && fileUri.length() > 0 && ConnectionPolicy.canDownload() && cache.isCached(fileUri)) {
        
        	String path = cache.getFilePath(fileUri);
        	
        	if (path != null && path.length() > 0) {
        	
        		File f = new File(path);
        		
        		if (f != null && f.exists()) {
        		
        			// A final copy of the path for the callback to capture.
        			final String filepath = path;
        			// Deletion runs in FileDeleteTask and this callback reports the result. On
        			// success the entry is marked not downloaded and READY (unless onDestroy has
        			// dropped the map), and DELETED is broadcast with the old path. On failure an ERROR is broadcast carrying the
        			// message and the URI.
        			FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
        				@Override
        				public final void onDeleteResult(boolean success) {
        					Intent broadcastIntent = new Intent();
        					if (success) {
        						setDownloaded(fileUri, false);
        						setStatus(fileUri, CacheItem.CacheState.READY);
        						broadcastIntent.setAction(ACTION_BROADCAST_DELETED);
        						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        						broadcastIntent.putExtra(EXTRA_FROM_URI, fileUri);
        						broadcastIntent.putExtra(EXTRA_TO_PATH, filepath);
        					}
        					else {
        						String message = getString(R.string.unable_to_delete_file, filepath);
        						broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        						broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        						broadcastIntent.putExtra(EXTRA_FILE, fileUri);
        					}
        					sendBroadcast(broadcastIntent);        					
        				}        				
        			};

        			// The deletion result arrives later through the callback, so true here only
        			// means the task was started.
        			FileDeleteTask deleteTask = new FileDeleteTask(callback);
        			deleteTask.execute(new String[]{filepath});
        			return true;
        		} else {
        			// When the file is already gone, the entry is reset at once and no broadcast
        			// is sent.
        			cache.setDownloaded(fileUri, false);
        			cache.setStatus(fileUri, CacheItem.CacheState.READY);
        			return true;
        		}
        	}
        	return true;
        }
        
        return false;
    }
	
	/**
	 * Actions without BROADCAST are the commands onStartCommand accepts; ACTION_BROADCAST_* are
	 * the actions this service sends, and the EXTRA_* keys are read from and written to the
	 * intents exchanged with the loader, saver and downloader services.
	 */
	public static final String ACTION_START = "com.mivorio.dev547329.app517555.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.mivorio.dev547329.app517555.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.mivorio.dev547329.app517555.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_DELETE = "com.mivorio.dev547329.app517555.AudioCache.action.DELETE";
	public static final String ACTION_SET_ITEM = "com.mivorio.dev547329.app517555.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.mivorio.dev547329.app517555.AudioCache.action.DOWNLOAD";
	public static final String EXTRA_AUTOPLAY = "com.mivorio.dev547329.app517555.extra.AUTOPLAY";	
	public static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev547329.app517555.AudioCache.broadcast.ERROR";
	public static final String ACTION_BROADCAST_STATUS_CHANGE = "com.mivorio.dev547329.app517555.AudioCache.broadcast.STATUS_CHANGE";
	public static final String ACTION_BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev547329.app517555.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String ACTION_BROADCAST_DOWNLOADED = "com.mivorio.dev547329.app517555.AudioCache.broadcast.DOWNLOADED";
	public static final String ACTION_BROADCAST_DOWNLOADING = "com.mivorio.dev547329.app517555.AudioCache.broadcast.DOWNLOADING";
	public static final String ACTION_BROADCAST_LOADED = "com.mivorio.dev547329.app517555.AudioCache.broadcast.LOADED";
	public static final String ACTION_BROADCAST_SAVED = "com.mivorio.dev547329.app517555.AudioCache.broadcast.SAVED";
	public static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev547329.app517555.AudioCache.broadcast.CANCELLED";
	public static final String ACTION_BROADCAST_DELETED = "com.mivorio.dev547329.app517555.AudioCache.broadcast.DELETED";	
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev547329.app517555.extra.ERROR_MESSAGE";
	public static final String EXTRA_FROM_URI = "com.mivorio.dev547329.app517555.extra.FROM_URI";
	public static final String EXTRA_TO_PATH = "com.mivorio.dev547329.app517555.extra.TO_PATH";
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev547329.app517555.extra.OVERWRITE";
	public static final String EXTRA_STATUS = "com.mivorio.dev547329.app517555.extra.STATUS";
	public static final String EXTRA_FILE = "com.mivorio.dev547329.app517555.extra.FILE";
	public static final String EXTRA_FILENAME = "com.mivorio.dev547329.app517555.extra.FILENAME";
	public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev547329.app517555.extra.AUDIO_CACHE";
	/**
	 * Default cache file name, used when a save or load intent carries no file name.
	 */
	public static final String CACHE_NAME = "com.mivorio.dev547329.app517555_cache.dat";
	 
}
