package com.brideno.core;

import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;

/**
 * The image decoder the App's ImageLoader uses.
 */
public class NutraBaseImageDecoder extends BaseImageDecoder {

	public NutraBaseImageDecoder(boolean loggingEnabled) {
		super(loggingEnabled);
	}
}
