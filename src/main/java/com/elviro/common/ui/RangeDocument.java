/*
 * Plain text document that accepts an insertion only when the resulting text is a whole number
 * between minimum and maximum, or a lone minus sign when allowNegative is set.
 */
package com.elviro.common.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class RangeDocument extends PlainDocument {

	public boolean allowNegative = false;
	public long maximum = Long.MAX_VALUE;
	public long minimum = Long.MIN_VALUE;
	
	public RangeDocument() {
		super();
	}

	public RangeDocument(boolean allowNegative, long minimum, long maximum) {
		super();
		this.allowNegative = allowNegative;
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public RangeDocument(boolean allowNegative, long maximum) {
		super();
		this.allowNegative = allowNegative;
		this.maximum = maximum;
	}

	@Override
	public void insertString(int offset, String _value, AttributeSet attrs)
			throws BadLocationException {

		if (_value == null)
			return;

		String original = getText(0, getLength());

		// The check runs on the full text after insertion: with maximum 100 and "12" shown, typing
		// "5" gives "125", which is refused.
		String newValue = original.substring(0, offset) + _value
				+ original.substring(offset);

		if (newValue.equals("-")) {
			if (allowNegative)
				super.insertString(offset, _value, attrs);
		} else {
			try {
				// Non-digits and values beyond the long range throw here and the insertion is
				// dropped; a negative value such as "-5" is limited only by minimum.
				long longValue = Long.parseLong(newValue);
				if (longValue <= maximum && longValue >= minimum) {
					super.insertString(offset, _value, attrs);
				}
			} catch (NumberFormatException exception) {
			}
		}
	}

}
