/*
 * Helpers that turn a 32-bit integer into dotted IPv4 text and list the host addresses that follow
 * a given address inside its subnet. listIpRange sizes the host part from the netmask's lowest set
 * bit and walks the host values after lastHost up to that size or limit, whichever is lower. Each
 * value it keeps is joined to lastHost's network prefix.
 */
package app.net;

import app.logging.LogConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class IpUtils {
	private static Logger logger = LogConfig.getLogger(IpUtils.class);
	
	   /**
	    * Prints the four bytes from high to low, each masked to 0-255 so negative ints still print
	    * correctly; for example, 0xC0A80001 gives 192.168.0.1.
	    */
	   public static String toIpString(final int theInt)
	    {
	        final StringBuffer result = new StringBuffer(15);
	        
	        for (int shift = 24; shift > 0; shift -= 8)
	        {
	            result.append(Integer.toString((theInt >>> shift) & 0xFF));
	            result.append('.');
	        }
	        
	        result.append(Integer.toString(theInt & 0xFF));
	        
	        return result.toString();
	    }

	    /**
	     * firstHost is the netmask and lastHost the last address given out. The network part comes
	     * from lastHost; the loop runs from lastHost's host part + 1 up to a bound set by the
	     * mask's lowest set bit, capped at limit. Only the first four address bytes are read.
	     */
	    public static List<String> listIpRange(String firstHost, String lastHost,int limit)
	    {
	        List<String> ipRanges = Collections.synchronizedList(new ArrayList<String>());
	        
	        try
	        {
	        	
	            InetAddress a1 = InetAddress.getByName(firstHost);
	            InetAddress l1 = InetAddress.getByName(lastHost);
	            // startIPAddressByte comes from lastHost and endIPAddressByte from the mask passed
	            // as firstHost.
	            byte[] startIPAddressByte = l1.getAddress();
	            byte[] endIPAddressByte = a1.getAddress();
	            int leadingip = (0xFF & startIPAddressByte[0]) << 24
	            | (0xFF & startIPAddressByte[1]) << 16
	            | (0xFF & startIPAddressByte[2]) << 8;
	            
	            int ipaddr = ((0xFF & endIPAddressByte[0]) << 24
	                    | (0xFF & endIPAddressByte[1]) << 16
	                    | (0xFF & endIPAddressByte[2]) << 8 | (0xFF & endIPAddressByte[3]));
	            
	            /* Finding the lowest set bit, from right to left.*/
	            int firstNoZeroBitPlace=0;
	            for (int i = 0; i < 32; i++)
	            {
	            	 if( (ipaddr >>> i & 1) == 1){  
	            		 firstNoZeroBitPlace=i;
	            		 break;
	            	 }
	            }
	            
	            int subnet =(1<<firstNoZeroBitPlace)-1;
	            int hostPart = (leadingip | (0xFF & startIPAddressByte[3])) & subnet;
	            leadingip &= ~subnet;
	            if(logger.isDebugEnabled()){
	            	logger.debug("firstNoZeroBitPlace:"+firstNoZeroBitPlace);
	            	logger.debug("subnet:"+subnet);
	            }
	            
	            // limit caps the loop bound, not the number of addresses: with hostPart 20 and
	            // limit 50, hosts 21 to 49 are tried.
	            if(subnet>limit){
	            	subnet=limit;
	            }
	            if(logger.isDebugEnabled()){
	            	logger.debug("startIPAddressByte[3]:"+startIPAddressByte[3]);
	            }
	            for (int i = hostPart + 1; i < subnet; i++)
	            {
	                /* skip values with a 0 or 255 low octet or a 255 higher octet */
	                if((0xFF & i) != 0 && (0xFF & i) != 255
	                        && (i <= 0x0000FEFF || (0xFF & (i >>> 8)) != 255)
	                        && (i <= 0x00FEFFFF || (0xFF & (i >>> 16)) != 255)
	                        && (i <= 0xFEFFFFFF || (0xFF & (i >>> 24)) != 255)
	                ) {
	                    final int tmp = (leadingip | i);
	                    if(logger.isDebugEnabled()){
	                    	logger.debug(toIpString(tmp));
	                    }
	                    ipRanges.add(toIpString(tmp));
	                }
	            }
	        }
	        catch (UnknownHostException e)
	        {
	            // An unresolvable host name is logged and an empty list is returned, since
	            // resolution happens before any address is added.
	            logger.error(e,e);
	        }
	        return ipRanges;
	    }
	    
	    public static void main(String[] args){
	    }
	    
}
