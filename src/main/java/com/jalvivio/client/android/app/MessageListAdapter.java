/*
 * Backs a list of messages. Each row shows the message date, the message text with its first <...>
 * part coloured and underlined, and a selection checkbox. setData rebuilds a parallel list of
 * booleans that keeps each row's checked state by position, so the state survives view recycling;
 * callers read it through getMessageCheckedList. Tapping a message text either opens the bracketed
 * link in the embedded browser or, for a survey message, looks up the survey in the background.
 * The lookup then opens the survey or its error screen, depending on the survey's start and
 * expiration times.
 */
package com.jalvivio.client.android.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvivio.client.android.api.Message;
import com.jalvivio.client.android.api.SurveyDetails;
import com.jalvivio.client.android.api.exception.PxException;
import com.jalvivio.client.android.app.activity.MessagesEmbeddedBrowserWeb;
import com.jalvivio.client.android.app.activity.SurveyError;
import com.jalvivio.client.android.app.activity.SurveyHome;
import com.jalvivio.client.android.app.util.AppUtil;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * <h1>MessageListAdapter</h1>
 * <p>
 * This Adapter class is used to show messages in
 * list view
 * <p>
 * 
 */
public class MessageListAdapter extends BaseAdapter {
  /**
   * <p>
   * lInflater object of  LayoutInflater Class
   * </p>
   */
  LayoutInflater lInflater;
  /**
   * <p>
   * list object of List<Message> Class
   * </p>
   */
  List<Message> list;
  /**
   * Context used to inflate rows, start every activity opened here, build the progress dialog and
   * call the survey API.
   */
  Context ctx;
  /**
   * <p>
   * messageChecked object of List<Boolean> Class
   * </p>
   */
  List<Boolean> messageChecked;
  String linkUrl;
  /**
   * Written by the background lookup and read again in onPostExecute; it holds the survey fetched
   * most recently by any row.
   */
  private SurveyDetails surveyDetails;
  CheckBox MsgCheckBox;
  String myMessage;
  TextView textMessage;
  ProgressDialog mProgressDialog;
  /**
   * Holds the running survey lookup and is cleared when the lookup finishes or is cancelled.
   */
  private AsyncTask<?, ?, ?> mTask = null;

  /**
   * <p> Constructor for MessageListAdapter. </p>
   *
   * @param context Context
   */

  public MessageListAdapter(Context context) {
    ctx = context;
    lInflater = (LayoutInflater) ctx
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

  }

  /**
   * <p> Sets the list data; a null or empty list is ignored. </p>
   *
   * @param messages List<Message> 
   */
  public void setData(List<Message> messages) {
    // A null or empty list leaves the previous data and check states in place. Otherwise every
    // message starts unchecked, with one flag per position.
    if (messages != null && messages.size() != 0) {
      list = messages;
      messageChecked = new ArrayList<Boolean>();
      for (int i = 0; i < list.size(); i++) {
        messageChecked.add(false);
      }
    }
  }

  /**
   * <p> Function that returns Message Checked List. </p>
   *
   * @return List<Boolean> 
   */
  public List<Boolean> getMessageCheckedList() {
    // Index i of this list is the checked state of message i. It stays null until setData has
    // received a non-empty list.
    return messageChecked;
  }

  @Override
  public int getCount() {
    // With no data the list has no rows, so getView is never asked for a position that the flag
    // list lacks.
    return list == null ? 0 : list.size();

  }

  @Override
  public Object getItem(int position) {
    return list == null ? null : list.get(position);

  }

  @Override
  public long getItemId(int position) {
    return list == null ? 0 : position;

  }

  CompoundButton.OnCheckedChangeListener checkBoxChangeListner = new CompoundButton.OnCheckedChangeListener() {

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      Integer index = (Integer) buttonView.getTag();
      // The tag holds the row's current position, so the flag is written for the message the row
      // shows now, not for the one it showed before recycling.
      messageChecked.set(index, isChecked);

    }
  };

  @Override
  public View getView(final int position, View convertView, ViewGroup parent) {
    View view = convertView;
    if (view == null) {
      view = lInflater.inflate(R.layout.message_view, parent, false);
    }

    Message m = (Message) getItem(position);
    // Read before the checkbox is wired up, because setChecked below fires the listener.
    Boolean msgChecked = messageChecked.get(position);

  /*
   * <p> Set the message date. </p>
   */
    ((TextView) view.findViewById(R.id.message_date)).setText(m.getDate()
        .toString());

   /*
   * <p> Set the message view. </p>
   */
    textMessage = ((TextView) view.findViewById(R.id.message_string));

    try {

      textMessage.setTag(Integer.valueOf(position));

      myMessage = m.getMessage();
      // Only the first '<' and first '>' are used; for "Visit <example.com> now", linkStart = 6
      // and linkEnd = 18, and the span covers indices 6 to 18.
      int linkStart = myMessage.indexOf("<");
      int linkEnd = myMessage.indexOf(">");

      Spannable wordtoSpan = new SpannableString(myMessage);
      if (linkStart >= 0 && linkEnd >= 0) {
        wordtoSpan.setSpan(new ForegroundColorSpan(Color.BLUE), linkStart, linkEnd + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        /**
         * <p>show the link underline in a message </p>
         */
        wordtoSpan.setSpan(new UnderlineSpan(), linkStart, linkEnd + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
      }

      final Spannable mySpannable = wordtoSpan;
      textMessage.setOnClickListener(new View.OnClickListener() {


        @Override
        public void onClick(View v) {
          /**
           * <p> Extract the link between '<' and '>' and open it </p>
           */
          if (list.get(position).getContextType() == null) {

            // A message without a context type is treated as a link: the text between the first
            // '<' and the first '>' becomes the URL.
            TextView txt = (TextView) v;
            String str = (txt.getText()).toString().trim();
            try {
              // With no '<', indexOf gives -1 and extraction starts at 0. With no '>', substring
              // throws and the catch below only logs, so nothing opens. For "Open <abc> now" the
              // answer is "abc".
              String answer = str.substring(str.indexOf("<") + 1,
                      str.indexOf(">"));
              linkUrl = answer.trim();

              if (!str.contains("http")) {
                // appending https to link
                linkUrl = "https://" + (linkUrl);
              }
              /**
               * <p> Embedded browser started to show the link details </p>
               */
              Intent intentToMessagesEmbeddedScreen = new Intent(ctx,
                      MessagesEmbeddedBrowserWeb.class);
              intentToMessagesEmbeddedScreen.putExtra("url", linkUrl);
              intentToMessagesEmbeddedScreen.putExtra("title", ctx.getResources().getString(R.string.message_link_browser_title));
              ctx.startActivity(intentToMessagesEmbeddedScreen);

            } catch (Exception e) {
              Log.e("Exception", "Exception" + e);
            }
          } else {
            // Only the context type "SURVEY_CODE" starts the survey lookup, using the message's
            // context code; every other type falls back to the link handling.
            if (list.get(position).getContextType().equals("SURVEY_CODE")) {
              //Surevy flow starts here
              mTask = new getSurveyDetails(list.get(position).getContextCode(), list.get(position)).execute();
            } else {

              TextView txt = (TextView) v;
              String str = (txt.getText()).toString().trim();
              try {
                String answer = str.substring(str.indexOf("<") + 1,
                        str.indexOf(">"));
                linkUrl = answer.trim();

                if (!str.contains("http")) {
                  // appending https to link
                  linkUrl = "https://" + (linkUrl);
                }
                /**
                 * <p> Embedded browser started to show the link details </p>
                 */
                Intent intentToMessagesEmbeddedScreen = new Intent(ctx,
                        MessagesEmbeddedBrowserWeb.class);
                intentToMessagesEmbeddedScreen.putExtra("url", linkUrl);
                intentToMessagesEmbeddedScreen.putExtra("title", ctx.getResources().getString(R.string.message_link_browser_title));
                ctx.startActivity(intentToMessagesEmbeddedScreen);

              } catch (Exception e) {
                Log.e("Exception", "Exception" + e);
              }

            }
          }
        }
      });
      textMessage.setText(mySpannable);
    } catch (Exception e) {

    }

    // Listener, tag and checked state are set in this order so that the tag names the new position
    // before setChecked fires the listener. A recycled box therefore writes the restored value
    // back to its own index.
    MsgCheckBox = (CheckBox) view.findViewById(R.id.messagescheckbox);
    MsgCheckBox.setOnCheckedChangeListener(checkBoxChangeListner);
    MsgCheckBox.setTag(Integer.valueOf(position));
    MsgCheckBox.setChecked(msgChecked);

    return view;
  }

  /**
   * Parses an API timestamp in the form "yyyy-MM-dd HH:mm:ss Z" and formats it again in the device
   * time zone, so the text shows the same instant as local wall-clock time followed by the local
   * offset. If parsing fails, date stays null and the final toString throws NullPointerException,
   * which the callers in onPostExecute catch.
   */
  private String getDate(String dateText) {
    SimpleDateFormat inFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z");
    inFormat.setTimeZone(TimeZone.getDefault());
    String date = null;
    try {

      Date toConvert = inFormat.parse(dateText);
      date = inFormat.format(toConvert);

    } catch (ParseException e) {
      e.printStackTrace();
    }

    return date.toString();
  }


  /**
   * Fetches survey details for a message's context code off the main thread while a blocking
   * progress dialog is shown. Its result is either the details or the exception that was thrown.
   */
  private class getSurveyDetails extends AsyncTask<Void, Void, Object> {
    String contextCodeLocal;
    Message currentMessage = new Message();


    public getSurveyDetails(String contextCode, Message message) {
      this.contextCodeLocal = contextCode;
      this.currentMessage = message;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      // Without a connection the task is cancelled before the background work runs; onCancelled
      // then dismisses the dialog created just below, so it appears only briefly.
      if (!AppUtil.isConnected(ctx)) {
        AppUtil.notConnectedToast(ctx);
        this.cancel(true);
      }
      mProgressDialog = new ProgressDialog(ctx);
      mProgressDialog.setTitle("Please Wait");
      mProgressDialog.setMessage("Loading..");
      mProgressDialog.setCancelable(false);
      mProgressDialog.show();
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      mTask = null;
      mProgressDialog.dismiss();
    }

    @Override
    protected Object doInBackground(Void... params) {
      try {
        // Result is kept in a field so onPostExecute reads it; an IOException is returned like the
        // other exceptions.
        surveyDetails = AppUtil.sPxAPI.getSurveyDetails(ctx.getApplicationContext(), contextCodeLocal);
      } catch (IOException e) {
        e.printStackTrace();
        return e;
      } catch (PxException e) {
        e.printStackTrace();
        return e;
      } catch (Exception e) {
        e.printStackTrace();
        return e;
      }

      return surveyDetails;
    }

    @Override
    protected void onPostExecute(Object result) {
      super.onPostExecute(result);
      mTask = null;
      mProgressDialog.dismiss();

      // PxException is tested before the general Exception case. An API failure therefore opens
      // the error screen with a fixed title, while any other failure only shows its message in a
      // toast.
      if (result instanceof PxException) {
        Intent intentToSurveyerrorScreen = new Intent(ctx, SurveyError.class);
        intentToSurveyerrorScreen.putExtra("surveyTitle", "Not Available");
        ctx.startActivity(intentToSurveyerrorScreen);
      } else if (result instanceof Exception) {
        Toast.makeText(ctx, ((Exception) result).getMessage(), Toast.LENGTH_SHORT).show();
      } else if (surveyDetails != null) {
        //DateValidation
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // With an expiration time, the survey opens only if the expiration is strictly after now
        // and the start is at or before now. Every other case opens the error screen with the
        // survey title.
        if (surveyDetails.getExpirationDateTime() != null) {
          try {
            // The zone-less pattern reads only the date and time from getDate's output and ignores
            // the trailing offset. Because getDate has already shifted the text to the device
            // zone, the parsed Date is the same instant.
            Date tempExpirationDate = format.parse(getDate(surveyDetails.getExpirationDateTime()));
            Date tempStartDate = format.parse(getDate(surveyDetails.getStartDateTime()));
            String expirationDate = format.format(tempExpirationDate);
            String startDate = format.format(tempStartDate);
            Date currentDate = new Date();
            // Now is formatted and parsed back, which drops milliseconds, so all comparisons run
            // at whole-second precision. At 12:00:00.750, now becomes 12:00:00, and a start of
            // 12:00:00 counts as started through the equals test.
            String datetime = format.format(currentDate);

            if (format.parse(expirationDate).after(format.parse(datetime))) {
              if ((format.parse(startDate).before(format.parse(datetime)) || format.parse(startDate).equals(format.parse(datetime)))) {
                Intent intentToSurveyScreen = new Intent(ctx, SurveyHome.class);
                intentToSurveyScreen.putExtra("surveyDetails", surveyDetails);
                intentToSurveyScreen.putExtra("surveyMessage", currentMessage);
                intentToSurveyScreen.putExtra("fromAccount", false);
                ctx.startActivity(intentToSurveyScreen);
              } else {
                Intent intentToSurveyerrorScreen = new Intent(ctx, SurveyError.class);
                intentToSurveyerrorScreen.putExtra("surveyTitle", surveyDetails.getTitle());
                ctx.startActivity(intentToSurveyerrorScreen);
              }
            } else {
              Intent intentToSurveyerrorScreen = new Intent(ctx, SurveyError.class);
              intentToSurveyerrorScreen.putExtra("surveyTitle", surveyDetails.getTitle());
              ctx.startActivity(intentToSurveyerrorScreen);
            }

          } catch (ParseException e) {
            // A parse failure or a missing time ends here with only a stack trace, and no screen
            // is opened.
            e.printStackTrace();
          } catch (NullPointerException e) {
            e.printStackTrace();
          }

        } else {
          // A null start date throws inside getDate, which is caught here.
          try {
            // No expiration date, only the start date is checked
            Date tempStartDate = format.parse(getDate(surveyDetails.getStartDateTime()));
            String startDate = format.format(tempStartDate);
            Date currentDate = new Date();
            String datetime = format.format(currentDate);

            // Without an expiration time, the only check is that the start is at or before now, at
            // the same whole-second precision.
            if (format.parse(startDate).before(format.parse(datetime)) || format.parse(startDate).equals(format.parse(datetime))) {
              Intent intentToSurveyScreen = new Intent(ctx, SurveyHome.class);
              intentToSurveyScreen.putExtra("surveyDetails", surveyDetails);
              intentToSurveyScreen.putExtra("surveyMessage", currentMessage);
              intentToSurveyScreen.putExtra("fromAccount", false);
              ctx.startActivity(intentToSurveyScreen);
            } else {
              Intent intentToSurveyerrorScreen = new Intent(
                      ctx, SurveyError.class);
              intentToSurveyerrorScreen.putExtra(
                      "surveyTitle", surveyDetails.getTitle());
              ctx.startActivity(intentToSurveyerrorScreen);
            }
          } catch (ParseException e) {
            e.printStackTrace();
          } catch (NullPointerException e) {
            e.printStackTrace();
          }
        }
      }

    }
  }

}
