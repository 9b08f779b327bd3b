/*
 * Drives the message inbox and surveys through the Messages, SurveyHome and SurveyError screens,
 * then checks what each screen shows and what the card's server state in StubState recorded. Each
 * test opens Balance first and reaches the inbox through its drawer entry, waiting until the list
 * has an adapter before touching any row. Rows are read by asking the adapter for a view at a
 * position, so row indexes follow the order of the server's messages array. Tests edit that JSON
 * directly, before or while a screen is open, to steer which branch the app takes.
 */
package com.jalvivio.client.android.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.util.AppUtil;

import loyaltystub.StubState;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 17 (message inbox) and 18 (surveys), from the drawer of a signed-in screen, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest extends SignedInJobs {

	/**
	 * Returns the live messages array of the signed-in card, so a put or remove here changes what
	 * the server answers on its next request.
	 */
	private JSONArray serverMessages() throws Exception {
		return StubState.card(stub.server, CARD).getJSONArray("messages");
	}

	/**
	 * Balance must be set up first because the drawer intent is built from it. The wait is needed
	 * because the list adapter arrives only after the load, and reading rows before then would hit
	 * a null adapter.
	 */
	private Messages openInbox() throws Exception {
		Balance screen = Robolectric.buildActivity(Balance.class).setup().get();
		Messages inbox = Robolectric.buildActivity(Messages.class, drawer(screen, "Messages")).setup().get();
		ListView list = inbox.findViewById(R.id.messages_list);
		waitFor(() -> list.getAdapter() != null);
		return inbox;
	}

	/**
	 * Asks the adapter for a new view at the position instead of reading the list's laid-out
	 * children, so any row can be reached by index without a layout pass.
	 */
	private static View row(Messages inbox, int position) {
		ListView list = inbox.findViewById(R.id.messages_list);
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void drawerOpensTheInboxAndDeletesTheCheckedMessage() throws Exception {
		Messages inbox = openInbox();
		ListView list = inbox.findViewById(R.id.messages_list);
		// The card's messages start as three entries, with the welcome message first.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("Welcome to Demo Rewards!", ((TextView) row(inbox, 0).findViewById(R.id.message_string)).getText().toString());

		((CheckBox) row(inbox, 0).findViewById(R.id.messagescheckbox)).performClick();
		inbox.findViewById(R.id.messages_delete_selected_btn).performClick();
		// Waits on both sides: the server must have dropped one message and the inbox must have
		// reloaded to two rows, after which the former second message is first.
		waitFor(() -> serverMessages().length() == 2 && list.getAdapter().getCount() == 2);
		assertEquals("Tell us about your visit", ((TextView) row(inbox, 0).findViewById(R.id.message_string)).getText().toString());
	}

	@Test
	public void aMessageLinkOpensInTheBrowserWithTheSsoTokenOrHttps() throws Exception {
		// Two messages are appended before the inbox opens, so they become rows 3 and 4. The first
		// has $OAUTH and $PCN placeholders in its link, and the second has a bare host with no
		// scheme.
		serverMessages().put(new JSONObject().put("code", 5004).put("contextType", "NONE").put("date", "2024-05-04")
				.put("message", "Our offer <http://127.0.0.1:8089/pages/offer?token=$OAUTH&pcn=$PCN> ends soon"));
		serverMessages().put(new JSONObject().put("code", 5005).put("date", "2024-05-05").put("message", "Visit <example.com>"));
		Messages inbox = openInbox();

		// A link with no scheme is opened with https added, passed in the url extra.
		row(inbox, 4).findViewById(R.id.message_string).performClick();
		assertEquals("https://example.com", shadowOf(inbox).getNextStartedActivity().getStringExtra("url"));
		// The link with placeholders goes to the embedded browser screen instead.
		row(inbox, 3).findViewById(R.id.message_string).performClick();
		Intent link = shadowOf(inbox).getNextStartedActivity();
		assertEquals(MessagesEmbeddedBrowserWeb.class.getName(), link.getComponent().getClassName());

		// Building that screen from the captured intent makes it load the link. The loaded URL
		// must end with the card number in place of $PCN, and $OAUTH must have been replaced by a
		// token whose value is not checked.
		MessagesEmbeddedBrowserWeb browser = Robolectric.buildActivity(MessagesEmbeddedBrowserWeb.class, link).setup().get();
		WebView page = browser.findViewById(R.id.webView);
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://127.0.0.1:8089/pages/offer?token=") && url.endsWith("&pcn=" + CARD));
		assertFalse(url, url.contains("$OAUTH"));
	}

	@Test
	public void anEmptyInboxShowsItsRowAndAFailedDeleteIsReported() throws Exception {
		Messages inbox = openInbox();
		ListView list = inbox.findViewById(R.id.messages_list);
		((CheckBox) row(inbox, 0).findViewById(R.id.messagescheckbox)).performClick();
		// The first message is removed on the server after it was checked in the inbox, so
		// deleting it fails and the generic delete error is toasted.
		serverMessages().remove(0);
		inbox.findViewById(R.id.messages_delete_selected_btn).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("An unknown error occurred while deleting messages. Please try again.", ShadowToast.getTextOfLatestToast());

		// The inbox still lists three rows after the failure. Checking all three and deleting them
		// empties the server's list.
		for (int i = 0; i < 3; i++) {
			((CheckBox) row(inbox, i).findViewById(R.id.messagescheckbox)).performClick();
		}
		inbox.findViewById(R.id.messages_delete_selected_btn).performClick();
		// An empty inbox swaps in a different adapter with a single disabled placeholder row, so
		// the wait ends when MessageListAdapter is gone rather than on a row count.
		waitFor(() -> !(list.getAdapter() instanceof com.jalvivio.client.android.app.MessageListAdapter));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(inbox.getString(R.string.no_messages_to_display), list.getAdapter().getItem(0));
		assertFalse(list.getAdapter().isEnabled(0));
	}

	/** The inbox's survey message, in its time window. */
	private SurveyHome openSurvey(Messages inbox) throws Exception {
		// Row 1 is the survey message in the seeded inbox. Clicking it must start SurveyHome, and
		// the screen is then built from the started intent.
		row(inbox, 1).findViewById(R.id.message_string).performClick();
		return Robolectric.buildActivity(SurveyHome.class, started(inbox, SurveyHome.class)).setup().get();
	}

	@Test
	public void aSurveyFromTheInboxIsAnsweredAndTheServerRecordsIt() throws Exception {
		SurveyHome survey = openSurvey(openInbox());
		assertEquals("How was your visit?", ((TextView) survey.findViewById(R.id.survey_title)).getText().toString());
		// Child 1 of the questions container is the rating group. Tapping its third button reaches
		// the server as a selected item with code 3.
		RadioGroup rating = (RadioGroup) ((ViewGroup) survey.findViewById(R.id.survey_questions)).getChildAt(1);
		rating.getChildAt(2).performClick();
		survey.findViewById(R.id.survey_submit).performClick();

		// surveyResponses appears on the card only once a submission arrives, and its answers are
		// keyed by the survey code SV-1.
		waitFor(() -> StubState.card(stub.server, CARD).has("surveyResponses"));
		JSONObject answer = StubState.card(stub.server, CARD).getJSONObject("surveyResponses").getJSONObject("SV-1")
				.getJSONArray("answers").getJSONObject(0);
		assertEquals(1, answer.getInt("questionCode"));
		assertEquals(3, answer.getJSONArray("selectedItems").getJSONObject(0).getInt("code"));
		// After a successful submit the screen finishes and stores the survey message's code in
		// preferences under surveyMessageCode.
		waitFor(survey::isFinishing);
		assertEquals("5002", AppUtil.getStringToPrefs(app, "surveyMessageCode"));
	}

	@Test
	public void requiredQuestionsAreCheckedAndNotApplicableAndTextAnswersAreSent() throws Exception {
		SurveyHome survey = openSurvey(openInbox());
		ViewGroup questions = survey.findViewById(R.id.survey_questions);
		// Child 3 is an ordered question, and its last button is the not-applicable choice, which
		// is sent as isNotApplicable.
		RadioGroup ordered = (RadioGroup) questions.getChildAt(3);
		ordered.getChildAt(ordered.getChildCount() - 1).performClick();
		((EditText) questions.getChildAt(5)).setText("Great coffee");
		survey.findViewById(R.id.survey_submit).performClick();
		// The required rating is still unanswered, so submit is refused with a toast and nothing
		// reaches the server.
		assertEquals(survey.getString(R.string.survey_required_missing), ShadowToast.getTextOfLatestToast());
		assertFalse(StubState.card(stub.server, CARD).has("surveyResponses"));

		((RadioGroup) questions.getChildAt(1)).getChildAt(4).performClick();
		// With the fifth rating chosen, the three answers arrive in question order: rating code 5,
		// then not-applicable, then the typed text.
		survey.findViewById(R.id.survey_submit).performClick();
		waitFor(() -> StubState.card(stub.server, CARD).has("surveyResponses"));
		JSONArray answers = StubState.card(stub.server, CARD).getJSONObject("surveyResponses").getJSONObject("SV-1").getJSONArray("answers");
		assertEquals(5, answers.getJSONObject(0).getJSONArray("selectedItems").getJSONObject(0).getInt("code"));
		assertTrue(answers.getJSONObject(1).getBoolean("isNotApplicable"));
		assertEquals("Great coffee", answers.getJSONObject(2).getString("text"));
		waitFor(survey::isFinishing);
	}

	@Test
	public void aSurveyOutsideItsWindowOrAlreadyTakenOpensTheErrorScreen() throws Exception {
		Messages inbox = openInbox();
		// Changing the seeded survey's expiration moves it out of its time window, so the same row
		// opens SurveyError, which still shows the survey's title.
		JSONObject sv1 = StubState.seed(stub.server).getJSONArray("surveys").getJSONObject(0);
		sv1.put("expirationDatetime", "2024-02-01 00:00:00 +0000");
		row(inbox, 1).findViewById(R.id.message_string).performClick();
		Intent expired = started(inbox, SurveyError.class);
		SurveyError error = Robolectric.buildActivity(SurveyError.class, expired).setup().get();
		assertEquals("How was your visit?", ((TextView) error.findViewById(R.id.survey_error_title)).getText().toString());

		// Any stored response for SV-1, even an empty object, marks the survey as taken. The error
		// screen then receives the title Not Available instead of the survey's own title.
		StubState.card(stub.server, CARD).put("surveyResponses", new JSONObject().put("SV-1", new JSONObject()));
		row(inbox, 1).findViewById(R.id.message_string).performClick();
		assertEquals("Not Available", started(inbox, SurveyError.class).getStringExtra("surveyTitle"));
	}
}
