/*
 * Encrypts and decrypts small byte arrays with an RSA key pair held in the Android key store under
 * the app's package name. encrypt uses the stored certificate's public key, and decrypt uses the
 * stored private key. When no entry exists under that alias, either one first generates a new
 * pair, which the key store then keeps. Every failure is printed and rethrown as a
 * RuntimeException holding only the original exception's text.
 */
package app.offline;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

public class RsaKeyHelper {
	public final Context context;
	public final String alias;
	public final KeyStore keyStore;

	public RsaKeyHelper(Context context) {
		this.context = context;
		this.alias = this.context.getPackageName();
		try {
			// load(null) opens the AndroidKeyStore provider, which takes no stream or password.
			this.keyStore = KeyStore.getInstance("AndroidKeyStore");
			this.keyStore.load(null);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.toString());
		}
	}

	public byte[] encrypt(byte[] source) {
		try {
			// PKCS#1 v1.5 padding limits one call's input to the key size in bytes minus 11, e.g.
			// 245 bytes for a 2048-bit key.
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			PublicKey publicKey = null;
			try {
				if (this.keyStore.containsAlias(this.alias)) {
					// 存在する場合。
					Certificate certificate = this.keyStore.getCertificate(this.alias);
					publicKey = certificate.getPublicKey();
				} else {
					// 存在しない場合は鍵ペアを生成する。
					KeyPair keyPair = generateKeyPair();
					publicKey = keyPair.getPublic();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] encrypted = cipher.doFinal(source);
			return encrypted;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.toString());
		}
	}

	/** RSA公開鍵暗号化されたデータを復号する。 */
	public byte[] decrypt(byte[] encrypted) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			PrivateKey privateKey = null;
			try {
				if (this.keyStore.containsAlias(this.alias)) {
					// Android key store keys take no password, hence null.
					privateKey = (PrivateKey) this.keyStore.getKey(this.alias, null);
				} else {
					KeyPair keyPair = generateKeyPair();
					privateKey = keyPair.getPrivate();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(e.toString());
			}
			cipher.init(Cipher.DECRYPT_MODE, privateKey);
			byte[] decoded = cipher.doFinal(encrypted);
			return decoded;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.toString());
		}
	}

	public final KeyPair generateKeyPair() {
		KeyPairGenerator generator;
		try {
			// Naming the AndroidKeyStore provider makes the pair be created and stored in the key
			// store under the spec's alias.
			generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
			KeyPairGeneratorSpec spec = createKeyPairSpec();
			generator.initialize(spec);
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e.toString());
		}
		return generator.generateKeyPair();
	}

	@SuppressWarnings("deprecation")
	public final KeyPairGeneratorSpec createKeyPairSpec() {
		// The certificate is valid from now for 100 years; its subject is CN= followed by the
		// alias, and its serial number is 1.
		Calendar start = Calendar.getInstance();
		Calendar end = Calendar.getInstance();
		// 有効期限の計算
		end.add(Calendar.YEAR, 100);
		// 設定された時間を "android.security.KeyPairGeneratorSpec"の構造体に入れた状態で返す
		KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this.context).setAlias(this.alias)
				.setSubject(new X500Principal(String.format("CN=%s", this.alias)))
				.setSerialNumber(BigInteger.valueOf(1)).setStartDate(start.getTime())
				.setEndDate(end.getTime()).build();
		return spec;
	}
}
