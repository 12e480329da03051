// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
package com.tibco.bx.api;

public interface BxExtAppContext {

	String get3partVersion();

	String getName();

	String getVersion();

	boolean isLibrary();
}
