/*
 * Drives the login screen through asking for a code by phone or mail, logging in with it, the tab
 * colours and countdown size, and the messages for bad input. Codes are read from the server's
 * codes map, which each request fills, so a test can type the right code or a wrong one.
 */
package com.bralero.kpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import com.bralero.util.DataInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends KptTestCase {

	/**
	 * Built for each test after KptTestCase's constructor has reset KPDbMan.
	 */
	private LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

	private void type(int aId, String aText) {
		((TextView)login.findViewById(aId)).setText(aText);
	}

	/**
	 * Waits for the success toast, so the code is in server.codes before the caller reads it.
	 */
	private void askCode(String aPhone) {
		type(R.id.editText1, aPhone);
		login.findViewById(R.id.textView1).performClick();
		waitFor(() -> login.getString(R.string.info_my_do_ok).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** A code asked for by phone logs the user in: "pn" is saved and the card list opens. */
	@Test
	public void codeByPhoneLogsIn() {
		String phone = newPhone();
		askCode(phone);
		// The countdown shows 180 right after a code is asked for.
		assertEquals("180", ((TextView)login.findViewById(R.id.textView3)).getText().toString());

		type(R.id.editText1, phone);
		type(R.id.editText2, server.codes.get(phone));
		login.findViewById(R.id.textView2).performClick();
		// Finishing marks the login as done; the next started activity and the saved phone are
		// checked after it.
		waitFor(() -> login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(phone, DataInfo.readValue(context, "pn"));
	}

	/** The mail tab asks for a code by mail; a wrong code, or a reply that is no user's id, is refused. */
	@Test
	public void wrongCodeByMailIsRefused() throws Exception {
		login.findViewById(R.id.textView5).performClick();
		String mail = "ann" + newPhone() + "@example.com";
		askCode(mail);
		// Picks a six-digit code that is sure to differ from the real one.
		String wrong = server.codes.get(mail).equals("000000") ? "111111" : "000000";

		type(R.id.editText1, mail);
		type(R.id.editText2, wrong);
		login.findViewById(R.id.textView2).performClick();
		waitFor(() -> login.getString(R.string.info_my_do_err).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		// A refused code leaves the mail's code on the server.
		assertTrue(server.codes.containsKey(mail));

		// A network's sign-in page answers in the server's place.
		HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path answers 200 with an HTML page instead of a reply the app expects.
		portal.createContext("/", x -> {
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write("<html>Sign in to this Wi-Fi</html>".getBytes());
			x.close();
		});
		portal.start();
		String kpt = System.getProperty("kpt.server");
		// Points the app at the page; the finally block restores the server address so later tests
		// reach it.
		System.setProperty("kpt.server", "http://127.0.0.1:" + portal.getAddress().getPort());
		try {
			// Cleared so that the wait below sees a new error toast and not the earlier one.
			ShadowToast.reset();
			type(R.id.editText1, mail);
			type(R.id.editText2, wrong);
			login.findViewById(R.id.textView2).performClick();
			waitFor(() -> login.getString(R.string.info_my_do_err).equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(login.isFinishing());
		} finally {
			System.setProperty("kpt.server", kpt);
			portal.stop(0);
		}
	}

	/** The chosen tab is blue and the other grey; the countdown is 5 pixels larger than plain text. */
	@Test
	@Config(qualifiers = "xhdpi")
	public void tabsAndCountdownLook() {
		TextView phone = (TextView)login.findViewById(R.id.textView4);
		TextView mail = (TextView)login.findViewById(R.id.textView5);
		// The mail tab starts unselected, with the whitesmoke background.
		assertEquals(context.getColor(R.color.whitesmoke), ((ColorDrawable)mail.getBackground()).getColor());
		// Sizes are compared in pixels at the fixed xhdpi density, within 0.01.
		assertEquals(phone.getTextSize() + 5, ((TextView)login.findViewById(R.id.textView3)).getTextSize(), 0.01);

		mail.performClick();
		waitFor(() -> mail.getCurrentTextColor() == context.getColor(R.color.htc_blue));
		assertEquals(context.getColor(R.color.gray), phone.getCurrentTextColor());
		phone.performClick();
		waitFor(() -> phone.getCurrentTextColor() == context.getColor(R.color.htc_blue));
		assertEquals(context.getColor(R.color.gray), mail.getCurrentTextColor());
	}

	/** A bad phone, mail or code is caught on the screen, before any request. */
	@Test
	public void badInputShowsItsMessage() {
		type(R.id.editText1, "12345");
		login.findViewById(R.id.textView1).performClick();
		// "12345" fails the mobile format, so no code request is sent.
		waitFor(() -> login.getString(R.string.login_msg_format).equals(ShadowToast.getTextOfLatestToast()));

		String phone = newPhone();
		type(R.id.editText1, phone);
		type(R.id.editText2, "12a");
		login.findViewById(R.id.textView2).performClick();
		// A code must be six digits, so "12a" is caught before the login request.
		waitFor(() -> login.getString(R.string.login_msg_code_size).equals(ShadowToast.getTextOfLatestToast()));

		login.findViewById(R.id.textView5).performClick();
		type(R.id.editText1, "not-a-mail");
		login.findViewById(R.id.textView1).performClick();
		waitFor(() -> login.getString(R.string.login_msg_email).equals(ShadowToast.getTextOfLatestToast()));
		// No code was ever requested for the valid phone typed above.
		assertFalse(server.codes.containsKey(phone));
	}
}
