/*
 * Eclipse editor for .apd resources, built in three steps: the constructor creates the composed
 * adapter factory, the editing domain and its command stack; init loads the input into that domain
 * and ties the Undo and Redo enablement and the dirty flag to the stack; createPartControl then
 * builds the tree, which the Delete action and the context menu read their selection from. Every
 * change the editor makes goes through commandStack, so dirty state, undo and redo all come from
 * it. The Properties view gets its page from getAdapter, and Contributor routes the workbench Edit
 * actions to the active editor's actions.
 */
package apd.relend.model.apd.presentation;

import apd.relend.model.apd.ApdFactory;
import apd.relend.model.apd.ApdPackage;
import apd.relend.model.apd.provider.ApdItemProviderAdapterFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.command.BasicCommandStack;
import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.CommandActionDelegate;
import org.eclipse.emf.edit.command.CreateChildCommand;
import org.eclipse.emf.edit.command.DeleteCommand;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.ComposedAdapterFactory;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.provider.ReflectiveItemProviderAdapterFactory;
import org.eclipse.emf.edit.provider.resource.ResourceItemProviderAdapterFactory;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryContentProvider;
import org.eclipse.emf.edit.ui.provider.AdapterFactoryLabelProvider;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.EditorActionBarContributor;
import org.eclipse.ui.part.EditorPart;
import org.eclipse.ui.views.properties.IPropertySheetPage;
import org.eclipse.ui.views.properties.PropertySheetPage;

/**
 * The editor of .apd files: a tree of the model, edited through an editing domain whose adapter
 * factory hands its notifications to {@link ApdModelChangeListener}.
 */
public class ApdEditor extends EditorPart
{
    /**
     * Owned by this editor and disposed in dispose; item providers, the tree's providers and the
     * property sources all come from it.
     */
    protected ComposedAdapterFactory adapterFactory = new ComposedAdapterFactory();
    protected AdapterFactoryEditingDomain editingDomain;
    protected Resource resource;
    protected TreeViewer viewer;
    protected PropertySheetPage propertySheetPage;

    /**
     * What the listener asks for while a command is undone or redone is not run again: the
     * follow-ups it ran the first time are steps of their own on this stack, undone and redone in
     * turn, and the redo list stays.
     */
    protected final BasicCommandStack commandStack = new BasicCommandStack()
    {
        // True only for the length of an undo or a redo; it is not reset if either of them throws.
        private boolean replaying;

        @Override
        public void execute(Command command)
        {
            // BasicCommandStack.execute clears the redo list, so running the listener's requests
            // during an undo would take away the redo that the user expects.
            if (!replaying)
            {
                super.execute(command);
            }
        }

        @Override
        public void undo()
        {
            replaying = true;
            super.undo();
            replaying = false;
        }

        @Override
        public void redo()
        {
            replaying = true;
            super.redo();
            replaying = false;
        }
    };

    /**
     * These initialisers run after commandStack's, so the method references bind to the stack that
     * actually exists.
     */
    private final IAction undo = action("Undo", commandStack::undo);
    private final IAction redo = action("Redo", commandStack::redo);
    /**
     * The lambda reads editingDomain and viewer when the action runs, not when it is built; by
     * then the constructor and createPartControl have set them.
     */
    private final IAction delete = action("Delete",
            () -> execute(DeleteCommand.create(editingDomain, viewer.getStructuredSelection().toList())));

    public ApdEditor()
    {
        // ComposedAdapterFactory asks its factories in order, so the reflective factory added last
        // only serves types that the first two do not support.
        adapterFactory.addAdapterFactory(new ResourceItemProviderAdapterFactory());
        adapterFactory.addAdapterFactory(new ApdItemProviderAdapterFactory());
        adapterFactory.addAdapterFactory(new ReflectiveItemProviderAdapterFactory());
        // The map given here holds the read-only state of each resource in the domain.
        editingDomain = new AdapterFactoryEditingDomain(adapterFactory, commandStack, new HashMap<>());
        // Only this domain's resource set loads .apd files as XMI.
        editingDomain.getResourceSet().getResourceFactoryRegistry().getExtensionToFactoryMap().put("apd", new XMIResourceFactoryImpl());
        // The listener gets the notifications of every item provider the factory creates, and it
        // can run follow-up commands through the domain.
        adapterFactory.addListener(new ApdModelChangeListener(editingDomain));
    }

    /**
     * Wraps a Runnable in a JFace action; the same helper builds the Edit actions and the context
     * menu entries.
     */
    private static IAction action(String text, Runnable run)
    {
        return new Action(text)
        {
            @Override
            public void run()
            {
                run.run();
            }
        };
    }

    /**
     * Menu entries call this instead of the domain so that they reach the replay-aware stack.
     */
    private void execute(Command command)
    {
        commandStack.execute(command);
    }

    @Override
    public void init(IEditorSite site, IEditorInput input) throws PartInitException
    {
        setSite(site);
        setInput(input);
        setPartName(input.getName());
        // A workspace file becomes a platform:/resource URI; any other input is cast to
        // IURIEditorInput.
        URI uri = input instanceof IFileEditorInput
                ? URI.createPlatformResourceURI(((IFileEditorInput) input).getFile().getFullPath().toString(), true)
                : URI.createURI(((IURIEditorInput) input).getURI().toString());
        // createResource rather than getResource, so the resource exists in the set even when
        // nothing is loaded into it.
        resource = editingDomain.getResourceSet().createResource(uri);
        // The stream is opened only to test for a first byte; resource.load opens a stream of its
        // own.
        try (InputStream in = editingDomain.getResourceSet().getURIConverter().createInputStream(uri))
        {
            // A new empty file opens as an empty model.
            if (in.read() >= 0)
            {
                resource.load(null);
            }
        }
        catch (IOException e)
        {
            // A failed probe and a failed load both become PartInitException, so the editor does
            // not open.
            throw new PartInitException("Cannot load " + uri, e);
        }
        // The stack starts empty, so neither Undo nor Redo has anything to act on yet.
        undo.setEnabled(false);
        redo.setEnabled(false);
        // Runs after each change to the stack: updates both actions, tells the workbench that
        // isDirty may have changed, and later refreshes the Properties page.
        commandStack.addCommandStackListener(event -> {
            undo.setEnabled(commandStack.canUndo());
            redo.setEnabled(commandStack.canRedo());
            firePropertyChange(PROP_DIRTY);
            // Later, as the page may be applying a value right now.
            site.getShell().getDisplay().asyncExec(() -> {
                if (propertySheetPage != null && !propertySheetPage.getControl().isDisposed())
                {
                    propertySheetPage.refresh();
                }
            });
        });
    }

    @Override
    public void createPartControl(Composite parent)
    {
        // SWT.MULTI lets the user select several elements; Delete and CreateChildCommand receive
        // the whole selection as a list.
        viewer = new TreeViewer(parent, SWT.MULTI);
        viewer.setContentProvider(new AdapterFactoryContentProvider(adapterFactory));
        viewer.setLabelProvider(new AdapterFactoryLabelProvider(adapterFactory));
        // The input is the resource set, so resources are the top level, and expanding to level 2
        // also shows their root objects.
        viewer.setInput(editingDomain.getResourceSet());
        viewer.expandToLevel(2);
        // Publishing the tree's selection is what lets the Properties view follow it.
        getSite().setSelectionProvider(viewer);
        MenuManager menu = new MenuManager();
        // The menu is emptied each time it opens and refilled by fillContextMenu from the
        // selection at that moment.
        menu.setRemoveAllWhenShown(true);
        menu.addMenuListener(this::fillContextMenu);
        viewer.getControl().setMenu(menu.createContextMenu(viewer.getControl()));
    }

    /**
     * New Child for the selected element; on the resource, one New for each root class.
     */
    protected void fillContextMenu(IMenuManager menu)
    {
        // Only the first selected element decides which entries are offered.
        Object owner = viewer.getStructuredSelection().getFirstElement();
        if (owner instanceof Resource)
        {
            for (EClass eClass : new EClass[] { ApdPackage.Literals.OA_SET, ApdPackage.Literals.OL_SET, ApdPackage.Literals.TYPE_ES })
            {
                // The object is created when the entry runs, so each click adds a fresh root to
                // the resource.
                menu.add(action("New " + eClass.getName(),
                        () -> execute(new AddCommand(editingDomain, ((Resource) owner).getContents(), ApdFactory.eINSTANCE.create(eClass)))));
            }
        }
        else if (owner != null)
        {
            MenuManager newChild = new MenuManager("New Child");
            for (Object descriptor : editingDomain.getNewChildDescriptors(owner, null))
            {
                // Built while the menu is shown, with the whole selection as the command's
                // collection; the descriptor's text labels the entry.
                Command command = CreateChildCommand.create(editingDomain, owner, descriptor, viewer.getStructuredSelection().toList());
                newChild.add(action(((CommandActionDelegate) command).getText(), () -> execute(command)));
            }
            menu.add(newChild);
        }
        // Delete is added in every case, with or without a selection.
        menu.add(delete);
    }

    @Override
    public <T> T getAdapter(Class<T> type)
    {
        if (type == IPropertySheetPage.class)
        {
            // A new page is made on each request, and the field keeps the latest one for the
            // refresh in init.
            propertySheetPage = new PropertySheetPage();
            propertySheetPage.setPropertySourceProvider(object -> {
                IItemPropertySource itemPropertySource = (IItemPropertySource) adapterFactory.adapt(object, IItemPropertySource.class);
                // Elements that have no IItemPropertySource show no properties; all others are
                // wrapped in ApdPropertySource.
                return itemPropertySource == null ? null : new ApdPropertySource(object, itemPropertySource);
            });
            return type.cast(propertySheetPage);
        }
        return super.getAdapter(type);
    }

    @Override
    public boolean isDirty()
    {
        // The stack compares its current command with the one marked at the last save, so undoing
        // back to that point makes the editor clean again.
        return commandStack.isSaveNeeded();
    }

    @Override
    public void doSave(IProgressMonitor monitor)
    {
        try
        {
            resource.save(null);
            // Marks the save point that isDirty compares against; the property event then makes
            // the workbench read isDirty again.
            commandStack.saveIsDone();
            firePropertyChange(PROP_DIRTY);
        }
        catch (IOException e)
        {
            // A failed save leaves the save point unchanged, so the editor stays dirty.
            throw new RuntimeException(e);
        }
    }

    @Override
    public boolean isSaveAsAllowed()
    {
        // Save As is disabled, which is why doSaveAs does nothing.
        return false;
    }

    @Override
    public void doSaveAs()
    {
    }

    @Override
    public void setFocus()
    {
        viewer.getControl().setFocus();
    }

    @Override
    public void dispose()
    {
        // Disposing the composed factory disposes the item providers it created.
        adapterFactory.dispose();
        super.dispose();
    }

    /**
     * Hands Edit > Undo, Redo and Delete to the active editor.
     */
    public static class Contributor extends EditorActionBarContributor
    {
        @Override
        public void setActiveEditor(IEditorPart part)
        {
            // Assumes the contributor is only ever attached to ApdEditor parts; any other part
            // would fail the cast.
            ApdEditor editor = (ApdEditor) part;
            IActionBars bars = getActionBars();
            bars.setGlobalActionHandler(ActionFactory.UNDO.getId(), editor.undo);
            bars.setGlobalActionHandler(ActionFactory.REDO.getId(), editor.redo);
            bars.setGlobalActionHandler(ActionFactory.DELETE.getId(), editor.delete);
            // Makes the workbench pick up the handlers that were just set.
            bars.updateActionBars();
        }
    }
}
