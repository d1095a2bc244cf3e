// Stand-in for EMF UI's class of this name, which no registry serves in a version with what this plug-in calls.
package org.eclipse.emf.edit.ui.provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.ui.celleditor.ExtendedComboBoxCellEditor;
import org.eclipse.emf.common.ui.celleditor.ExtendedDialogCellEditor;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.ui.celleditor.FeatureEditorDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * The Properties view's descriptor of one feature, described by an {@link IItemPropertyDescriptor}.
 */
public class PropertyDescriptor implements IPropertyDescriptor
{
    protected Object object;
    protected IItemPropertyDescriptor itemPropertyDescriptor;

    public PropertyDescriptor(Object object, IItemPropertyDescriptor itemPropertyDescriptor)
    {
        this.object = object;
        this.itemPropertyDescriptor = itemPropertyDescriptor;
    }

    @Override
    public String getCategory()
    {
        return itemPropertyDescriptor.getCategory(object);
    }

    @Override
    public String getDescription()
    {
        return itemPropertyDescriptor.getDescription(object);
    }

    @Override
    public String getDisplayName()
    {
        return itemPropertyDescriptor.getDisplayName(object);
    }

    @Override
    public String[] getFilterFlags()
    {
        return itemPropertyDescriptor.getFilterFlags(object);
    }

    @Override
    public Object getHelpContextIds()
    {
        return itemPropertyDescriptor.getHelpContextIds(object);
    }

    @Override
    public Object getId()
    {
        return itemPropertyDescriptor.getId(object);
    }

    @Override
    public boolean isCompatibleWith(IPropertyDescriptor anotherProperty)
    {
        return false;
    }

    @Override
    public ILabelProvider getLabelProvider()
    {
        return getEditLabelProvider();
    }

    protected ILabelProvider getEditLabelProvider()
    {
        IItemLabelProvider itemLabelProvider = itemPropertyDescriptor.getLabelProvider(object);
        // This label provider gives text only, while EMF's also shows the item label provider's
        // image.
        return new LabelProvider()
        {
            @Override
            public String getText(Object element)
            {
                return itemLabelProvider.getText(element);
            }
        };
    }

    /**
     * No editor when the property can't be set; for choices, a dialog when the feature is
     * many-valued, else a combo; a text for data values.
     */
    @Override
    public CellEditor createPropertyEditor(Composite composite)
    {
        if (!itemPropertyDescriptor.canSetProperty(object))
        {
            return null;
        }
        EStructuralFeature feature = (EStructuralFeature) itemPropertyDescriptor.getFeature(object);
        Collection<?> choiceOfValues = itemPropertyDescriptor.getChoiceOfValues(object);
        if (choiceOfValues != null && itemPropertyDescriptor.isMany(object))
        {
            return new ExtendedDialogCellEditor(composite, getEditLabelProvider())
            {
                @Override
                protected Object openDialogBox(Control cellEditorWindow)
                {
                    FeatureEditorDialog dialog = new FeatureEditorDialog(cellEditorWindow.getShell(), labelProvider, object,
                            feature.getEType(), (List<?>) doGetValue(), getDisplayName(), new ArrayList<Object>(choiceOfValues),
                            false, itemPropertyDescriptor.isSortChoices(object), true);
                    dialog.open();
                    return dialog.getResult();
                }
            };
        }
        if (choiceOfValues != null)
        {
            return new ExtendedComboBoxCellEditor(composite, new ArrayList<Object>(choiceOfValues), getEditLabelProvider(),
                    itemPropertyDescriptor.isSortChoices(object));
        }
        // Every data-typed feature, including many-valued and boolean ones, gets this plain text
        // editor. The typed string is not validated, so a failure in createFromString is not
        // caught. EMF instead uses a true/false combo, a list dialog or a validating
        // EDataTypeCellEditor.
        EDataType type = (EDataType) feature.getEType();
        return new TextCellEditor(composite)
        {
            @Override
            protected Object doGetValue()
            {
                return EcoreUtil.createFromString(type, (String) super.doGetValue());
            }

            @Override
            protected void doSetValue(Object value)
            {
                super.doSetValue(value == null ? "" : EcoreUtil.convertToString(type, value));
            }
        };
    }
}
