// Stand-in for EMF UI's class of this name, which no registry serves in a version with what this plug-in calls.
package org.eclipse.emf.edit.ui.provider;

import org.eclipse.emf.edit.provider.IItemPropertyDescriptor;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * The Properties view's source for an object: one {@link PropertyDescriptor} per item property
 * descriptor; values are set and reset through them, as commands on the editing domain.
 */
public class PropertySource implements IPropertySource
{
    protected Object object;
    protected IItemPropertySource itemPropertySource;

    public PropertySource(Object object, IItemPropertySource itemPropertySource)
    {
        this.object = object;
        this.itemPropertySource = itemPropertySource;
    }

    @Override
    public Object getEditableValue()
    {
        return itemPropertySource.getEditableValue(object);
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors()
    {
        return itemPropertySource.getPropertyDescriptors(object).stream().map(this::createPropertyDescriptor)
                .toArray(IPropertyDescriptor[]::new);
    }

    protected IPropertyDescriptor createPropertyDescriptor(IItemPropertyDescriptor itemPropertyDescriptor)
    {
        return new PropertyDescriptor(object, itemPropertyDescriptor);
    }

    /**
     * The feature's value itself (a many-valued feature's is its list), not its wrapper.
     */
    @Override
    public Object getPropertyValue(Object id)
    {
        Object value = descriptor(id).getPropertyValue(object);
        return value instanceof IItemPropertySource ? ((IItemPropertySource) value).getEditableValue(object) : value;
    }

    @Override
    public boolean isPropertySet(Object id)
    {
        return descriptor(id).isPropertySet(object);
    }

    @Override
    public void resetPropertyValue(Object id)
    {
        descriptor(id).resetPropertyValue(object);
    }

    @Override
    public void setPropertyValue(Object id, Object value)
    {
        descriptor(id).setPropertyValue(object, value);
    }

    private IItemPropertyDescriptor descriptor(Object id)
    {
        return itemPropertySource.getPropertyDescriptor(object, id);
    }
}
