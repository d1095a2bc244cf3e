/*
 * Loads the genmodel named by the first argument and runs EMF's generator on it, first for the
 * model project type and then for the edit project type. Links to platform:/resource/ inside the
 * genmodel are redirected to the folder named by the second argument, so the output paths and the
 * referenced ecore resolve without a workspace. Generation stops at the first type the generator
 * refuses or whose diagnostic is an error; warnings only print through the monitor.
 */
import org.eclipse.emf.codegen.ecore.generator.Generator;
import org.eclipse.emf.codegen.ecore.generator.GeneratorAdapterFactory;
import org.eclipse.emf.codegen.ecore.genmodel.GenModel;
import org.eclipse.emf.codegen.ecore.genmodel.GenModelPackage;
import org.eclipse.emf.codegen.ecore.genmodel.generator.GenBaseGeneratorAdapter;
import org.eclipse.emf.codegen.ecore.genmodel.generator.GenModelGeneratorAdapterFactory;
import org.eclipse.emf.codegen.merge.java.JControlModel;
import org.eclipse.emf.common.util.BasicMonitor;
import org.eclipse.emf.common.util.Diagnostic;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl;

/**
 * Build-time driver: generates the EMF model and edit code of a genmodel outside Eclipse.
 * Arguments: the genmodel file, the output folder that stands for platform:/resource/.
 */
public class Generate
{
    public static void main(String[] args)
    {
        // Touching the package registers it, so the genmodel's namespace resolves when the file
        // loads outside Eclipse.
        GenModelPackage.eINSTANCE.eClass();
        ResourceSet resourceSet = new ResourceSetImpl();
        // No plug-in registry fills this map here; "*" sends every extension, .genmodel and .ecore
        // alike, to the Ecore resource factory.
        resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new EcoreResourceFactoryImpl());
        // The trailing "/" on both sides lets prefix mapping append the rest of each platform
        // path, so /proj/model.ecore becomes the given folder plus proj/model.ecore.
        resourceSet.getURIConverter().getURIMap().put(URI.createPlatformResourceURI("/", false),
                URI.createFileURI(new java.io.File(args[1]).getAbsolutePath() + "/"));
        GenModel genModel = (GenModel) resourceSet.getResource(URI.createFileURI(new java.io.File(args[0]).getAbsolutePath()), true).getContents().get(0);
        // Brings the genmodel in line with the ecore it was loaded against before anything is
        // generated.
        genModel.reconcile();
        genModel.setCanGenerate(true);
        // Without this descriptor the generator finds no adapter for GenModel objects and
        // canGenerate fails for both types.
        GeneratorAdapterFactory.Descriptor.Registry.INSTANCE.addDescriptor(GenModelPackage.eNS_URI, GenModelGeneratorAdapterFactory.DESCRIPTOR);
        Generator generator = new Generator()
        {
            @Override
            public JControlModel getJControlModel()
            {
                // The JDT merger is left out: every file is written anew.
                return new JControlModel();
            }
        };
        generator.setInput(genModel);
        for (String type : new String[] { GenBaseGeneratorAdapter.MODEL_PROJECT_TYPE, GenBaseGeneratorAdapter.EDIT_PROJECT_TYPE })
        {
            if (!generator.canGenerate(genModel, type))
            {
                throw new IllegalStateException("Cannot generate " + type);
            }
            Diagnostic diagnostic = generator.generate(genModel, type, new BasicMonitor.Printing(System.out));
            // Only ERROR stops the run; WARNING and INFO diagnostics are printed by the monitor
            // and generation goes on.
            if (diagnostic.getSeverity() == Diagnostic.ERROR)
            {
                throw new IllegalStateException(diagnostic.toString());
            }
        }
    }
}
