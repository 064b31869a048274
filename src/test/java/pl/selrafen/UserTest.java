/*
 * Exercises the profile screen ActUser, with AppRun.backend() called before each test. Each test
 * logs in as one account with main, then opens a profile by its user extra and waits until the
 * name view shows it before asserting. Covered are the shown fields and pictures, the message,
 * favourite, footprint, details and status rows, the full-screen picture pager, the unknown-user
 * error, image prefetching and offline behaviour. ActUser.hmUserData is static and is read as the
 * latest loaded profile, so each newly opened screen replaces what an earlier one put there.
 */
package pl.selrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.selrafen.AppRun.backend;
import static pl.selrafen.AppRun.text;
import static pl.selrafen.AppRun.main;
import static pl.selrafen.AppRun.next;
import static pl.selrafen.AppRun.alert;
import static pl.selrafen.AppRun.showsPicture;
import static pl.selrafen.AppRun.waitUntil;
import static pl.selrafen.AppRun.leaveAndReturn;
import static pl.selrafen.AppRun.online;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.polites.android.GestureImageView;

import net.zalsarix.util.HLoadImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UserTest {
	@Before
	public void setUp() throws Exception {
		backend();
	}

	/** ActUser for name, as a list opens it, once it has loaded. */
	private static ActUser user(String name) {
		// The extra key "user" is the same one the messages button passes on, as
		// viewUserAndOpenMessages checks.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActUser.class).putExtra("user", name);
		ActUser act = Robolectric.buildActivity(ActUser.class, i).setup().get();
		// The name view holding the requested name marks the profile reply as applied; hmUserData
		// can be read after this returns.
		waitUntil(() -> name.equals(text(act, R.id.name)));
		return act;
	}

	/**
	 * The pager, once its first picture shows. Screens opened from here load the same address;
	 * the app's disk cache is only safe to share once one load has finished.
	 */
	private static ViewPager pictureShown(ActUser act) {
		ViewPager pager = (ViewPager) act.findViewById(R.id.viewpager);
		// The child count is checked first because getChildAt(0) is null while the pager has no
		// pages.
		waitUntil(() -> pager.getChildCount() > 0 && showsPicture((ImageView) pager.getChildAt(0).findViewById(R.id.image)));
		return pager;
	}

	@Test
	public void viewUserAndOpenMessages() {
		main("marek");
		ActUser adam = user("adam");
		// Only the city end is fixed, since the part before it is an age that changes with the
		// date.
		assertTrue(text(adam, R.id.desc).endsWith(", Warszawa"));
		assertEquals("meeting", text(adam, R.id.status_text));
		assertTrue(adam.findViewById(R.id.rlFav).isShown());
		// adam has two pictures; the count is read once the first one has shown.
		assertEquals(2, pictureShown(adam).getAdapter().getCount());

		adam.findViewById(R.id.msgs).performClick();
		// Robolectric records the started intent instead of launching it, so its target and user
		// extra can be checked directly.
		Intent msg = shadowOf(adam).getNextStartedActivity();
		assertEquals(ActMsg.class.getName(), msg.getComponent().getClassName());
		assertEquals("adam", msg.getStringExtra("user"));

	}

	@Test
	public void newMessageFromThisUserReloads() throws InterruptedException {
		main("marek");
		ActUser giga = user("grzegorz");
		TextView count = (TextView) giga.findViewById(R.id.msg_icon);
		// No messages between grzegorz and marek yet.
		assertEquals("0", count.getText().toString());

		// grzegorz writes, and the push of it reaches marek's open screens.
		main("grzegorz");
		// Because main switched the login first, this conversation posts as grzegorz, to marek.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActMsg.class).putExtra("user", "marek");
		ActMsg msg = Robolectric.buildActivity(ActMsg.class, i).setup().get();
		((TextView) msg.findViewById(R.id.form_text)).setText("Hi");
		msg.findViewById(R.id.submit).performClick();
		// The form clearing is the sign that the send went through, so the message is stored
		// before marek logs back in.
		waitUntil(() -> ((TextView) msg.findViewById(R.id.form_text)).getText().length() == 0);
		main("marek");

		// A push about a different sender: the count on grzegorz's screen must stay 0 while the
		// header takes the pushed count of 1.
		giga.sendBroadcast(new Intent("pl.selrafen.BROADCAST_NEW_MSG").putExtra("user_name", "bartek").putExtra("pm_new_count", "1"));
		shadowOf(Looper.getMainLooper()).idle();
		// Idle, real sleep, idle again: background work started by the broadcast can post its
		// result only after real time passes, and the second idle runs it, so a wrong reload would
		// show.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("0", count.getText().toString());
		assertEquals("1", text(giga, R.id.header_msg));
		// A push naming the shown user reloads the screen, and the count becomes 1 from the
		// message sent above.
		giga.sendBroadcast(new Intent("pl.selrafen.BROADCAST_NEW_MSG").putExtra("user_name", "grzegorz").putExtra("pm_new_count", "1"));
		waitUntil(() -> count.getText().toString().equals("1"));
	}

	@Test
	public void ownProfileHidesFavouriteFootprintAndMessages() {
		main("marek");
		ActUser me = user("marek");
		assertFalse(me.findViewById(R.id.rlFav).isShown());
		assertFalse(me.findViewById(R.id.rlFootprint).isShown());
		assertFalse(me.findViewById(R.id.msgs).isShown());
		// marek's own profile reports no pictures.
		assertEquals("0", ActUser.hmUserData.get("pic_count"));
	}

	@Test
	public void favouriteIsKept() {
		main("marek");
		ActUser bartek = user("bartek");
		ImageView fav = (ImageView) bartek.findViewById(R.id.ivFav);
		// The first click adds the favourite; the reply's favorite flag lands in hmUserData and
		// the icon switches to ic_fav.
		bartek.findViewById(R.id.rlFav).performClick();
		waitUntil(() -> "1".equals(ActUser.hmUserData.get("favorite")));
		assertEquals(R.drawable.ic_fav, shadowOf(fav.getDrawable()).getCreatedFromResId());

		// A fresh screen for the same user shows the favourite was kept by the server, not only by
		// the first screen.
		ActUser again = user("bartek");
		assertEquals("1", ActUser.hmUserData.get("favorite"));
		again.findViewById(R.id.rlFav).performClick();
		// The same row clicked again removes it.
		waitUntil(() -> "0".equals(ActUser.hmUserData.get("favorite")));
	}

	@Test
	public void footprintIsForPremium() {
		main("marek");
		ActUser czarek = user("czarek");
		czarek.findViewById(R.id.rlFootprint).performClick();
		// marek is not premium, so the row shows the premium message instead of footprint choices.
		assertEquals(czarek.getString(R.string.msg_function_for_premium),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		main("jan");
		ActUser seen = user("czarek");
		seen.findViewById(R.id.rlFootprint).performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		// Three footprint kinds are offered; choosing item 1 must show "Nice photo" under the row.
		assertEquals(3, choose.getListView().getCount());
		shadowOf(choose).clickOnItem(1);
		TextView desc = (TextView) seen.findViewById(R.id.tvFootprintDesc);
		waitUntil(() -> desc.isShown());
		assertEquals("Nice photo", desc.getText().toString());
		// A newly opened screen reads the footprint back from the server through
		// lastFootprintDesc.
		assertEquals("Nice photo", user("czarek").lastFootprintDesc);
	}

	@Test
	public void detailsAndStatus() {
		main("marek");
		ActUser adam = user("adam");
		// The first picture must have loaded before the details screen opens, per the note on
		// pictureShown.
		pictureShown(adam);
		adam.findViewById(R.id.cv).performClick();
		ActUserDetail cv = next(adam, ActUserDetail.class);
		ViewGroup lines = (ViewGroup) cv.findViewById(R.id.detail);
		// The last detail line is the city.
		assertEquals("Warszawa", ((TextView) lines.getChildAt(lines.getChildCount() - 1).findViewById(R.id.value)).getText().toString());
		int count = lines.getChildCount();
		// Leaving and coming back must not add the lines a second time, so the count is compared.
		leaveAndReturn(cv);
		assertEquals(count, lines.getChildCount());

		adam.findViewById(R.id.status).performClick();
		ActUserStatus status = next(adam, ActUserStatus.class);
		assertEquals("meeting", text(status, R.id.status));
		assertEquals("Anyone for a coffee in Warszawa?", text(status, R.id.status_text));
		waitUntil(() -> showsPicture((ImageView) status.findViewById(R.id.image)));

		// Without a status text the row opens nothing.
		ActUser bartek = user("bartek");
		bartek.findViewById(R.id.status).performClick();
		// null means no activity was started at all.
		assertEquals(null, shadowOf(bartek).getNextStartedActivity());
	}

	@Test
	public void fullScreenPicturesStopPagingWhenZoomed() {
		main("marek");
		ActUser adam = user("adam");
		ViewPager pager = pictureShown(adam);
		pager.getChildAt(0).findViewById(R.id.image).performClick();
		ActImages images = next(adam, ActImages.class);
		// The title is the name with the 1-based position of the picture and the total, here 1 of
		// 2.
		assertEquals("adam (1/2)", text(images, R.id.title));
		// getFragments() may be null before any fragment is attached, and a fragment's view exists
		// only after it has been created.
		waitUntil(() -> images.getSupportFragmentManager().getFragments() != null
			&& images.getSupportFragmentManager().getFragments().get(0).getView() != null);
		GestureImageView image = (GestureImageView) images.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.image);
		waitUntil(() -> showsPicture(image));

		// The zoom is set directly through the private scale field instead of by a pinch. A single
		// ACTION_DOWN must then leave ActImages.mPager with its private pagingEnabled flag false.
		ReflectionHelpers.setField(image, "scale", 2f);
		long now = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertFalse((Boolean) ReflectionHelpers.getField(images.mPager, "pagingEnabled"));
	}

	@Test
	public void unknownUserShowsError() {
		main("marek");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActUser.class).putExtra("user", "nobody");
		Robolectric.buildActivity(ActUser.class, i).setup();
		// The error comes back asynchronously, so the dialog is waited for before its message is
		// read.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("There is no such user.", alert());
	}

	@Test
	public void prefetchedPictureShowsAtOnceAndThePoolResizes() throws Exception {
		// The API path is swapped for /img/1 on the same server, giving a picture address.
		String url = backend().url().replace("/apimobile", "/img/1");
		HLoadImage.init(RuntimeEnvironment.getApplication());
		// No wait follows load, so the drawable must be set as soon as load returns, from the
		// cache loadToCache filled.
		HLoadImage.loadToCache(url);
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		HLoadImage.load(view, url);
		assertTrue(view.getDrawable() instanceof BitmapDrawable);

		// Resizing the pool twice only has to not throw; nothing is asserted after it.
		HLoadImage.setThreadPoolSize(4);
		HLoadImage.setThreadPoolSize(8);
	}

	@Test
	public void rowsWaitForARefreshOffline() {
		main("marek");
		ActUser adam = user("adam");
		// Offline, none of the refresh, status, favourite or details clicks may start an activity.
		online(false);
		adam.findViewById(R.id.refresh).performClick();
		adam.findViewById(R.id.status).performClick();
		adam.findViewById(R.id.rlFav).performClick();
		adam.findViewById(R.id.cv).performClick();
		assertEquals(null, shadowOf(adam).getNextStartedActivity());
	}

	@Test
	public void profileOpenedOfflineLoadsWhenBackOnline() {
		main("marek");
		online(false);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActUser.class).putExtra("user", "adam");
		// Built offline, the screen has nothing loaded; leaving and returning once online must
		// trigger the load.
		ActUser act = Robolectric.buildActivity(ActUser.class, i).setup().get();
		online(true);
		leaveAndReturn(act);
		waitUntil(() -> "adam".equals(text(act, R.id.name)));
	}
}
