/*
 * Holds the metadata for one video item and decides its local download state. Plain getters and
 * setters carry catalogue fields, but file size is also persisted per file name in app-private
 * SharedPreferences, so getFileSize can return a value saved in an earlier run. isDownloaded
 * combines the video type, that stored size and the length of the file in external storage to pick
 * a state. Videos can be saved as prefixed default-preference entries and read back as an array,
 * and they can be passed between components as a Parcelable.
 */
package com.brideno.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import java.io.File;

public class LVAVideo implements Parcelable{

	//video information
	String id = "";
	String displayName = "";
	String subtitle = "";
	String filename = "";
	String productId = "";
	String previewVideo = "";
	String videoEntryTime = "";
	String description = "";
	String unformattedDescription = "";
	String parentProductId = "";
	String videoType = ""; //embedded or not embedded
	String thumbnailName = "";
	String sectionHeader = "";
	String definition = "";
	String adaptiveFilename = "";
	String hdFilename = "";
	String sdFilename = "";
	String mobileFilename = "";
	String thumbnailSmall = "";
	String thumbnailMedium = "";
	String thumbnailLarge = "";
	String thumbnailBlurred = "";
	String runningTimeText = "";
	String numberOfVideosInSubTabs = "";
	String numberOfPDFsInSubTabs = "";
	String numberOfMP3sInSubTabs = "";


	/**
	 * Defaults to -1; the value 0 makes getThumbnail look for a drawable named after the display
	 * name.
	 */
	int thumbnailID = -1;
	
	/**
	 * Defaults to -1, meaning no size is known, and isDownloaded then reports the never-downloaded
	 * state.
	 */
	int fileSize = -1;
	int runningTime = -1;
	Boolean queued = false;
	Boolean displaySectionHeader = false;
	Boolean subViewOnlyAccessibleAfterPurchase = false;
	Boolean commentingEnabled = false;


	//get display section header
	public Boolean getDisplaySectionHeader() {
		return displaySectionHeader;
	}

	//set display section header
	public void setDisplaySectionHeader(Boolean displaySectionHeader) {
		this.displaySectionHeader = displaySectionHeader;
	}
	
    /**
     * Keeps the text after the last slash, so "videos/intro.mp4" gives "intro.mp4", and a name
     * without a slash is returned whole. The download path and the stored file-size key both start
     * from this value.
     */
    public String getS3Filename(){
    	String[] splitFilename = filename.split("\\/");
    	return splitFilename[splitFilename.length-1];
    }

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getFilename() {
		return filename;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getPreviewVideo() {
		return previewVideo;
	}

	public void setPreviewVideo(String previewVideo) {
		this.previewVideo = previewVideo;
	}

	public String getVideoEntryTime() {
		return videoEntryTime;
	}

	public void setVideoEntryTime(String videoEntryTime) {
		this.videoEntryTime = videoEntryTime;
	}
	
	public String getProductId() {
		return productId;
	}
	
	public void setProductId(String productId) {
		this.productId = productId;
	}
	
	/**
	 * Only when thumbnailID is 0 does it build a resource name: "Warm Up - Part 1" is lowercased,
	 * runs of whitespace become "_", then hyphens become "_", giving "thumbnail_warm_up___part_1".
	 * getIdentifier returns 0 when no such drawable exists, and the stored thumbnailID is then
	 * returned instead.
	 */
	public int getThumbnail(Context context) {
		
		//if thumbnailID is 0, look up a drawable named after the display name
		if (thumbnailID==0){
			if (context.getResources().getIdentifier("thumbnail_"+displayName.toLowerCase().replaceAll("\\s+","_").replaceAll("-", "_"), "drawable", context.getPackageName())!=0){ 
				return context.getResources().getIdentifier("thumbnail_"+displayName.toLowerCase().replaceAll("\\s+","_").replaceAll("-", "_"), "drawable", context.getPackageName());
			}
		}
		return thumbnailID;
	}

	public void setThumbnail(int thumbnail) {
		thumbnailID = thumbnail;
	}

	public String getThumbnailName() {
		return thumbnailName;
	}


	public void setThumbnailName(String thumbnailName) {
		this.thumbnailName = thumbnailName;
	}
	
		//video type (embedded video or not embedded video)

	public String getVideoType() {
		return videoType;
	}

	public void setVideoType(String videoType) {
		this.videoType = videoType;
	}
	
    /**
     * The value is kept in the field and also committed synchronously under the S3 file name with
     * whitespace removed plus "FILESIZE", so "my clip.mp4" uses "myclip.mp4FILESIZE".
     * LVATabUtilities.context must already be set before this is called.
     */
    public void setFileSize(int fileSize){

    	//write fileSize to SharedPreferences
    	this.fileSize = fileSize;

    	SharedPreferences pref = LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE);
    	pref.edit().putInt(getS3Filename().replaceAll("\\s+", "")+"FILESIZE", fileSize).commit();

    }
    
	/**
	 * A stored value wins over the field, and -1 doubles as the "not stored" default. Two videos
	 * with the same S3 file name share the same entry.
	 */
	public int getFileSize() {
		
		//read fileSize from SharedPreferences
    	SharedPreferences pref = LVATabUtilities.context.getSharedPreferences(LVATabUtilities.context.getPackageName(), Context.MODE_PRIVATE);
        int fileSizeSavedOnDisk = pref.getInt(getS3Filename().replaceAll("\\s+", "")+"FILESIZE", -1);
        
        if (fileSizeSavedOnDisk != -1){
            return fileSizeSavedOnDisk;
        }
        else{
			return fileSize;
        }
        
	}

	public void setParentProductId(String parentProductId) {
		this.parentProductId = parentProductId;
	}

	public String getParentProductId() {
		return parentProductId;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public Boolean getQueued() {
		return queued;
	}

	public void setQueued(Boolean queued) {
		this.queued = queued;
	}
	
	/**
	 * Purchase state is not kept on the object; every call asks LVATabUtilities for the current
	 * productId.
	 */
	public Boolean getPurchased() {
		return LVATabUtilities.isIAPPurchased(productId);
	}

    public String getSubtitle() {
            return subtitle;
    }

    public void setSubtitle(String subtitle) {
            this.subtitle = subtitle;
    }

    public String getSectionHeader() {
            return sectionHeader;
    }

    public void setSectionHeader(String sectionHeader) {
            this.sectionHeader = sectionHeader;
    }

    public String getDefinition() {
            return definition;
    }

    public void setDefinition(String definition) {
            this.definition = definition;
    }

    public String getID() {
            return id;
    }

    public void setID(String id) {
            this.id = id;
    }

	public String getUnformattedDescription() {
		return unformattedDescription;
	}

	public void setUnformattedDescription(String unformattedDescription) {
		this.unformattedDescription = unformattedDescription;
	}

	public String getAdaptiveFilename() {
		return adaptiveFilename;
	}

	public void setAdaptiveFilename(String adaptiveFilename) {
		this.adaptiveFilename = adaptiveFilename;
	}

	public String getHDFilename() {
		return hdFilename;
	}

	public void setHDFilename(String hdFilename) {
		this.hdFilename = hdFilename;
	}

	public String getSDFilename() {
		return sdFilename;
	}

	public void setSDFilename(String sdFilename) {
		this.sdFilename = sdFilename;
	}

	public String getMobileFilename() {
		return mobileFilename;
	}

	public void setMobileFilename(String mobileFilename) {
		this.mobileFilename = mobileFilename;
	}

	public String getThumbnailSmall() {
		return thumbnailSmall;
	}

	public void setThumbnailSmall(String thumbnailSmall) {
		this.thumbnailSmall = thumbnailSmall;
	}

	public String getThumbnailMedium() {
		return thumbnailMedium;
	}

	public void setThumbnailMedium(String thumbnailMedium) {
		this.thumbnailMedium = thumbnailMedium;
	}
	
	/**
	 * Explicit text wins when it is non-empty. Otherwise seconds are split into zero-padded parts:
	 * 3725 gives hours 1, mins 2, secs 5, so "01:02:05", and 125 gives "02:05" because the hours
	 * part is dropped when it is zero.
	 */
	public String getRunningTimeText() {
		
		if (!runningTimeText.equals("")){
			return runningTimeText;
		}
		else{
			int hours = (runningTime / 3600);
			int mins = (runningTime - hours*3600) / 60;
			int secs = (runningTime - hours*3600 - mins*60);
			
			if (hours==0){
				return String.format("%02d", mins)+":"+String.format("%02d", secs);		
			}
			else {
				return String.format("%02d", hours)+":"+String.format("%02d", mins)+":"+String.format("%02d", secs);	
			}
		}
	}

	public void setRunningTimeText(String runningTimeText) {
		this.runningTimeText = runningTimeText;
	}
	
	public void setRunningTime(int runningTime) {
		this.runningTime = runningTime;
	}
	
	public int getRunningTime() {
		return runningTime;
	}

	public String getThumbnailLarge() {
		return thumbnailLarge;
	}

	public void setThumbnailLarge(String thumbnailLarge) {
		this.thumbnailLarge = thumbnailLarge;
	}

	public String getThumbnailBlurred() {
		return thumbnailBlurred;
	}

	public void setThumbnailBlurred(String thumbnailBlurred) {
		this.thumbnailBlurred = thumbnailBlurred;
	}

	public Boolean getSubViewOnlyAccessibleAfterPurchase() {
		return subViewOnlyAccessibleAfterPurchase;
	}

	public void setSubViewOnlyAccessibleAfterPurchase(Boolean subViewOnlyAccessibleAfterPurchase) {
		this.subViewOnlyAccessibleAfterPurchase = subViewOnlyAccessibleAfterPurchase;
	}

	public Boolean getCommentingEnabled() {
		return commentingEnabled;
	}

	public void setCommentingEnabled(Boolean commentingEnabled) {
		this.commentingEnabled = commentingEnabled;
	}

    /**
     * A non-empty thumbnailName counts as a local thumbnail, whatever the thumbnail URL fields
     * hold.
     */
    public Boolean thumbnailIsLocal(){
        if (!getThumbnailName().equals("")){
            return true;
        }
        return false;
    }
    
  /** 
   *  
   *  1 - embedded
   *  2 - downloaded fully 
   *  3 - not downloaded, or no file size set
   *  4 - partially downloaded
   *  -1 - error
   */
    
    public int isDownloaded(){
    	return this.isDownloaded(LVATabUtilities.context);
    }

	/**
	 * Checks run in order: embedded type first, then a negative file size, then the length of the
	 * file on disk. A missing file has length 0 and stays never-downloaded. Otherwise a file below
	 * 99.99% of the expected size is still downloading; for 1,000,000 expected bytes, 999,900 or
	 * more counts as downloaded. A NullPointerException, for example from a null context, yields
	 * -1.
	 */
	public int isDownloaded(Context context){
		
		
		int downloadedState = LVAConstants.VIDEO_NEVER_DOWNLOADED;
		
		//video file type
		if ("embedded".equals(this.videoType)){
			downloadedState = LVAConstants.VIDEO_EMBEDDED;
		}
		
		// no file size error
		else if (this.getFileSize() < 0) {
			downloadedState = LVAConstants.VIDEO_NEVER_DOWNLOADED;
		} else {
			
			try {
				
				// This path must match the one deleteVideo uses: the external files directory plus
				// the S3 file name with whitespace removed.
				File vFile = new File(context.getExternalFilesDir(null)+"/"+this.getS3Filename().replaceAll("\\s+",""));
				
				long fileLengthAlreadySaved = vFile.length();
				
				if (fileLengthAlreadySaved!=0){
					
					if (fileLengthAlreadySaved < .9999 * this.getFileSize()){
					    downloadedState = LVAConstants.VIDEO_DOWNLOADING;
					} else{
						downloadedState = LVAConstants.VIDEO_DOWNLOADED;
					}
					
				}
				
			} catch (NullPointerException npe){
				npe.printStackTrace();
				downloadedState = -1;
			}
	
		}
		
		return downloadedState;
		
	}
    
	//delete video
	public void deleteVideo(Context context){
		// The same path as isDownloaded, so afterwards that method sees length 0. The boolean
		// result of delete is ignored.
		File vFile = new File(context.getExternalFilesDir(null)+"/"+this.getS3Filename().replaceAll("\\s+",""));
		vFile.delete();
	}
	
	//write video to shared preferences
  public void writeToSharedPreferences(Context context, String keyPrefix){
		
		  // Only a subset of fields is written, and the video type goes under the "Embedded" key.
		  // apply() saves asynchronously.
		  final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		  final SharedPreferences.Editor edit = prefs.edit();
		  
		  edit.putString(keyPrefix+"DisplayName", displayName);
		  edit.putString(keyPrefix+"Filename", filename);
		  edit.putInt(keyPrefix+"Thumbnail", thumbnailID);
		  edit.putString(keyPrefix+"ThumbnailName", thumbnailName);
		  edit.putInt(keyPrefix+"FileSize", fileSize);
		  edit.putString(keyPrefix+"ProductId", productId);
		  edit.putString(keyPrefix+"PreviewVideo", previewVideo);
		  edit.putString(keyPrefix+"VideoEntryTime", videoEntryTime);
		  edit.putString(keyPrefix+"Description", description);
		  edit.putString(keyPrefix+"Embedded", videoType);
		  edit.putString(keyPrefix+"ParentProductId",  parentProductId);
		  
		  edit.apply();
		    
	}
	//read array of videos from shared preferences
	public static LVAVideo[] readVideosArrayFromSharedPreferences(Context context, String keyPrefix){
			
		  final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		  
		  int counter = 0;
		  // Counts indices 0, 1, 2 and onward until a DisplayName key is missing. Entries
		  // therefore have to be written under keyPrefix plus a contiguous index. A display name
		  // stored literally as "empty" also stops the count. With no entries the result is an
		  // empty array.
		  while (!("empty".equals(prefs.getString(keyPrefix+counter+"DisplayName", "empty")))){
			  counter +=1 ;
		  }
		  
		  LVAVideo[] videos = null;
		  
		  try{
			  videos = new LVAVideo[counter];
			  
			  for(int i=0; i<counter; i++){
				  videos[i] = new LVAVideo();
				  videos[i].setDisplayName(prefs.getString(keyPrefix+i+"DisplayName", "noDisplayNameFound"));
				  videos[i].setFilename(prefs.getString(keyPrefix+i+"Filename", "noFilenameFound"));
				  videos[i].setThumbnail(prefs.getInt(keyPrefix+i+"Thumbnail", -1));
				  videos[i].setThumbnailName(prefs.getString(keyPrefix+i+"ThumbnailName", "noThumbnailNameFound"));
				  // Going through setFileSize also writes the size to the per-file store that
				  // getFileSize reads first.
				  videos[i].setFileSize(prefs.getInt(keyPrefix+i+"FileSize", -1));
				  videos[i].setVideoType(prefs.getString(keyPrefix+i+"Embedded", "noVideoTypeFound"));
				  videos[i].setProductId(prefs.getString(keyPrefix+i+"ProductId", "noProductIdFound"));
				  videos[i].setPreviewVideo(prefs.getString(keyPrefix+i+"PreviewVideo", "noPreviewVideoFound"));
				  videos[i].setVideoEntryTime(prefs.getString(keyPrefix+i+"VideoEntryTime", "noVideoEntryTimeFound"));
				  videos[i].setDescription(prefs.getString(keyPrefix+i+"Description", "noDescriptionFound"));
				  videos[i].setParentProductId(prefs.getString(keyPrefix+i+"ParentProductId", "noParentProductIdFound"));
			  }
		  } catch(Exception e) {
			  // Any failure while building the array gives null rather than a partial array, so
			  // callers must handle null.
			  videos = null;
		  }
		  
		  return videos;
		    
	}

	/** Creates an empty LVAVideo.
	*/
	public LVAVideo() {
		
	}

	/** Creates an LVAVideo with displayName, filename and thumbnail.
	*/
	public LVAVideo(String displayName, String filename, int thumbnailID) {
		this.displayName = displayName;
		this.filename = filename;
		this.thumbnailID = thumbnailID;
	}


	@Override
	public int describeContents() {
		return 0;
	}
	/**
	 * The write order here must match the read order in the private Parcel constructor field for
	 * field. Adding, removing or reordering one field shifts every later value.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {

		out.writeString(displayName);
		out.writeString(filename);
		out.writeInt(thumbnailID);
		out.writeString(thumbnailName);
		out.writeInt(fileSize);
		out.writeString(productId);
		out.writeString(previewVideo);
		out.writeString(videoEntryTime);
		out.writeString(description);
		out.writeString(parentProductId);
		out.writeString(videoType);
		out.writeString(numberOfVideosInSubTabs);
		out.writeString(id);
		out.writeString(subtitle);
		out.writeString(unformattedDescription);
		out.writeString(sectionHeader);
		out.writeString(definition);
		out.writeString(adaptiveFilename);
		out.writeString(hdFilename);
		out.writeString(sdFilename);
		out.writeString(mobileFilename);
		out.writeString(thumbnailSmall);
		out.writeString(thumbnailMedium);
		out.writeString(thumbnailLarge);
		out.writeString(thumbnailBlurred);
		out.writeString(runningTimeText);
		out.writeString(numberOfPDFsInSubTabs);
		out.writeString(numberOfMP3sInSubTabs);
		out.writeInt(runningTime);
		// writeValue is used so a null Boolean survives the round trip, and readValue restores it.
		out.writeValue(queued);
		out.writeValue(displaySectionHeader);
		out.writeValue(subViewOnlyAccessibleAfterPurchase);
		out.writeValue(commentingEnabled);


	}
	/**
	 * Android looks up this public static field by the name CREATOR when it rebuilds the object
	 * from a Parcel.
	 */
	public static final Parcelable.Creator<LVAVideo> CREATOR
	= new Parcelable.Creator<LVAVideo>() {
		public LVAVideo createFromParcel(Parcel in) {
			return new LVAVideo(in);
		}
		public LVAVideo[] newArray(int size) {
			return new LVAVideo[size];
		}
	};
	
	private LVAVideo(Parcel in) {

		displayName = in.readString();
		filename = in.readString();
		thumbnailID = in.readInt();
		thumbnailName = in.readString();
		fileSize = in.readInt();
		productId = in.readString();
		previewVideo = in.readString();
		videoEntryTime = in.readString();
		description = in.readString();
		parentProductId = in.readString();
		videoType = in.readString();
		numberOfVideosInSubTabs = in.readString();
		id = in.readString();
		subtitle = in.readString();
		unformattedDescription = in.readString();
		sectionHeader = in.readString();
		definition = in.readString();
		adaptiveFilename = in.readString();
		hdFilename = in.readString();
		sdFilename = in.readString();
		mobileFilename = in.readString();
		thumbnailSmall = in.readString();
		thumbnailMedium = in.readString();
		thumbnailLarge = in.readString();
		thumbnailBlurred = in.readString();
		runningTimeText = in.readString();
		numberOfPDFsInSubTabs = in.readString();
		numberOfMP3sInSubTabs = in.readString();
		runningTime = in.readInt();
		queued = (Boolean) in.readValue(null);
		displaySectionHeader = (Boolean) in.readValue(null);
		subViewOnlyAccessibleAfterPurchase = (Boolean) in.readValue(null);
		commentingEnabled = (Boolean) in.readValue(null);
	}

	public String getNumberOfVideosInSubTabs() {
		return numberOfVideosInSubTabs;
	}

	public void setNumberOfVideosInSubTabs(String numberOfVideosInSubTabs) {
		this.numberOfVideosInSubTabs = numberOfVideosInSubTabs;
	}

	public String getNumberOfPDFsInSubTabs() {
		return numberOfPDFsInSubTabs;
	}

	public void setNumberOfPDFsInSubTabs(String numberOfPDFsInSubTabs) {
		this.numberOfPDFsInSubTabs = numberOfPDFsInSubTabs;
	}

	public String getNumberOfMP3sInSubTabs() {
		return numberOfMP3sInSubTabs;
	}

	public void setNumberOfMP3sInSubTabs(String numberOfMP3sInSubTabs) {
		this.numberOfMP3sInSubTabs = numberOfMP3sInSubTabs;
	}
}
