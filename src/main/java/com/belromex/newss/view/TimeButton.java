/*
 * Verification-code button that counts down 60 seconds after startTime. A Handler runs tick every
 * second; each tick subtracts a second and shows the remaining seconds followed by textAfter. At
 * zero, stopTimer re-enables the button and restores textBefore.
 */
package com.belromex.newss.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 获取验证码按钮：点击后倒计时一分钟，结束后恢复
 */
public class TimeButton extends Button {
	private static final long LENGTH = 60 * 1000;
	private String textBefore = "";
	private String textAfter = "";
	private long remaining;
	private final Handler handler = new Handler();
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// The first tick comes one second after startTime, so the label reads 60, 59, down to
			// 1, and then restores.
			remaining -= 1000;
			if (remaining <= 0) {
				stopTimer(0);
			} else {
				setText(remaining / 1000 + textAfter);
				handler.postDelayed(this, 1000);
			}
		}
	};

	public TimeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TimeButton setTextBefore(String text) {
		textBefore = text;
		setText(text);
		return this;
	}

	public TimeButton setTextAfter(String text) {
		textAfter = text;
		return this;
	}

	public void startTime() {
		remaining = LENGTH;
		setEnabled(false);
		setText(remaining / 1000 + textAfter);
		handler.postDelayed(tick, 1000);
	}

	/** 结束倒计时，恢复按钮 */
	public void stopTimer(long delay) {
		// The pending tick is removed first so it cannot relabel the restored button; calling this
		// with no countdown running does no harm.
		handler.removeCallbacks(tick);
		setEnabled(true);
		setText(textBefore);
	}
}
