package com.belromex.newss;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import cn.jpush.android.api.JPushInterface;

import com.belromex.newss.util.SharedPreferencesUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.update.UmengUpdateAgent;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Starts the stub server once, points the app at it, and drives the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static final StubServer server;

	static {
		try {
			server = StubServer.start();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void resetState() {
		server.reset();
		SharedPreferencesUtil.initSharedPreferencesUtil(RuntimeEnvironment.getApplication());
		JPushInterface.alias = null;
		ShareAction.last = null;
		UmengUpdateAgent.publish(null);
	}

	/** Runs the main looper (and its clock) until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws one frame of the activity's window, as the screen would (runs its animations on). */
	protected static void drawFrame(Activity activity) {
		View root = activity.getWindow().getDecorView();
		root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
				Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888)));
	}

	protected static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(toast()));
	}

	/** MainActivity as the launcher starts it. */
	protected static ActivityController<MainActivity> launch() {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.belromex.newss");
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	/** A tap; xUtils drops a bound click that comes within 300 ms of the one before. */
	protected static void tap(View view) {
		try {
			Thread.sleep(310);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		assertTrue("clickable " + view, view.performClick());
	}

	protected static void click(Activity activity, int id) {
		tap(activity.findViewById(id));
	}

	protected static String str(int id, Object... args) {
		return RuntimeEnvironment.getApplication().getString(id, args);
	}

	/** The intent that the activity started last, left for receiveResult to match. */
	protected static Intent started(Activity from) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertTrue("nothing started", intent != null);
		shadowOf(from).getNextStartedActivity();
		return intent;
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertTrue("started " + intent, type.getName().equals(intent.getComponent().getClassName()));
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands the finished child's result back to the activity that started it. */
	protected static void returnTo(Activity parent, Intent request, Activity child) {
		shadowOf(parent).receiveResult(request, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	protected static void type(Activity activity, int id, String text) {
		((android.widget.EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits until the view shows a picture fetched from the server instead of the 48px placeholder. */
	protected static void waitForFetchedImage(android.widget.ImageView view) {
		waitFor(() -> view.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) view.getDrawable()).getBitmap().getWidth() != 48);
	}
}
