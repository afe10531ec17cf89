package org.components;

import java.util.ArrayList;
import java.util.List;

import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.JTextComponent;
import javax.swing.text.Position;

/**
 * Guards whole lines of a text component against editing. Each protected range is kept as two
 * positions, so it moves with the text when text before it changes.
 */
public class ProtectedTextComponent {

	private Document document;

	// Each range holds its first character and its last one, the newline that ends its last line.
	// Text added at the start of the line after a range therefore stays outside the range.
	private List<Position[]> ranges = new ArrayList<Position[]>();

	/**
	 * Constructor. The guard replaces any earlier one on the document of the component, so the
	 * protections of that one no longer stand.
	 * 
	 * @param component
	 */
	public ProtectedTextComponent(JTextComponent component) {
		document = component.getDocument();
		((AbstractDocument) document).setDocumentFilter(new DocumentFilter() {
			@Override
			public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
					throws BadLocationException {
				if (isAllowed(offset, 0))
					super.insertString(fb, offset, string, attr);
			}

			@Override
			public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
				if (isAllowed(offset, length))
					super.remove(fb, offset, length);
			}

			@Override
			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
					throws BadLocationException {
				if (isAllowed(offset, length))
					super.replace(fb, offset, length, text, attrs);
			}
		});
	}

	/**
	 * Protects the lines from first to last, both included.
	 * 
	 * @param first
	 * @param last
	 * @throws BadLocationException
	 */
	public void protectLines(int first, int last) throws BadLocationException {
		Element root = document.getDefaultRootElement();
		ranges.add(new Position[] { document.createPosition(root.getElement(first).getStartOffset()),
				document.createPosition(root.getElement(last).getEndOffset() - 1) });
	}

	/**
	 * Tells whether an edit that replaces length characters at offset may go through. An edit that
	 * changes part of a range is refused; the ranges that it removes whole are dropped.
	 * 
	 * @param offset
	 * @param length
	 * @return true when the edit may go through
	 */
	private boolean isAllowed(int offset, int length) {
		List<Position[]> removed = new ArrayList<Position[]>();
		for (Position[] range : ranges) {
			int start = range[0].getOffset(), end = range[1].getOffset() + 1;
			// An insertion (length 0) counts as touching the one character at its offset.
			if (offset <= start && offset + length >= end)
				removed.add(range);
			else if (offset < end && offset + Math.max(length, 1) > start)
				return false;
		}
		ranges.removeAll(removed);
		return true;
	}

}
