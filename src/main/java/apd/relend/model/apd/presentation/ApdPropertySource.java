/*
 * Chooses the property-sheet descriptor for each feature of a model object. A field's mappeSur
 * gets the parent-field picker, and the field lists of a TypeES or an Ol get the copying list
 * editor. Any other feature, including an Oa's fields, keeps the default EMF descriptor.
 */
package apd.relend.model.apd.presentation;

import apd.relend.model.apd.ApdPackage;

import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.ui.provider.PropertySource;
import org.eclipse.ui.views.properties.IPropertyDescriptor;

public class ApdPropertySource extends PropertySource
{
    public ApdPropertySource(Object object, IItemPropertySource itemPropertySource)
    {
        super(object, itemPropertySource);
    }

    @Override
    protected IPropertyDescriptor createPropertyDescriptor(IItemPropertyDescriptor itemPropertyDescriptor)
    {
        ApdPackage pkg = ApdPackage.eINSTANCE;
        Object feature = itemPropertyDescriptor.getFeature(object);
        // Features are compared as objects, so a null feature matches neither branch and falls to
        // the default.
        if (pkg.getChamp_MappeSur().equals(feature))
        {
            return new ApdChampMappeSurPropertyDescriptor(object, itemPropertyDescriptor);
        }
        else if (pkg.getTypeES_Champs().equals(feature) || pkg.getOl_Champs().equals(feature))
        {
            return new ApdChampsPropertyDescriptor(object, itemPropertyDescriptor);
        }
        return super.createPropertyDescriptor(itemPropertyDescriptor);
    }
}
