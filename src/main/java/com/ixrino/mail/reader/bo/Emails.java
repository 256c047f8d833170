/*
 * Wraps a MailEntry list that stays null until the first addMail; isEmpty and removeMail treat
 * null as empty, but getMails can return null.
 */
package com.ixrino.mail.reader.bo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Emails implements Serializable {

	private static final long serialVersionUID = -7765746743868328070L;

	private List<MailEntry> mails;
	
	public Emails() {
	}

	/**
	 * Stores the caller's list itself, so later changes through either reference are shared.
	 */
	public Emails(List<MailEntry> mails) {
		this.mails = mails;
	}
	
	public void addMail(MailEntry mail) {
		if (mails == null) {
			mails = new ArrayList<MailEntry>();
		}
		mails.add(mail);
	}
	
	public boolean removeMail(MailEntry mail) {
		if (mails == null || mails.isEmpty()) {
			return false;
		}
		// MailEntry does not override equals, so only the same instance is removed.
		return mails.remove(mail);
	}
	

	public boolean isEmpty() {
		return mails == null || mails.isEmpty();
	}
	public List<MailEntry> getMails() {
		return mails;
	}

	public void setMails(List<MailEntry> mails) {
		this.mails = mails;
	}
}
