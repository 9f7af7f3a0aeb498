package com.bralero.kpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import kptstub.KptServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class NoteActivityTest extends KptTestCase {

	private static final int[] FIELDS = {R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4,
			R.id.editText5, R.id.editText6, R.id.editText7};

	private String phone = logIn();
	private MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
	private ListView list = ((PullToRefreshListView)main.findViewById(R.id.pull_refresh_list)).getRefreshableView();

	private NoteActivity open(Intent aIntent, String... aTexts) {
		NoteActivity note = Robolectric.buildActivity(NoteActivity.class, aIntent).setup().get();
		for (int i = 0; i < aTexts.length; i++)
			((TextView)note.findViewById(FIELDS[i])).setText(aTexts[i]);
		return note;
	}

	/** Saves the card and hands NoteActivity's result back to the main screen. */
	private void save(NoteActivity aNote, Intent aIntent) {
		aNote.findViewById(R.id.linearLayout2).performClick();
		waitFor(() -> aNote.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(aNote).getResultCode());
		assertEquals(aNote.getString(R.string.note_msg_new_ok), ShadowToast.getTextOfLatestToast());
		shadowOf(main).receiveResult(aIntent, Activity.RESULT_OK, null);
	}

	private KptServer.Card card() {
		return server.cards.values().stream().filter(c -> c.owner == server.users.get(phone).id).findFirst().get();
	}

	private String row(int aId) {
		return ((TextView)list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(aId)).getText().toString();
	}

	/** A card added and then edited from the main screen shows in the list with what was typed. */
	@Test
	public void addThenEdit() {
		main.findViewById(R.id.linearLayout5).performClick();
		Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(0, add.getIntExtra("new", -1));
		save(open(add, "Ivy", "Owner", "13600000000", "Land Bank", "6200", "2 Hill Road", "VIP"), add);
		assertEquals("Ivy", card().fields.get("nm"));
		assertEquals("6200", card().fields.get("az"));
		waitFor(() -> rows(list) == 1);
		assertEquals("Ivy", row(R.id.textView1));

		list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(R.id.imageView3).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
		Intent edit = shadowOf(main).getNextStartedActivityForResult().intent;
		NoteActivity note = open(edit);
		assertEquals("2 Hill Road", ((TextView)note.findViewById(R.id.editText6)).getText().toString());
		((TextView)note.findViewById(R.id.editText3)).setText("13611111111");
		save(note, edit);
		assertEquals("13611111111", card().fields.get("ah"));
		assertEquals("Ivy", card().fields.get("nm"));
		waitFor(() -> "13611111111".equals(row(R.id.textView4)));
		assertEquals(1, rows(list));
	}

	/** An empty required field sends nothing; a card the server refuses keeps the screen open. */
	@Test
	public void emptyFieldAndRefusedCardStay() {
		main.findViewById(R.id.linearLayout5).performClick();
		Intent add = shadowOf(main).getNextStartedActivityForResult().intent;
		NoteActivity note = open(add, "", "Owner", "13600000000", "Land Bank", "6200", "2 Hill Road", "");
		note.findViewById(R.id.linearLayout2).performClick();
		assertEquals(note.getString(R.string.msg_err_name), ShadowToast.getTextOfLatestToast());
		((TextView)note.findViewById(R.id.editText1)).setText("Jo");
		((TextView)note.findViewById(R.id.editText5)).setText(" ");
		note.findViewById(R.id.linearLayout2).performClick();
		assertEquals(note.getString(R.string.msg_err_bankacc), ShadowToast.getTextOfLatestToast());
		assertFalse(server.cards.values().stream().anyMatch(c -> c.owner == server.users.get(phone).id));

		save(open(add, "Jo", "Owner", "13600000000", "Land Bank", "6200", "2 Hill Road", ""), add);
		NoteActivity again = open(add, "Jo", "Owner", "13600000000", "Land Bank", "6200", "2 Hill Road", "");
		again.findViewById(R.id.linearLayout2).performClick();
		waitFor(() -> again.getString(R.string.note_msg_new_err).equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(again.isFinishing());
		assertTrue(server.cards.values().stream().filter(c -> c.owner == server.users.get(phone).id).count() == 1);
	}
}
