package apd.releng.model.editor.preferences;

/**
 * Constantes for the application business preference.
 */
public class PreferenceConstants {

}
