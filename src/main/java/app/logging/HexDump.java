/*
 * Formats bytes for logging: a length header, each byte as a signed decimal followed by a slash,
 * then the same bytes decoded with the platform default charset.
 */
package app.logging;

public class HexDump {

	public static String dump(byte[] content, int contentlen)
	{
		if (null == content)
		{
			return null;
		}
		// A null array gives null; a zero or negative length gives an empty string.
		if (contentlen < 0 || contentlen == 0)
		{
			return "";
		}

		StringBuffer dump = new StringBuffer();
		int len = contentlen;
		// Clamps to the array, so contentlen 10 on a 4-byte array dumps 4 bytes.
		if (contentlen > content.length)
		{
			len = content.length;
		}

		String hexDump = String.valueOf(len);
		dump.append("begin to dump ASCII" + "\n");
		dump.append("len:" + len + "\n");
		dump.append("***************************************" + "\n");
		long ascii =0;

		for (int i = 0; i < len; ++i)
		{
		     ascii = content[i];
             dump.append(ascii + "/");
		}
		dump.append("\n");
		dump.append("***************************************" + "\n");
		
		dump.append("begin to dump (use string)" + "\n");
		dump.append("/" + new String(content,0,len));
		dump.append("/" + "\r\n");
		return dump.toString();
	}
}
