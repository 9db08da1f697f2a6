/*
 * Loading dialog that inflates a fixed layout, stays open when the user taps outside it, and
 * starts the rotating animation on its image when it is built rather than on each show.
 */
package com.belromex.newss.util;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.belromex.newss.R;

/**
 * 加载中对话框：转动的图片和提示文字
 */
public class LoadDialog extends Dialog {

	public LoadDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.widget_progressdialog);
		setCanceledOnTouchOutside(false);
		ImageView image = (ImageView) findViewById(R.id.loadingImageView);
		image.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rotating));
	}
}
