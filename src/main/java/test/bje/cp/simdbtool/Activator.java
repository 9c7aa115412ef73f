/*
 * Creates one SimDBTool bound to the bundle context and publishes it as a PluggableCommands
 * service, with the group name and help text as service properties. On stop the service is
 * unregistered first, so the console can no longer reach the tool, and only then is the tool
 * closed.
 */
package test.bje.cp.simdbtool;

import java.util.Hashtable;

import com.prosyst.util.pcommands.PluggableCommands;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

public class Activator implements BundleActivator {

    private SimDBTool simDBTool = null;
    private ServiceRegistration sReg = null;

    public void start(BundleContext bc) throws Exception {
    	simDBTool = new SimDBTool(bc);
    	
        Hashtable reg_props = new Hashtable(3);
        reg_props.put("group", SimDBTool.GROUP_NAME);
        reg_props.put("description", SimDBTool.HELP);
        sReg = bc.registerService(PluggableCommands.class.getName(), simDBTool, reg_props);
    }

    public void stop(BundleContext bc) throws Exception {
        if (sReg != null) {
            sReg.unregister();
            sReg = null;
        }
        simDBTool.close();
        simDBTool = null;
    }
}
