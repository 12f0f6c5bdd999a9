package com.obtatra.spdkeyc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.obtatra.stubserver.KeyServer;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the stand-in backend once on a loopback port, points NetInterface.ServerUrl at it, and
 * drives the screens as a user does.
 */
public abstract class AppTestSupport {
	protected static KeyServer server;

	static {
		try {
			server = new KeyServer(0, "stubs/server/seed.json");
			server.start();
			System.setProperty("spdkeyc.server", server.url());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void resetServer() throws Exception {
		server.reset();
	}

	protected static SysApp app() {
		return (SysApp) RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until the condition holds (a reply arrives from the server). */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	protected static void waitForToast(int stringId) {
		String text = app().getString(stringId);
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	protected static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertTrue(v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static Intent waitForStarted(Activity a) {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	protected static <T extends Activity> T open(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		return c.setup().get();
	}

	/**
	 * Scrolls a list of 20 rows to its footer while the server has forgotten the sign-in, so the
	 * next page fails; then re-seeds, signs in again and scrolls to the footer once more.
	 */
	protected static void scrollFailsThenAgain(AbsListView.OnScrollListener screen, ListView list, String phone, Runnable reseed) throws Exception {
		screen.onScroll(list, 1, 20, 21);
		server.reset();
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitForToast(R.string.str_error_request);
		reseed.run();
		signIn(phone);
		screen.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** Signs in through LoginActivity as a user does: asks for a code, types it, logs in. */
	protected static Intent signIn(String phone) {
		LoginActivity login = open(LoginActivity.class, null);
		type(login, R.id.PhoneeditText, phone);
		click(login, R.id.VerCodebutton);
		waitFor(() -> server.sentCode(phone) != null && !login.findViewById(R.id.VerCodebutton).isEnabled());
		type(login, R.id.VerCodeeditText, server.sentCode(phone));
		click(login, R.id.Submitbutton);
		return waitForStarted(login);
	}
}
