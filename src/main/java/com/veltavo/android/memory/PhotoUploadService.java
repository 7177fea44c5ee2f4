/*
 * Queues photo uploads for game and event memories on one background thread, uploads each file to
 * S3, registers it through the API client, and broadcasts progress and status intents. Start
 * commands post a message to UploadHandler, and the handler does the per-photo upload and then the
 * memory save. Approve commands, and calls through LocalBinder, move a stored memory from the
 * unapproved list to the approved list in pendingMemories. That approved list decides whether a
 * finished upload also saves the memory. uploadedPictures and pendingMediaList carry saved
 * pictures and saved media across messages, so a retry can reuse earlier results.
 */
package com.veltavo.android.memory;

import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.util.Log;

import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.veltavo.android.util.DrawableTinter;
import com.veltavo.android.model.Event;
import com.veltavo.android.model.Game;
import com.veltavo.android.model.Memory;
import com.veltavo.android.model.PendingMedia;
import com.veltavo.android.model.Picture;
import com.veltavo.android.model.UploadToken;
import com.veltavo.android.proxy.MySeatApiClient;
import com.veltavo.android.proxy.S3Uploader;
import com.veltavo.android.proxy.UploadTokenCache;
import com.veltavo.android.util.prefs.GameConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles asynchronous uploading of photos for game and event memories.  Will
 * notify about status through an Intent "com.veltavo.android.photo_upload_change".
 * 
 * The photo being processed will be set in "com.veltavo.android.memory.picture"
 * while the current status will be set within "com.veltavo.android.memory.status".
 */
public class PhotoUploadService extends Service {
    private final String TAG = PhotoUploadService.class.getSimpleName();
    private final IBinder binder = new LocalBinder();
    /**
     * Nested store: user id, then the game id (or the event id when the memory has no game), then
     * a completion flag, where true means approved and false means unapproved, then the list of
     * memories. Compound read-then-write steps lock this map explicitly as well.
     */
    Map<Long, HashMap<Long, HashMap<Boolean, ArrayList<Memory>>>> pendingMemories;
    /**
     * Runs every START_UPLOAD message on the looper of the background thread created in onCreate.
     */
    private UploadHandler handler;
    private Looper looper;
    private MySeatApiClient api;
    
    /**
     * Pictures registered with the API by this service instance. It stays null until the first
     * addPicture call. buildStatusIntent and picturesForMedia use it to match pictures to media by
     * their pending local path.
     */
    private List<Picture> uploadedPictures;
    /**
     * Media that reached SAVED during earlier messages. mergePendingMedia uses it to swap saved
     * instances into a new request. It is null until the first merge, and RESET_UPLOAD sets it
     * back to null.
     */
    private List<PendingMedia> pendingMediaList;
    
    
    @Override
    public IBinder onBind(Intent intent) {
        // Callers in the same process cast this to LocalBinder to reach the service methods
        // directly.
        return binder;
    }
    
    @Override
    public void onCreate() {
        this.api = MySeatApiClient.getInstance(this);
        pendingMemories = Collections.synchronizedMap(new HashMap<Long, HashMap<Long, HashMap<Boolean, ArrayList<Memory>>>>());
        
        // A single HandlerThread means queued uploads run one message at a time, in the order they
        // were sent.
        HandlerThread thread = new HandlerThread("ServiceStartArguments",
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        // Binding the handler to this looper makes handleMessage run on the background thread
        // instead of the main thread.
        handler = new UploadHandler(looper);
    }

    @Override
    public void onDestroy() {
        // quitSafely still handles the messages already due in the queue and then stops the
        // looper, so uploads that are already queued are not cut off at once.
        looper.quitSafely();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent category selects the command. An intent with none of these three categories
        // does nothing apart from the return value.
        if (intent.hasCategory("START_UPLOAD")) {
            Message message = handler.obtainMessage();
            message.arg1 = startId;
            // The extras must carry "user_id" and a Memory under
            // "com.veltavo.android.model.memory". handleMessage reads the Memory without a null
            // check.
            message.setData(intent.getExtras());
            handler.sendMessage(message);
        } else if (intent.hasCategory("RESET_UPLOAD")) {
            // The next mergePendingMedia call then treats its input as a fresh list and reuses no
            // saved media.
            pendingMediaList = null;
        } else if (intent.hasCategory("APPROVE_UPLOAD")) {
            // Approval runs on the thread that delivered the intent, not on the upload handler.
            Bundle extras = intent.getExtras();
            long userId = extras.getLong("user_id");
            Memory memory = extras.getParcelable("com.veltavo.android.model.memory");
            
            approveUpload(memory, userId);
        }
        // If the process is killed, the system restarts the service and delivers the last intent
        // again.
        return START_REDELIVER_INTENT;
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // onUnbind is called once every client has unbound, so the service stops itself at that
        // point.
        stopSelf();
        
        return super.onUnbind(intent);
    }
    
    @Override
    public void onTrimMemory(int level) {
        // The service stops at every trim level that is reported to it.
        stopSelf();
        
        super.onTrimMemory(level);
    }
    
    /**
     * Takes the unapproved memories stored for the event and passes each one to approveUpload. The
     * first approveUpload call removes that unapproved list from the store, so later calls find
     * nothing to move.
     */
    public void approveEventMemories(Event event, long userId) {
        ArrayList<Memory> pendingMemories = getEventMemories(event, userId, false);
        
        if (pendingMemories != null) {
            for (Memory memory : pendingMemories) {
                approveUpload(memory, userId);
            }
        }
    }
    
    /**
     * Returns the live list held in the store, or null when this user has no approved memories for
     * the event.
     */
    public ArrayList<Memory> getApprovedEventMemories(Event event, long userId) {
        return getEventMemories(event, userId, true);
    }
    
    /**
     * Moves the first unapproved memory stored for the game, and then the first for the event,
     * into the approved list. Before the move it overwrites that stored memory's media list, share
     * flag, visibility and message with the values from the caller's memory. Any other memories in
     * the removed unapproved list are dropped.
     */
    private void approveUpload(Memory existingMemory, long userId) {
        Game game = existingMemory.getGame();
        Event event = existingMemory.getEvent();
        
        if (game != null) {
            ArrayList<Memory> pendingMemories = removeGameMemories(game, userId, false);
            
            if (pendingMemories != null && !pendingMemories.isEmpty()) {
                pendingMemories.get(0).setPendingMediaList(existingMemory.getPendingMediaList());
                pendingMemories.get(0).setFacebookShare(existingMemory.isFacebookShare());
                pendingMemories.get(0).setVisibility(existingMemory.getVisibility());
                pendingMemories.get(0).setMessage(existingMemory.getMessage());

                Log.d(TAG, "Approving new upload");
                addPendingMemory(pendingMemories.get(0), userId, true);
            }
        }
        
        // A memory with both a game and an event goes through both blocks.
        if (event != null) {
            ArrayList<Memory> pendingMemories = removeEventMemories(event, userId, false);

            if (pendingMemories != null && !pendingMemories.isEmpty()) {
                pendingMemories.get(0).setPendingMediaList(existingMemory.getPendingMediaList());
                pendingMemories.get(0).setFacebookShare(existingMemory.isFacebookShare());
                pendingMemories.get(0).setVisibility(existingMemory.getVisibility());
                pendingMemories.get(0).setMessage(existingMemory.getMessage());

                Log.d(TAG, "Approving new upload");
                addPendingMemory(pendingMemories.get(0), userId, true);
            }
        }
    }
    
    /**
     * Adds pendingMemory to internal memory so that it can be accessed when
     * an upload is complete or needs retrieval by the view.
     * 
     * @param complete Boolean representation of whether the pendingMemory
     * is complete (i.e. user has approved pendingMemory to be posted)
     */
    private void addPendingMemory(Memory pendingMemory, long userId, boolean complete) {
        // Without this lock, two threads could each create and store a separate inner map for the
        // same key, and one of the additions would be lost.
        synchronized (pendingMemories) {
            HashMap<Long, HashMap<Boolean, ArrayList<Memory>>> userMemories = pendingMemories.get(userId);

            if (userMemories == null) {
                userMemories = new HashMap<Long, HashMap<Boolean, ArrayList<Memory>>>();
                pendingMemories.put(userId, userMemories);
            }

            // When the memory has a game, the game id is the key and the event is ignored. With
            // neither set, nothing is stored, but the user's empty map remains.
            if (pendingMemory.getGame() != null) {
                Log.d(TAG, "game_id=" + pendingMemory.getGame().getId() + " user_id=" + userId);
                HashMap<Boolean, ArrayList<Memory>> completionMemories = userMemories.get(pendingMemory.getGame().getId());

                if (completionMemories == null) {
                    completionMemories = new HashMap<Boolean, ArrayList<Memory>>();
                    userMemories.put(pendingMemory.getGame().getId(), completionMemories);
                }

                // The boolean is autoboxed, so every memory for one key shares one true list and
                // one false list.
                ArrayList<Memory> memoryList = completionMemories.get(complete);
                if (memoryList == null) {
                    memoryList = new ArrayList<Memory>();
                    completionMemories.put(complete, memoryList);
                }

                memoryList.add(pendingMemory);
            } else if (pendingMemory.getEvent() != null) {
                Log.d(TAG, "event_id=" + pendingMemory.getEvent().getId() + " user_id=" + userId);
                HashMap<Boolean, ArrayList<Memory>> completionMemories = userMemories.get(pendingMemory.getEvent().getId());

                if (completionMemories == null) {
                    completionMemories = new HashMap<Boolean, ArrayList<Memory>>();
                    userMemories.put(pendingMemory.getEvent().getId(), completionMemories);
                }

                ArrayList<Memory> memoryList = completionMemories.get(complete);
                if (memoryList == null) {
                    memoryList = new ArrayList<Memory>();
                    completionMemories.put(complete, memoryList);
                }

                memoryList.add(pendingMemory);
            }
        }
    }
    
    /**
     * Builds a status broadcast from one media item: its local path, percentage and status, plus
     * the memory's pending user id. A picture is attached only when the status is SAVED.
     */
    private Intent buildStatusIntent(Memory memory, PendingMedia pendingMedia) {
        Intent statusIntent = new Intent("com.veltavo.android.photo_upload_change");
        statusIntent.putExtra("com.veltavo.android.memory.local_picture_path", pendingMedia.getLocalPath());
        statusIntent.putExtra("com.veltavo.android.memory.percentage", pendingMedia.getPercentage());
        statusIntent.putExtra("com.veltavo.android.memory.status", (Parcelable) pendingMedia.getStatus());
        statusIntent.putExtra("com.veltavo.android.memory.pending_user_id", memory.getPendingUserId());

        // The memory's own pictures are searched first. The first picture whose pending local path
        // equals the media's path is attached, and the intent is returned.
        if (pendingMedia.getStatus() == PendingMedia.Status.SAVED) {
            for (Picture picture : memory.getPictures()) {
                if (pendingMedia.getLocalPath().equals(picture.getLocalPathWhenPending())) {
                    Log.d(TAG, "Picture status: " + picture.getId());
                    statusIntent.putExtra("com.veltavo.android.memory.picture", (Parcelable) picture);
                    return statusIntent;
                }
            }
            
            // Falls back to the pictures this service has uploaded, which covers pictures that are
            // not yet on the memory object.
            for (Picture picture : getUploadedPictures()) {
                if (pendingMedia.getLocalPath().equals(picture.getLocalPathWhenPending())) {
                    Log.d(TAG, "Picture status: " + picture.getId());
                    statusIntent.putExtra("com.veltavo.android.memory.picture", (Parcelable) picture);
                    return statusIntent;
                }
            }
        }

        // If the media is not SAVED, or no picture matched, the intent has no picture extra.
        return statusIntent;
    }
    
    /**
     * Returns the live list from the store, not a copy, or null when the user, event or completion
     * flag has no entry.
     */
    private ArrayList<Memory> getEventMemories(Event event, long userId, boolean complete) {
        synchronized (pendingMemories) {
            if (pendingMemories == null) {
                return null;
            }

            HashMap<Long, HashMap<Boolean, ArrayList<Memory>>> userMemories = pendingMemories.get(userId);

            if (userMemories == null) {
                return null;
            }

            // Event ids are keys in the same per-user map that addPendingMemory uses for game ids.
            HashMap<Boolean, ArrayList<Memory>> completionMemories = userMemories.get(event.getId());

            if (completionMemories != null) {
                return completionMemories.get(complete);
            } else {
                return null;
            }
        }
    }
    
    /**
     * Same lookup as getEventMemories, but keyed by the game id.
     */
    private ArrayList<Memory> getGameMemories(Game game, long userId, boolean complete) {
        synchronized (pendingMemories) {
            if (pendingMemories == null) {
                return null;
            }

            HashMap<Long, HashMap<Boolean, ArrayList<Memory>>> userMemories = pendingMemories.get(userId);
    
            if (userMemories == null) {
                return null;
            }
    
            HashMap<Boolean, ArrayList<Memory>> completionMemories = userMemories.get(game.getId());
    
            if (completionMemories != null) {
                return completionMemories.get(complete);
            } else {
                return null;
            }
        }
    }
    
    /**
     * Looks up the list and then deletes its completion-flag entry from the store, returning the
     * list that was removed, or null.
     */
    private ArrayList<Memory> removeEventMemories(Event event, long userId, boolean complete) {
        ArrayList<Memory> pendingMemories = getEventMemories(event, userId, complete);
        
        if (pendingMemories != null) {
            synchronized (this.pendingMemories) {
                // The chained lookups find entries here because the lookup just before this step
                // returned a list for the same keys.
                this.pendingMemories.get(userId).get(event.getId()).remove(complete);
            }
        }
        
        return pendingMemories;
    }
    
    /**
     * Same as removeEventMemories, but keyed by the game id.
     */
    private ArrayList<Memory> removeGameMemories(Game game, long userId, boolean complete) {
        ArrayList<Memory> pendingMemories = getGameMemories(game, userId, complete);
        
        if (pendingMemories != null) {
            synchronized (this.pendingMemories) {
                this.pendingMemories.get(userId).get(game.getId()).remove(complete);
            }
        }
        
        return pendingMemories;
    }
    
    /**
     * When nothing has been uploaded, this returns a new empty list that is not stored, so adding
     * to it has no lasting effect.
     */
    private List<Picture> getUploadedPictures() {
        if (uploadedPictures != null) {
            return uploadedPictures;
        }
        
        return new ArrayList<Picture>();
    }
    
    /**
     * Creates the list on first use, so getUploadedPictures can tell "none yet" apart from the
     * stored list.
     */
    private void addPicture(Picture uploadedPicture) {
        if (uploadedPictures == null) {
            uploadedPictures = new ArrayList<Picture>();
        }
        
        uploadedPictures.add(uploadedPicture);
    }
    
    /**
     * Swaps in earlier saved instances for incoming media with the same local path. For example,
     * if the incoming media are a.jpg and b.jpg and a.jpg was saved before, the result holds the
     * stored a.jpg, with its status and percentage, and the new b.jpg.
     */
    private List<PendingMedia> mergePendingMedia(List<PendingMedia> newPendingMedia) {
        // On the first merge, the incoming list is returned unchanged and an empty stored list is
        // created.
        if (pendingMediaList == null) {
            pendingMediaList = new ArrayList<PendingMedia>();
            
            return newPendingMedia;
        } else if (newPendingMedia != null) {
            // Locks the handler object, so merges that lock the same object do not run at the same
            // time.
            synchronized (handler) {
                List<PendingMedia> mergedPendingMedia = new ArrayList<PendingMedia>();
                int size = pendingMediaList.size();

                for (PendingMedia newMedia : newPendingMedia) {
                    String localPath = newMedia.getLocalPath();

                    if (localPath != null) {
                        for (int i = 0; i < size; i++) {
                            PendingMedia pendingMedia = pendingMediaList.get(i);

                            // Only paths that are not null are matched. Media with no local path
                            // are always kept as given.
                            if (pendingMedia != null && localPath.equals(pendingMedia.getLocalPath())) {
                                newMedia = pendingMedia;
                                break;
                            }
                        }
                    }

                    mergedPendingMedia.add(newMedia);
                }

                return mergedPendingMedia;
            }
        }
        
        // Reached when a stored list exists but the memory has no media list. The handler then
        // skips both the uploads and the save step.
        return null;
    }
    
    /**
     * Adds to uploadedPictures each picture whose id is not already there. For example, with
     * stored ids 1 and 2 and incoming ids 2 and 3, only 3 is added.
     */
    private void addNewPictures(List<Picture> pictureList) {
        for (Picture picture : pictureList) {
            boolean newPicture = true;
            
            for (Picture existingPicture : getUploadedPictures()) {
                if (existingPicture.getId() == picture.getId()) {
                    newPicture = false;
                    break;
                }
            }
            
            if (newPicture) {
                addPicture(picture);
            }
        }
    }

    /**
     * Returns a copy of ownPictures plus every uploaded picture that is not already in it and
     * whose pending local path matches one of the given media.
     */
    private List<Picture> picturesForMedia(List<Picture> ownPictures, List<PendingMedia> mediaList) {
        List<Picture> pictures = new ArrayList<Picture>(ownPictures);
        // With no media list there is nothing to match, so only the copy is returned.
        if (mediaList == null) {
            return pictures;
        }
        for (Picture picture : getUploadedPictures()) {
            boolean present = false;
            for (Picture own : pictures) {
                // A picture counts as present if it is the same object or has the same id, so a
                // copy of an already held picture is not added twice.
                if (own == picture || own.getId() == picture.getId()) {
                    present = true;
                    break;
                }
            }
            if (present) {
                continue;
            }
            for (PendingMedia media : mediaList) {
                if (media.getLocalPath() != null && media.getLocalPath().equals(picture.getLocalPathWhenPending())) {
                    pictures.add(picture);
                    break;
                }
            }
        }
        return pictures;
    }
    
    /**
     * Handles one START_UPLOAD message. It uploads each unsaved media file in order and stops at
     * the first failure. It then either saves the memory, when it is approved or being retried, or
     * removes its matching unapproved entries.
     */
    private final class UploadHandler extends Handler {
        public UploadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            Bundle extras = message.getData();
            // is_retrying defaults to false when the extras lack it.
            long userId = extras.getLong("user_id");
            boolean isRetrying = extras.getBoolean("is_retrying", false);
            final Memory memory = extras.getParcelable("com.veltavo.android.model.memory");
            // Setting this before any broadcast means every status intent for this message carries
            // the user id.
            memory.setPendingUserId(userId);
            Game game = memory.getGame();
            Event event = memory.getEvent();
            List<PendingMedia> pendingMedia = mergePendingMedia(memory.getPendingMediaList());

            if (pendingMedia != null) {
                final int size = pendingMedia.size();
                if (size > 0) {
                    Log.d(TAG, "Adding new upload");
                    // The memory is stored as unapproved before the uploads begin, so
                    // approveUpload can find it while they run.
                    addPendingMemory(memory, userId, false);
                    
                    for (int i=0; i < size; i++) {
                        final PendingMedia media = pendingMedia.get(i);

                        // Saved media come from the stored list through the merge, so a retry only
                        // reports them again and does not upload them.
                        if (media.isSaved()) {
                            // no need to process the upload here, already exists on server
                            Intent statusIntent = buildStatusIntent(memory, media);
                            sendOrderedBroadcast(statusIntent, null);

                            continue;
                        }

                        final String LocalPath = media.getLocalPath();
                        if (LocalPath != null) {
                            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                            // Reads only the image header to fill in outWidth and outHeight,
                            // without decoding the pixels.
                            bmOptions.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(LocalPath, bmOptions);
                            int width = bmOptions.outWidth;
                            int height = bmOptions.outHeight;

                            ExifInterface exif;
                            final File file = new File(LocalPath);
                            try {
                                exif = new ExifInterface(LocalPath);
                                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                // For a 4000x3000 file tagged as rotated by 90 or 270 degrees, the
                                // values sent become width 3000 and height 4000, matching how the
                                // photo is displayed.
                                if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                    width = bmOptions.outHeight;
                                    height = bmOptions.outWidth;
                                }
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }

                            try {
	                            // The object key comes from DrawableTinter.buildUploadName. The
	                            // same key is later passed to the API so the server can find the
	                            // object.
	                            String key = DrawableTinter.buildUploadName(getContentResolver(), file);
	                            
	                            Log.d(TAG, "Uploading to S3 as " + key);
	                            PutObjectRequest por = new PutObjectRequest(
	                                    "com.veltavo.memories", key, file);
	                            // The object is stored with a public-read ACL.
	                            por.setCannedAcl(CannedAccessControlList.PublicRead);
	                            por.setProgressListener(new ProgressListener() {
	                                // The listener receives per-event byte counts, so it sums them
	                                // to track the total transferred.
	                                long bytesTransferred = 0L;
	                                
	                                @Override
	                                public void progressChanged(ProgressEvent progressEvent) {
	                                    bytesTransferred += progressEvent.getBytesTransfered();
	                                    
	                                    // A 1,000,000-byte file with 42,000 bytes sent gives 4.2,
	                                    // cast to 4. With a stored percentage of 0, the difference
	                                    // of 4 is below 5, so there is no update. At 50,000 bytes
	                                    // the value is 5, so the update and broadcast happen.
	                                    int percentage = (int)(((float) bytesTransferred / (float)file.length()) * 100.0);
	                                    // Updates, the failure check and broadcasts happen only
	                                    // after at least 5 points of progress since the last
	                                    // stored percentage.
	                                    if ((percentage - media.getPercentage()) < 5) {
	                                        return;
	                                    }
	                                    
	                                    media.setPercentage(percentage);
	                                    // event code 8 marks a failed transfer
	                                    if (progressEvent.getEventCode() == com.amazonaws.event.ProgressEvent.FAILED_EVENT_CODE) {
	                                        media.setStatus(PendingMedia.Status.FAILED);
	                                    }
	                                    
	                                    Intent statusIntent = buildStatusIntent(memory, media);
	                                    sendOrderedBroadcast(statusIntent, null);
	                                }
	                            });
	                            
	                            Log.d(TAG, "Starting upload to s3");
	                            // Set before the token lookup; a missing token marks the item
	                            // FAILED below.
	                            media.setStatus(PendingMedia.Status.UPLOADING);
	                            
	                            // Tokens are requested from a shared cache by bucket name.
	                            UploadToken token = UploadTokenCache.getInstance(PhotoUploadService.this)
	                    	            .getUploadToken("com.veltavo.memories");
	                            
	                            if (token != null) {
	                                new S3Uploader(token).upload(por);

	                                Picture uploadedPicture;
	                                if (userId == GameConfig.getRetryCount(PhotoUploadService.this)) {  
	                                    uploadedPicture = api.uploadMemoryPicture(key, width, height, GameConfig.getRetryCount(PhotoUploadService.this));
	                                } else {
	                                    uploadedPicture = api.getMemoryPicture(key, width, height);
	                                }
	                                
	                                // Storing the local path lets buildStatusIntent and
	                                // picturesForMedia match this picture back to its media.
	                                uploadedPicture.setLocalPathWhenPending(media.getLocalPath());
	                                // The picture is recorded both for the whole service and on
	                                // this memory. Both are searched when the status intent is
	                                // built.
	                                addPicture(uploadedPicture);
	                                memory.getPictures().add(uploadedPicture);
	                                
	                                media.setStatus(PendingMedia.Status.SAVED);                               
	                                Intent statusIntent = buildStatusIntent(memory, media);
	                                sendOrderedBroadcast(statusIntent, null);
	                                // Stored so that a later message for the same path swaps in
	                                // this saved instance and skips the upload.
	                                pendingMediaList.add(media);
                                } else {
                                	Log.e(TAG, "Couldn't retrieve valid credentials");
                                	media.setStatus(PendingMedia.Status.FAILED);
                                	Intent statusIntent = buildStatusIntent(memory, media);
                                	sendOrderedBroadcast(statusIntent, null);
                                	// Returning ends the whole message, so the rest of the media
                                	// and the save step are skipped.
                                	return;
                                }
                            } catch (Exception e) {
                                // For whatever reason, we need to fail
                                media.setStatus(PendingMedia.Status.FAILED);
                                Intent statusIntent = buildStatusIntent(memory, media);
                                sendOrderedBroadcast(statusIntent, null);
                                e.printStackTrace();
                                // As with a missing token, the remaining media and the save step
                                // are skipped for this message.
                                return;
                            }
                        }
                    }
                }
                
                // This step runs after every upload succeeds, and also when the merged list is
                // empty.
                try {
                    // check to see if this is an upload, or an approved
                    // pendingUpload to be posted
                    ArrayList<Memory> memories = null;
                    if (game != null) {
                        memories = getGameMemories(game, userId, true);
                    } else if (event != null) {
                        memories = getEventMemories(event, userId, true);
                    }
                    
                    // contains compares with equals, so the memory counts as approved when an
                    // equal memory sits in the approved list.
                    if ((memories != null && memories.contains(memory)) || isRetrying) {
                        Log.d(TAG, "Saving Memory to Grandstand API");

                        // Records the memory's pictures for the whole service before the picture
                        // list is rebuilt from the media.
                        addNewPictures(memory.getPictures());
                        // Adds to the memory's pictures only those this service uploaded for
                        // this memory's own pending media.
                        memory.setPictures(picturesForMedia(memory.getPictures(), pendingMedia));
                        
                        if (userId == GameConfig.getRetryCount(PhotoUploadService.this)) {
                            api.saveMemoryForTeam(memory, memory.getVisibility(), false, null, GameConfig.getRetryCount(PhotoUploadService.this));
                        } else {
                            api.saveMemory(memory, memory.getVisibility(), false, null);
                        }
                        
                        Log.d(TAG, "Setting all PendingMedia as complete");
                        // The COMPLETE broadcast carries the whole memory instead of one media
                        // item, so it has no local path or percentage.
                        PendingMedia.Status status = PendingMedia.Status.COMPLETE;

                        memory.setPendingMediaStatus(status);
                        Intent statusIntent = new Intent("com.veltavo.android.photo_upload_change");
                        statusIntent.putExtra("com.veltavo.android.memory.status", (Parcelable) status);
                        statusIntent.putExtra("com.veltavo.android.memory", (Parcelable) memory);
                        sendOrderedBroadcast(statusIntent, null);

                        if (game != null) {
                            // The approved list is read again after the save, so the removal below
                            // works on the list as it is now.
                            memories = getGameMemories(game, userId, true);
                        } else if (event != null) {
                            memories = getEventMemories(event, userId, true);
                        }

                        if (memories != null) {
                            synchronized (pendingMemories) {
                                for (Memory existingMemory : memories) {
                                    // Every approved entry whose pending media equals this
                                    // memory's is removed, so the same post is not saved again.
                                    if (existingMemory.isPendingMediaEqual(memory)) {
                                        if (game != null) {
                                            pendingMemories.get(userId).get(game.getId()).get(true).remove(existingMemory);
                                        } else if (event != null) {
                                            pendingMemories.get(userId).get(event.getId()).get(true).remove(existingMemory);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // For a memory that is not approved and not being retried, the matching
                        // unapproved entries are removed instead.
                        if (game != null) {
                            memories = getGameMemories(game, userId, false);
                        } else if (event != null) {
                            memories = getEventMemories(event, userId, false);
                        }

                        if (memories != null) {
                            synchronized (pendingMemories) {
                                for (Memory existingMemory : memories) {
                                    if (existingMemory.isPendingMediaEqual(memory)) {
                                        if (game != null) {
                                            pendingMemories.get(userId).get(game.getId()).get(false).remove(existingMemory);
                                        } else if (event != null) {
                                            pendingMemories.get(userId).get(event.getId()).get(false).remove(existingMemory);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A failed save is reported as FAILED for each item, as a failed upload is, so
                    // the post offers its retry. The items keep their own status here, so the retry
                    // does not upload the saved pictures again.
                    if (pendingMedia != null) {
                        for (PendingMedia media : pendingMedia) {
                            Intent statusIntent = buildStatusIntent(memory, media);
                            // This replaces the status extra that buildStatusIntent set from the
                            // media item.
                            statusIntent.putExtra("com.veltavo.android.memory.status", (Parcelable) PendingMedia.Status.FAILED);
                            sendOrderedBroadcast(statusIntent, null);
                        }
                    }
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Gives bound clients in the same process direct access to this service instance, for example
     * to call approveEventMemories.
     */
    public class LocalBinder extends Binder {
        public PhotoUploadService getService() {
            return PhotoUploadService.this;
        }
    }
}
