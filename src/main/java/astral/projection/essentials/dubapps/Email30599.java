/*
 * Reads an email address, subject and body from resources through the application context and
 * hands them to EmailUtils.sendEmail. It then records an analytics event and an Email view.
 */
package astral.projection.essentials.dubapps;

import android.content.Context;
import android.content.res.Resources;

public class Email30599 {

public void runIntent(Context context) {
	Resources res = context.getApplicationContext().getResources();
	String emailAddress = res.getString(R.string.Email30599_address);
	String emailSubject = res.getString(R.string.Email30599_subject);
	String emailText = res.getString(R.string.Email30599_text);
	
	EmailUtils.sendEmail(context, emailAddress, emailSubject, emailText);
	
	Analytics.trackEvent("Email", emailAddress, emailSubject);
	Analytics.trackView("Email");
}

}
