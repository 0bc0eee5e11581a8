/*
 * Builds a URLClassLoader under the given parent from either a path list or a directory. The
 * constructor chooses the mode by checking whether the whole string names a directory. init then
 * turns each entry into a URL string, and addPath creates the loader from those strings. In
 * directory mode, ReadJarFile supplies the jar and zip files found there. The loader is created
 * once, and getClassLoader returns it, or null if ReadJarFile throws.
 */
package cn.zalrerix.launcher;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 加载包文件，包括目录下的和单独的jar文件。
 * 
 */
public class LoadPackageUtils{
	private static final Logger log = LogManager.getLogger(LoadPackageUtils.class);
	private List<String> jars = new ArrayList<String>(0);
	private ClassLoader parent;
	private URLClassLoader classLoader;
	private String filePath;
	private boolean isFile = true;

	/**
	 * function: set URLClassLoader
	 * 
	 * @param path
	 *            指定文件/文件夹路径，暂只处理文件（可有多个，以路径分隔符分开），或者目录下的jar/zip文件
	 * @param parent
	 *            parent ClassLoader 父加载器
	 */
	public LoadPackageUtils(String path, ClassLoader parent) {
		this.parent = parent;
		File file = new File(path);
		// A multi-entry list such as "a.jar:b.jar" names no existing directory, so it takes the
		// file branch.
		if (file.isDirectory()) {
			setFile(false);
		} else {
			setFile(true);
		}

		setFilePath(path);
		this.init();
	}

	/**
	 * 在路径上创建 URLClassLoader
	 */
	private void init() {
		if (isFile) {
			List<String> fileURLs = new ArrayList<String>();
			// Splits on the platform separator, matching the conversion ConfigHandler applies.
			for (String path : filePath.split(File.pathSeparator)) {
				File f = new File(path);
				try {
					// An entry that exists as a directory gets a URL ending in '/', which
					// URLClassLoader searches as a class folder; other entries are treated as jar
					// files.
					fileURLs.add(f.toURL().toString());
					jars.add(f.getAbsolutePath());
				} catch (MalformedURLException ex) {
					log.log(Level.WARNING, ex.getLocalizedMessage(), ex);
				}
			}
			addPath(fileURLs.toArray());
		}
		else {
			try {
				//读取目录下的jar/zip文件，用它们的URL创建类加载器
				ReadJarFile jarReader = new ReadJarFile(filePath, new String[] { "jar","zip" });
				jars = jarReader.getFiles();
				addPath(jarReader.getFilesURL().toArray());
			} catch (MalformedURLException ex) {
				log.log(Level.WARNING, ex.getLocalizedMessage(),ex);
			}
		}
	}

	/**
	 * classPath: add the paths into the path list.
	 * 
	 * @param jarURLs
	 *            netclassPaths
	 */
	private void addPath(Object[] jarURLs) {
		// Each URL keeps the position of its string, so the search order follows the configured
		// order.
		URL[] urls = new URL[jarURLs.length];
		for (int i = 0; i < jarURLs.length; i++) {
			try {
				log.log(Level.INFO, "装载文件：{0}",jarURLs[i].toString());
				urls[i] = new URL(jarURLs[i].toString());
			} catch (MalformedURLException ex) {
				log.log(Level.WARNING, ex.getLocalizedMessage(),ex);
			}
		}
		// Under standard delegation the parent is asked first, so classes the parent can already
		// load are not taken from these URLs.
		classLoader = new URLClassLoader(urls, parent);
		
	}


	/**
	 * @return the filePath
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * @param filePath
	 *            the filePath to set
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * @return the isFile
	 */
	public boolean isFile() {
		return isFile;
	}

	/**
	 * @param isFile
	 *            the isFile to set
	 */
	public void setFile(boolean isFile) {
		this.isFile = isFile;
	}

	/**
	 * @return the classLoader
	 */
	public URLClassLoader getClassLoader() {
		return classLoader;
	}

}
