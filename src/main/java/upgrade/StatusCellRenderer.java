/*
 * Draws a table status cell as a read-only text field, with the text colour set by the status
 * string and a light blue background when the row is selected.
 */
package upgrade;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

public class StatusCellRenderer extends JTextField implements TableCellRenderer {
	private static final long serialVersionUID = 1L;

	public StatusCellRenderer() {
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		setEditable( false );
		// The value must be a non-null String, or the cast or the equals call throws.
		String str = (String) value;
		setText( str );
		if ( str.equals("Success") ) {
			setForeground( Color.green );
		} else if ( str.equals("") ) {
			setForeground( Color.black );
		} else {
			// Text containing "Failed" anywhere, such as "Copy Failed", turns red, and any other
			// non-empty status turns orange.
			if ( str.indexOf( "Failed" ) >= 0 ) {
				setForeground( Color.red );
			} else {
				setForeground( Color.orange );
			}
		}
		if ( isSelected ) {
			setBackground( new Color( 184, 207, 229 ) );
		} else {
			setBackground( Color.white );
		}
		// The same field is returned for every cell, so each call sets both colours afresh.
		return this;
	}
}
