/*
 * Reads the license string and an id from the database, derives an AES key from the id and two
 * fixed salts, then decrypts the license and parses it as JSON into a License object that the
 * query methods read. The constructor and reload_licens both fetch, derive and unpack in that
 * order, because the fetch sets facturaId, which the key needs. A license that is expired or
 * cannot be parsed is deleted from the database, and the process exits.
 */
package bririria.helpers;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import hardware.models.EthernetDevice;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;

import svt.PassPro.helpers.Log;

import bririria.DataAccessLayer.LicenseDAO;
import bririria.Models.License;

public class LicenseReader {
	// CONSTRUCTOR
	public LicenseReader(ArrayList<EthernetDevice> macAddresses ) {
		macDevices = macAddresses;
		licenseObj = new License();
		String license = _get_license_from_DB();

		// With an empty license, no key is derived, licenseObj stays an empty License, and
		// is_license_set stays false.
		if(!license.isEmpty()) {
			key = _generate_salted_key( facturaId );
			_unpack_license(license);
		}
	}

	// ***************** PUBLIC METHODS *****************

	public void reload_licens() {
		// Unlike the constructor, this always derives a key. For an empty string, _unpack_license
		// does nothing, and the previous licenseObj is kept.
		String license = _get_license_from_DB();
		key = _generate_salted_key( facturaId );
		_unpack_license(license);
	}


	// ***************** PRIVATE METHODS *****************

	private String _get_license_from_DB()  {
		LicenseDAO ldao = new LicenseDAO();
		this.facturaId = ldao.get_factura_id();
		return ldao.get_license_string();
	}

	/**
	 * NoPadding needs a cipher text length that is a multiple of 16 bytes. The key's UTF-8 bytes
	 * are used directly as the AES key; the 32 hex characters from _generate_salted_key give a
	 * 32-byte key.
	 */
	private String decrypt(byte[] cipherText, String encryptionKey) throws Exception {
		Cipher cipher=Cipher.getInstance("AES/ECB/NoPadding");
		SecretKeySpec skey = new SecretKeySpec(encryptionKey.getBytes("UTF-8"),"AES");
		cipher.init(Cipher.DECRYPT_MODE, skey);
		return new String(cipher.doFinal(cipherText), "UTF-8");
	}



	/**
	 * Computes the SHA-1 hex of salt+id+salt, writes that digest twice with the salts around each
	 * copy, and returns the MD5 hex of the result, 32 characters. If hashing fails, it returns an
	 * empty string.
	 */
	private String _generate_salted_key(String id) {
		String skey = key1 + id + key2;
		String fkey ="";

		try {
			MessageDigest crypt = MessageDigest.getInstance("SHA-1");
			crypt.reset();
			crypt.update(skey.getBytes("UTF-8"));
			String sha1 = byteToHex(crypt.digest());
			fkey = key1 + sha1 + key2 + key1 + sha1 + key2;

			fkey = DigestUtils.md5Hex(fkey);

		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return fkey;
	}

	/**
	 * Each byte becomes two lowercase hex digits, so a 20-byte SHA-1 digest becomes 40 characters.
	 */
	private static String byteToHex(final byte[] hash)
	{
		Formatter formatter = new Formatter();
		for (byte b : hash)
		{
			formatter.format("%02x", b);
		}
		String result = formatter.toString();
		formatter.close();
		return result;
	}

	private void _unpack_license(String license) {
		try {
			Field field = Class.forName("javax.crypto.JceSecurity").getDeclaredField("isRestricted");
			field.setAccessible(true);

			if(!license.isEmpty()) {
				try {
					byte[] defined = Base64.decodeBase64(license);

					// trim removes characters at or below space from both ends, such as filler in
					// the last block that NoPadding leaves in the plaintext.
					String json_str = decrypt(defined, key).trim();

					Gson json = new Gson();
					try {
						licenseObj = json.fromJson(json_str, License.class );
						// An expired license is removed from the database, and the JVM exits with
						// status 1.
						if(! licenseObj.is_still_active()) {
							_delete_licens_from_DB();
							System.exit(1);
						}
					}
					catch(JsonSyntaxException ex) {
						Log.logToFile_error("License key error... LicenseReader:_unpack_license() parse error, " + ex.getMessage() + " Msg: " + json_str);
						_delete_licens_from_DB();
						System.exit(1);
						return;
					}

					// Set only after a successful parse and active check. Decrypt failures are
					// logged and leave the flag unchanged.
					is_license_set = true;
				} catch (Exception ex) {
					Log.logToConsole("Encode error: " + ex.getMessage());
					ex.printStackTrace();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void _delete_licens_from_DB() {
		LicenseDAO ldao = new LicenseDAO();
		ldao.delete_license_info();
	}

	// ***************** HELPING METHODS *****************
	public boolean is_license_active() {
		// True only if the license is unexpired and at least one local device's MAC address is
		// listed in it. With no devices, it returns false.
		if( licenseObj.is_still_active() ) {
			for( EthernetDevice device : macDevices) {
				if( licenseObj.is_mac_in_list(device.getMacAddress()) )
					return true;
			}
		}
		return false;
	}

	public boolean is_license_set() {
		return is_license_set;
	}

	public long active_until() {
		return licenseObj.active_until();
	}

	public boolean hasLicence_for_camera() {
		return licenseObj.isModule_cam();
	}

	public boolean hasLicence_for_liveview() {
		return licenseObj.isModule_live();
	}

	public boolean hasLicense_for_ra() {
		return licenseObj.isModule_raport_automat();
	}

	public boolean hasLicense_for_rc() {
		return licenseObj.isModule_random_controll();
	}

	/**
	 * Builds the JSON by string concatenation. Every value is written as a quoted string, with
	 * booleans as 1 or 0. The user count is read from the license using the two salt fields.
	 */
	public String toJSON() {
		return "{"+
				"\"is_license_active\": \"" + ((is_license_active()) ? 1 : 0 )+'"'+","+
				"\"userCount\": \"" + licenseObj.get_user_count(key1,key2)+'"'+","+
				"\"module_camera\": \"" + ((licenseObj.isModule_cam()) ? 1 : 0 )+'"'+","+
				"\"module_liveview\": \"" + ((licenseObj.isModule_live()) ? 1 : 0 )+'"'+","+
				"\"module_raport_automat\": \"" + ((licenseObj.isModule_raport_automat()) ? 1 : 0 )+'"'+","+
				"\"module_random_controll\": \"" + ((licenseObj.isModule_random_controll()) ? 1 : 0 )+'"'+","+
				"\"active_until\": \""+licenseObj.active_until()+'"'+
				"}";
	}
	
	public boolean hasLicence_for_randomcontroll() {
		return this.hasLicense_for_rc();
	}

	// ***************** PRIVATE VARIABLES ***************** 

	private final ArrayList<EthernetDevice> macDevices;
	private License licenseObj = null;
	private String facturaId;
	private String key;
	private final String key1 = "scino";
	private final String key2 = "rtcele";

	private boolean is_license_set = false;
}
