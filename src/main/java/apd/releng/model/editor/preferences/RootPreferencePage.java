/*
 * Defines a root workbench preference page with a description and no field editors, backed by the
 * editor plugin's preference store.
 */
package apd.releng.model.editor.preferences;

import apd.relend.model.apd.presentation.ApdEditorPlugin;

import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

/**
 * Traitement des préférences pour le plugin ModelEditor.
 * 
 * 
 */
public class RootPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	public RootPreferencePage() {
		// GRID places field editors in one shared grid layout whose column count adapts to them.
		super(GRID);
		setPreferenceStore(ApdEditorPlugin.getPlugin().getPreferenceStore());
		setDescription("Vous pourrez configurer dans ces pages les différents aspects de l'ingdev APD.");
	}

	@Override
	public void createFieldEditors() {

	}

	public void init(IWorkbench workbench) {

	}

}
