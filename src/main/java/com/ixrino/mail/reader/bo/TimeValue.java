package com.ixrino.mail.reader.bo;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable point in time, kept as milliseconds since the epoch.
 */
public class TimeValue implements Serializable {

	private static final long serialVersionUID = 2718436504528351092L;

	private long time;

	public TimeValue(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public Date getDate() {
		return new Date(time);
	}
}
