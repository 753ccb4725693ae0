// Small replacement for CyberLink UPnP (org.cybergarage), which is not served here; written from
// this app's callers. One service of a device; its SCPD (actions, arguments, state variables) is
// fetched on first use and kept, so getAction returns the same Action each time.
package org.cybergarage.upnp;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.cybergarage.util.Debug;
import org.cybergarage.xml.Node;

public class Service {
    private final Device device;
    private final Node serviceNode;
    private Map<String, Action> actions;
    private Map<String, StateVariable> stateVariables;

    Service(Device device, Node serviceNode) {
        this.device = device;
        this.serviceNode = serviceNode;
    }

    public Device getDevice() {
        return device;
    }

    public String getServiceType() {
        return XmlUtil.value(serviceNode, "serviceType");
    }

    public String getServiceID() {
        return XmlUtil.value(serviceNode, "serviceId");
    }

    public String getSCPDURL() {
        return XmlUtil.value(serviceNode, "SCPDURL");
    }

    public String getControlURL() {
        return XmlUtil.value(serviceNode, "controlURL");
    }

    /**
     * True when name is this service's type or id, or the same type at a lower version
     * ("...:ContentDirectory:1" matches a ContentDirectory:2 service).
     */
    public boolean isService(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        String type = getServiceType();
        if (name.equalsIgnoreCase(type) || name.equalsIgnoreCase(getServiceID())) {
            return true;
        }
        int wanted = version(name);
        int own = version(type);
        return wanted >= 0 && own >= wanted && stripVersion(name).equalsIgnoreCase(stripVersion(type));
    }

    private static int version(String type) {
        int colon = type.lastIndexOf(':');
        try {
            return colon < 0 ? -1 : Integer.parseInt(type.substring(colon + 1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String stripVersion(String type) {
        int colon = type.lastIndexOf(':');
        return colon < 0 ? type : type.substring(0, colon);
    }

    /** The named action, or null (also when the SCPD cannot be read). */
    public Action getAction(String name) {
        if (!loadSCPD()) {
            return null;
        }
        return actions.get(name);
    }

    /** The named state variable, or null. */
    public StateVariable getStateVariable(String name) {
        if (!loadSCPD()) {
            return null;
        }
        return stateVariables.get(name);
    }

    /** Fetches and parses the SCPD once; a failed fetch is tried again on the next call. */
    private synchronized boolean loadSCPD() {
        if (actions != null) {
            return true;
        }
        String url = device.getAbsoluteURL(getSCPDURL());
        try {
            Node scpd = org.cybergarage.upnp.UPnP.getXMLParser().parse(new URL(url));
            Map<String, Action> actionMap = new LinkedHashMap<>();
            for (Node a : XmlUtil.children(XmlUtil.child(scpd, "actionList"), "action")) {
                Action action = new Action(this, a);
                actionMap.put(action.getName(), action);
            }
            Map<String, StateVariable> varMap = new LinkedHashMap<>();
            for (Node v : XmlUtil.children(XmlUtil.child(scpd, "serviceStateTable"), "stateVariable")) {
                StateVariable var = new StateVariable(v);
                varMap.put(var.getName(), var);
            }
            stateVariables = varMap;
            actions = actionMap;
            return true;
        } catch (Exception e) {
            Debug.warning("SCPD not read from " + url, e);
            return false;
        }
    }
}
