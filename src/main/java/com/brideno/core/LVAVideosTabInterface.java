/*
 * Contract for indexed access to LVAVideo objects, their count, and file-size updates keyed by
 * filename.
 */
package com.brideno.core;

public interface LVAVideosTabInterface {
	
    public void printFileSizes();
    public LVAVideo getVideo(int number);
    public int videoCount();
    public int isVideoDownloaded(int number);
    public void updateFileSize(String inFilename, int newFileSize);
}
