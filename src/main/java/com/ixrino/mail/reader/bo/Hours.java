/*
 * Keeps a list of hours of the day and answers by exact match whether an hour is one of them, so
 * after adding 22 and 23, hour 23 matches and 0 does not.
 */
package com.ixrino.mail.reader.bo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Hours implements Serializable {

	private static final long serialVersionUID = -7657008827677465885L;

	/**
	 * As a non-static inner class, each Hour keeps a reference to its enclosing Hours, so
	 * serializing an Hour also serializes that Hours.
	 */
	public class Hour implements Serializable {

		private static final long serialVersionUID = 3873157835461713903L;

		int hourOfDay;

		public Hour(int hourOfDay) {
			this.hourOfDay = hourOfDay;
		}

		public int getHourOfDay() {
			return hourOfDay;
		}

		public void setHourOfDay(int hourOfDay) {
			this.hourOfDay = hourOfDay;
		}
	}

	private List<Hour> hours = new ArrayList<Hour>();

	public void addHour(int hourOfDay) {
		if (hours == null) {
			hours = new ArrayList<Hour>();
		}
		hours.add(new Hour(hourOfDay));
	}

	public boolean isWithinIntervals(int hourOfDay) {
		// Throws NullPointerException if setHours stored null, since only addHour recreates the
		// list.
		for (Hour hour : hours) {
			if (hourOfDay == hour.hourOfDay) {
				return true;
			}
		}
		return false;
	}

	public List<Hour> getHours() {
		return hours;
	}

	public void setHours(List<Hour> hours) {
		this.hours = hours;
	}

}
