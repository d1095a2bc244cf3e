/*
 * Keeps mapped fields in step with their sources by reacting to model notifications. Each
 * notification is sorted by feature and event type, and the matching follow-up edits are queued as
 * ChangeCommands. The queued commands then run together as one CompoundCommand on the editing
 * domain's command stack, so a single undo reverts all of them. Removing a field, an Oa or an Ol
 * deletes the fields mapped onto it, and adding an ancestor Oa to an Ol or a content Ol to a
 * TypeES copies its fields as mapped copies, with matching sub-Ols or sub-types. Removing that
 * ancestor or content strips those copies again, and setting mappeSur fills a field's empty
 * attributes from its new source.
 */
package apd.relend.model.apd.presentation;

import apd.relend.model.apd.ApdFactory;
import apd.relend.model.apd.ApdPackage;
import apd.relend.model.apd.Champ;
import apd.relend.model.apd.Oa;
import apd.relend.model.apd.Ol;
import apd.relend.model.apd.SousOa;
import apd.relend.model.apd.SousOl;
import apd.relend.model.apd.SousType;
import apd.relend.model.apd.TypeES;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.command.CompoundCommand;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.edit.command.ChangeCommand;
import org.eclipse.emf.edit.domain.AdapterFactoryEditingDomain;
import org.eclipse.emf.edit.provider.INotifyChangedListener;

/**
 * Morceau de code gérant certaines évènements sur le modèle
 *
 */
public class ApdModelChangeListener implements INotifyChangedListener
{

    /**
     * Supplies the command stack that runs the follow-up edits, and the resource set that most
     * ChangeCommands record changes over.
     */
    AdapterFactoryEditingDomain editingDomain;

    /**
     * Create a new ApdModelChangeListener
     *
     * @param editingDomain
     */
    public ApdModelChangeListener(AdapterFactoryEditingDomain editingDomain)
    {
        this.editingDomain = editingDomain;
    }

    @Override
    public void notifyChanged(Notification msg)
    {
        System.out.println(msg);
        // Notifications from notifiers that are not model objects, such as resources, carry none
        // of the features handled here.
        if (!(msg.getNotifier() instanceof EObject))
        {
            return;
        }

        EObject notifier = (EObject) msg.getNotifier();
        // Commands are appended to the compound in the order they are queued here.
        List<Command> commands = new LinkedList<>();

        /*
         * ############################## Champ ##############################
         */
        if (msg.getFeature().equals(ApdPackage.Literals.OA__CHAMPS) || msg.getFeature().equals(ApdPackage.Literals.OL__CHAMPS)
                || msg.getFeature().equals(ApdPackage.Literals.TYPE_ES__CHAMPS))
        {
            // Only removals are handled. Adding a field to an Oa, Ol or TypeES creates no copies
            // in existing descendants.
            switch (msg.getEventType())
            {
                case Notification.REMOVE:
                {
                    // Suppression d'un champ d'un Oa/Ol/TypeES
                    Champ champ = (Champ) msg.getOldValue();
                    // The queued command deletes every field whose mappeSur is the removed field.
                    propagateRemoval(champ, commands);
                    break;
                }
                case Notification.REMOVE_MANY:
                {
                    // Suppression de plusieurs champs d'un Oa/Ol/TypeES
                    @SuppressWarnings("unchecked")
                    List<Champ> ancetres = (List<Champ>) msg.getOldValue();
                    // For REMOVE_MANY the old value is the list of all removed elements, and each
                    // gets its own command.
                    for (Champ ancetre : ancetres)
                    {
                        propagateRemoval(ancetre, commands);
                    }
                    break;
                }
            }
            /*
             * ########################## Sous Entités ###########################
             */
        }
        else if (msg.getFeature().equals(ApdPackage.Literals.OA_SET__OAS) || msg.getFeature().equals(ApdPackage.Literals.OA__SOUS_OAS))
        {
            switch (msg.getEventType())
            {
                case Notification.REMOVE:
                {
                    // Suppression d'un Oa/SousOa d'un ensemble d'Oa ou d'un Oa
                    Oa oa = (Oa) msg.getOldValue();
                    // Removing an Oa also cascades to its fields, its descendant Ols and its
                    // sub-Oas, through propagateRemoval(Oa).
                    propagateRemoval(oa, commands);
                    break;
                }
                case Notification.REMOVE_MANY:
                {
                    // Suppression de plusieurs Oa/SousOa d'un ensemble d'Oa ou d'un Oa
                    @SuppressWarnings("unchecked")
                    List<Oa> ancetres = (List<Oa>) msg.getOldValue();
                    for (Oa ancetre : ancetres)
                    {
                        propagateRemoval(ancetre, commands);
                    }
                    break;
                }
            }
        }
        else if (msg.getFeature().equals(ApdPackage.Literals.OL_SET__OLS) || msg.getFeature().equals(ApdPackage.Literals.OL__SOUS_OLS))
        {
            switch (msg.getEventType())
            {
                case Notification.REMOVE:
                {
                    // Suppression d'un Ol/SousOl d'un ensemble d'Ol ou d'un Ol
                    Ol ol = (Ol) msg.getOldValue();
                    // Removing an Ol also cascades to its fields, the TypeES that contain it and
                    // its sub-Ols, through propagateRemoval(Ol).
                    propagateRemoval(ol, commands);
                    break;
                }
                case Notification.REMOVE_MANY:
                {
                    // Suppression de plusieurs Ol/SousOl d'un ensemble d'Ol ou d'un Ol
                    @SuppressWarnings("unchecked")
                    List<Ol> ancetres = (List<Ol>) msg.getOldValue();
                    for (Ol ancetre : ancetres)
                    {
                        propagateRemoval(ancetre, commands);
                    }
                    break;
                }
            }

            /*
             * ########################## Non délégué ############################
             */
        }
        else if (msg.getFeature().equals(ApdPackage.Literals.OL__ANCETRES))
        {
            Ol ol = (Ol) msg.getNotifier();
            switch (msg.getEventType())
            {
                case Notification.ADD:
                {
                    // ajout d'un Oa/SousOa à un Ol/SousOl
                    Oa ancetre = (Oa) msg.getNewValue();
                    // Copies the new ancestor's fields into the Ol and builds one sub-Ol for each
                    // of its sub-Oas.
                    transvaseInto(ancetre, ol, commands);
                    break;
                }
                case Notification.ADD_MANY:
                {
                    // ajout de plusieurs Oa/SousOa à un Ol/SousOl
                    @SuppressWarnings("unchecked")
                    List<Oa> ancetres = (List<Oa>) msg.getNewValue();
                    for (Oa ancetre : ancetres)
                    {
                        transvaseInto(ancetre, ol, commands);
                    }
                    break;
                }
                case Notification.REMOVE:
                {
                    // suppression d'un Oa/SousOa d'un Ol/SousOl
                    ChangeCommand changeCommand = new ChangeCommand(ol)
                    {
                        @Override
                        protected void doExecute()
                        {
                            Oa ancetre = (Oa) msg.getOldValue();
                            EList<Champ> champs = ol.getChamps();
                            EList<Champ> champsAncetres = ancetre.getChamps();
                            // Each field of the Ol is matched against each field of the removed
                            // ancestor by its mappeSur. For example, with fields a', b' and c,
                            // where a' and b' map onto fields of the ancestor, a' and b' are
                            // removed and c stays.
                            for (Iterator<Champ> iterator = champs.iterator(); iterator.hasNext();)
                            {
                                Champ champ = iterator.next();
                                for (Champ champAncetre : champsAncetres)
                                {
                                    if (champAncetre.equals(champ.getMappeSur()))
                                    {
                                        // The iterator removes the field, so the loop can go on
                                        // over the same list without an error; clearing its
                                        // mapping takes it off the ancestor field's mappeDepuis.
                                        iterator.remove();
                                        champ.setMappeSur(null);
                                        break;
                                    }
                                }
                            }
                        }
                    };
                    commands.add(changeCommand);
                    break;
                }
                case Notification.REMOVE_MANY:
                {
                    // suppression de plusieurs Oa/SousOa d'un Ol/SousOl
                    ChangeCommand changeCommand = new ChangeCommand(ol)
                    {
                        @Override
                        protected void doExecute()
                        {
                            @SuppressWarnings("unchecked")
                            List<Oa> ancetres = (List<Oa>) msg.getOldValue();
                            for (Oa ancetre : ancetres)
                            {
                                // Snapshots the fields before removeIf, then subtracts the
                                // survivors, which leaves exactly the removed fields. For example,
                                // [a', b', c] becomes [c] in the Ol, so the snapshot ends as [a',
                                // b'].
                                List<Champ> champs = new ArrayList<>(ol.getChamps());
                                ol.getChamps().removeIf(champ -> ancetre.getChamps().contains(champ.getMappeSur()));
                                // The removed fields' mappings are cleared, as in the REMOVE case.
                                champs.removeAll(ol.getChamps());
                                champs.forEach(champ -> champ.setMappeSur(null));
                            }
                        }
                    };
                    commands.add(changeCommand);
                    break;
                }
            }
        }
        else if (msg.getFeature().equals(ApdPackage.Literals.TYPE_ES__CONTENUS))
        {
            TypeES type = (TypeES) msg.getNotifier();
            switch (msg.getEventType())
            {
                case Notification.ADD:
                {
                    // ajout d'un Ol/SousOl à un TypeES
                    Ol ancetre = (Ol) msg.getNewValue();
                    // Copies every plain, additional and calculated field of the added Ol into the
                    // TypeES, and builds one sub-type for each of its sub-Ols.
                    transvaseInto(ancetre, type, commands);
                    break;
                }
                case Notification.ADD_MANY:
                {
                    // ajout de plusieurs Ol/SousOl à un TypeES
                    @SuppressWarnings("unchecked")
                    List<Ol> ancetres = (List<Ol>) msg.getNewValue();
                    for (Ol ancetre : ancetres)
                    {
                        transvaseInto(ancetre, type, commands);
                    }
                    break;
                }
                case Notification.REMOVE:
                {
                    // suppression d'un Ol/SousOl d'un TypeES
                    ChangeCommand changeCommand = new ChangeCommand(notifier)
                    {
                        @Override
                        protected void doExecute()
                        {
                            Ol ancetre = (Ol) msg.getOldValue();
                            EList<Champ> champs = type.getChamps();
                            EList<Champ> champsAncetres = ancetre.getChamps();
                            // Same matching as for an Ol losing an ancestor: a field of the TypeES
                            // goes when its mappeSur is among the removed Ol's plain fields.
                            for (Iterator<Champ> iterator = champs.iterator(); iterator.hasNext();)
                            {
                                Champ champ = iterator.next();
                                for (Champ champAncetre : champsAncetres)
                                {
                                    if (champAncetre.equals(champ.getMappeSur()))
                                    {
                                        iterator.remove();
                                        champ.setMappeSur(null);
                                        break;
                                    }
                                }
                            }
                        }
                    };
                    commands.add(changeCommand);
                    break;
                }
                case Notification.REMOVE_MANY:
                {
                    // suppression de plusieurs OLs/SousOls d'un type ES
                    ChangeCommand changeCommand = new ChangeCommand(notifier)
                    {
                        @Override
                        protected void doExecute()
                        {
                            @SuppressWarnings("unchecked")
                            List<Ol> ancetres = (List<Ol>) msg.getOldValue();
                            for (Ol ancetre : ancetres)
                            {
                                List<Champ> champs = new ArrayList<>(type.getChamps());
                                type.getChamps().removeIf(champ -> ancetre.getChamps().contains(champ.getMappeSur()));
                                // The removed fields' mappings are cleared, as in the REMOVE case.
                                champs.removeAll(type.getChamps());
                                champs.forEach(champ -> champ.setMappeSur(null));
                            }
                        }
                    };
                    commands.add(changeCommand);
                    break;
                }
            }
        }
        else if (msg.getFeature().equals(ApdPackage.Literals.CHAMP__MAPPE_SUR))
        {
            // Only SET is handled. Clearing the mapping gives a null new value, which
            // transvaseInto(Champ, Champ) ignores.
            Champ champ = (Champ) msg.getNotifier();
            switch (msg.getEventType())
            {
                case Notification.SET:
                {
                    // changement du champ sur lequel un champ est mappé
                    Champ ancetre = (Champ) msg.getNewValue();
                    transvaseInto(ancetre, champ, commands);
                    break;
                }
            }
        }

        // Nothing is pushed on the command stack when the notification needs no follow-up.
        if (!commands.isEmpty())
        {
            CompoundCommand command = new CompoundCommand();
            for (Command c : commands)
            {
                command.append(c);
            }
            editingDomain.getCommandStack().execute(command);
        }
    }

    /**
     * Fills only the attributes of the field that are still null, so values the user already set
     * win. For example, a field with name X and no description, mapped onto one with name Y and
     * description d, keeps X and gains d.
     */
    private void transvaseInto(final Champ ancetre, final Champ champ, List<Command> commands)
    {
        ChangeCommand changeCommand = new ChangeCommand(champ)
        {
            @Override
            protected void doExecute()
            {
                // A null source comes from clearing mappeSur. The field keeps the attribute values
                // it already has.
                if (ancetre == null)
                {
                    return;
                }
                if (champ.getDescription() == null)
                {
                    champ.setDescription(ancetre.getDescription());
                }
                if (champ.getFormat() == null)
                {
                    champ.setFormat(ancetre.getFormat());
                }
                if (champ.getNom() == null)
                {
                    champ.setNom(ancetre.getNom());
                }
                if (champ.getNomLogique() == null)
                {
                    champ.setNomLogique(ancetre.getNomLogique());
                }
                if (champ.getSpec() == null)
                {
                    champ.setSpec(ancetre.getSpec());
                }
                if (champ.getType() == null)
                {
                    champ.setType(ancetre.getType());
                }
            }
        };
        commands.add(changeCommand);
    }

    /**
     * Changes are recorded over the whole resource set because the copy touches the TypeES, its
     * new sub-types and their contents.
     */
    protected void transvaseInto(final Ol contenu, final TypeES type, List<Command> commands)
    {
        ChangeCommand changeCommand = new ChangeCommand(editingDomain.getResourceSet())
        {
            @Override
            protected void doExecute()
            {
                transvaseInto(contenu, type);
            }
        };
        commands.add(changeCommand);
    }

    /**
     * Copies the Ol's plain, additional and calculated fields into the TypeES's plain field list,
     * each mapped onto its source, then recurses on each sub-Ol. For example, an Ol with 2 fields,
     * 1 additional field and 1 sub-Ol holding 1 field gives the type 3 mapped copies and one
     * sub-type holding 1 copy.
     */
    protected void transvaseInto(Ol contenu, TypeES type)
    {
        EList<Champ> champsContenus = contenu.getChamps();
        List<Champ> allChamps = new ArrayList<>(champsContenus);
        allChamps.addAll(contenu.getChampsAdditionnels());
        allChamps.addAll(contenu.getChampsCalcules());
        for (Champ champContenu : allChamps)
        {
            Champ champ = EcoreUtil.copy(champContenu);
            champ.setMappeSur(champContenu);
            type.getChamps().add(champ);
        }

        // copie pour chaque sous ol un sous type.
        EList<SousOl> sousOls = contenu.getSousOls();
        for (SousOl sousOl : sousOls)
        {
            SousType sousType = ApdFactory.eINSTANCE.createSousType();
            // The sub-type is linked to its source sub-Ol and takes its name and cardinality
            // before it is filled.
            sousType.getContenus().add(sousOl);
            sousType.setNom(sousOl.getNom());
            sousType.setCardinaliteMultiple(sousOl.isCardinaliteMultiple());
            transvaseInto(sousOl, sousType);
            type.getSousTypes().add(sousType);
        }

    }

    protected void transvaseInto(final Oa ancetre, final Ol ol, List<Command> commands)
    {
        ChangeCommand changeCommand = new ChangeCommand(editingDomain.getResourceSet())
        {
            @Override
            protected void doExecute()
            {
                transvaseInto(ancetre, ol);
            }
        };
        commands.add(changeCommand);
    }

    /**
     * Copies each field of the Oa into the Ol as a copy mapped onto it, then gives the Ol one
     * sub-Ol per sub-Oa, filled by the same recursion.
     */
    protected void transvaseInto(Oa ancetre, Ol ol)
    {
        // copie pour chaque champs de l'oa, un champ de l'ol.
        EList<Champ> champsAncetres = ancetre.getChamps();
        for (Champ champAncetre : champsAncetres)
        {
            Champ champ = EcoreUtil.copy(champAncetre);
            champ.setMappeSur(champAncetre);
            ol.getChamps().add(champ);
        }

        // copie pour chaque sous oa, un sous ol.
        EList<SousOa> sousOas = ancetre.getSousOas();
        for (SousOa sousOa : sousOas)
        {
            SousOl sousOl = ApdFactory.eINSTANCE.createSousOl();
            sousOl.setNom(sousOa.getNom());
            sousOl.setCardinaliteMultiple(sousOa.isCardinaliteMultiple());
            // Each generated sub-Ol records its sub-Oa as an ancestor, so a later removal of that
            // sub-Oa reaches it through its descendants.
            sousOl.getAncetres().add(sousOa);
            transvaseInto(sousOa, sousOl);
            ol.getSousOls().add(sousOl);
        }
    }

    protected void propagateRemoval(final Oa oa, List<Command> commands)
    {
        // Changes are recorded over the resource set and the Oa itself, since the cascade deletes
        // fields and edits ancestor lists across resources.
        ChangeCommand changeCommand = new ChangeCommand(List.of(editingDomain.getResourceSet(), oa))
        {
            @Override
            protected void doExecute()
            {
                propagateRemoval(oa);
            }
        };
        commands.add(changeCommand);
    }

    /**
     * The cascade runs in three steps: it deletes the mapped copies of the Oa's fields, detaches
     * the Oa from every descendant Ol, then repeats for each sub-Oa.
     */
    protected void propagateRemoval(Oa oa)
    {
        EList<Champ> champsAncetres = oa.getChamps();
        for (Champ champAncetre : champsAncetres)
        {
            propagateRemoval(champAncetre);
        }

        EList<Ol> descendants = oa.getDescendants();
        // The descendants are iterated over a copy, so the loop is unaffected if removing the
        // ancestor also changes that list.
        for (Ol ol : new ArrayList<Ol>(descendants))
        {
            ol.getAncetres().remove(oa);
        }

        EList<SousOa> sousOas = oa.getSousOas();
        for (SousOa sousOa : sousOas)
        {
            propagateRemoval(sousOa);
        }
    }

    protected void propagateRemoval(final Ol ol, List<Command> commands)
    {
        ChangeCommand changeCommand = new ChangeCommand(List.of(editingDomain.getResourceSet(), ol))
        {
            @Override
            protected void doExecute()
            {
                propagateRemoval(ol);
            }
        };
        commands.add(changeCommand);
    }

    /**
     * Mirrors the Oa cascade: it deletes the mapped copies of the Ol's fields, takes the Ol out of
     * every TypeES that contains it, then repeats for each sub-Ol.
     */
    protected void propagateRemoval(Ol ol)
    {
        EList<Champ> champsAncetres = ol.getChamps();
        for (Champ champAncetre : champsAncetres)
        {
            propagateRemoval(champAncetre);
        }

        EList<TypeES> contenants = ol.getContenants();
        // The containers are iterated over a copy for the same reason as the descendants of an Oa.
        for (TypeES contenant : new ArrayList<TypeES>(contenants))
        {
            contenant.getContenus().remove(ol);
        }

        EList<SousOl> sousOls = ol.getSousOls();
        for (SousOl sousOl : sousOls)
        {
            propagateRemoval(sousOl);
        }
    }

    protected void propagateRemoval(final Champ champAncetre, List<Command> commands)
    {
        ChangeCommand changeCommand = new ChangeCommand(List.of(editingDomain.getResourceSet(), champAncetre))
        {
            @Override
            protected void doExecute()
            {
                propagateRemoval(champAncetre);
            }
        };
        commands.add(changeCommand);
    }

    protected void propagateRemoval(Champ champAncetre)
    {
        // The iteration runs over a snapshot because each deletion takes the copy off mappeDepuis.
        // EcoreUtil.delete also detaches the copy from its container and from references to it.
        // For example, a field copied into two Ols loses both copies.
        for (Champ champ : new ArrayList<Champ>(champAncetre.getMappeDepuis()))
        {
            EcoreUtil.delete(champ);
        }
    }
}
