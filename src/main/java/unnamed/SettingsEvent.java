/*
 * Hands settings to SettingsManager's observers, typed 1 when freshly fetched or 2 when restored.
 */
package unnamed;

public class SettingsEvent {
	private int type;
	private AppSettings settings;

	public SettingsEvent(int type, AppSettings settings) {
		this.type = type;
		this.settings = settings;
	}
	
	public int getType() {
		return type;
	}
	
	public AppSettings getSettings() {
		return settings;
	}
}
