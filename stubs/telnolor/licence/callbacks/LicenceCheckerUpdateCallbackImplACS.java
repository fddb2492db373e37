// Stand-in for the host server's callback through which the licence checker reaches a component.
package telnolor.licence.callbacks;

import telnolor.licence.LicencedComponent;

public class LicenceCheckerUpdateCallbackImplACS {

	private final String licenceId;
	private final LicencedComponent component;

	public LicenceCheckerUpdateCallbackImplACS(String licenceId, LicencedComponent component) {
		this.licenceId = licenceId;
		this.component = component;
	}
}
