// Stand-in for the host server's licence checker. The licence server it would ask is not here and
// this stand-in always refuses: no installation id is ever known, and nothing sets one.
package telnolor.licence;

import telnolor.licence.callbacks.LicenceCheckerUpdateCallbackImplACS;

public class LicenceChecker {

	private final String licenceId;
	private final LicenceCheckerUpdateCallbackImplACS callback;

	private LicenceChecker(String licenceId, LicenceCheckerUpdateCallbackImplACS callback) {
		this.licenceId = licenceId;
		this.callback = callback;
	}

	public static LicenceChecker getLicenceChecker(String licenceId, LicenceCheckerUpdateCallbackImplACS callback) {
		return new LicenceChecker(licenceId, callback);
	}

	/** Refused: always null. */
	public static String getInstallationId() {
		return null;
	}
}
