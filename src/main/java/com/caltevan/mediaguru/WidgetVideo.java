/*
 * A VideoView that rewrites a video URL, attaches a MediaController anchored to itself, and sets
 * the result as its source.
 */
package com.caltevan.mediaguru;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.MediaController;
import android.widget.VideoView;

public class WidgetVideo extends VideoView {
	
	public WidgetVideo(Context context, AttributeSet atts) {
		super(context, atts);
	}
	
	public void Init(String sURL) {

		String uris = sURL;
		// replaceAll reads its first argument as a regex, so each dot there matches any character.
		uris = uris.replaceAll("H264_AAC_high.3gp", "iphone.m4v");
		// One fixed streaming prefix is swapped for an HTTP prefix, and other URLs pass through
		// unchanged.
		uris = uris.replaceAll("rtsp://qstream-mb.qbrick.com/00862/aftonbladet2", 
				"http://www0.c00862.cdn.qbrick.com/00862/aftonbladet4");
		
		
		// If setting up the URI throws, the exception is printed and the view is left without a
		// source.
		try {
			MediaController mediaController = new MediaController(getContext());
			mediaController.setAnchorView(this);
			Uri video = Uri.parse(uris);
			setMediaController(mediaController);
			setVideoURI(video);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		
	}
}
