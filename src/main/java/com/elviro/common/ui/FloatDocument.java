/*
 * Keeps an insertion only if the resulting text reads as a signed decimal with an optional
 * exponent.
 */
package com.elviro.common.ui;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that accepts only a decimal number.
 */
public class FloatDocument extends PlainDocument {

	public void insertString(int offs, String str, AttributeSet a) 
	throws BadLocationException {
		if( str == null )
			return;
		String old = getText(0, getLength());
		String newStr = old.substring(0, offs) + str + old.substring(offs);
		if (newStr.startsWith(".")) return;
		// Trailing dots skip parsing so partial input such as "-." survives, unless the old text
		// already has a dot.
		if (newStr.endsWith(".")) {
			if (old.indexOf(".") > 0 ) return;
			super.insertString(offs, str, a);
		} else {   			
			try { 				
				if (!newStr.matches("[-+]?\\d*\\.?\\d*([eE][-+]?\\d+)?")) return;
				// Strings like "-" match the pattern but fail parseFloat, so the catch drops them.
				double val = Float.parseFloat(newStr);				
				super.insertString(offs, str, a);
			} catch (NumberFormatException ne) {				
			}
		}
	}
}
