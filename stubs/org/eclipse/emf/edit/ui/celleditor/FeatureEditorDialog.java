// Stand-in for EMF UI's class of this name, which no registry serves in a version with what this plug-in calls.
package org.eclipse.emf.edit.ui.celleditor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog that moves values between the choices (left) and the feature's new list (right).
 */
public class FeatureEditorDialog extends Dialog
{
    protected ILabelProvider labelProvider;
    protected String displayName;
    protected boolean unique;
    protected List<Object> choices;
    protected List<Object> values;
    protected EList<?> result;

    /**
     * Here object, eClassifier and multiLine are ignored, and the dialog has no Up and Down
     * buttons; EMF's dialog uses the classifier to let values of a data type be typed in, and it
     * lets the user reorder the chosen list.
     */
    public FeatureEditorDialog(Shell parent, ILabelProvider labelProvider, Object object, EClassifier eClassifier,
            List<?> currentValues, String displayName, List<?> choiceOfValues, boolean multiLine, boolean sortChoices, boolean unique)
    {
        super(parent);
        this.labelProvider = labelProvider;
        this.displayName = displayName;
        this.unique = unique;
        this.values = new ArrayList<>(currentValues);
        this.choices = new ArrayList<>(choiceOfValues);
        if (unique)
        {
            choices.removeAll(values);
        }
        if (sortChoices)
        {
            choices.sort(Comparator.comparing(labelProvider::getText));
        }
    }

    @Override
    protected void configureShell(Shell shell)
    {
        super.configureShell(shell);
        shell.setText(displayName);
    }

    @Override
    protected Control createDialogArea(Composite parent)
    {
        Composite area = (Composite) super.createDialogArea(parent);
        ((GridLayout) area.getLayout()).numColumns = 3;
        ListViewer choiceViewer = createList(area, choices);
        Composite buttons = new Composite(area, SWT.NONE);
        buttons.setLayout(new GridLayout());
        ListViewer valueViewer = createList(area, values);
        createButton(buttons, "Add >", choiceViewer, valueViewer, true);
        createButton(buttons, "< Remove", valueViewer, choiceViewer, false);
        return area;
    }

    private ListViewer createList(Composite parent, List<Object> input)
    {
        ListViewer viewer = new ListViewer(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
        viewer.getList().setLayoutData(new GridData(200, 250));
        viewer.setContentProvider(ArrayContentProvider.getInstance());
        viewer.setLabelProvider(labelProvider);
        viewer.setInput(input);
        return viewer;
    }

    private void createButton(Composite parent, String text, ListViewer from, ListViewer to, boolean adding)
    {
        Button button = new Button(parent, SWT.PUSH);
        button.setText(text);
        button.addListener(SWT.Selection, event -> {
            for (Object value : from.getStructuredSelection().toList())
            {
                if (adding)
                {
                    values.add(value);
                }
                else
                {
                    values.remove(value);
                }
                // A unique feature's value is offered once: in the choices or in the list.
                if (unique && adding)
                {
                    choices.remove(value);
                }
                else if (unique)
                {
                    choices.add(value);
                }
            }
            from.refresh();
            to.refresh();
        });
    }

    @Override
    protected void okPressed()
    {
        result = new BasicEList<>(values);
        super.okPressed();
    }

    /**
     * The new list after OK, or null after Cancel.
     */
    public EList<?> getResult()
    {
        return result;
    }
}
