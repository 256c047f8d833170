/*
 * A form source: set the context first, then read the URL and the fields.
 */
package com.ixrino.net.forms;

import android.content.Context;

import java.util.List;

public interface IFormData {

  public void setContext(final Context context);

  public String getFormUrl();

  public List<FormField> getFormData();
}
