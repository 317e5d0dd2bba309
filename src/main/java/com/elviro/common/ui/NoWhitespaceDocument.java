/*
 * Plain text document that refuses any insertion containing a space or tab, so typing or pasting
 * cannot add those characters.
 */
package com.elviro.common.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class NoWhitespaceDocument extends PlainDocument {
	@Override
	public void insertString(int offset, String _value, AttributeSet attrs)
			throws BadLocationException {
		if (_value == null)
			return;

		if (_value.equals(" ") || _value.equals("\t"))
			return;
		// A paste such as "a b" is dropped as a whole rather than stripped; only space and tab are
		// checked.
		if(_value.indexOf(" ") >= 0 || _value.indexOf("\t") >= 0)
			return;
		
		String original = getText(0, getLength());

		String newValue = original.substring(0, offset) + _value
				+ original.substring(offset);

		if (newValue.equals(" ") || newValue.equals("\t"))
			return;

		super.insertString(offset, _value, attrs);
	}

}
