/*
 * Stand-in for the framework console that hosts command groups, a host program that no package
 * registry serves: it starts Felix, installs and starts the bundle jar named as its argument, and
 * hands each typed line to the command group service it names.
 */
package console;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

import com.prosyst.util.pcommands.CommandInfo;
import com.prosyst.util.pcommands.PluggableCommands;

public class Console {

	public static void main(String[] args) throws Exception {
		Map config = new HashMap();
		config.put(Constants.FRAMEWORK_STORAGE, "felix-cache");
		config.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, "com.prosyst.util.pcommands");
		Felix framework = new Felix(config);
		framework.start();
		BundleContext bc = framework.getBundleContext();
		String location = new File(args[0]).toURI().toString();
		Bundle bundle = bc.getBundle(location);
		if (bundle == null) {
			bundle = bc.installBundle(location);
		} else {
			bundle.update();
		}
		bundle.start();

		System.out.println("Type help, GROUP COMMAND ARGS... or exit");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("exit")) {
			String[] words = line.trim().split("\\s+");
			if (words[0].equals("help")) {
				help(bc);
			} else if (words[0].length() > 0) {
				ServiceReference[] refs = bc.getServiceReferences(
					PluggableCommands.class.getName(), "(group=" + words[0] + ")");
				if (refs == null) {
					System.out.println("No command group " + words[0]);
				} else {
					PluggableCommands group = (PluggableCommands)bc.getService(refs[0]);
					group.executeCommand(words.length > 1 ? words[1] : "",
						Arrays.copyOfRange(words, Math.min(2, words.length), words.length), System.out);
					bc.ungetService(refs[0]);
				}
			}
		}
		framework.stop();
		framework.waitForStop(0);
	}

	private static void help(BundleContext bc) throws Exception {
		ServiceReference[] refs = bc.getServiceReferences(PluggableCommands.class.getName(), null);
		for (int i = 0; refs != null && i < refs.length; i++) {
			PluggableCommands group = (PluggableCommands)bc.getService(refs[i]);
			System.out.println(group.getGroupName() + " - " + group.getGroupHelpMessage());
			CommandInfo[] commands = group.getCommandsInfo();
			for (int c = 0; c < commands.length; c++) {
				System.out.println("  " + String.join("|", commands[c].getNames())
					+ " - " + commands[c].getDescription());
				String[] params = commands[c].getParams();
				for (int p = 0; p + 1 < params.length; p += 2) {
					System.out.println("      " + params[p] + "  " + params[p + 1]);
				}
			}
			bc.ungetService(refs[i]);
		}
	}
}
