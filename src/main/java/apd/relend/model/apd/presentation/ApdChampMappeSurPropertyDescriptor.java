package apd.relend.model.apd.presentation;

import apd.relend.model.apd.Champ;
import apd.relend.model.apd.Oa;
import apd.relend.model.apd.Ol;
import apd.relend.model.apd.TypeES;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.ui.celleditor.ExtendedDialogCellEditor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.ui.provider.PropertyDescriptor;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Property descripteur d'un champ permettant de voir/changer le champ parent.
 * Seuls les champs appartenant à {@link Oa} ou à des {@link Ol} sont affichés.
 *
 */
public class ApdChampMappeSurPropertyDescriptor extends PropertyDescriptor
{
    /**
     * Création du descripteur de champ
     * @param object
     * @param itemPropertyDescriptor
     */
    public ApdChampMappeSurPropertyDescriptor(Object object, IItemPropertyDescriptor itemPropertyDescriptor)
    {
        super(object, itemPropertyDescriptor);
    }

    @Override
    public CellEditor createPropertyEditor(Composite parent)
    {
        // Opens a dialog listing the fields the edited field may be mapped onto; the value
        // returned becomes the new mappeSur, and null means nothing changed.
        return new ExtendedDialogCellEditor(parent, getLabelProvider())
        {

            protected Object openDialogBox(Control cellEditorWindow)
            {
                Champ champ = (Champ) object;
                List<Champ> allPossibleParentChamps = new ArrayList<>();

                EObject root = champ.eContainer();
                // A field held directly by an Oa gets an empty list, so the dialog opens with no
                // choice to make.
                if (root instanceof Oa)
                {
                    //s'il s'agit directement d'un champ d'entité socle, aucune sélection n'est permise. Le 'parent' ne peut être que l'utilisateur (une autre entité ne pouvant être le parent directement).
                }
                else if (root instanceof Ol)
                {
                    //si le champ est d'un ol, seuls les chapms des ancêtres directs de cet ol peuvent servir de référence.
                    Ol ol = (Ol) root;
                    // Only the direct ancestors are scanned: fields of sub-Oas are not offered
                    // here.
                    EList<Oa> ancetres = ol.getAncetres();
                    for (Oa ancetre : ancetres)
                    {
                        allPossibleParentChamps.addAll(ancetre.getChamps());
                    }
                }
                // This is a separate if, not part of the chain above, so the Oa and Ol branches
                // never reach it; it only matters when the container is a TypeES.
                if (root instanceof TypeES)
                {
                    //si le champ est d'un type es, seuls les chapms (simples, additionnels et calculés) des contenues de ce type es peuvent servir de référence.
                    TypeES type = (TypeES) root;
                    EList<Ol> contenus = type.getContenus();
                    for (Ol contenu : contenus)
                    {
                        allPossibleParentChamps.addAll(contenu.getChamps());
                        allPossibleParentChamps.addAll(contenu.getChampsAdditionnels());
                        allPossibleParentChamps.addAll(contenu.getChampsCalcules());
                    }
                }

                // The dialog is parented on the active workbench shell, not on the cell editor's
                // control.
                ILabelProvider dialogLabelProvider = getLabelProvider();
                ElementListSelectionDialog dialog = new ElementListSelectionDialog(PlatformUI.getWorkbench().getDisplay().getActiveShell(), dialogLabelProvider);
                dialog.setElements(allPossibleParentChamps.toArray());
                dialog.setInitialSelections(new Champ[]
                { champ.getMappeSur() });
                dialog.setTitle("Champs disponibles");
                dialog.setMessage("Champ sur lequel mapper '" + champ.getNom() + "'");
                dialog.setMultipleSelection(false);
                int result = dialog.open();
                // The dialog's own label provider is disposed once it is closed; the cell editor
                // keeps its own.
                dialogLabelProvider.dispose();

                // With single selection, an OK result holds one element; Cancel returns null and
                // keeps the current mapping.
                return result == Window.OK ? dialog.getResult()[0] : null;
            }
        };
    }
}
