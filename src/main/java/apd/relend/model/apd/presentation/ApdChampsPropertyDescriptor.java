/*
 * Builds the property-sheet cell editor for the field lists of an Ol or a TypeES. When the feature
 * is multi-valued and every offered choice is an instance of its type, a dialog editor opens the
 * EMF feature editor. Each field picked there that lives in another container is turned into a
 * fresh copy mapped onto its source. Otherwise a combo box over the same choices is used. A null
 * editor comes back when the property can't be set, when the feature is not a structural feature,
 * or when no list of choices is offered, and the sheet then shows the property read-only.
 */
package apd.relend.model.apd.presentation;

import apd.relend.model.apd.Champ;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.ui.celleditor.ExtendedComboBoxCellEditor;
import org.eclipse.emf.common.ui.celleditor.ExtendedDialogCellEditor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.ui.celleditor.FeatureEditorDialog;
import org.eclipse.emf.edit.ui.provider.PropertyDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Property descripteur des champs (ol et type es) permettant lors du choix
 * d'attribut dans l'éditeur d'EMF de générer des champs venant d'autres champs
 * lors de la création.
 *
 */
public class ApdChampsPropertyDescriptor extends PropertyDescriptor
{
    /**
     * Création du descripteur de champ
     *
     * @param object
     * @param itemPropertyDescriptor
     */
    public ApdChampsPropertyDescriptor(Object object, IItemPropertyDescriptor itemPropertyDescriptor)
    {
        super(object, itemPropertyDescriptor);
    }

    @Override
    public CellEditor createPropertyEditor(Composite composite)
    {
        // Read-only properties get no editor at all, so none of the copying below can run on them.
        if (!itemPropertyDescriptor.canSetProperty(object))
        {
            return null;
        }

        // Stays null unless one of the branches below builds an editor; null is also what the
        // method returns when the feature has no list of choices.
        CellEditor result = null;

        Object feature = itemPropertyDescriptor.getFeature(object);
        if (feature instanceof EStructuralFeature)
        {
            EStructuralFeature eFeature = (EStructuralFeature)feature;
            EClassifier eType = eFeature.getEType();

            // A null list means the item provider offers no candidates, which leaves no basis for
            // either the dialog or the combo box.
            Collection<?> choiceOfValues = itemPropertyDescriptor.getChoiceOfValues(object);
            if (choiceOfValues != null)
            {
                if (itemPropertyDescriptor.isMany(object))
                {
                    // check that all choiceOfValues are instances of the desired type
                    boolean doIt = true;
                    // One value of another type is enough to fall back to the combo box, because
                    // the dialog and the copying below cast every entry to Champ. For example,
                    // choices of two fields and one Oa give doIt false.
                    for (Object v : choiceOfValues)
                    {
                        if (!eType.isInstance(v))
                        {
                            doIt = false;
                            break;
                        }
                    }
                    if (doIt)
                    {

                        // Held in a final local so the anonymous editor below shares the same
                        // label provider that it was built with.
                        final ILabelProvider editLabelProvider = getEditLabelProvider();
                        result = new ExtendedDialogCellEditor(composite, editLabelProvider)
                        {
                            protected Object openDialogBox(Control cellEditorWindow)
                            {
                                // The false argument turns off multi-line text entry. Duplicates
                                // are refused when the feature is unique or is a reference, so the
                                // same field can't be listed twice.
                                FeatureEditorDialog featureEditorDialog = new FeatureEditorDialog(
                                        cellEditorWindow.getShell(),
                                        editLabelProvider,
                                        object,
                                        eFeature.getEType(),
                                        (List<?>) doGetValue(),
                                        getDisplayName(),
                                        new ArrayList<Object>(choiceOfValues),
                                        false,
                                        itemPropertyDescriptor.isSortChoices(object),
                                        eFeature.isUnique() || eFeature instanceof EReference);
                                // The dialog is modal, so getResult below is only read once the
                                // user has closed it.
                                featureEditorDialog.open();

                                // ICI : c'est lorsqu'on choisi les groupes dans un TypeES par exemple. Ils sont construits ici.
                                @SuppressWarnings("unchecked")
                                EList<Champ> champsSelectionnes = (EList<Champ>)featureEditorDialog.getResult();
                                if (champsSelectionnes == null)
                                {
                                    // dialogue annulé
                                    return null;
                                }
                                // Every field chosen from elsewhere is replaced by a fresh copy
                                // mapped onto it, so the list owns new fields and the originals
                                // stay in their own containers. For example, picking 3 fields of
                                // an Ol gives 3 new copies; the fields already listed stay.
                                List<Champ> ret = new ArrayList<>(champsSelectionnes.size());
                                for (Champ champ : champsSelectionnes)
                                {
                                    // A field already held by this Ol or TypeES is kept as is, so
                                    // reopening the dialog on an existing list doesn't duplicate
                                    // its entries.
                                    if (champ.eContainer() == object)
                                    {
                                        ret.add(champ);
                                        continue;
                                    }
                                    // A deep copy carries over the source's attribute values, so
                                    // the new field starts with its name, type, format and the
                                    // rest.
                                    Champ copy = EcoreUtil.copy(champ);
                                    // The link back to the source lets deletion of the source
                                    // later remove this copy, through the listener's handling of
                                    // mappeDepuis.
                                    copy.setMappeSur(champ);
                                    ret.add(copy);
                                }
                                return ret;
                            }
                        };
                    }
                }

                // This covers single-valued features and lists whose choices mix types.
                if (result == null)
                {
                    result =
                        new ExtendedComboBoxCellEditor(
                                composite,
                                new ArrayList<Object>(choiceOfValues),
                                getEditLabelProvider(),
                                itemPropertyDescriptor.isSortChoices(object));
                }
            }
        }

        return result;
    }

}
