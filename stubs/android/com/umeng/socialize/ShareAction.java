/*
 * Stand-in for Umeng's share SDK (no share platform can be reached here). The builder keeps what
 * it is given; open() shows no board and reports the share on the first platform of the display
 * list through onResult of each distinct listener given (the same one given twice hears it once).
 */
package com.umeng.socialize;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class ShareAction {
	/** The last share opened, for a run to read. */
	public static ShareAction last;

	public SHARE_MEDIA[] displayList;
	public String targetUrl, title, text;
	public UMImage media;
	private UMShareListener[] listeners = new UMShareListener[0];

	public ShareAction(Activity activity) {
	}

	public ShareAction setDisplayList(SHARE_MEDIA... list) {
		displayList = list;
		return this;
	}

	public ShareAction withTargetUrl(String url) {
		targetUrl = url;
		return this;
	}

	public ShareAction withTitle(String title) {
		this.title = title;
		return this;
	}

	public ShareAction withText(String text) {
		this.text = text;
		return this;
	}

	public ShareAction withMedia(UMImage media) {
		this.media = media;
		return this;
	}

	public ShareAction setListenerList(UMShareListener... listeners) {
		this.listeners = listeners;
		return this;
	}

	public void open() {
		last = this;
		for (UMShareListener listener : new LinkedHashSet<UMShareListener>(Arrays.asList(listeners))) {
			listener.onResult(displayList[0]);
		}
	}
}
