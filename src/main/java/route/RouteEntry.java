/*
 * Holds one IPv4 route (network, netmask, gateway, metric and an on-tunnel flag) and converts
 * lists of routes to and from a semicolon-separated text form. parseRoutes splits the text on ";"
 * and reads each chunk's named fields through DelimitedProperties. toString and formatRoutes write
 * each entry as "network=...,netmask=...,gateway=...,metric=...;". Equality and hashing use only
 * network, netmask and gateway, so entries that differ only in metric or tunnel flag are equal.
 */
package route;

import com.elviro.common.DelimitedProperties;

import java.util.List;
import java.util.Vector;

public class RouteEntry {

    private String network ="";
    private String netmask="";
    private String gateway="";
    private int metric=0;
    /**
     * Neither constructor nor parseRoutes sets this, so it stays false until setOnTunnel is
     * called; RouteManager reads it to choose which adapter index a Windows route is bound to.
     */
    private boolean onTunnel=false;
    
    public static Vector parseRoutes(String rout){
        Vector routes = new Vector();
        String[] routList = rout.split(";");
        for(int i=0;i<routList.length;i++){
            // Empty chunks, such as the one between two consecutive ";" characters, are skipped
            // rather than producing an entry with null fields.
            if(routList[i]!=null&&!routList[i].equals("")){
                String network = DelimitedProperties.getString(routList[i], "network");
                String netmask = DelimitedProperties.getString(routList[i], "netmask");
                String gateway = DelimitedProperties.getString(routList[i], "gateway");
                int metric = 0;
                // The metric stays 0 when the chunk has no metric key, and getInt is called only
                // when the key is present.
                if(DelimitedProperties.getString(routList[i], "metric")!=null){
                    metric = DelimitedProperties.getInt(routList[i], "metric");
                }
                RouteEntry route = new RouteEntry(network,netmask,gateway,metric);
                routes.addElement(route);
            }
        }
        return routes;
    }
    
    @Override
    public String toString() {
        RouteEntry rout = this;
        String res = "network="+rout.getNetwork()+","
                    +"netmask="+rout.getNetmask()+","
                    +"gateway="+rout.getGateway()+","
                    +"metric="+rout.getMetric()+";";
        return res;
    }
    
    /**
     * Concatenates the toString form of each element, so an empty list gives "" and two routes
     * give two ";"-terminated groups; every element must be a RouteEntry or the cast throws
     * ClassCastException.
     */
    public static String formatRoutes(List routes){
        String res="";
        int len = routes.size();
        for(int i=0;i<len;i++){
            RouteEntry rout = (RouteEntry)routes.get(i);
            res += "network="+rout.getNetwork()+","
                    +"netmask="+rout.getNetmask()+","
                    +"gateway="+rout.getGateway()+","
                    +"metric="+rout.getMetric()+";";
        }
        return res;
    }
    
    /**
     * A metric of 0 makes RouteManager leave the metric argument out of the Linux, Solaris and
     * Windows route commands.
     */
    public RouteEntry(String network, String netmask, String gateway) {
        this.network = network;
        this.netmask = netmask;
        this.gateway = gateway;
        this.metric = 0;
    }
    public RouteEntry(String network, String netmask, String gateway,int metric) {
        this.network = network;
        this.netmask = netmask;
        this.gateway = gateway;
        this.metric = metric;
    }
    
    @Override
    public boolean equals(Object o){
    	if (this == o)
    		return true;
    	
    	if (o == null)
    		return false;
    	
    	if (!(o instanceof RouteEntry))
        	return false;

        RouteEntry r = (RouteEntry)o;
        
        // Metric and onTunnel are deliberately not compared, so a route list treats the same
        // destination with a new metric as the same route.
        if (!r.network.equals(network))
        	return false;

        if (!r.netmask.equals(netmask))
        	return false;
        
        if( !r.gateway.equals(gateway))
        	return false;
                    
        return true;
    }
    
    @Override
    public int hashCode(){
        // Mixes the same three fields that equals compares, keeping equal entries in the same hash
        // bucket; a null field contributes 0.
        int h = 17;
        h = 31*h + (network==null ? 0 : network.hashCode());
        h = 31*h + (netmask==null ? 0 : netmask.hashCode());
        h = 31*h + (gateway==null ? 0 : gateway.hashCode());
        return h;
    }
    
    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public int getMetric() {
        return metric;
    }

    public void setMetric(int metric) {
        this.metric = metric;
    }

    public String getNetmask() {
        return netmask;
    }

    public void setNetmask(String netmask) {
        this.netmask = netmask;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }
    public boolean isOnTunnel() {
        return onTunnel;
    }

    public void setOnTunnel(boolean onTunnel) {
        this.onTunnel = onTunnel;
    }    
}
