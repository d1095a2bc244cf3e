// Stand-in for EMF UI's class of this name, which no registry serves in a version with what this plug-in calls.
package org.eclipse.emf.common.ui.celleditor;

import org.eclipse.jface.viewers.DialogCellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;

/**
 * A cell editor that shows its value's text and opens a dialog ({@link #openDialogBox}) to change it.
 */
public abstract class ExtendedDialogCellEditor extends DialogCellEditor
{
    protected ILabelProvider labelProvider;

    public ExtendedDialogCellEditor(Composite composite, ILabelProvider labelProvider)
    {
        super(composite);
        this.labelProvider = labelProvider;
    }

    @Override
    protected void updateContents(Object value)
    {
        if (getDefaultLabel() != null && labelProvider != null)
        {
            getDefaultLabel().setText(labelProvider.getText(value));
        }
    }
}
