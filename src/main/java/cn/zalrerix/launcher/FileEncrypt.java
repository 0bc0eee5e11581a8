/*
 * Encrypts and decrypts a file in place with AES-GCM, so that configuration is kept on disk as
 * ciphertext. encryptFile writes a 4-byte marker, a fresh random 12-byte IV, then the ciphertext
 * with its 16-byte tag. decryptFile recognizes that layout by the marker and restores the
 * plaintext, leaving any other file untouched. Both methods build their Cipher through cipher()
 * with the same key, and they log failures instead of throwing them.
 */
package cn.zalrerix.launcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 文件加密/解密（AES-GCM），用于配置文件在磁盘上以密文保存。
 * 密文文件格式：标记头 + IV + 密文。
 * 
 */
public final class FileEncrypt {
	private static final Logger log = LogManager.getLogger(FileEncrypt.class);
	private static final byte[] HEADER = { 0, 'Z', 'E', 'F' };
	private static final byte[] KEY = "zalrerix.launchr".getBytes(StandardCharsets.US_ASCII);
	/**
	 * GCM IV size in bytes; decryptFile reads exactly this many bytes after the marker.
	 */
	private static final int IV_LENGTH = 12;

	private FileEncrypt() {
	}

	/**
	 * 加密文件，文件不存在时不处理
	 * 
	 * @param path
	 */
	public static void encryptFile(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return;
		}
		try {
			byte[] iv = new byte[IV_LENGTH];
			new SecureRandom().nextBytes(iv);
			byte[] data = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(Files.readAllBytes(file.toPath()));
			// copyOf keeps the marker and zero-fills the rest, which the next two copies
			// overwrite; a 100-byte file becomes 4 + 12 + 100 + 16 (tag) = 132 bytes.
			byte[] out = Arrays.copyOf(HEADER, HEADER.length + IV_LENGTH + data.length);
			System.arraycopy(iv, 0, out, HEADER.length, IV_LENGTH);
			System.arraycopy(data, 0, out, HEADER.length + IV_LENGTH, data.length);
			Files.write(file.toPath(), out);
		} catch (IOException | GeneralSecurityException ex) {
			log.log(Level.WARNING, "文件加密失败：" + path, ex);
		}
	}

	/**
	 * 解密文件，文件不存在或不是密文（如安装时写入的明文）时不处理
	 * 
	 * @param path
	 */
	public static void decryptFile(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return;
		}
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			int start = HEADER.length + IV_LENGTH;
			// A file shorter than marker plus IV (16 bytes), or one not starting with the marker,
			// is taken as plaintext and left as is.
			if (data.length < start || !Arrays.equals(HEADER, Arrays.copyOf(data, HEADER.length))) {
				return;
			}
			byte[] iv = Arrays.copyOfRange(data, HEADER.length, start);
			// doFinal checks the tag before returning, so a wrong key or a changed file throws,
			// and the file is not rewritten.
			Files.write(file.toPath(), cipher(Cipher.DECRYPT_MODE, iv).doFinal(data, start, data.length - start));
		} catch (IOException | GeneralSecurityException ex) {
			log.log(Level.WARNING, "文件解密失败：" + path, ex);
		}
	}

	private static Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		// 128 is the tag length in bits, which adds 16 bytes to every ciphertext.
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, iv));
		return cipher;
	}
}
