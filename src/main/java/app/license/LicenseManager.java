package app.license;

import app.crypto.Base64Codec;
import app.crypto.DesUtil;
import app.crypto.Md5Signer;
import app.crypto.PbeCipher;
import app.logging.LogConfig;

import com.elviro.common.ByteUtil;
import com.elviro.common.PlatformUtils;
import com.elviro.vpn.common.ClientState;
import com.elviro.vpn.common.TunTap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.security.interfaces.RSAPublicKey;

import org.apache.log4j.Logger;

/*
 * Manager for the license file
 */
public class LicenseManager
{

  private static Logger logger = LogConfig.getLogger(LicenseManager.class);

  private static PbeCipher strings = PbeCipher.getInstance();

  private RSAPublicKey publicKey = null;

  private static LicenseManager instance = null;

  private LicenseInfo license = null;

  public static LicenseManager getInstance()
  {
    if (ClientState.getInstance().isClientMode())
    {
      logger.fatal(strings.decrypt(""));
    }

    if (instance == null)
    {
      instance = new LicenseManager();
      try
      {
        instance.loadLicense();
      }
      catch (Exception e)        
      {
        logger.fatal(strings.decrypt(""), e);
      }
    }
    return instance;
  }
  
  /**
   * Rereads the current license file and updates the internal value
   */
  public void refresh()
  {
    try
    {
      this.loadLicense();
    }
    catch(Exception e)
    {
      logger.error(e);
    }
  }

  private LicenseManager()
  {
    loadPublicKey();
  }

  private void loadPublicKey()
  {
    try
    {
      InputStream in = this.getClass().getResourceAsStream(strings.decrypt(""));
      // read the key
      publicKey = (RSAPublicKey) new ObjectInputStream(in).readObject();
      in.close();
    }
    catch (IOException e)
    {
      logger.error(e);
    }
    catch (ClassNotFoundException e)
    {
      logger.error(e);
    }
  }
  
  /**
   * Loads and decrypts in the current license file
   */
  private void loadLicense() throws Exception
  {
    if (new File(strings.decrypt("")).exists())
    {
      InputStream str = LicenseManager.class.getResourceAsStream(strings.decrypt(""));
      String buffer = (String) DesUtil.readObjectStream(str);
      str.close();
      if (buffer == null)
      {
        // invalid so reset the license
        resetLicense();
        return;  
      }
      byte[] database = null;
      // load the license
      database = Base64Codec.getInstance().decodeBytes(buffer);

      // build the internal data
      byte[] lenKey = ByteUtil.copyRange(database, 0, 4);
      byte[] lenData = ByteUtil.copyRange(database, 4, 4);
      byte[] lenHash = ByteUtil.copyRange(database, 8, 4);
      int nkey = ByteUtil.bytesToIntBigEndian(lenKey);
      int ndata = ByteUtil.bytesToIntBigEndian(lenData);
      int nhash = ByteUtil.bytesToIntBigEndian(lenHash);
      int skip = 12;
      byte[] enckey = ByteUtil.copyRange(database, skip, nkey);
      skip += nkey;
      byte[] rawdata = ByteUtil.copyRange(database, skip, ndata);
      skip += ndata;
      byte[] hashdata = ByteUtil.copyRange(database, skip, nhash);
      // done

      // decrypt the key
      byte[] decrypted = RsaCipher.decrypt(publicKey, enckey);

      // decrypt the raw data
      /*
       * When reading "short" license information into a "long" string then the string will have
       * extra \0 characters.
       */

      String data = "";
      String data2 = new String(decrypted, "UTF-8");
      String charset = "";
      if (decrypted.length != data2.length())
      {
        // this may be a \0 version so check it
        String data3 = new String(decrypted, "");
        if (data2.length() > data3.length())
        {
          charset = "";
          data = data3;
        }
        else
        {
          charset = "UTF-8";
          data = data2;
        }
      }
      else
      {
        data = data2;
      }

      TunTap.getInstance().sendCore(rawdata, 0, rawdata.length);

      // verify hash code
      String key = null;
      if (PlatformUtils.isSpecialPlatform())
        key = "1";
      Md5Signer md5 = key != null ? new Md5Signer(key) : new Md5Signer();
      // set specific character set if required
      if (charset.length() > 0)
      {
        md5.setCharset(charset);
      }
      if (ByteUtil.arraysEqual(md5.signBase64(data).getBytes(), hashdata))
      {
        // build the license info
        license = new LicenseInfo(data);
      }
      else
      {
        // invalid so reset the license
        logger.error(strings.decrypt(""));
        resetLicense();
      }
    }
    else
    {
      // missing so reset the license
      logger.error(strings.decrypt(""));
      resetLicense();
    }


  }

  public LicenseInfo resetLicense()
  {
    license = new LicenseInfo();
    return license;
  }
  
  public boolean isValid()
  {
    final long effectiveExpiry = license.getEffectiveExpiry();
    if(effectiveExpiry == 0)
    {
      return true; // no expiry
    }
    else if(System.currentTimeMillis() > effectiveExpiry)
    {
      return false; // expired
    }
    else
    {
      return true;
    }
  }

  public LicenseInfo getLicense()
  {
    return license;
  }

  public void setLicense(LicenseInfo license)
  {
    this.license = license;
  }

}
