/*
 * Queries the platform android.security.KeyStore to tell whether the credential storage is
 * unlocked and, for a given certificate alias, logs whether the store holds it. isKeyStoreUnlocked
 * picks between the older test() call and the newer state() enum according to SDK level.
 * isInstallCert gets its own KeyStore through reflection and inspects it only on SDK levels up to
 * GINGERBREAD_MR1. Both methods parse Build.VERSION.SDK as an integer on each call.
 */
package zensato.com.util;

import android.os.Build;
import android.security.KeyStore;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class CheckKeystoreUnlock {

	private static final String TAG = CheckKeystoreUnlock.class.getSimpleName();

	private KeyStore mKeyStore = KeyStore.getInstance();

	public boolean isKeyStoreUnlocked() {
		// Starts as unlocked, so SDK levels above GINGERBREAD_MR1 but below ICE_CREAM_SANDWICH
		// match neither branch and report true.
		boolean isUnlocked = true;

		if (Integer.valueOf(Build.VERSION.SDK) <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (mKeyStore.test() != KeyStore.NO_ERROR) {
				isUnlocked = false;
			}

		} else if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {

			KeyStore.State state = mKeyStore.state();

			switch (state) {

			case UNLOCKED: {
				isUnlocked = true;
				break;
			}
			case LOCKED: {
				isUnlocked = false;
				break;
			}
			// An uninitialized store counts as not unlocked, and so does any state not listed
			// here.
			case UNINITIALIZED: {
				isUnlocked = false;
				break;
			}
			default: {
				isUnlocked = false;
				break;
			}

			}
		}
		return isUnlocked;
	}

	@SuppressWarnings("rawtypes")
	public boolean isInstallCert(String certSHA1) {
		boolean returnValue = false;
		Logger.d(TAG, "isInstallCert", "certSHA1 : " + certSHA1);
		// A null, empty or "0" hash skips the whole lookup and only logs.
		if (certSHA1 != null && certSHA1.length() != 0 && !certSHA1.equals("0")) {
			try {
				Class<?> keyStoreClazz = Class.forName("android.security.KeyStore");

				// getInstance is static, so the receiver passed to invoke is ignored and the
				// platform singleton comes back.
				KeyStore keyStore = (KeyStore) keyStoreClazz.getDeclaredMethod("getInstance").invoke(keyStoreClazz);
				if (Integer.valueOf(Build.VERSION.SDK) <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					if (keyStore.test() == KeyStore.NO_ERROR) {
						Logger.d(TAG, "isInstallCert",
								"keyStore unlock contains?: " + keyStore.contains(certSHA1));

						Class[] paramTypes = new Class[1];
						paramTypes[0] = String.class;
						Method containsMethod = keyStoreClazz.getDeclaredMethod("contains", paramTypes);
						Logger.d(TAG, "isInstallCert",
								"keyStore unlock contains?:_ " + containsMethod.invoke(keyStore, certSHA1));

					} else {
						Logger.d(TAG, "isInstallCert", "keyStore lock");
					}
					// Lists every alias by using an empty prefix, and runs whether or not test()
					// reported the store as unlocked.
					String[] keys = keyStore.saw("");
					for (String s : keys) {
						Logger.d(TAG, "isInstallCert", "key: " + s);
					}
				}
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		} else {
			Logger.d(TAG, "isInstallCert", "certSHA1 null");
		}
		return returnValue;

	}
}
