/*
 * Holds a form entry id together with the string value sent for it. Static helpers fill a value
 * from an integer preference and append an array of fields to a list.
 */
package com.ixrino.net.forms;

import android.content.Context;

import com.ixrino.mail.reader.activity.Settings;

import java.util.List;

public class FormField {

  private String id = "";
  private String statData = "";

  public FormField(final String id, final String statData) {
    this.id = id;
    this.statData = statData;
  }

  public String getId() {
    return id;
  }

  public void setId(final String id) {
    this.id = id;
  }

  public String getStatData() {
    return statData;
  }

  public void setStatData(final String statData) {
    this.statData = statData;
  }

  public static void setStatDataFromPreference(final FormField ff, final String intPrefKey,
      final Context context) {
    // When the preference is missing, the default 0 is stored as "0".
    ff.setStatData(Integer.toString(Settings.getIntPref(intPrefKey, 0, context)));
  }

  public static void addFormFields(final List<FormField> dest, final FormField[] source) {
    // Appends the fields in array order and keeps duplicates.
    for (int i = 0; i < source.length; ++i) {
      dest.add(source[i]);
    }
  }
}
