// Stand-in for EMF UI's class of this name, which no registry serves in a version with what this plug-in calls.
package org.eclipse.emf.edit.ui.provider;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;

/**
 * A label provider that shows the text of the adapter factory's item label providers.
 */
public class AdapterFactoryLabelProvider extends LabelProvider
{
    protected AdapterFactory adapterFactory;

    public AdapterFactoryLabelProvider(AdapterFactory adapterFactory)
    {
        this.adapterFactory = adapterFactory;
    }

    @Override
    public String getText(Object object)
    {
        IItemLabelProvider itemLabelProvider = (IItemLabelProvider) adapterFactory.adapt(object, IItemLabelProvider.class);
        // A null object shows "null" here; EMF UI shows empty text.
        return itemLabelProvider == null ? String.valueOf(object) : itemLabelProvider.getText(object);
    }
}
