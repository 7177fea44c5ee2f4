package com.veltavo.android.util;

/**
 * One shared instance. It starts with no blocked words, so nothing is masked until setBlockedWords
 * is called.
 */
public class ProfanityFilter {

	private String[] blockedWords;
	private static ProfanityFilter instance;

	private ProfanityFilter() {
		blockedWords = new String[0];
	}

	public static ProfanityFilter getInstance() {
		if (instance == null) {
			instance = new ProfanityFilter();
		}

		return instance;
	}

	/**
	 * @return The first blocked word found in the string, or null if none was
	 *         found.
	 */
	public String findBlockedWord(String str) {
		// Matches substrings, so a blocked word inside a longer word is found. The slice keeps the
		// caller's casing, using an index taken from a case-insensitive match on the string itself.
		for (int i = 0; i < blockedWords.length; ++i) {
			// A one-letter word masks to itself, so it is skipped.
			if (blockedWords[i].length() < 2)
				continue;
			for (int j = 0; j + blockedWords[i].length() <= str.length(); ++j) {
				if (str.regionMatches(true, j, blockedWords[i], 0, blockedWords[i].length()))
				{
					return str.substring(j, j+blockedWords[i].length());
				}
			}
		}
		return null;
	}

	/**
	 * Replaces every letter after the first in each blocked word with
	 * asterisks. For example "damn" becomes "d***".
	 * 
	 * @return The string with blocked words masked.
	 */
	public String maskProfanity(String str) {
		// Consecutive separators produce empty parts. Each part is used as a regex by
		// replaceFirst.
		final String[] words = str.split("\\W");

		for (int i = 0; i < words.length; ++i) {
			// replace within the whole string so the separators dropped by
			// the split stay in place
			str = str.replaceFirst(words[i], maskWord(words[i]));
		}
		return str;
	}

	/**
	 * An exact blocked word keeps only its first letter. Then every blocked substring is masked in
	 * turn, until findBlockedWord finds none.
	 */
	public String maskWord(String word) {
		String newName = word;
		// don't allow anything on the blocked name list
		if (newName.length() > 0 && isBlockedWord(newName)) {
			newName = "" + newName.charAt(0);
			for (int i = 1; i < word.length(); ++i) {
				newName += "*";
			}
		}
		if (newName.length() > 0) {
			String blocked = findBlockedWord(newName);
			while (blocked != null) {
				String mask = "" + blocked.charAt(0);
				for (int i=1; i<blocked.length(); i++)
					mask += "*";
				newName = newName.replace(blocked, mask);
				blocked = findBlockedWord(newName);
			}
		}
		return newName;
	}

	public boolean isBlockedWord(String str) {

		final String lowerCase = str.toLowerCase();
		for (int i = 0; i < blockedWords.length; ++i) {
			if (lowerCase.equals(blockedWords[i])) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @param blockedWords
	 *            All blocked words must be lower case to ensure proper
	 *            filtration.
	 */
	public void setBlockedWords(String[] blockedWords) {
		// The array is kept as given and is not lower-cased here.
		this.blockedWords = blockedWords;
	}

}
