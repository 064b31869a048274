/*
 * Exercises messaging under Robolectric with native graphics: sending text and pictures in ActMsg,
 * reading them in another user's ActMessages tab, premium picture picking from ActImagesMy, pushes
 * through GCMIntentService, an offline start and an unknown recipient. Tests log seed users in
 * through AppRun, open ActMsg directly with a user extra, and read list rows by calling the
 * adapter's getView, whose row 0 is the conversation header.
 */
package pl.selrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.selrafen.AppRun.alert;
import static pl.selrafen.AppRun.backend;
import static pl.selrafen.AppRun.main;
import static pl.selrafen.AppRun.next;
import static pl.selrafen.AppRun.pickFromGallery;
import static pl.selrafen.AppRun.tab;
import static pl.selrafen.AppRun.type;
import static pl.selrafen.AppRun.waitUntil;
import static pl.selrafen.AppRun.leaveAndReturn;
import static pl.selrafen.AppRun.online;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {
	@Before
	public void setUp() throws Exception {
		// Points the app at the shared backend and empties the image memory cache.
		backend();
	}

	/** ActMsg with name, as a profile opens it, once the conversation has loaded. */
	private static ActMsg conversation(String name) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActMsg.class).putExtra("user", name);
		ActMsg act = Robolectric.buildActivity(ActMsg.class, i).setup().get();
		ListView list = (ListView) act.findViewById(R.id.list);
		// Row 0 is the header with the other user's name; the conversation counts as loaded once
		// that name appears.
		waitUntil(() -> name.equals(((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.name)).getText().toString()));
		return act;
	}

	/** The message views of a conversation, the header left out. */
	private static View message(ActMsg act, int i) {
		ListView list = (ListView) act.findViewById(R.id.list);
		// i + 1 skips the header row.
		return list.getAdapter().getView(i + 1, null, list);
	}

	private static int messages(ActMsg act) {
		// Minus one for the header row.
		return ((ListView) act.findViewById(R.id.list)).getAdapter().getCount() - 1;
	}

	@Test
	public void sendThenReadInTheOtherConversations() {
		main("marek");
		ActMsg msg = conversation("bartek");
		int before = messages(msg);
		type(msg, R.id.form_text, "Hi Bartek");
		msg.findViewById(R.id.submit).performClick();
		// The sent message is added to the list, one row more than before.
		waitUntil(() -> messages(msg) == before + 1);
		assertEquals("Hi Bartek", ((TextView) message(msg, before).findViewById(R.id.text)).getText().toString());
		// The text field is emptied after a successful send.
		assertEquals("", ((TextView) msg.findViewById(R.id.form_text)).getText().toString());

		ActMain main = main("bartek");
		// Logging in as bartek fetches the unread count, here the one message marek sent.
		assertEquals("1", AppData.sCountMsg);
		ActMessages messages = tab(main, "messages", ActMessages.class);
		ListView list = (ListView) messages.findViewById(R.id.list);
		waitUntil(() -> list.getAdapter().getCount() > 0);
		// Rows are the HashMaps the adapter holds; the first is marek's conversation with his text
		// and one unread message.
		HashMap<?, ?> row = (HashMap<?, ?>) list.getAdapter().getItem(0);
		assertEquals("marek", row.get("name"));
		assertEquals("Hi Bartek", row.get("text"));
		assertEquals("1", row.get("count"));

		// Opening the conversation marks it read: the unread count falls to "0" and
		// ActMessages.bReload is set.
		list.performItemClick(list.getChildAt(0), 0, 0);
		next(messages, ActMsg.class);
		waitUntil(() -> "0".equals(AppData.sCountMsg));
		assertTrue(ActMessages.bReload);
	}

	@Test
	public void noTextAndNoPictureSendsNothing() {
		main("marek");
		ActMsg msg = conversation("czarek");
		// An empty form makes no request: the progress bar stays gone and refresh stays visible.
		msg.findViewById(R.id.submit).performClick();
		assertEquals(View.GONE, msg.findViewById(R.id.pb).getVisibility());
		assertEquals(View.VISIBLE, msg.findViewById(R.id.refresh).getVisibility());
	}

	@Test
	public void sendResizedPictureFromGallery() throws Exception {
		main("marek");
		ActMsg msg = conversation("darek");
		// A 1600x1200 picture is picked from the gallery; the app confirms the attachment in a
		// toast.
		pickFromGallery(msg, msg.findViewById(R.id.bAddImg)::performClick, 1600, 1200);
		assertEquals(msg.getString(R.string.toast_pic_attached), ShadowToast.getTextOfLatestToast());
		msg.findViewById(R.id.submit).performClick();
		waitUntil(() -> messages(msg) == 1);
		ViewGroup pics = (ViewGroup) message(msg, 0).findViewById(R.id.rlPics);
		assertEquals(1, pics.getChildCount());
		ImageView pic = (ImageView) pics.getChildAt(0);
		// The sent picture comes back at 800x600, half of each side with the 4:3 ratio kept.
		waitUntil(() -> pic.getDrawable() != null && pic.getDrawable().getIntrinsicWidth() == 800);
		assertEquals(600, pic.getDrawable().getIntrinsicHeight());

		pic.performClick();
		ActMsgImages full = next(msg, ActMsgImages.class);
		// The full-screen title shows the first of one picture.
		assertEquals("(1/1)", ((TextView) full.findViewById(R.id.title)).getText().toString());

		// Stored pictures are for premium users.
		msg.findViewById(R.id.bAddImg).performClick();
		// Item 0 of the chooser is the stored-pictures source; marek gets the premium alert
		// instead of a picker.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(msg.getString(R.string.msg_pic_cloud_for_premium),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void premiumSendsOneOfHisPictures() {
		main("jan");
		ActMsg msg = conversation("emil");
		msg.findViewById(R.id.bAddImg).performClick();
		// jan is premium, so item 0 starts ActImagesMy for a result instead of showing the alert.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(msg).getNextStartedActivityForResult().intent;
		// Builds the picker from the intent ActMsg started, as Android would.
		ActImagesMy mine = Robolectric.buildActivity(ActImagesMy.class, pick).setup().get();
		GridView grid = (GridView) mine.findViewById(R.id.gvList);
		// Waits for both of jan's pictures and for the grid to lay out children, so getChildAt has
		// a view to return.
		waitUntil(() -> grid.getAdapter().getCount() == 2 && grid.getChildCount() > 0);
		// Tapping a thumbnail finishes the picker with a result, which is then delivered to ActMsg
		// by hand.
		grid.getChildAt(1).findViewById(R.id.ivThumb).performClick();
		assertTrue(mine.isFinishing());
		shadowOf(msg).receiveResult(pick, Activity.RESULT_OK, shadowOf(mine).getResultIntent());

		msg.findViewById(R.id.submit).performClick();
		waitUntil(() -> messages(msg) == 1);
		// The sent message shows exactly the one chosen picture.
		assertEquals(1, ((ViewGroup) message(msg, 0).findViewById(R.id.rlPics)).getChildCount());
	}

	/** Hands a push to the app as the GCM stand-in does, and runs the service Android would start. */
	private static Notification push(String type, String from, String count) {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels earlier notifications so that the single one counted below belongs to this push.
		nm.cancelAll();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
			.putExtra("message", "New message from " + from).putExtra("data", from).putExtra("thumb", "")
			.putExtra("pm_new_count", count);
		// With a null type the extra is left out altogether.
		if (type != null) push.putExtra("type", type);
		// Robolectric records started services without running them, so the started intent is
		// handed to a built GCMIntentService.
		shadowOf(app).clearStartedServices();
		app.sendBroadcast(push);
		waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
		Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// Exactly one notification must appear for the push.
		waitUntil(() -> shadowOf(nm).getAllNotifications().size() == 1);
		return shadowOf(nm).getAllNotifications().get(0);
	}

	@Test
	public void pushNotifiesAndItsTapOpensMessages() {
		main("filip");
		// filip sends marek one message first, so a conversation between them exists.
		ActMsg msg = conversation("marek");
		type(msg, R.id.form_text, "Hello");
		msg.findViewById(R.id.submit).performClick();
		waitUntil(() -> messages(msg) == 1);

		ActMain main = main("marek");
		ActMessages messages = tab(main, "messages", ActMessages.class);
		// With the main window out of focus the app is treated as in the background, so the
		// notification sounds.
		main.onWindowFocusChanged(false);
		Notification loud = push(null, "filip", "1");
		assertTrue((loud.defaults & Notification.DEFAULT_SOUND) != 0);
		// The messages header takes the pm_new_count of the push.
		waitUntil(() -> "1".equals(((TextView) messages.findViewById(R.id.header_msg)).getText().toString()));

		// With the main screen in front the notification is quiet and the list is flagged.
		main.onWindowFocusChanged(true);
		// Cleared first so the next assertion shows this push set it.
		ActMessages.bReload = false;
		Notification quiet = push("msg", "filip", "4");
		assertEquals(0, quiet.defaults & Notification.DEFAULT_SOUND);
		assertTrue(ActMessages.bReload);

		// Tapping the notification opens ActLogin, which forwards to ActMain on the messages tab.
		Intent tap = shadowOf(quiet.contentIntent).getSavedIntent();
		ActLogin login = Robolectric.buildActivity(ActLogin.class, tap).setup().get();
		ActMain opened = next(login, ActMain.class);
		assertEquals(AppData.TAB_MSGS, opened.getTabHost().getCurrentTab());

		// A push of type user opens the sender's profile instead.
		Intent user = shadowOf(push("user", "filip", "4").contentIntent).getSavedIntent();
		ActUser profile = next(Robolectric.buildActivity(ActLogin.class, user).setup().get(), ActUser.class);
		assertEquals("filip", profile.getIntent().getStringExtra("user"));
	}

	@Test
	public void openedOfflineTheyLoadWhenBackOnlineOrSaySo() {
		ActMain main = main("marek");
		online(false);
		ActMessages messages = tab(main, "messages", ActMessages.class);
		ActImagesMy mine = Robolectric.buildActivity(ActImagesMy.class).setup().get();
		// Offline, ActImagesMy shows its info text and no progress bar.
		assertTrue(mine.findViewById(R.id.tvInfo).isShown());
		assertFalse(mine.findViewById(R.id.pb).isShown());
		online(true);
		// Back online, resuming ActMessages loads the list: sStatus becomes ok and refresh is
		// shown.
		leaveAndReturn(messages);
		waitUntil(() -> "ok".equals(messages.sStatus));
		assertTrue(messages.findViewById(R.id.refresh).isShown());
	}

	@Test
	public void conversationWithNoSuchUserShowsTheError() {
		main("marek");
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ActMsg.class).putExtra("user", "nobody");
		ActMsg msg = Robolectric.buildActivity(ActMsg.class, i).setup().get();
		// An unknown recipient shows the error view and the backend's message.
		waitUntil(() -> msg.findViewById(R.id.error).isShown());
		assertEquals("There is no such user.", alert());
	}
}
