package com.bralero.kpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralero.db.KPDbMan;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends KptTestCase {

	/** The launcher reads the server's upgrade file, then opens the login screen. */
	@Test
	public void launcherChecksUpgradeAndOpensLogin() {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		waitFor(() -> splash.get().isFinishing());
		assertEquals("1.1", KPDbMan.getInstance().mSrvVer);

		Intent next = shadowOf(splash.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		System.out.println("The login screen shows:");
		print(login.getWindow().getDecorView());
		assertEquals(login.getString(R.string.login_phone_hint), ((TextView)login.findViewById(R.id.editText1)).getHint());
	}

	/** Without a network the launcher says so, skips the check and still opens the login screen. */
	@Test
	public void launcherWithoutNetwork() {
		shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitFor(() -> splash.isFinishing());
		assertEquals(splash.getString(R.string.splash_msg_nonet), ShadowToast.getTextOfLatestToast());
		assertNull(KPDbMan.getInstance().mSrvVer);
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	/** Each layout inflates and holds every view that the code looks up in it. */
	@Test
	public void layoutsHoldTheirViews() {
		int[][] layouts = {
			{R.layout.activity_splash},
			{R.layout.activity_login, R.id.editText1, R.id.editText2, R.id.textView1, R.id.textView2, R.id.textView3,
				R.id.textView4, R.id.textView5},
			{R.layout.activity_main, R.id.pull_refresh_list, R.id.linearLayout1, R.id.linearLayout2, R.id.linearLayout5},
			{R.layout.activity_main_item, R.id.imageView1, R.id.imageView2, R.id.imageView3, R.id.imageView4,
				R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4, R.id.textView5, R.id.textView6, R.id.textView7},
			{R.layout.activity_info, R.id.editText1, R.id.editText2, R.id.editText3, R.id.textView1,
				R.id.linearLayout1, R.id.linearLayout5, R.id.linearLayout6},
			{R.layout.activity_note, R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4, R.id.editText5,
				R.id.editText6, R.id.editText7, R.id.linearLayout1, R.id.linearLayout2},
			{R.layout.activity_code, R.id.preview_view},
			{R.layout.dlg_code, R.id.radioGroup, R.id.radioButton1, R.id.radioButton2, R.id.radioButton3,
				R.id.editText1, R.id.button1, R.id.button2},
			{R.layout.dlg_exit, R.id.textView2, R.id.button1, R.id.button2},
			{R.layout.dlg_upg, R.id.textView2, R.id.button1, R.id.button2},
			{R.layout.dlg_wait},
		};
		LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppTheme));
		for (int[] layout : layouts) {
			View root = inflater.inflate(layout[0], null);
			for (int i = 1; i < layout.length; i++)
				assertNotNull(context.getResources().getResourceName(layout[0]) + " lacks "
						+ context.getResources().getResourceName(layout[i]), root.findViewById(layout[i]));
		}
	}

	private static void print(View aView) {
		if (aView instanceof TextView && aView.getVisibility() == View.VISIBLE) {
			TextView text = (TextView)aView;
			String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
			if (!"[null]".equals(shown))
				System.out.println("  " + aView.getClass().getSimpleName() + ": " + shown);
		}
		if (aView instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)aView).getChildCount(); i++)
				print(((ViewGroup)aView).getChildAt(i));
		}
	}
}
