/*
 * Decides whether to show the offline map offer. A user is eligible only when not premium, the app
 * is marked paid, and LangHelper reports neither the system language nor an empty string as a
 * default language. The alert is shown only to eligible users, once a stored counter reaches 5 or
 * a file named alert_ plus the app id exists in the helper's folder.
 */
package com.beldario.appid413.billing;

import android.content.Context;

import com.beldario.appid413.helper.Helper;
import com.beldario.appid413.helper.LangHelper;
import com.beldario.appid413.helper.MyPreferencesManager;
import com.beldario.appid413.helper.Prefs;
import com.beldario.appid413.helper.Settings;

import java.io.File;
import java.util.Locale;

public class OfflineMapAccess {
	
	/**
	 * Checks run in order and the first failing one returns false; true only when all four pass.
	 */
	public boolean isEligibleForOffer(LangHelper langHelper) {
		String sysLang = Locale.getDefault().getLanguage();
		if(Prefs.isPremium()) {
			return false;
		}
		else if(langHelper.isLangDefLang(sysLang)) {
			return false;
		}
		else if(!Prefs.isAppPaid()) {
			return false;
		}
		else if(langHelper.isLangDefLang("")) {
			return false;
		}
		return true;
	}
	
	public boolean shouldShowOfflineMapAlert(Context context, MyPreferencesManager preferencesManager, LangHelper langHelper) {
		// The file check runs before eligibility, so it happens even for users who then get false.
		boolean hasAlertFile = this.hasAlertFile(context);
		boolean isEligibleForOffer = this.isEligibleForOffer(langHelper);
		if(isEligibleForOffer) {
			int counter = preferencesManager.loadIntPreferences("offline_map_show_calculate_counter");
			// Example: counter 4 with no alert file returns false; counter 5 returns true with or
			// without the file.
			if((counter >= 5) || hasAlertFile) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public boolean hasAlertFile(Context context) {
		Settings settings = new Settings();
		String appId = settings.getAppId(context);
		// An empty app id returns false without building a file path.
		if (appId.isEmpty()) {
			return false;
		} else {
			Helper helper = new Helper(context);
			String alertFileName = helper.getMobotexFolder() + "alert_"
					+ appId;
			File file = new File(alertFileName);
			return file.exists();
		}
	}
}
