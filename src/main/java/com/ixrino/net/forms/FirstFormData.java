/*
 * Builds one Google Forms response that describes the device: its maker, its model with core
 * count, its OS release and SDK level, its Android ID, its SIM country and operator, and its
 * default language. setContext must come before getFormData, because the stored context supplies
 * the telephony service and the content resolver. The FormField objects are static and are
 * refilled on each call, so lists from different calls share the same objects.
 */
package com.ixrino.net.forms;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixrino.mail.reader.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FirstFormData implements IFormData {

  /**
   * Returned by getFormUrl as the form's response endpoint.
   */
  private static final String form_url =
      "https://docs.google.com/forms/d/FORM_ID_PLACEHOLDER/formResponse";

  /**
   * Each field pairs a form entry name with a value, which stays empty until getFormData fills it.
   */
  private static final FormField ff_brand = new FormField("entry_757211094", "");
  private static final FormField ff_model = new FormField("entry_683731527", "");
  private static final FormField ff_version = new FormField("entry_1867285327", "");
  private static final FormField ff_id = new FormField("entry_1964360089", "");
  private static final FormField ff_country = new FormField("entry_2091553077", "");
  private static final FormField ff_defLocale = new FormField("entry_24870599", "");

  /**
   * Static, so a context set through any instance is seen by all of them.
   */
  private static Context context = null;

  public FirstFormData() {
    super();
  }

  @Override
  public void setContext(final Context c) {
    context = c;
  }

  @Override
  public String getFormUrl() {
    return form_url;
  }

  @Override
  public List<FormField> getFormData() {
    List<FormField> fields = new ArrayList<FormField>();
    TelephonyManager androidTelephonyManager = (TelephonyManager) context.getSystemService(
        Context.TELEPHONY_SERVICE);
    ff_brand.setStatData(Build.MANUFACTURER);
    fields.add(ff_brand);
    // For example, model "Pixel" with getNumCores returning 8 gives "Pixel (C 8)".
    ff_model.setStatData(new StringBuilder(String.valueOf(Build.MODEL)).append(" (C ")
        .append(Utils.getNumCores()).append(")").toString());
    fields.add(ff_model);
    // For example, release "13" at SDK level 33 gives "13, 33".
    ff_version.setStatData(new StringBuilder(String.valueOf(Build.VERSION.RELEASE)).append(", ")
        .append(Build.VERSION.SDK_INT).toString());
    fields.add(ff_version);
    ff_id.setStatData(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    fields.add(ff_id);
    // String.valueOf turns a null ISO code into the text "null". A normal result looks like "us
    // (OperatorName)".
    ff_country.setStatData(new StringBuilder(String.valueOf(androidTelephonyManager.getSimCountryIso()))
        .append(" (").append(androidTelephonyManager.getSimOperatorName()).append(")").toString());
    fields.add(ff_country);
    // Only the language code, such as "en", with no country part.
    ff_defLocale.setStatData(Locale.getDefault().getLanguage());
    fields.add(ff_defLocale);
    return fields;
  }

}
