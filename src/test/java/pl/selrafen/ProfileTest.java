/*
 * Robolectric tests for a user's own profile: the picture pager and status screen, field-by-field
 * editing, pictures picked from the gallery or, for premium users, from their checked pictures,
 * managing the picture grid, and recovery after a failed load. Each test starts with backend() and
 * opens the profile tab through main; profile waits until the name shown matches the user, and
 * edit opens the edit form from there. pic and tap read and tap entries of a picture grid, and tap
 * returns the dialog that follows.
 */
package pl.selrafen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.selrafen.AppRun.backend;
import static pl.selrafen.AppRun.leaveAndReturn;
import static pl.selrafen.AppRun.text;
import static pl.selrafen.AppRun.choose;
import static pl.selrafen.AppRun.main;
import static pl.selrafen.AppRun.next;
import static pl.selrafen.AppRun.pickFromGallery;
import static pl.selrafen.AppRun.tab;
import static pl.selrafen.AppRun.type;
import static pl.selrafen.AppRun.waitUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioButton;


import java.util.HashMap;

import net.zalsarix.util.HSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {
	@Before
	public void setUp() throws Exception {
		backend();
	}

	private static ActProfile profile(String name) {
		ActProfile profile = tab(main(name), "myprofile", ActProfile.class);
		// Waiting for the user's own name confirms that the profile data for this login has
		// arrived.
		waitUntil(() -> text(profile, R.id.name).equals(name));
		return profile;
	}

	@Test
	public void myProfileWithPicturesAndNewStatus() {
		ActProfile profile = profile("jan");
		ViewPager pager = (ViewPager) profile.findViewById(R.id.viewpager);
		// Two pictures give two pages; tapping the first opens the picture viewer titled with the
		// name and position "1/2".
		assertEquals(2, pager.getAdapter().getCount());
		waitUntil(() -> pager.getChildCount() > 0);
		pager.getChildAt(0).findViewById(R.id.image).performClick();
		assertEquals("jan (1/2)", text(next(profile, ActProfileImages.class), R.id.title));

		profile.findViewById(R.id.status).performClick();
		ActProfileStatus status = next(profile, ActProfileStatus.class);
		waitUntil(() -> status.findViewById(R.id.scrollview).isShown());
		// The status saved for jan starts on the fourth option.
		assertTrue(((RadioButton) status.findViewById(R.id.status_radio_4)).isChecked());
		status.findViewById(R.id.status_radio_2).performClick();
		type(status, R.id.status_text, "Free tonight");
		status.findViewById(R.id.submit).performClick();
		waitUntil(status::isFinishing);

		// Submitting the status flags the profile for reload, and showing the profile again then
		// picks up the new status.
		assertTrue(ActProfile.bReload);
		leaveAndReturn(profile);
		waitUntil(() -> text(profile, R.id.status_text).equals(profile.getString(R.string.option_talk)));
		// The radio chosen earlier shows as the option_talk text, and the free text is kept in
		// hmUserData.
		assertEquals("Free tonight", ActProfile.hmUserData.get("user_statustext"));
	}

	private static ActEdit edit(ActProfile profile) {
		profile.findViewById(R.id.rlEdit).performClick();
		ActEdit edit = next(profile, ActEdit.class);
		waitUntil(() -> edit.findViewById(R.id.scrollview).isShown());
		return edit;
	}

	@Test
	public void editFieldsOneByOne() {
		ActEdit edit = edit(profile("tomek"));
		// choose taps the row and picks the given entry, which the row then shows, with " cm"
		// added for height.
		choose(edit, R.id.rlStyle, "sporty");
		assertEquals("sporty", text(edit, R.id.tvStyle));
		choose(edit, R.id.rlHeight, "182");
		assertEquals("182 cm", text(edit, R.id.tvHeight));

		// Only Polska has regions.
		choose(edit, R.id.rlCountry, "Deutschland");
		// Hiding and showing the region row depends only on the country chosen.
		assertFalse(edit.findViewById(R.id.rlEdit).isShown());
		choose(edit, R.id.rlCountry, "Polska");
		assertTrue(edit.findViewById(R.id.rlEdit).isShown());

		edit.findViewById(R.id.rlPreferences).performClick();
		AlertDialog sexes = ShadowAlertDialog.getLatestAlertDialog();
		// Items 1 and 3 are ticked in the multi-choice dialog and confirmed; idling the main
		// looper runs the work the button posts, and the row then lists both labels separated by a
		// comma.
		sexes.getListView().performItemClick(null, 1, 1);
		sexes.getListView().performItemClick(null, 3, 3);
		sexes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitUntil(() -> text(edit, R.id.tvPreferences).equals("oral, massage"));
	}

	@Test
	public void profilePictureFromGalleryIsResized() throws Exception {
		ActEdit edit = edit(profile("marek"));
		// A 1600 by 1200 picture is expected back at 800 by 600, halved on each side so the aspect
		// ratio is kept.
		pickFromGallery(edit, edit.findViewById(R.id.info)::performClick, 1600, 1200);
		ImageView pic = (ImageView) edit.findViewById(R.id.ivUserPic);
		waitUntil(() -> pic.getDrawable() != null && pic.getDrawable().getIntrinsicWidth() == 800);
		assertEquals(600, pic.getDrawable().getIntrinsicHeight());
	}

	@Test
	public void premiumPicksACheckedPictureForProfile() {
		ActEdit edit = edit(profile("jan"));
		edit.findViewById(R.id.info).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		// For a premium user, the first option asks the picture list to offer only checked
		// pictures.
		assertTrue(pick.getBooleanExtra("checkedOnly", false));
		ActImagesMy mine = Robolectric.buildActivity(ActImagesMy.class, pick).setup().get();
		GridView grid = (GridView) mine.findViewById(R.id.gvList);
		waitUntil(() -> grid.getAdapter().getCount() == 1 && grid.getChildCount() > 0);
		grid.getChildAt(0).findViewById(R.id.ivThumb).performClick();
		// The result that ActImagesMy set is handed back to the edit screen by hand, as the system
		// would do.
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, shadowOf(mine).getResultIntent());
		// Loading must be over and the picture from the checked list shown, 160 pixels high.
		waitUntil(() -> !edit.findViewById(R.id.loading).isShown() && ((ImageView) edit.findViewById(R.id.ivUserPic)).getDrawable() != null
			&& ((ImageView) edit.findViewById(R.id.ivUserPic)).getDrawable().getIntrinsicHeight() == 160);
	}

	private static HashMap<?, ?> pic(GridView grid, int i) {
		return (HashMap<?, ?>) grid.getAdapter().getItem(i);
	}

	/** Taps the picture at i and gives the dialog that offers what can be done with it. */
	private static AlertDialog tap(GridView grid, int i) {
		// The position is passed as both position and id of the clicked item.
		grid.performItemClick(grid.getChildAt(i), i, i);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void myPicturesUploadSetAsProfileAndDelete() throws Exception {
		ActProfile profile = profile("jan");
		profile.findViewById(R.id.rlPics).performClick();
		ActEditPics pics = next(profile, ActEditPics.class);
		GridView grid = (GridView) pics.findViewById(R.id.gvPics);
		waitUntil(() -> grid.getAdapter().getCount() == 3 && grid.getChildCount() == 3);
		// The grid holds one more entry than the header counts; position 0 is the entry tapped
		// below to start a gallery pick.
		assertEquals(pics.getString(R.string.head_pics) + " (2)", text(pics, R.id.tvUserName));

		// A picture not yet checked can only be deleted.
		assertEquals("0", pic(grid, 2).get("checked"));
		// A picture whose "checked" is "0" offers a single choice and a toast says it is waiting
		// for moderation.
		assertEquals(1, tap(grid, 2).getListView().getCount());
		assertEquals(pics.getString(R.string.label_waiting_for_moderate), ShadowToast.getTextOfLatestToast());

		pickFromGallery(pics, () -> grid.performItemClick(grid.getChildAt(0), 0, 0), 600, 600);
		waitUntil(() -> grid.getAdapter().getCount() == 4 && grid.getChildCount() == 4);
		assertEquals("Picture added.", ShadowToast.getTextOfLatestToast());
		AlertDialog offer = tap(grid, 3);
		// The uploaded picture at position 3 offers two choices, and the first makes it the
		// profile picture, which moves the "profil" flag away from position 1.
		assertEquals(2, offer.getListView().getCount());
		shadowOf(offer).clickOnItem(0);
		waitUntil(() -> "1".equals(pic(grid, 3).get("profil")));
		assertEquals("0", pic(grid, 1).get("profil"));

		// Tapping the same picture again and taking the first choice removes it, which brings the
		// grid back to three entries.
		shadowOf(tap(grid, 3)).clickOnItem(0);
		waitUntil(() -> grid.getAdapter().getCount() == 3);
	}

	@Test
	public void myProfileShowsAfterARefreshThatFollowsAFailure() throws Exception {
		ActMain main = main("marek");
		// Port 1 on the loopback address takes no connections, so the first load fails and shows
		// the error view; calling backend() again and then refresh must bring the profile up.
		HSettings.putString("apiUrl", "http://127.0.0.1:1/apimobile");
		ActProfile profile = tab(main, "myprofile", ActProfile.class);
		waitUntil(() -> profile.findViewById(R.id.error).isShown());
		backend();
		profile.findViewById(R.id.refresh).performClick();
		waitUntil(() -> profile.findViewById(R.id.scrollview).isShown() && text(profile, R.id.name).equals("marek"));
	}
}
