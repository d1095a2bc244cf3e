// Stand-in for EMF UI's class of this name, which no registry serves in a version with what this plug-in calls.
package org.eclipse.emf.common.ui.celleditor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/**
 * A combo box whose value is the chosen element of its list, shown by its label.
 */
public class ExtendedComboBoxCellEditor extends ComboBoxCellEditor
{
    protected List<Object> list;

    public ExtendedComboBoxCellEditor(Composite composite, List<?> list, ILabelProvider labelProvider, boolean sorted)
    {
        super(composite, new String[0], SWT.READ_ONLY);
        this.list = new ArrayList<>(list);
        if (sorted)
        {
            this.list.sort(Comparator.comparing(labelProvider::getText));
        }
        setItems(this.list.stream().map(labelProvider::getText).toArray(String[]::new));
    }

    @Override
    protected Object doGetValue()
    {
        int index = (Integer) super.doGetValue();
        return index < 0 ? null : list.get(index);
    }

    @Override
    protected void doSetValue(Object value)
    {
        super.doSetValue(list.indexOf(value));
    }
}
