// Stand-in for EMF UI's class of this name, which no registry serves in a version with what this plug-in calls.
package org.eclipse.emf.edit.ui.provider;

import org.eclipse.emf.common.notify.AdapterFactory;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.edit.provider.IChangeNotifier;
import org.eclipse.emf.edit.provider.INotifyChangedListener;
import org.eclipse.emf.edit.provider.IStructuredItemContentProvider;
import org.eclipse.emf.edit.provider.ITreeItemContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;

/**
 * A tree content provider that asks the adapter factory's item providers, and refreshes its viewer
 * on their notifications.
 */
public class AdapterFactoryContentProvider implements ITreeContentProvider, INotifyChangedListener
{
    protected AdapterFactory adapterFactory;
    protected Viewer viewer;

    /**
     * The factory is cast to IChangeNotifier without the instanceof check that EMF makes, so a
     * factory that is not one throws ClassCastException here.
     */
    public AdapterFactoryContentProvider(AdapterFactory adapterFactory)
    {
        this.adapterFactory = adapterFactory;
        ((IChangeNotifier) adapterFactory).addListener(this);
    }

    @Override
    public Object[] getElements(Object object)
    {
        // An object with no item provider throws NullPointerException here, where EMF returns an
        // empty array.
        return ((IStructuredItemContentProvider) adapterFactory.adapt(object, IStructuredItemContentProvider.class)).getElements(object).toArray();
    }

    @Override
    public Object[] getChildren(Object object)
    {
        return treeItemContentProvider(object).getChildren(object).toArray();
    }

    @Override
    public boolean hasChildren(Object object)
    {
        return treeItemContentProvider(object).hasChildren(object);
    }

    @Override
    public Object getParent(Object object)
    {
        return treeItemContentProvider(object).getParent(object);
    }

    private ITreeItemContentProvider treeItemContentProvider(Object object)
    {
        return (ITreeItemContentProvider) adapterFactory.adapt(object, ITreeItemContentProvider.class);
    }

    @Override
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
    {
        this.viewer = viewer;
    }

    @Override
    public void notifyChanged(Notification notification)
    {
        if (viewer != null && !viewer.getControl().isDisposed())
        {
            viewer.refresh();
        }
    }

    @Override
    public void dispose()
    {
        ((IChangeNotifier) adapterFactory).removeListener(this);
    }
}
