/*
 * Holds an ordered list of original-to-replacement string pairs, created lazily by the first
 * addCouple. hasReplacements treats a null or empty list as having none, while getReplaceStrings
 * can return null. Pairs are appended in call order, and duplicates are kept.
 */
package com.ixrino.mail.reader.bo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ReplaceStrings implements Serializable {

	private static final long serialVersionUID = -4194129817806692527L;

	/**
	 * Being a non-static inner class, each StringCouple refers to its enclosing ReplaceStrings, so
	 * serializing a couple serializes that whole object too.
	 */
	public class StringCouple implements Serializable {

		private static final long serialVersionUID = 8592426682958599088L;

		private String original;

		private String replacement;

		public StringCouple(String original, String replacement) {
			this.original = original;
			this.replacement = replacement;
		}

		public String getOriginal() {
			return original;
		}

		public void setOriginal(String original) {
			this.original = original;
		}

		public String getReplacement() {
			return replacement;
		}

		public void setReplacement(String replacement) {
			this.replacement = replacement;
		}
	}

	private List<StringCouple> replaceStrings;

	public void addCouple(String original, String replacement) {
		if (replaceStrings == null) {
			replaceStrings = new ArrayList<StringCouple>();
		}
		StringCouple couple = new StringCouple(original, replacement);
		replaceStrings.add(couple);
	}

	public boolean hasReplacements() {
		return replaceStrings != null && !replaceStrings.isEmpty();
	}

	public List<StringCouple> getReplaceStrings() {
		return replaceStrings;
	}

	public void setReplaceStrings(List<StringCouple> replaceStrings) {
		this.replaceStrings = replaceStrings;
	}

}
