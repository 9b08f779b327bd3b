/*
 * onCreate builds one title and one input view per question and stores each input in inputs, in
 * question order. On submit, collectAnswers reads those views back by index against the same
 * question list and its choice items, then SubmitSurveyTask posts the answers in the background.
 * mTask holds the running task so repeated taps do not send twice, and it is cleared when the task
 * finishes or is cancelled. The API object goes into the saved state so a recreated activity can
 * still submit.
 */
package com.jalvivio.client.android.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.ChoiceItems;
import com.jalvivio.client.android.api.JalvivioAPI;
import com.jalvivio.client.android.api.Message;
import com.jalvivio.client.android.api.Questions;
import com.jalvivio.client.android.api.SelectedItem;
import com.jalvivio.client.android.api.SurveyAnswers;
import com.jalvivio.client.android.api.SurveyDetails;
import com.jalvivio.client.android.app.R;
import com.jalvivio.client.android.app.constants.IntentExtraKeys;
import com.jalvivio.client.android.app.util.AppUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the questions of a survey by type (SINGLE_SELECT and SCALE as one choice, MULTI_SELECT as
 * several, anything else as text) and sends the answers with submitSurvey. Once the survey is
 * sent, its message code is kept in pref "surveyMessageCode" so the dashboard does not offer it
 * again.
 */
public class SurveyHome extends Activity {
	/**
	 * Comes from the "surveyDetails" extra and must be present, since onCreate reads its title
	 * straight away.
	 */
	private SurveyDetails surveyDetails;
	/**
	 * Optional; used only to remember the survey's message code after a successful submit.
	 */
	private Message surveyMessage;
	/** One input view per question, in question order: RadioGroup, LinearLayout of CheckBoxes or EditText. */
	private List<View> inputs = new ArrayList<View>();
	/**
	 * Non-null while a submit is running; the submit button ignores taps until it is cleared.
	 */
	private AsyncTask<?, ?, ?> mTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey(IntentExtraKeys.PXCONTEXT_EXTRA)) {
			// Restores the API object that onSaveInstanceState stored before the activity was
			// recreated.
			AppUtil.sPxAPI = (JalvivioAPI) savedInstanceState.getSerializable(IntentExtraKeys.PXCONTEXT_EXTRA);
		}
		surveyDetails = (SurveyDetails) getIntent().getSerializableExtra("surveyDetails");
		surveyMessage = (Message) getIntent().getSerializableExtra("surveyMessage");

		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.survey_home);
		((TextView) findViewById(R.id.survey_title)).setText(surveyDetails.getTitle());
		((TextView) findViewById(R.id.survey_description)).setText(surveyDetails.getDescription());

		LinearLayout questionsLayout = (LinearLayout) findViewById(R.id.survey_questions);
		if (surveyDetails.getQuestions() != null) {
			for (Questions question : surveyDetails.getQuestions()) {
				addQuestion(questionsLayout, question);
			}
		}

		findViewById(R.id.survey_submit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				List<SurveyAnswers> answers = collectAnswers();
				if (answers == null) {
					Toast.makeText(SurveyHome.this, R.string.survey_required_missing, Toast.LENGTH_LONG).show();
				} else if (mTask == null) {
					mTask = new SubmitSurveyTask(answers).execute();
				}
			}
		});
	}

	private void addQuestion(LinearLayout questionsLayout, Questions question) {
		TextView title = new TextView(this);
		// A required question gets " *" after its title.
		title.setText(Boolean.TRUE.equals(question.getRequired()) ? question.getTitle() + " *" : question.getTitle());
		title.setTextSize(16);
		title.setPadding(0, 24, 0, 8);
		questionsLayout.addView(title);

		String type = question.getQuestionType();
		// With no items the choice views have no children, so collectAnswers never reads the
		// missing item list.
		List<ChoiceItems> choices = question.getItems() == null ? new ArrayList<ChoiceItems>() : question.getItems();
		View input;
		if ("SINGLE_SELECT".equals(type) || "SCALE".equals(type)) {
			RadioGroup group = new RadioGroup(this);
			// SCALE choices sit in one row; single-select choices go one per line.
			group.setOrientation("SCALE".equals(type) ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
			for (ChoiceItems choice : choices) {
				RadioButton button = new RadioButton(this);
				button.setText(choiceText(choice));
				group.addView(button);
			}
			input = group;
		} else if ("MULTI_SELECT".equals(type)) {
			LinearLayout boxes = new LinearLayout(this);
			boxes.setOrientation(LinearLayout.VERTICAL);
			for (ChoiceItems choice : choices) {
				CheckBox box = new CheckBox(this);
				box.setText(choiceText(choice));
				boxes.addView(box);
			}
			input = boxes;
		} else {
			EditText text = new EditText(this);
			if (question.getMaxResponseLength() != null) {
				// Caps typing at the question's maximum response length; without one the field is
				// unlimited.
				text.setFilters(new InputFilter[] { new InputFilter.LengthFilter(question.getMaxResponseLength()) });
			}
			input = text;
		}
		questionsLayout.addView(input);
		// The position in inputs must match the question's index in surveyDetails, because
		// collectAnswers pairs them by index.
		inputs.add(input);
	}

	private static String choiceText(ChoiceItems choice) {
		// Falls back to the value when a choice has no label.
		return choice.getLabel() != null ? choice.getLabel() : choice.getValue();
	}

	/**
	 * Builds one answer per answered question. Returns null when a required question has no
	 * answer.
	 */
	private List<SurveyAnswers> collectAnswers() {
		List<SurveyAnswers> answers = new ArrayList<SurveyAnswers>();
		List<Questions> questions = surveyDetails.getQuestions() == null ? new ArrayList<Questions>()
				: surveyDetails.getQuestions();
		for (int i = 0; i < questions.size(); i++) {
			Questions question = questions.get(i);
			View input = inputs.get(i);
			SurveyAnswers answer = new SurveyAnswers();
			answer.setQuestionCode(question.getCode());
			List<SelectedItem> selected = new ArrayList<SelectedItem>();
			boolean answered = false;

			if (input instanceof EditText) {
				// Text that is only whitespace counts as no answer.
				String text = ((EditText) input).getText().toString().trim();
				if (text.length() > 0) {
					answer.setText(text);
					answered = true;
				}
			} else {
				ViewGroup group = (ViewGroup) input;
				for (int j = 0; j < group.getChildCount(); j++) {
					// Child j is the button built from item j, so a checked child maps straight to
					// its choice. Every child here is a RadioButton or CheckBox, both
					// CompoundButtons.
					if (((CompoundButton) group.getChildAt(j)).isChecked()) {
						ChoiceItems choice = question.getItems().get(j);
						answered = true;
						// The "N/A" choice that QuestionsJSON adds has no code of its own.
						if (choice.getCode() == null && "N/A".equals(choice.getValue())) {
							answer.setNotApplicable(true);
						} else {
							SelectedItem item = new SelectedItem();
							item.setCode(choice.getCode());
							item.setValue(choice.getValue());
							selected.add(item);
						}
					}
				}
				// Set even when only N/A was checked, so the list can be empty while the answer
				// still counts.
				answer.setSelectedItems(selected);
			}

			if (answered) {
				answers.add(answer);
			} else if (Boolean.TRUE.equals(question.getRequired())) {
				// One unanswered required question stops the whole submit, and answers gathered so
				// far are dropped. Example: question 1 required and answered, question 2 required
				// and blank, gives null and the required-missing toast.
				return null;
			}
		}
		return answers;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored so onCreate can restore it if the activity is recreated.
		outState.putSerializable(IntentExtraKeys.PXCONTEXT_EXTRA, AppUtil.sPxAPI);
	}

	/**
	 * Sends the answers; a failure is shown as a toast and the survey stays open.
	 */
	private class SubmitSurveyTask extends AsyncTask<Void, Void, Object> {
		private List<SurveyAnswers> answers;
		private ProgressDialog mProgressDialog;

		SubmitSurveyTask(List<SurveyAnswers> answers) {
			this.answers = answers;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!AppUtil.isConnected(SurveyHome.this)) {
				AppUtil.notConnectedToast(SurveyHome.this);
				// Cancelling before doInBackground makes onCancelled run instead, which clears
				// mTask so the user can try again.
				cancel(true);
			} else {
				mProgressDialog = AppUtil.showProgressDialog(SurveyHome.this, R.string.loading_title_label,
						R.string.loading_title_label, this);
				// Not cancellable, so the dialog cannot be dismissed while the submit is in
				// progress.
				mProgressDialog.setCancelable(false);
				mProgressDialog.show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			mTask = null;
		}

		@Override
		protected Object doInBackground(Void... params) {
			try {
				// Any exception becomes the result and is handled on the main thread in
				// onPostExecute.
				return AppUtil.sPxAPI.submitSurvey(SurveyHome.this, surveyDetails.getCode(), answers);
			} catch (Exception e) {
				return e;
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			// Cleared before the outcome is handled, so a failed submit can be sent again.
			mTask = null;
			if (result instanceof Exception) {
				Toast.makeText(SurveyHome.this, ((Exception) result).getMessage(), Toast.LENGTH_LONG).show();
			} else {
				// When the survey arrived without a message, the answers are still sent but no
				// code is saved.
				if (surveyMessage != null) {
					AppUtil.saveStringToPrefs(getApplicationContext(), "surveyMessageCode",
							String.valueOf(surveyMessage.getCode()));
				}
				Toast.makeText(SurveyHome.this, R.string.survey_thanks, Toast.LENGTH_LONG).show();
				// The survey closes only on success; after a failure the filled-in answers stay on
				// screen.
				finish();
			}
		}
	}
}
