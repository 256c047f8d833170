/*
 * Keys here carry the full package prefix, unlike the short ones in Actions.Extras, which share
 * this simple name.
 */
package com.ixrino.mail.reader.bo;

/**
 * Intent extra keys.
 */
public class Extras {
	public static final String MESSAGE_TEXT = "com.ixrino.mail.reader.EXTRA_MESSAGE_TEXT";
	public static final String TTS_ENGINE_INIT_RESULT = "com.ixrino.mail.reader.EXTRA_TTS_RESULT";
	public static final String TTS_LANGUAGE_CODE = "com.ixrino.mail.reader.EXTRA_TTS_LANGUAGE_CODE";
}
