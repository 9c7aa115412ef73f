package test.bje.cp.simdbtool;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * Bundle entry point that exposes a SimDBTool as a console command group and closes it when the
 * bundle stops.
 */
public class Activator implements BundleActivator {

    private SimDBTool simDBTool = null;
    private ServiceRegistration sReg = null;
    static Class pluggableCommandsClass;

    public void start(BundleContext bc) throws Exception {
    	simDBTool = new SimDBTool(bc);
    	
        Hashtable reg_props = new Hashtable(3);
        reg_props.put("group", SimDBTool.GROUP_NAME);
        reg_props.put("description", SimDBTool.HELP);
        // The PluggableCommands class is looked up by name once and cached in a static field, so
        // the lookup happens only on the first start.
        sReg = bc.registerService((pluggableCommandsClass == null 
        		? (pluggableCommandsClass = loadClass(
        			"com.prosyst.util.pcommands.PluggableCommands")) 
        					: pluggableCommandsClass).getName(), 
        		simDBTool, reg_props);
    }

    public void stop(BundleContext bc) throws Exception {
        // Unregister the service before closing the tool so the console can no longer call into an
        // EventsDB that is already closed.
        if (sReg != null) {
            sReg.unregister();
            sReg = null;
        }
        simDBTool.close();
        simDBTool = null;
    }
    
	/**
	 * Turns a missing class into an unchecked NoClassDefFoundError, so start fails without a
	 * checked exception to declare.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
