package apd.relend.model.apd.presentation;

import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator of the APD editor plug-in.
 */
public class ApdEditorPlugin extends AbstractUIPlugin
{
    private static ApdEditorPlugin plugin;

    public ApdEditorPlugin()
    {
        // The platform creates the instance; before that, getPlugin returns null.
        plugin = this;
    }

    /**
     * @return the running instance of the plug-in
     */
    public static ApdEditorPlugin getPlugin()
    {
        return plugin;
    }
}
