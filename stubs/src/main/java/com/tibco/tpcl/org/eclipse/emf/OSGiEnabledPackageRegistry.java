// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.tpcl.org.eclipse.emf;

import org.osgi.framework.Bundle;

// Keeps the bundle whose packages the current thread resolves; null resets it.
public class OSGiEnabledPackageRegistry {

	private static final ThreadLocal<Bundle> BUNDLE = new ThreadLocal<Bundle>();

	public static void setThreadLocalBundle(Bundle bundle) {
		if (bundle == null) {
			BUNDLE.remove();
		} else {
			BUNDLE.set(bundle);
		}
	}
}
