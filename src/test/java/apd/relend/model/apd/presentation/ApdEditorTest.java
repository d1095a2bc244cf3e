/*
 * Tests the editor's model jobs without any UI: each test runs EMF commands on the editor's
 * command stack and checks the derived changes that ApdModelChangeListener makes. The fixture is
 * built in the constructor and adapted through the editor's adapter factory, because the listener
 * only hears elements that have an item provider. Fields are copied from ancestor Oas into an Ol
 * and from contained Ols into a TypeES, copies and links are removed when a source is removed or
 * deleted, and undo and redo are checked too. One test checks which property descriptor each
 * feature gets.
 */
package apd.relend.model.apd.presentation;

import static apd.relend.model.apd.ApdPackage.Literals.*;
import static org.junit.Assert.*;

import apd.relend.model.apd.ApdFactory;
import apd.relend.model.apd.Champ;
import apd.relend.model.apd.Oa;
import apd.relend.model.apd.OaSet;
import apd.relend.model.apd.Ol;
import apd.relend.model.apd.OlSet;
import apd.relend.model.apd.SousOa;
import apd.relend.model.apd.SousOl;
import apd.relend.model.apd.SousType;
import apd.relend.model.apd.TypeES;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.eclipse.emf.common.command.Command;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.command.AddCommand;
import org.eclipse.emf.edit.command.DeleteCommand;
import org.eclipse.emf.edit.command.RemoveCommand;
import org.eclipse.emf.edit.command.SetCommand;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.emf.edit.provider.IItemLabelProvider;
import org.eclipse.emf.edit.provider.IItemPropertySource;
import org.eclipse.emf.edit.ui.provider.PropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.junit.Test;

/**
 * The jobs of the APD editor, run as the tree and the Properties view run them: commands on the
 * editor's command stack, on elements its adapter factory has adapted.
 */
public class ApdEditorTest
{
    private final ApdFactory factory = ApdFactory.eINSTANCE;
    /**
     * The editor is only constructed, never given a site or input, so only its domain, stack and
     * adapter factory are used.
     */
    private final ApdEditor editor = new ApdEditor();
    private final EditingDomain domain = editor.editingDomain;
    /**
     * An in-memory resource in the editor's resource set; it is never loaded or saved.
     */
    private final Resource resource = domain.getResourceSet().createResource(URI.createURI("test.apd"));

    private final Champ id = champ("id"), nom = champ("nom"), rue = champ("rue"), code = champ("code");
    private final Oa client = factory.createOa(), produit = factory.createOa();
    private final SousOa adresse = factory.createSousOa(), variante = factory.createSousOa();
    private final Champ numero = champ("numero"), montant = champ("montant"), total = champ("total"), taxe = champ("taxe"), ligneCode = champ("ligneCode");
    private final Ol commande = factory.createOl(), facture = factory.createOl();
    private final SousOl ligne = factory.createSousOl();
    private final TypeES type = factory.createTypeES();

    /**
     * Builds client (id, nom and a multiple sousOa adresse with rue) and produit (code and an
     * unnamed variante with taille). It also builds facture (numero and montant, additional total,
     * computed taxe, and sousOl ligne with ligneCode). commande and type start empty.
     */
    public ApdEditorTest()
    {
        OaSet oaSet = factory.createOaSet();
        client.getChamps().addAll(List.of(id, nom));
        adresse.setNom("adresse");
        adresse.setCardinaliteMultiple(true);
        adresse.getChamps().add(rue);
        client.getSousOas().add(adresse);
        produit.getChamps().add(code);
        variante.getChamps().add(champ("taille"));
        produit.getSousOas().add(variante);
        oaSet.getOas().addAll(List.of(client, produit));
        OlSet olSet = factory.createOlSet();
        facture.getChamps().addAll(List.of(numero, montant));
        facture.getChampsAdditionnels().add(total);
        facture.getChampsCalcules().add(taxe);
        ligne.setNom("ligne");
        ligne.getChamps().add(ligneCode);
        facture.getSousOls().add(ligne);
        olSet.getOls().addAll(List.of(commande, facture));
        resource.getContents().addAll(List.of(oaSet, olSet, type));
        // Without this, the fixture's elements have no item providers and none of the listener's
        // follow-ups would happen.
        adaptAll();
    }

    private Champ champ(String name)
    {
        Champ champ = factory.createChamp();
        champ.setNom(name);
        return champ;
    }

    /** The tree adapts every element it shows. */
    private void adaptAll()
    {
        // Asking for an IItemLabelProvider attaches the item provider, as showing the element in
        // the tree would.
        resource.getAllContents().forEachRemaining(object -> editor.adapterFactory.adapt(object, IItemLabelProvider.class));
    }

    private void run(Command command)
    {
        // BasicCommandStack disposes a command that cannot execute without running it, so a test
        // would otherwise pass silently on a no-op.
        assertTrue(command.canExecute());
        domain.getCommandStack().execute(command);
        // Copies the listener just created get adapted too, so later commands on them are
        // followed.
        adaptAll();
    }

    /** Each follow-up of the listener is a step of its own on the stack. */
    private void undoBackToTheLastAddition()
    {
        // Stops once the next command to undo is an addition, leaving that addition in place while
        // every later follow-up and deletion is undone.
        while (!(domain.getCommandStack().getUndoCommand() instanceof AddCommand))
        {
            domain.getCommandStack().undo();
        }
    }

    private static List<Champ> sources(List<Champ> champs)
    {
        // Null stands for a field that is mapped onto nothing.
        return champs.stream().map(Champ::getMappeSur).collect(Collectors.toList());
    }

    /**
     * Finds the descriptor whose id equals the feature name, among those ApdPropertySource gives,
     * or null when that feature has none.
     */
    private IPropertyDescriptor descriptor(EObject object, String featureName)
    {
        IItemPropertySource itemPropertySource = (IItemPropertySource) editor.adapterFactory.adapt(object, IItemPropertySource.class);
        for (IPropertyDescriptor descriptor : new ApdPropertySource(object, itemPropertySource).getPropertyDescriptors())
        {
            if (descriptor.getId().equals(featureName))
            {
                return descriptor;
            }
        }
        return null;
    }

    @Test
    public void propertySourceChoosesTheEditorOfEachFeature()
    {
        assertEquals(ApdChampMappeSurPropertyDescriptor.class, descriptor(id, "mappeSur").getClass());
        assertEquals(ApdChampsPropertyDescriptor.class, descriptor(commande, "champs").getClass());
        assertEquals(ApdChampsPropertyDescriptor.class, descriptor(type, "champs").getClass());
        assertEquals(PropertyDescriptor.class, descriptor(id, "nom").getClass());
        assertEquals(PropertyDescriptor.class, descriptor(commande, "ancetres").getClass());
        // An Oa's champs get no descriptor at all, while an Ol's and a TypeES's get
        // ApdChampsPropertyDescriptor.
        assertNull(descriptor(client, "champs"));
    }

    @Test
    public void addingAncestorsCopiesTheirFieldsAndSousOasIntoTheOl()
    {
        run(AddCommand.create(domain, commande, OL__ANCETRES, List.of(client, produit)));
        // Copies keep ancestor order and then field order, and take their source's name.
        assertEquals(List.of(id, nom, code), sources(commande.getChamps()));
        assertEquals(List.of("id", "nom", "code"), commande.getChamps().stream().map(Champ::getNom).collect(Collectors.toList()));
        // The sousOa adresse comes over as a sousOl with its name, its cardinality, a link back to
        // adresse and a copy of rue.
        SousOl sousOl = commande.getSousOls().get(0);
        assertEquals("adresse", sousOl.getNom());
        assertTrue(sousOl.isCardinaliteMultiple());
        assertEquals(List.of(adresse), sousOl.getAncetres());
        assertEquals(List.of(rue), sources(sousOl.getChamps()));

        run(RemoveCommand.create(domain, commande, OL__ANCETRES, client));
        assertEquals(List.of(code), sources(commande.getChamps()));
        // Removing an ancestor also clears the back-reference on the source field.
        assertEquals(List.of(), id.getMappeDepuis());
    }

    @Test
    public void undoingTheAdditionOfAnAncestorOrAContentTakesBackItsCopies()
    {
        run(AddCommand.create(domain, commande, OL__ANCETRES, client));
        // Two undos: one for the listener's own step and one for the addition, after which adresse
        // no longer lists a descendant.
        domain.getCommandStack().undo();
        domain.getCommandStack().undo();
        assertEquals(List.of(), commande.getChamps());
        assertEquals(List.of(), commande.getSousOls());
        assertEquals(List.of(), adresse.getDescendants());
        domain.getCommandStack().redo();
        domain.getCommandStack().redo();
        assertEquals(List.of(id, nom), sources(commande.getChamps()));
        assertEquals(1, commande.getSousOls().size());

        run(AddCommand.create(domain, type, TYPE_ES__CONTENUS, facture));
        domain.getCommandStack().undo();
        domain.getCommandStack().undo();
        assertEquals(List.of(), type.getChamps());
        assertEquals(List.of(), type.getSousTypes());
        // The copy of an additional field is also unlinked from its source when the addition is
        // undone.
        assertEquals(List.of(), total.getMappeDepuis());
    }

    @Test
    public void addingOneAncestorThenRemovingSeveral()
    {
        run(AddCommand.create(domain, commande, OL__ANCETRES, produit));
        run(AddCommand.create(domain, commande, OL__ANCETRES, client));
        // Adding one ancestor at a time appends its copies: produit's code first, then client's id
        // and nom.
        assertEquals(List.of(code, id, nom), sources(commande.getChamps()));
        run(RemoveCommand.create(domain, commande, OL__ANCETRES, List.of(client, produit)));
        assertEquals(List.of(), commande.getChamps());
        assertEquals(List.of(), code.getMappeDepuis());
    }

    @Test
    public void addingContentsCopiesAllTheirFieldsAndSousOlsIntoTheType()
    {
        run(AddCommand.create(domain, type, TYPE_ES__CONTENUS, facture));
        // A contained Ol gives its champs, then its additional and its computed fields, in that
        // order.
        assertEquals(List.of(numero, montant, total, taxe), sources(type.getChamps()));
        SousType sousType = type.getSousTypes().get(0);
        assertEquals("ligne", sousType.getNom());
        assertEquals(List.of(ligne), sousType.getContenus());
        assertEquals(List.of(ligneCode), sources(sousType.getChamps()));

        run(RemoveCommand.create(domain, type, TYPE_ES__CONTENUS, facture));
        // Removing the content takes away only the copies of its champs; the copies of total and
        // taxe stay mapped.
        assertEquals(List.of(total, taxe), sources(type.getChamps()));
        assertEquals(List.of(), numero.getMappeDepuis());
    }

    @Test
    public void removingSeveralContentsRemovesTheFieldsMappedOntoTheirChamps()
    {
        commande.getChamps().add(champ("date"));
        adaptAll();
        run(AddCommand.create(domain, type, TYPE_ES__CONTENUS, List.of(commande, facture)));
        // The added date field makes commande give 1 copy and facture 4, so the type holds 5.
        assertEquals(5, type.getChamps().size());
        run(RemoveCommand.create(domain, type, TYPE_ES__CONTENUS, List.of(commande, facture)));
        assertEquals(List.of(total, taxe), sources(type.getChamps()));
        assertEquals(List.of(), montant.getMappeDepuis());
    }

    @Test
    public void deletingFieldsDeletesTheFieldsMappedOntoThem()
    {
        run(AddCommand.create(domain, commande, OL__ANCETRES, client));
        Champ commandeId = commande.getChamps().get(0);
        run(DeleteCommand.create(domain, id));
        assertEquals(List.of(nom), sources(commande.getChamps()));
        // The copy that was removed loses its mapping as well.
        assertNull(commandeId.getMappeSur());

        run(AddCommand.create(domain, type, TYPE_ES__CONTENUS, facture));
        run(DeleteCommand.create(domain, List.of(numero, montant)));
        assertEquals(List.of(total, taxe), sources(type.getChamps()));

        // Undoing the listener's steps and the deletion brings back all four copies in their first
        // order.
        undoBackToTheLastAddition();
        assertEquals(List.of(numero, montant, total, taxe), sources(type.getChamps()));
    }

    @Test
    public void deletingAnOaUnlinksItAndDeletesTheFieldsMappedOntoItAndItsSousOas()
    {
        run(AddCommand.create(domain, commande, OL__ANCETRES, List.of(client, produit)));
        SousOl adresseOl = commande.getSousOls().get(0), varianteOl = commande.getSousOls().get(1);
        // The sousOl made from variante stays but is emptied and unlinked.
        run(DeleteCommand.create(domain, variante));
        assertEquals(List.of(), varianteOl.getChamps());
        assertEquals(List.of(), varianteOl.getAncetres());

        run(DeleteCommand.create(domain, client));
        assertEquals(List.of(code), sources(commande.getChamps()));
        // Deleting client also removes it from commande's ancestors, so only produit is left.
        assertEquals(List.of(produit), commande.getAncetres());
        assertEquals(List.of(), adresseOl.getChamps());
        assertEquals(List.of(), adresseOl.getAncetres());
    }

    @Test
    public void deletingAnOlTakesItOutOfItsTypesAndDeletesTheFieldsMappedOntoItAndItsSousOls()
    {
        // facture takes produit as an ancestor, so the type also gets a second sousType built from
        // the copied sousOl of variante.
        run(AddCommand.create(domain, facture, OL__ANCETRES, produit));
        run(AddCommand.create(domain, type, TYPE_ES__CONTENUS, facture));
        SousType sousType = type.getSousTypes().get(0);
        // Saved before the deletion so that after undo the same sources can be compared.
        List<Champ> champsSources = sources(type.getChamps()), varianteSources = sources(type.getSousTypes().get(1).getChamps());
        run(DeleteCommand.create(domain, facture));
        // The copies of its additional and computed fields stay, no longer mapped.
        assertEquals(Arrays.asList(null, null), sources(type.getChamps()));
        assertEquals(List.of(), type.getContenus());
        assertEquals(List.of(), sousType.getChamps());
        assertEquals(List.of(), sousType.getContenus());

        undoBackToTheLastAddition();
        assertEquals(champsSources, sources(type.getChamps()));
        assertEquals(List.of(ligneCode), sources(sousType.getChamps()));
        assertEquals(varianteSources, sources(type.getSousTypes().get(1).getChamps()));
    }

    @Test
    public void undoingAnAdditionThatTheListenerFollowsKeepsItsRedo()
    {
        Champ age = champ("age");
        run(AddCommand.create(domain, client, OA__CHAMPS, age));
        domain.getCommandStack().undo();
        // The listener follows additions to an Oa, but during the undo its request is dropped by
        // the stack, so redo stays possible.
        assertTrue(domain.getCommandStack().canRedo());
        domain.getCommandStack().redo();
        assertEquals(client, age.eContainer());
    }

    @Test
    public void mappingAFieldFillsOnlyItsEmptyAttributes()
    {
        // Set directly, not by commands, so they are part of the starting state and not of the
        // undo history.
        id.setNomLogique("identifiant");
        id.setDescription("clé");
        id.setFormat("9(8)");
        id.setSpec("unique");
        id.setType("int");
        Champ champ = champ("numeroClient");
        champ.setType("long");
        commande.getChamps().add(champ);
        adaptAll();
        // The champ keeps its own nom and type, and only its four empty attributes are filled from
        // id.
        run(SetCommand.create(domain, champ, CHAMP__MAPPE_SUR, id));
        assertEquals(id, champ.getMappeSur());
        assertEquals("numeroClient", champ.getNom());
        assertEquals("long", champ.getType());
        assertEquals(List.of("identifiant", "clé", "9(8)", "unique"),
                List.of(champ.getNomLogique(), champ.getDescription(), champ.getFormat(), champ.getSpec()));

        // Two undos: the filling of attributes and the mapping itself are separate steps on the
        // stack.
        domain.getCommandStack().undo();
        domain.getCommandStack().undo();
        assertNull(champ.getMappeSur());
        assertNull(champ.getNomLogique());
    }
}
