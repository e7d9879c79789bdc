package ui;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

public class ButtonRender extends JButton implements TableCellRenderer {
	
	private static final long serialVersionUID = 1L;
	
	public ButtonRender() {
	}

	// the cell is drawn as a button showing the cell's value; the table's mouse listener does the click
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		setText(value == null ? "" : value.toString());
		return this;
	}
}
