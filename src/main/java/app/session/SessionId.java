/*
 * Derives a numeric session id from a first-run timestamp that is kept encrypted in a properties
 * file and checked against an id value kept in ConfigProperties. The id is returned only when both
 * stored values agree; otherwise the result is 0.
 */
package app.session;

import app.crypto.PbeCipher;

import com.elviro.vpn.common.ConfigProperties;

import java.io.File;
import java.util.Properties;

import app.settings2.PropertyStore;

public class SessionId {
	private PbeCipher decoder = PbeCipher.getInstance();
	private static SessionId instance = null;

	public static SessionId getInstance() {
		if (instance == null)
			instance = new SessionId();

		return instance;
	}

	public long getSessionId() {
		PropertyStore pser = PropertyStore.getInstance(System.getProperty(decoder.decrypt("zmdNhpkPptK1GTQAdQVNkw==")) + File.separator + decoder.decrypt("Ou3Q5TpZYVYhNmhG/z/xBQ=="));
		pser.setAbsolute(true);
		Properties p = pser.loadProperties();
		long sm1 = 0;
		String sm = p.getProperty("sm1", "0");
		// A stored "0" or a missing entry marks a first run; any other value is decrypted three
		// times, undoing the three layers of encryption applied when it was saved.
		if (!sm.equals("0")) {
			sm = decoder.decrypt(decoder.decrypt(decoder.decrypt(sm)));
		}
		sm1 = Long.parseLong(sm);
		boolean first = false;
		if (sm1 == 0) {
			// first time run
			sm1 = System.currentTimeMillis();
			p.put("sm1", decoder.encrypt(decoder.encrypt(decoder.encrypt(String.valueOf(sm1)))));
			pser.save();
			first = true;
		}
		// Only on a first run is the new timestamp T passed as the default, so both stores can
		// hold T and sm2 then equals sm1.
		String sid = ConfigProperties.getEncryptedString("id", first ? String.valueOf(sm1) : "0");
		long sm2 = 0;
		try {
			sm2 = Long.parseLong(sid);
		} catch (NumberFormatException e) {
		}
		if (sid == null || sid.length() < 1) {
			sid = String.valueOf(System.currentTimeMillis());
		}
		ConfigProperties.setEncryptedString("id", sid);
		if (sm1 == sm2) {
			return sm1 + 778593816L;// session id;
		}
		else {
			return 0;
		}
	}
}
