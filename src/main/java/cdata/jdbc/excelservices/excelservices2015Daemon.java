/*
 * Runs a license check before handing off to the DaemonBase startup. It marks the daemon licensed
 * when the runtime key reports a positive value, and otherwise calls checkLicense with the license
 * type read from the machine key.
 */
package cdata.jdbc.excelservices;

import ZalriVia.DaemonBase;
import ZalriVia.LicenseInfo;
import ZalriVia.LicenseKeys;

public class excelservices2015Daemon extends DaemonBase {
	@Override
	public void start(java.lang.String cp) throws java.lang.Exception {
		int expDate[] = new int[1];

		// The one-element array is an output parameter that checkRuntimeKey fills; the code then
		// reads only expDate[0].
		LicenseKeys.checkRuntimeKey(14, getClass(), (String) null, expDate);

		java.lang.String type = LicenseInfo.LIC_TYPE_OF_LICENSE(LicenseKeys.GetMachineKey());
		// A positive expDate[0] sets the inherited licensed flag directly. Zero or a negative
		// value defers to checkLicense, and super.start runs in both cases unless one of those
		// calls throws.
		if(expDate[0] > 0) { licensed = true; }
		else { checkLicense(type, "Northwind JDBC Driver For Excel Services 2015"); }
		super.start(cp); 
	}
}
