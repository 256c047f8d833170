/*
 * Static helpers for a mail reader app. They format dates, clock times and durations as text using
 * the app's unit strings, and look up a contact's name, ID or rounded-corner photo by phone
 * number. They also drive a rating prompt and open store or web pages through view intents, show
 * simple dialogs, check connectivity and count CPU cores. The rating helpers share one stored
 * start counter. addAppStart advances it, isNeedToAskRating compares it with the configured
 * threshold, and showRateSuggestion moves it past the threshold. The static locale map is filled
 * once when the class loads.
 */
package com.ixrino.mail.reader.util;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

import com.ixrino.mail.reader.R;
import com.ixrino.mail.reader.activity.Settings;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class Utils {
	
	private static final String LOG_TAG = Utils.class.getName();
	/**
	 * Corner radius, in pixels, used for both axes when rounding contact thumbnails.
	 */
	private static final float ROUND_PIXELS = 15;
	/**
	 * Maps each ISO 639-2 three-letter language code to a Locale built from its two-letter code,
	 * for example "deu" to the Locale for "de".
	 */
	public static Map<String, Locale> localeMap;
	private static final long SECOND_MILIS = 1000; 
	private static final long MINUTE_MILIS = 60 * SECOND_MILIS;
	private static final long HOUR_MILIS = 60 * MINUTE_MILIS;
	private static final long DAY_MILIS = 24 * HOUR_MILIS;
	/**
	 * Codes matched exactly and case-sensitively by isLanguageSupported; two- and three-letter
	 * forms of the same language are listed separately.
	 */
	private static final String[] SUPPORTED_LANGS = new String[]{
		"en", 
		"eng", 
		"sk",
		"slk",
		"slo",
		"de", 
		"deu",
		"ger", 
		"cz",
		"cze",
		"ces",
		"cs",
		"ru",
		"rus",
		"sp",
		"es",
		"spa",
		"it",
		"ita",
		"fr",
		"fre", 
		"fra",
		"jp",
		"ja",
		"jpn",
		"pl",
		"pol",
		"bg",
		"bul",
		"hu",
		"hun",
		"swe", 
		"sv",
		"da",
		"dan",
		"fi",
		"fin",
		"nl", 
		"dut",
		"nld"
	};
	
	
	static {
		String[] languages = Locale.getISOLanguages();
	    // save all languages to locale map keyed by ISO3 code
	    localeMap = new HashMap<String, Locale>(languages.length);
	    for (String language : languages)
	    {
	        Locale locale = new Locale(language);
	        // A later language with the same three-letter code replaces the earlier entry.
	        localeMap.put(locale.getISO3Language(), locale);	        
	    }
	}
	
	public static CharSequence getDateText(Long timeMilis, Context context){
		
		return  getDateText(timeMilis, context, Locale.getDefault());
		
	}
	
	public static CharSequence getDateText(Long timeMilis, Context context, Locale locale){
		return getDateText(timeMilis, context, locale, false);
		
	}
	

	public static CharSequence getDateText(Long timeMilis, Context context, boolean shortMonth){
		
		return  getDateText(timeMilis, context, Locale.getDefault(), shortMonth);
		
	}
	
	/**
	 * Gives the day of month followed by the month name in the given locale, for example "5
	 * March", or "5 Mar" when shortMonth is true; a null locale falls back to the default one, and
	 * the default time zone is always used.
	 */
	public static CharSequence getDateText(Long timeMilis, Context context, Locale locale, boolean shortMonth){
		
		Calendar c = Calendar.getInstance(TimeZone.getDefault(), locale != null? locale: Locale.getDefault());
		c.setTimeInMillis(timeMilis);
		return new StringBuilder().append(c.get(Calendar.DAY_OF_MONTH))
					.append(" ")
					.append(c.getDisplayName(
							Calendar.MONTH,
							shortMonth? Calendar.SHORT: Calendar.LONG,
							locale == null? Locale.getDefault(): locale
							)
							).toString();
		
	}
	
	/**
	 * Check if language code is supported
	 * 
	 * @param code
	 * @return check if language code is supported
	 */
	public static boolean isLanguageSupported(String code){
		// Linear scan with equals, so "EN" or "en-US" are not matched.
		for(int i = 0; i<SUPPORTED_LANGS.length; i++){
			if(code.equals(SUPPORTED_LANGS[i]))
				return true;
		}
		return false;
	}
	
	/**
	 * Formats as 24-hour H:MM in the default time zone, with the hour unpadded and the minute
	 * padded, so 09:05 gives "9:05"; a null time gives an empty string.
	 */
	public static CharSequence getTimeText(Long timeMilis, Context context) {
		String time = "";
		if(timeMilis != null){
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(timeMilis);
			time = new StringBuilder().append(c.get(Calendar.HOUR_OF_DAY)).
					append(":").
					append(c.get(Calendar.MINUTE) < 10? "0": "").
					append(c.get(Calendar.MINUTE)).toString();		
		}
		
		return time;
	}
	
	/**
	 * Get contact display name by phone number
	 * 
	 * @param number
	 * @param context
	 * @return
	 */
	public static String getContactDisplayNameByNumber(String number, Context context) {
		// The number is URI-encoded so characters such as '+' or '#' survive as one path segment
		// of the phone lookup URI.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String name = "";

		ContentResolver contentResolver = context.getContentResolver();
		Cursor contactLookup = contentResolver.query(uri, new String[] {
				BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);

		try {
			// Only the first matching row is read; with no match the empty-string default is
			// returned instead of null.
			if (contactLookup != null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				name = contactLookup.getString(contactLookup.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
			}
		} finally {
			// The cursor is closed in finally so it is released even if reading the column throws.
			if (contactLookup != null) {
				contactLookup.close();
			}
		}

		return name;
	}
	
	
	/**
	 * Uses the short hour label and returns an empty string rather than the not-available text
	 * when nothing would be shown.
	 */
	public static CharSequence getSimpleDurationText(Long milis, Context c){
		return getDurationText(milis, false, c , true);
	}
	
	public static String getDurationDays(long milis, Context ctx) {
		String s = null;
		if(milis != 0){
			// Rounds to the nearest whole day: 36 hours (129600000 ms) gives 2. Returns null for
			// exactly zero, and a negative duration yields a negative count.
			int daysCount = (int) Math.round((double) milis / DAY_MILIS);
			s = new StringBuilder(String.valueOf(daysCount)).append(" ")
					.append(ctx.getString(R.string.text_valuename_days)).toString();
		}
		return s;
	}
	
	/**
	 * Splits the value into whole hours, then minutes and seconds of the remainder; for 3725000 ms
	 * this gives 1 hour, 2 minutes and 5 seconds. Days are not split out, so 25 hours stays "25"
	 * hours. Zero parts are omitted, and sub-second remainders are dropped, so any value under
	 * 1000 ms produces no parts.
	 */
	public static CharSequence getDurationText(Long milis, boolean textIfUnavailable, Context context, boolean shortHour){
		StringBuffer durText = new StringBuffer();
		if(milis != null){
			long hours = milis/HOUR_MILIS;
			long minutes = milis%HOUR_MILIS/MINUTE_MILIS;
			long seconds = milis%HOUR_MILIS%MINUTE_MILIS/SECOND_MILIS;
			
			// Singular label only for exactly one hour and the plural long label above one;
			// shortHour uses the short label for every count.
			durText.append(hours != 0? 
						new StringBuilder(String.valueOf(hours)).append(" ")
							.append(shortHour? 
									context.getString(R.string.text_valuename_hour_short): 
										(hours > 1? context.getString(R.string.text_valuename_hours):
											context.getString(R.string.text_valuename_hour)))
							.append(" ").toString(): "");
			durText.append(minutes != 0? 
						new StringBuilder(String.valueOf(minutes)).append(" ")
							.append(minutes > 1? context.getString(R.string.text_valuename_minutes_short): 
								context.getString(R.string.text_valuename_minute_short))
							.append(" ").toString(): "");
			durText.append(seconds != 0? 
						new StringBuilder(String.valueOf(seconds)).append(" ")
							.append(context.getString(R.string.text_valuename_seconds_short)).toString(): "");
		}
		// If no part was written (null or under a second), the not-available string is returned
		// only when textIfUnavailable is set, otherwise an empty string.
		return durText.length() > 0? durText.toString(): (textIfUnavailable? context.getString(R.string.text_value_not_available): "");
	}
	
	/**
	 * Tries the store app's market URI first and falls back to the store web page when no activity
	 * handles that scheme.
	 */
	public static void goToRating(Context ctx){
		String packageName = ctx.getPackageName();
		try{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			// NEW_TASK is needed because ctx may be a non-Activity context, which cannot start an
			// activity without it.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		}catch(android.content.ActivityNotFoundException anfe){
			Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(getMarketWebLinkString(ctx)));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		}
	}
	
	/**
	 * Same market-then-web fallback as goToRating, but for the package name held in the
	 * shakerecords_package_name string resource instead of this app's own package.
	 */
	public static void goToShakeRecords(Context ctx){
		String packageName = ctx.getString(R.string.shakerecords_package_name);
		try{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		}catch(android.content.ActivityNotFoundException anfe){
			Intent i = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		}
	}
	
	/**
	 * If no activity can open the URL, the exception is swallowed and nothing happens.
	 */
	public static void goToWebLink(Context ctx, String url){
		try{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			ctx.startActivity(i);
		}catch(android.content.ActivityNotFoundException anfe){
			
		}
	}
	
	public static String getMarketWebLinkString(Context ctx){
		String packageName = ctx.getPackageName();
		return "http://play.google.com/store/apps/details?id=" + packageName;
	}
	
	/**
	 * Asks only while rating was never accepted and only when the counter equals the threshold
	 * exactly. Because addAppStart resets it past the threshold, with a threshold of 3 the counter
	 * runs 1, 2, 3, 0, 1, 2, 3 and the prompt comes on the 3rd and 7th starts.
	 */
	public static boolean isNeedToAskRating(Context ctx){
		boolean needed = false;
		// decide if we should ask for rating
		if(!Settings.getBooleanPref(R.string.RATING_ACCEPTED, false, ctx)){
			int recurrAppStarts = Settings.getIntPref(R.string.APP_START_RECURR_RATING, 0, ctx);
			int appStartsForRating = ctx.getResources().getInteger(R.integer.app_starts_count_for_rating);
			if(recurrAppStarts == appStartsForRating){
				needed = true;
			}			
		}
		return needed;
	}
	
	/**
	 * Returns the total start count, which is stored separately and never reset here.
	 */
	public static int addAppStart(Context ctx){
		int startCount = Settings.getIntPref(R.string.APP_START_COUNT, 0, ctx);  
		int ratingStartCount = Settings.getIntPref(R.string.APP_START_RECURR_RATING, 0, ctx);
		++startCount;
		++ratingStartCount;
		Settings.setIntPref(R.string.APP_START_COUNT, startCount, ctx);
		// Once the incremented counter exceeds the threshold it is stored as 0 rather than
		// threshold+1, so the next cycle starts over.
		if(ratingStartCount > ctx.getResources().getInteger(R.integer.app_starts_count_for_rating))
			Settings.setIntPref(R.string.APP_START_RECURR_RATING, 0, ctx); // restart counting
		else
			Settings.setIntPref(R.string.APP_START_RECURR_RATING, ratingStartCount, ctx);
		
		return startCount;
	}
	
	/**
	 * The rate button opens the store and records acceptance, which stops isNeedToAskRating from
	 * returning true again; "later" just dismisses.
	 */
	public static void showRateSuggestion(final Context ctx){
		DialogInterface.OnClickListener rateListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Utils.goToRating(ctx);
				Settings.setBooleanPref(R.string.RATING_ACCEPTED, true, ctx);				
			}
		};
					
		Utils.showSimpleAlertDialog(ctx, ctx.getString(R.string.text_rate), 
				ctx.getString(R.string.button_rate), ctx.getString(R.string.text_rate_title),
				rateListener, ctx.getString(R.string.button_later));
		
		// Pushing the counter one past the threshold makes isNeedToAskRating false for the rest of
		// this session, and the next addAppStart then resets it to 0.
		int ratingAppStartCount = Settings.getIntPref(R.string.APP_START_RECURR_RATING, 0, ctx);
		Settings.setIntPref(R.string.APP_START_RECURR_RATING, ++ratingAppStartCount, ctx);

	}
	
	public static void showSimpleAlertDialog(Context context, int messageId, int positiveButtonTextId) {
		showSimpleAlertDialog(context, context.getString(messageId), context.getString(positiveButtonTextId));
	}

	public static void showSimpleAlertDialog(Context context, String message, String positiveButtonText) {
		showSimpleAlertDialog(context, message, positiveButtonText, null);
	}
	
	public static void showSimpleAlertDialog(Context context, String message, String positiveButtonText, String title) {
		showSimpleAlertDialog(context, message, positiveButtonText, title, null, null);
	}
	
	/**
	 * Uses the dark Holo theme. A null positive listener lets the button just dismiss. The
	 * negative button is added only when its text is non-null and has no listener, and the title
	 * is set only when non-null.
	 */
	public static void showSimpleAlertDialog(Context context, String message, String positiveButtonText, String title,
			DialogInterface.OnClickListener posButtonListener,String negativeButtonText) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK).setMessage(message);
		if(posButtonListener != null)
			builder.setPositiveButton(positiveButtonText, posButtonListener);
		else
			builder.setPositiveButton(positiveButtonText, null);
		if(negativeButtonText != null){
			builder.setNegativeButton(negativeButtonText, null);
		}
		if(title != null)
			builder.setTitle(title);
		builder.show();
	}
	
	/**
	 * Returns null when the contact has no photo or no matching contact; otherwise the decoded
	 * photo is passed through corner rounding.
	 */
	public static Bitmap getContactThumbnail(String contactNumber, Context context) {
		InputStream is = getContactPhoto(contactNumber, context);
		return is != null? getRoundedCornerBitmap(BitmapFactory.decodeStream(is) ): null;
	}
	
	
	/**
	 * Draws an opaque rounded-rectangle mask on a transparent canvas of the same size. The SRC_IN
	 * mode then keeps source pixels only where the mask is, so the corners come out transparent.
	 * The gray colour matters only for its full alpha.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
	    Bitmap output = Bitmap.createBitmap(w,
	    		h, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, w, h);
	    final RectF rectF = new RectF(rect);

	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    paint.setColor(0xff424242);
	    canvas.drawRoundRect(rectF, ROUND_PIXELS, ROUND_PIXELS, paint);

	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return output;
	  }
	

	/**
	 * An empty ID from getContactIDByNumber means no match and yields null; otherwise the ID
	 * string is parsed into the contact URI.
	 */
	public static InputStream getContactPhoto(String contactNumber, Context context) {
		String contactId = getContactIDByNumber(contactNumber, context);
		return (contactId != null && !contactId.isEmpty())? ContactsContract.Contacts.openContactPhotoInputStream(
				context.getContentResolver(), 
				ContentUris.withAppendedId(
						ContactsContract.Contacts.CONTENT_URI, 
						Long.valueOf(contactId))
				): null; 
	}
	
	/**
	 * Get contact ID by phone number 
	 * 
	 * @param number
	 * @param context
	 * @return
	 */
	public static String getContactIDByNumber(String number, Context context) {
		// Same first-row phone lookup as getContactDisplayNameByNumber but returns the _ID column,
		// or an empty string when nothing matches.
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(number));
		String contactId = "";

		ContentResolver contentResolver = context.getContentResolver();
		Cursor contactLookup = contentResolver.query(uri, new String[] {
				BaseColumns._ID, ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);

		try {
			if (contactLookup != null && contactLookup.getCount() > 0) {
				contactLookup.moveToNext();
				contactId = contactLookup.getString(contactLookup.getColumnIndex(BaseColumns._ID));
			}
		} finally {
			if (contactLookup != null) {
				contactLookup.close();
			}
		}

		return contactId;
	}
	
	/**
	 * True if any network whose type name is WIFI or MOBILE, compared case-insensitively, reports
	 * connected; other network types are not counted.
	 */
	public static boolean isInternetConnection(Context ctx){
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] netInfo = cm.getAllNetworkInfo();
		boolean haveConnectedWifi = false;
		boolean haveConnectedMobile = false;

		for (NetworkInfo ni : netInfo) {
		    if (ni.getTypeName().equalsIgnoreCase("WIFI"))
		        if (ni.isConnected())
		            haveConnectedWifi = true;
		    if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
		        if (ni.isConnected())
		            haveConnectedMobile = true;
		}
		return haveConnectedWifi || haveConnectedMobile;
	}
	
	public static int getNumCores() {
	    // Local class to list only CPU devices in the directory listing
	    class CpuFilter implements FileFilter {
	        @Override
	        public boolean accept(File pathname) {
	            // Check if filename is "cpu", followed by a number
	            if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
	                return true;
	            }
	            return false;
	        }      
	    }

	    // If the listing fails, listFiles returns null and the exception from reading its length
	    // is caught, so the method falls back to 1.
	    try {
	        // Get directory containing CPU info
	        File dir = new File("/sys/devices/system/cpu/");
	        // Filter to only list the devices we care about
	        File[] files = dir.listFiles(new CpuFilter());
	        // Return the number of cores (virtual CPU devices)
	        return files.length;
	    } catch(Exception e) {
	        // Default to return 1 core
	        return 1;
	    }
	}
}
