/*
 * Holds the fields of one license, read from a delimited key string or left at defaults by the
 * empty constructor (one seat, expiry 100, empty text). The key-data constructor looks up each
 * field with DelimitedProperties, using a property name returned by the shared PbeCipher, and
 * keeps the raw string as licenseKey. getEffectiveExpiry turns the stored expiry into the date
 * actually enforced, and getExpiryText formats that same value.
 */
package app.license;

import app.crypto.PbeCipher;
import app.logging.LogConfig;
import app.session.SessionId;

import com.elviro.common.DelimitedProperties;
import com.elviro.common.ThreadUtils;

import org.apache.log4j.Logger;

/**
 * This class holds the license information details from the license file
 */
public class LicenseInfo
{
  private static Logger logger = LogConfig.getLogger(LicenseInfo.class);

  private String customer = "";

  private String owner = "";

  private String organization = "";

  private String contact = "";

  private int seats = 1;

  /**
   * Nonzero by default, so an empty license still goes through the grace-period arithmetic rather
   * than the no-expiry path.
   */
  private long expiry = 100;

  private String edition = "";

  private String version = "";

  private String licenseKey = "";

  public LicenseInfo()
  {
  }

  public LicenseInfo(String keydata)
  {
    // Kept as given, before parsing, so getLicenseKey returns the exact key data.
    licenseKey = keydata;
    PbeCipher strings = PbeCipher.getInstance();

    owner = DelimitedProperties.getString(keydata, strings.decrypt(""));
    contact = DelimitedProperties.getString(keydata, strings.decrypt(""));
    expiry = DelimitedProperties.getLong(keydata, strings.decrypt(""));
    edition = DelimitedProperties.getString(keydata, strings.decrypt(""));
    seats = DelimitedProperties.getInt(keydata, strings.decrypt(""));
    version = DelimitedProperties.getString(keydata, strings.decrypt(""));

    customer = DelimitedProperties.getString(keydata, strings.decrypt(""));
    organization = DelimitedProperties.getString(keydata, strings.decrypt(""));
  }

  public String getVersion()
  {
    return version;
  }

  public void setVersion(String version)
  {
    this.version = version;
  }

  public String getOwner()
  {
    return owner;
  }

  public void setOwner(String owner)
  {
    this.owner = owner;
  }

  public String getExpiryText()
  {
    // Formats the effective expiry rather than the stored field, so the shown date includes the
    // grace period and any session extension.
    return ThreadUtils.formatDate(getEffectiveExpiry(), 1);
  }

  public long getEffectiveExpiry()
  {
    // Zero means no expiry: it skips the grace arithmetic and makes LicenseManager.isValid accept
    // the license. Otherwise 90 days is 7,776,000,000 ms (90 × 86,400,000), and the L suffixes
    // keep that product in long range.
    if (expiry == 0)
    {
      return 0;
    }
    else
    {
      // +90 days
      final long effectiveExpiry = expiry + (90L * 24L * 3600L * 1000L);
      final long sessionExpiry = SessionId.getInstance().getSessionId();

      if (sessionExpiry > effectiveExpiry)
      {
        // extend only while the difference stays below the limit
        if ((sessionExpiry - effectiveExpiry) < 15571876320L)
        {
          return sessionExpiry;
        }
        else
        {
          return effectiveExpiry;
        }
      }
      else
      {
        return effectiveExpiry;
      }
    }
  }

  public void setExpiry(long expiry)
  {
    this.expiry = expiry;
  }

  public String getEdition()
  {
    return edition;
  }

  public void setEdition(String edition)
  {
    this.edition = edition;
  }

  public int getSeats()
  {
    return seats;
  }

  public String getOrganization()
  {
    return organization;
  }

  public void setOrganization(String organization)
  {
    this.organization = organization;
  }

  public String getContact()
  {
    return contact;
  }

  public void setContact(String contact)
  {
    this.contact = contact;
  }

  public String getCustomer()
  {
    return customer;
  }

  public void setCustomer(String customer)
  {
    this.customer = customer;
  }

  
  public String getLicenseKey()
  {
    return licenseKey;
  }

  public void setLicenseKey(String licenseKey)
  {
    this.licenseKey = licenseKey;
  }
  
  
}
