// Stand-in of the process engine (a host program, not rebuilt here): the engine's part of the start.
// It deploys the sample processes (or the XML file given as argument), loads the debugger, then
// deploys each process file whose path is typed on standard input, and runs until stopped.
// Settings: -Ddebugger.jmx.port=9099 (JMXMP port), -Dbx.bw=true (BW mode), -Dbx.node=node1 (node name).
package com.tibco.bx.host;

import com.tibco.bx.api.BxModule;
import com.tibco.bx.api.BxSystem;
import com.tibco.bx.debug.DebuggerFactory;
import com.tibco.bx.debug.ProcessDebugger;
import com.tibco.bx.debug.api.BxDebugContext;
import com.tibco.pvm.api.PmProcessDefinition;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.JMException;

public class ExampleHost {

	public static void main(String[] args) throws Exception {
		BxSystem system = new BxSystem(Boolean.getBoolean("bx.bw"));
		try (InputStream in = args.length > 0 ? new FileInputStream(args[0])
				: ExampleHost.class.getResourceAsStream("/sample-processes.xml")) {
			system.deploy(in);
		}
		final String port = System.getProperty("debugger.jmx.port", "9099");
		String node = System.getProperty("bx.node", "node1");
		BxDebugContext debugContext = new BxDebugContext() {
			public Map<String, Object> getTransportInfo() {
				Map<String, Object> info = new HashMap<String, Object>();
				info.put("debugger.jmx.port", port);
				return info;
			}

			public void clientConnected() {
				System.out.println("Debugger client connected");
			}

			public void connectionFailed(JMException e) {
				System.out.println("Debugger connection failed: " + e.getMessage());
			}
		};
		ProcessDebugger debugger = DebuggerFactory.createDebugger(system,
				ManagementFactory.getPlatformMBeanServer(), debugContext, node);
		System.out.println("JMX service URL: service:jmx:jmxmp://localhost:" + port);
		System.out.println("MBean: " + debugger.getDebuggerObjectName(node));
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = input.readLine()) != null;) {
			if (line.trim().isEmpty()) {
				continue;
			}
			try (InputStream in = new FileInputStream(line.trim())) {
				for (BxModule module : system.deploy(in)) {
					StringBuilder names = new StringBuilder();
					for (PmProcessDefinition definition : module.getPmModule().getDefinitions(system.getContext())) {
						names.append(' ').append(definition.getName(system.getContext()));
					}
					System.out.println("Deployed " + module.getName() + " " + module.getVersion() + ":" + names);
				}
			} catch (Exception e) {
				System.out.println("Deploy failed: " + e);
			}
		}
		Thread.currentThread().join();
	}
}
