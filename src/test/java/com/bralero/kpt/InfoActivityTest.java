/*
 * Tests the user-info screen against the test server. It checks that the screen shows the
 * logged-in phone and the app version, loads the name and company, saves edits to the server and
 * to KPDbMan, logs out, and rejects a phone the server does not know.
 */
package com.bralero.kpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.bralero.db.KPDbMan;
import com.bralero.util.DataInfo;
import com.htc.dlg.ExitDlg;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class InfoActivityTest extends KptTestCase {

	private String text(InfoActivity aInfo, int aId) {
		return ((TextView)aInfo.findViewById(aId)).getText().toString();
	}

	/** Shows phone and version, fetches name and company, saves edits and logs out. */
	@Test
	public void fetchSaveAndLogOut() {
		// Two users each get one card, so the check at the end can tell whose list is loaded.
		String before = logIn();
		assertEquals(0, KPDbMan.getInstance().httpNoteNew(context, "Ida", "Buyer", "13700000000", "", "", "", ""));
		String phone = logIn();
		assertEquals(0, KPDbMan.getInstance().httpNoteNew(context, "Jo", "Buyer", "13700000000", "", "", "", ""));
		assertEquals(0, KPDbMan.getInstance().httpUserList(context, 0));
		// These are set on the server after the login, so the screen must fetch them.
		server.users.get(phone).nm = "Gus";
		server.users.get(phone).cp = "Gus & Co";
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		assertEquals(phone, text(info, R.id.editText1));
		assertEquals("v1.0", text(info, R.id.textView1));
		// The fetch runs in the background, so the name is checked only once the company has
		// appeared.
		waitFor(() -> "Gus & Co".equals(text(info, R.id.editText3)));
		assertEquals("Gus", text(info, R.id.editText2));

		((TextView)info.findViewById(R.id.editText2)).setText("Hal");
		((TextView)info.findViewById(R.id.editText3)).setText("Hal Ltd");
		info.findViewById(R.id.linearLayout6).performClick();
		waitFor(() -> info.getString(R.string.info_my_do_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Hal", server.users.get(phone).nm);
		assertEquals("Hal Ltd", server.users.get(phone).cp);
		assertEquals("Hal", KPDbMan.getInstance().getMyName());

		info.findViewById(R.id.linearLayout5).performClick();
		shown(ExitDlg.class).findViewById(R.id.button1).performClick();
		// Logging out clears the saved phone and the cached name.
		assertNull(DataInfo.readValue(context, "pn"));
		assertNull(KPDbMan.getInstance().getMyName());
		info.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());

		// A user who logs in next gets all their cards, older ones included.
		logIn(before);
		// Loading from 0 after the logout returns only the earlier user's single card.
		assertEquals(0, KPDbMan.getInstance().httpUserList(context, 0));
		assertEquals(1, KPDbMan.getInstance().getCount());
		assertEquals("Ida", KPDbMan.getInstance().getItem(0).mName);
	}

	/** A user the server does not know gets the failure message, and the fields stay. */
	@Test
	public void unknownUserFails() {
		// This phone is saved without any login, so the server holds no user for it.
		DataInfo.saveValue(context, "pn", newPhone());
		InfoActivity info = Robolectric.buildActivity(InfoActivity.class).setup().get();
		waitFor(() -> info.getString(R.string.info_my_do_err).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(info, R.id.editText2));
	}
}
