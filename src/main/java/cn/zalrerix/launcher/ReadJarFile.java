/*
 * At construction, collects the absolute paths of regular files directly inside one folder whose
 * names end in one of the given extensions, then converts them to file URLs on demand for a class
 * loader.
 */
package cn.zalrerix.launcher;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取目录下指定扩展名的文件（如jar/zip），供类加载器装载。
 * 
 */
public class ReadJarFile {
	private List<String> files = new ArrayList<String>();

	/**
	 * @param folder
	 *            目录
	 * @param extensions
	 *            扩展名，不带点
	 */
	public ReadJarFile(String folder, String[] extensions) {
		// listFiles gives null for a missing folder or a non-folder, so the loop then throws
		// NullPointerException.
		for (File f : new File(folder).listFiles()) {
			for (String extension : extensions) {
				// The name is lower-cased first, so "A.JAR" matches extension "jar"; break keeps a
				// file from being added twice when several extensions match.
				if (f.isFile() && f.getName().toLowerCase().endsWith("." + extension)) {
					files.add(f.getAbsolutePath());
					break;
				}
			}
		}
	}

	/**
	 * @return 文件路径
	 */
	public List<String> getFiles() {
		// Returns the live list, so changes made by the caller show up in getFilesURL.
		return files;
	}

	/**
	 * @return 文件的URL
	 * @throws MalformedURLException
	 */
	public List<URL> getFilesURL() throws MalformedURLException {
		List<URL> urls = new ArrayList<URL>(files.size());
		for (String file : files) {
			urls.add(new File(file).toURI().toURL());
		}
		return urls;
	}
}
