package com.elviro.common.ui;

import app.logging.LogConfig;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import org.apache.log4j.Logger;

/**
 * This class provides util methods for several
 * kinds of documents.
 */
public final class DocumentFactory {

	private static Logger LOG = LogConfig.getLogger(DocumentFactory.class);

	/**
	 * Private constructor to prevent class from being instantiated.
	 */
	private DocumentFactory() {
	}

	/**
	 * Returns document that can hold only digits.
	 *
	 * @return document that can hold only digits.
	 */
	public static Document createDigitsDocument() {
		// Drops non-digits instead of rejecting the whole insert, so "a1b2" inserts "12".
		// Character.isDigit also accepts non-ASCII digits.
		return new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a)
			throws BadLocationException {
				if (str == null) return;
				// remove all characters from string which are not digits
				char[] source = new char[str.length()];
				char[] target = new char[source.length];
				int targetIndex = 0;
				for (int index = 0; index < source.length; source[index] = str.charAt(index), index++) {
					if (Character.isDigit(str.charAt(index))) {
						target[targetIndex] = str.charAt(index); targetIndex++;
					}
				}
				super.insertString(offs, new String(target, 0, targetIndex), a);
			}
		};
	}	
	
	/**
	 * Returns document that holds a number within the given range.
	 *
	 * @return range document.
	 */
	public static Document createRangeDocument(boolean isWholeNumber, long low, long high) {
		// Limits are checked by RangeDocument; low and high are passed unchanged.
		return new RangeDocument(isWholeNumber, low, high);
	}	
	

	/**
	 * Returns document that can hold only integers (one '-' is allowed
	 * as a first character. 
	 *
	 * @return document that can hold only integers.
	 */
	public static Document createIntegerDocument() {
		return new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a)
			throws BadLocationException {
				if (str == null) return;
				// remove all characters from string which are not digits
				boolean minusCharValid = getText(0, getLength()).indexOf('-') == -1;
				minusCharValid = minusCharValid?(getLength()==0):false;
				char[] source = new char[str.length()];
				char[] target = new char[source.length];
				int targetIndex = 0;
				int index=0;
				if (minusCharValid && str.charAt(index) == '-') {
					source[index] = '-';
					target[targetIndex++] = source[index++];
				}
				for (; index < source.length; source[index] = str.charAt(index), index++) {
					if (Character.isDigit(str.charAt(index))) {
						target[targetIndex] = str.charAt(index); targetIndex++;
					}
				}
				super.insertString(offs, new String(target, 0, targetIndex), a);
			}
		};
	}
	
	/**
	 * Returns document that can hold only certain size of the integer (one '-' is allowed
	 * as a first character. 
	 *
	 * @return document that can hold only integers.
	 */
	public static Document createMaxIntegerDocument(final int maxChars ) {
		return new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a)
			throws BadLocationException {
				if (str == null) return;
				// remove all characters from string which are not digits
				boolean minusCharValid = getText(0, getLength()).indexOf('-') == -1;
				minusCharValid = minusCharValid?(getLength()==0):false;
				char[] source = new char[str.length()];
				char[] target = new char[source.length];
				int targetIndex = 0;
				int index=0;
				if (minusCharValid && str.charAt(index) == '-') {
					source[index] = '-';
					target[targetIndex++] = source[index++];
				}
				for (; index < source.length; source[index] = str.charAt(index), index++) {
					if (Character.isDigit(str.charAt(index))) {
						target[targetIndex] = str.charAt(index); targetIndex++;
					}
				}
				// A kept minus counts toward maxChars. With maxChars 4, length 2 and input "123",
				// only "12" is inserted, followed by a beep.
				if (getLength() + targetIndex <= maxChars ) {
					super.insertString(offs, new String(target, 0, targetIndex), a);
				} else  {
					super.insertString(offs, new String(target, 0, maxChars - getLength()), a);
					Toolkit.getDefaultToolkit().beep();
				}				
			}
		};
	}	

	/**
	 * Returns document that can hold only letters.
	 *
	 * @return document that can hold only letters.
	 */
	public static Document createLettersDocument() {
		// Non-letters are dropped one by one, so "a1b" inserts "ab".
		return new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a)
			throws BadLocationException {
				if( str == null )
					return;
				// remove all characters from string which are not letters
				char[] source = new char[str.length()];
				char[] target = new char[source.length];
				int targetIndex = 0;
				for (int index=0; index < source.length; source[index] = str.charAt(index), index++) {
					if (Character.isLetter((str.charAt(index)))) {
						target[targetIndex] = str.charAt(index); targetIndex++;
					}
				}
				super.insertString(offs, new String(target, 0, targetIndex), a);
			}
		};
	}

	/**
	 * Returns document that can hold only alphanumeric.
	 *
	 * @return document that can hold only alphanumeric.
	 */
	public static Document createAlphanumericDocument() {
		// Letters and digits are kept and everything else is dropped, so "a-1" inserts "a1".
		return new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a)
			throws BadLocationException {
				if (str == null) return;
				// remove all characters from string which are not letters or digits
				char[] source = new char[str.length()];
				char[] target = new char[source.length];
				int targetIndex = 0;
				for (int index=0; index < source.length; source[index] = str.charAt(index), index++) {
					if (Character.isLetterOrDigit((str.charAt(index)))) {
						target[targetIndex] = str.charAt(index); targetIndex++;
					}
				}
				super.insertString(offs, new String(target, 0, targetIndex), a);
			}
		};
	}

	/**
	 * Create document whose content, encoded in the given character set,
	 * does not exceed the given number of bytes.
	 *
	 * @param maxBytes maximum length of string
	 * @param charset character set
	 *
	 * @return document limited by byte length.
	 */
	public static Document createMaxBytesDocumentCharset(final int maxBytes, final String charset) {
		return new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a)
			throws BadLocationException {
				try {
					if (str == null) return;
					byte[] insertBytes = null;
					byte[] oldBytes = null;
					String insertText = getText(0, getLength());
					// An empty or null charset falls back to the platform default encoding.
					if (charset != null && !charset.equals("")) {
						insertBytes = str.getBytes(charset);
						oldBytes = insertText.getBytes(charset);
					} else {
						insertBytes = str.getBytes();
						oldBytes = insertText.getBytes();
					}
					// Limit is counted in encoded bytes of the whole text, not in characters.
					if (oldBytes.length + insertBytes.length > maxBytes) {
						// The first try is capped by the characters left and by the input length.
						// The insertion is then shortened one character at a time from the end
						// until it fits. With UTF-8, maxBytes 5, old "ab" and input "éé", the
						// tries are "éé" (6 bytes, too many) and then "é" (4 bytes), which is
						// inserted.
						int maxLength = maxBytes - getLength();
						maxLength = ((str.length()) < maxLength ? (str.length()) : maxLength);
						String ins = "";
						while (maxLength > 0) {
							ins = str.substring(0, maxLength);
							byte[] newInsertBytes = null;
							if (charset != null && !charset.equals("")) {
								newInsertBytes = ins.getBytes(charset);
							} else {
								newInsertBytes = ins.getBytes();
							}
							if (oldBytes.length + newInsertBytes.length <= maxBytes) {
								break;
							}
							maxLength--;
							ins = "";
						}
						// When nothing fits, an empty string is inserted and the beep still
						// sounds.
						super.insertString(offs, ins, a);
						Toolkit.getDefaultToolkit().beep();
					} else {
						super.insertString(offs, str, a);
					}
				} catch(Exception e) {
					// Any failure, such as an unknown charset name, is logged, and nothing is
					// inserted.
					LOG.error(e,e);
				}
			}
		};
	}	
	
	/**
	 * Create document with max length.
	 *
	 * @param maxLength - max length.
	 * @return Document - document.
	 */
	public static Document createMaxLengthDocument(final int maxLength ) {
			return new PlainDocument() {
				public void insertString(int offs, String str, AttributeSet a)
				throws BadLocationException {
					if( str == null )
						return;
					// Counts characters. An over-long input is cut to the room left, so with
					// maxLength 5, length 3 and input "abcd", "ab" is inserted.
					if (getLength() + ((str==null)?0:str.length()) <= maxLength) {
						super.insertString(offs, str, a);
					} else  {
						super.insertString(offs, str.substring(0, maxLength - getLength()), a);
						Toolkit.getDefaultToolkit().beep();
					}
				}
			};
	}

	/**
	 * Returns document that can hold only certain amount of digits.
	 *
	 * @param maxDigits - amount of digits.
	 * @return document that can hold only digits.
	 */
	public static Document createMaxDigitsDocument(final int maxDigits) {
		return new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a)
			throws BadLocationException {
				if( str == null )
					return;
				// remove all characters from string which are not digits
				char[] source = new char[str.length()];
				char[] target = new char[source.length];
				int targetIndex = 0;
				for (int index=0; index < source.length; source[index] = str.charAt(index), index++) {
					if (Character.isDigit((str.charAt(index)))) {
						target[targetIndex] = str.charAt(index); targetIndex++;
					}
				}
				// Non-digits are removed before the limit is applied, so they never count toward
				// maxDigits.
				if (getLength() + targetIndex <= maxDigits) {
					super.insertString(offs, new String(target, 0, targetIndex), a);
				} else  {
					super.insertString(offs, new String(target, 0, maxDigits - getLength()), a);
					Toolkit.getDefaultToolkit().beep();
				}
			}
		};
	}

	/**
	 * Returns document that can hold only certain amount of letters.
	 *
	 * @param maxLetters - amount of letters.
	 * @return Document - document.
	 *
	 */
	public static Document createMaxLettersDocument(final int maxLetters) {
		return new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a)
			throws BadLocationException {
				if( str == null )
					return;
				// remove all characters from string which are not letters
				char[] source = new char[str.length()];
				char[] target = new char[source.length];
				int targetIndex = 0;
				for (int index=0; index < source.length; source[index] = str.charAt(index), index++) {
					if (Character.isLetter(str.charAt(index))) {
						target[targetIndex] = str.charAt(index); targetIndex++;
					}
				}
				// Non-letters are removed before the limit is applied, so they never count toward
				// maxLetters.
				if (getLength() + targetIndex <= maxLetters) {
					super.insertString(offs, new String(target, 0, targetIndex), a);
				} else  {
					super.insertString(offs, new String(target, 0, maxLetters - getLength()), a);
					Toolkit.getDefaultToolkit().beep();
				}
			}
		};
	}

	/**
	 * Create a document that rejects the given characters.
	 *
	 * @param maxLength - max length.
	 * @param excludeChars - exluded characters.
	 * @param ifNotContains - if true, multi-byte characters are accepted too.
	 * @return Document - document.
	 */
	public static Document createExcludingCharsDocument(final int maxLength, final String excludeChars, final boolean ifNotContains) {
		return new PlainDocument() {
			@Override
			public void insertString(int offs, String str, AttributeSet a)
			throws BadLocationException {
				if( str == null )
					return;
				// remove all excluded characters from string
				char[] source = new char[str.length()];
				char[] target = new char[source.length];
				int targetIndex = 0;
				for (int index=0; index < source.length; source[index] = str.charAt(index), index++) {
					// Each character found in excludeChars is dropped, and the rest of the input
					// is kept.
					if (excludeChars.indexOf((str.charAt(index))) < 0) {
						target[targetIndex] = str.charAt(index); targetIndex++;
					}
				}
				if (getLength() + targetIndex <= maxLength) {
					String ins1 = new String(target, 0, targetIndex);
					// With ifNotContains false, the whole insertion is dropped if any character
					// needs more than one byte in the platform default encoding.
					if (ifNotContains || ins1.getBytes().length == targetIndex) {
						super.insertString(offs, ins1, a);
					}
				} else  {
					String  ins =  new String(target, 0, maxLength -getLength());
					if (ifNotContains || ins.getBytes().length == maxLength -getLength()) {
						super.insertString(offs, ins, a);
					}
					// Beeps whenever the input was cut, even when the cut text was then rejected.
					Toolkit.getDefaultToolkit().beep();
				}
			}
		};
	}

	/**
	 * Create the document with maximum bytes.
	 * @param maxBytes - maximum bytes.
	 * @return Document - document. 
	 */
	public static Document createMaxBytesDocument(final int maxBytes ) {
		// No extra characters are allowed, so only letters and digits pass. Multi-byte
		// characters are rejected, so counting characters also counts bytes.
		return createAllowedCharsDocument(maxBytes, "", false);
	}	
	
	/**
	 * Create document accepting letters, digits and the given characters.
	 *
	 * @param maxLength- max length.
	 * @param allowedChars - allowed chars.
	 * @param ifAllbytesAllowed - if true, multi-byte characters are accepted too.
	 * @return Document - the document.
	 */
	public static Document createAllowedCharsDocument(final int maxLength, final String allowedChars, final boolean ifAllbytesAllowed) {
			return new PlainDocument() {
				@Override
				public void insertString(int offs, String str, AttributeSet a)
				throws BadLocationException {
					if( str == null )
						return;
					// remove all characters which are neither letters, digits nor allowed
					char[] source = new char[str.length()];
					char[] target = new char[source.length];
					int targetIndex = 0;
					for (int index=0; index < source.length; source[index] = str.charAt(index), index++) {
						// A character passes if it is a letter, a digit, or listed in
						// allowedChars.
						if(Character.isLetterOrDigit((str.charAt(index))) || (allowedChars.indexOf((str.charAt(index))) >= 0)) {
							target[targetIndex] = str.charAt(index); targetIndex++;
						}
					}
					if (getLength() + targetIndex <= maxLength) {
						String ins1 = new String(target, 0, targetIndex);
						// With ifAllbytesAllowed false, the insertion is dropped if any kept
						// character needs more than one byte in the platform default encoding.
						if (ifAllbytesAllowed || ins1.getBytes().length == targetIndex) {
							super.insertString(offs, ins1, a);
						}
					} else  {
						String ins =  new String(target, 0, maxLength - getLength());
						if (ifAllbytesAllowed || ins.getBytes().length == maxLength - getLength()) {
							super.insertString(offs, ins, a);
						}
						Toolkit.getDefaultToolkit().beep();
					}
				}
			};
	}


}
