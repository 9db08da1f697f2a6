/*
 * View that plays a GIF from a raw resource through android.graphics.Movie and sizes itself to the
 * movie frame. onDraw takes the frame time from the uptime clock, draws that frame, and schedules
 * the next draw while the view is playing and visible. setPaused freezes currentTime, and on
 * resume it moves movieStart back so that playback continues from the frozen frame.
 */
package com.belromex.newss.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.belromex.newss.R;

/**
 * 播放 GIF 动画的 View
 */
public class GifView extends View {
	private Movie movie;
	private long movieStart;
	private int currentTime;
	private boolean paused;

	public GifView(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.gifViewStyle);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.GifView, defStyle, R.style.Widget_GifView);
		int gifId = a.getResourceId(R.styleable.GifView_gif, 0);
		paused = a.getBoolean(R.styleable.GifView_paused, false);
		a.recycle();
		if (gifId != 0) {
			setMovieResource(gifId);
		}
	}

	public void setMovieResource(int rawId) {
		try {
			// An unknown id or a failed decode throws a RuntimeException, which leaves movie null;
			// the view then measures like a plain View and draws nothing.
			movie = Movie.decodeStream(getResources().openRawResource(rawId));
		} catch (RuntimeException e) {
			movie = null;
		}
		requestLayout();
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		if (!paused) {
			// Moving the start back by the frozen position continues the animation there; for
			// example, paused at 700 ms and resumed at uptime 10000 gives movieStart 9300.
			movieStart = SystemClock.uptimeMillis() - currentTime;
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (movie == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			setMeasuredDimension(resolveSize(movie.width(), widthMeasureSpec),
					resolveSize(movie.height(), heightMeasureSpec));
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (movie == null) {
			return;
		}
		// A duration of 0 is replaced with 1000 so that the modulo below never divides by zero.
		int duration = movie.duration() > 0 ? movie.duration() : 1000;
		if (!paused) {
			currentTime = (int) ((SystemClock.uptimeMillis() - movieStart) % duration);
		}
		movie.setTime(currentTime);
		movie.draw(canvas, 0, 0);
		if (!paused && getVisibility() == VISIBLE) {
			postInvalidateOnAnimation();
		}
	}
}
