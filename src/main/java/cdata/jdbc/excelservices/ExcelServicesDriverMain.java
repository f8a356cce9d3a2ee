/*
 * Serves as the command-line entry for the driver jar, choosing one action from the parsed
 * arguments. It can print a node id, print a version banner, run an interactive license installer
 * on standard input, or otherwise start the daemon through DaemonLauncher. Any exception ends the
 * process with status -1.
 */
package cdata.jdbc.excelservices;

import ZalriVia.DaemonLauncher;
import ZalriVia.LicenseKeys;
import ZalriVia.ParsedArguments;

import java.io.InputStreamReader;

public class ExcelServicesDriverMain {
	public static void main(String args[]) {
		try {
			ParsedArguments cmdLine = DaemonLauncher.parseArguments(args);
			if(cmdLine.hasOption(DaemonLauncher.OPTION_NODE_ID)) {
				// The options are checked in a fixed order, so when several are given only the
				// first match, node id, runs.
				System.out.println(LicenseKeys.LIC_GETNODEID());
			}
			else if(cmdLine.hasOption(DaemonLauncher.OPTION_VERSION))
			{
				System.out.println("\r\nNorthwind JDBC Driver for Excel Services 2015 (Build: 15.0.5816.0)\r\nCopyright (c) 2015 Northwind Labs - All rights reserved.");
			}
			else if(cmdLine.hasOption(DaemonLauncher.OPTION_LICENSE))
			{
				// The installer reads its prompt responses from standard input, so this branch
				// needs an interactive console or piped input.
				excelservices2015LicenseInstaller exe = new excelservices2015LicenseInstaller();
				exe.setResponseReader(new InputStreamReader(System.in));
				exe.install();
			}
			else {
				// With none of the three options present, the parsed command line is handed to the
				// daemon together with a display name.
				DaemonLauncher.run(new excelservices2015Daemon(), cmdLine, "Northwind JDBC Driver For Excel Services 2015");
			}
		} catch (java.lang.Exception e) {
			// The message goes to standard output rather than standard error, and the exit code is
			// -1.
			System.out.println("Error: " + e.getMessage());
			System.exit(-1);
		}
	}
}
