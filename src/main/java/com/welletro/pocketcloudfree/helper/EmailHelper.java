package com.welletro.pocketcloudfree.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.widget.Toast;

import com.welletro.pocketcloudfree.R;

public class EmailHelper
{
  /**
   * Launches a send chooser with an HTML body built from the given format.
   * 
   * @param context
   * @param subject
   * @param bodyFormat format receiving the file name and the download URL
   */
  public static void launchChooser(Context context, String subject, String bodyFormat, String fileName, String downloadUrl)
  {
    // The file name fills the first %s and the download URL the second. A format that does not fit
    // these arguments throws here, before any intent is sent.
    String emailBody = String.format(bodyFormat, fileName, downloadUrl);

    Intent eintent = new Intent(Intent.ACTION_SEND);
    eintent.setType("text/html");
    eintent.putExtra(Intent.EXTRA_SUBJECT, subject);
    // The HTML body is converted to styled text, so receiving apps get formatting rather than raw
    // tags.
    eintent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailBody));

    try
    {
      context.startActivity(eintent);
    }
    catch (ActivityNotFoundException e)
    {
      LogWrapper.e("No email on this device?", e);
      // When no app can handle the send, the user sees a toast instead of the call throwing.
      Toast.makeText(context, R.string.no_app_found, Toast.LENGTH_LONG).show();
    }
    catch(NullPointerException e)
    {
      LogWrapper.e("Context was null.", e);
    }
  }
}
