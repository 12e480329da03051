package com.tibco.bx.api.services;

// Stand-in of the process engine (a host program, not rebuilt here): only what the debugger calls.
public class BxEndpointReference {
}
