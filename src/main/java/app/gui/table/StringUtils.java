/*
 * Recodes strings through a byte charset and reads the default table page size from the client
 * properties file, using 100 when the file or value is missing or bad.
 */
package app.gui.table;

import java.io.UnsupportedEncodingException;

import com.elviro.common.ThreadUtils;

public class StringUtils {

    /**
     * Decodes the bytes of the string in ISO8859-1 again with the platform charset.
     */
    public static String recode(String s) throws UnsupportedEncodingException {
        return recode(s, "ISO8859-1");
    }

    public static String recode(String s, String base) throws UnsupportedEncodingException {
        if (s == null)
            return null;
        // The string is encoded with the base charset, and the bytes are decoded again with the
        // platform default charset.
        return new String(s.getBytes(base));
    }


    public static int getDefaultPageSize(){
        int pageSize = 0;
        try {
            pageSize = Integer.parseInt(ThreadUtils.loadProperties("config/configClient.properties").getProperty("DEFAULT_PAGE_SIZE"));
        } catch (Exception e) {
            // Covers a missing property, since parseInt rejects null as well as malformed text.
            pageSize = 100;
            e.printStackTrace();
        }
        return pageSize;
    }

}
