/*
 * A Swing window that shows progress while checking for and installing a program update.
 * checkVersion fetches update.properties from the configured update address into ./temp through
 * getRemoteFile, then compares its lastVersion with the first line of version.txt in the working
 * directory. When they differ, or the local version cannot be read, getNewVersion downloads the
 * archive named by zipFile and unzip extracts it over the working directory. Every step reports
 * through the shared progress bar and status label.
 */
package cn.zalrerix.launcher;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

public class
	VersionChecker
	extends JFrame
{
	
	/** the logger */
	private static final Logger log = LogManager.getLogger(VersionChecker.class);
	
	/**
	 * Range is 0 to 100; steps add small increments (1, 1, 3) and finishing jumps straight to 100.
	 */
	private final JProgressBar checkProgressBar = new JProgressBar() ;
	
	private final JLabel checkStatusLabel = new JLabel() ;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Supplies the title, status texts and log messages; getString throws MissingResourceException
	 * for an absent key.
	 */
	private ResourceBundle bundle = ResourceBundle.getBundle("cn/zalrerix/launcher/Bundle");
	
	/**
	 * Create the frame.
	 */
	public VersionChecker()
	{
		
		int width = 426 ;
		int height = 86 ;
		setSize(width, height);
		setResizable(false);
		// Called after setSize so centring on screen uses the final window size.
		setLocationRelativeTo(null);
		// Closing the window ends the whole JVM, not just this frame.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setIconImage(Toolkit.getDefaultToolkit().getImage(VersionChecker.class.getResource("/icon.png")));
		setTitle(bundle.getString("title.init"));
		getContentPane().setLayout(new BorderLayout());
		
		checkStatusLabel.setText(bundle.getString("checkStatusLabel.gettingNewVersion"));
		checkStatusLabel.setHorizontalAlignment(SwingConstants.CENTER);
		getContentPane().add(checkStatusLabel, BorderLayout.NORTH);
		
		checkProgressBar.setStringPainted(true);
		checkProgressBar.setOrientation(SwingConstants.HORIZONTAL);
		checkProgressBar.setMinimum(0);
		checkProgressBar.setMaximum(100);
		getContentPane().add(checkProgressBar, BorderLayout.CENTER);
		
		JLabel copyRightLabel = new JLabel(" ");
		copyRightLabel.setHorizontalAlignment(SwingConstants.CENTER);
		getContentPane().add(copyRightLabel, BorderLayout.SOUTH);
		
	}
	
	public void setStatusText(String text)
	{
		checkStatusLabel.setText(text);
	}
	
	public boolean checkVersion()
	{
		// 1. get update properties file
		String updateAddress = ConfigHandler.getConfig().getUpdateAddress() ;
		// The address is concatenated directly, so it must end with a slash for the file name to
		// form a valid path.
		File updateFile = getRemoteFile(updateAddress+"update.properties") ;
		if (updateFile == null) {
			return false ;
		}
		checkProgressBar.setValue(checkProgressBar.getValue()+1);
		// 2. read last version and zip file name
		log.log(Level.INFO, "{0} : {1}", new String[] {
				bundle.getString("updateFileStorePath"),
				updateFile.getAbsolutePath()
		});
		// getProperty returns null for a missing key; a null lastVersion never equals a read
		// version, so the update path is taken.
		Properties updateProperties = ConfigHandler.getInstance().loadProperties(updateFile) ;
		String lastVersion = updateProperties.getProperty("lastVersion") ;
		String zipFile = updateProperties.getProperty("zipFile") ;
		// 3. check current version
		String userDir = System.getProperty("user.dir") ;
		String version = null ;
		BufferedReader bfReader = null ;
		InputStreamReader fReader = null ;
		try {
			File file = new File(userDir+"/version.txt") ;
			if (file.exists()) {
				// Only the first line is used and trimmed, decoded as GBK, e.g. " 1.2.0 " becomes
				// "1.2.0".
				fReader = new InputStreamReader(new FileInputStream(file),"GBK");
				bfReader = new BufferedReader(fReader);
				String tempString = null;
				if ((tempString = bfReader.readLine()) != null) {
					version = tempString.trim() ;
				}
			}
		} catch (IOException ex) {
			// A read failure is only logged and leaves version null, which later forces a
			// download.
			log.log(Level.WARNING, ex.getLocalizedMessage(), ex);
		} catch (Exception ex) {
			// Any other exception is also shown to the user through the status label.
			log.log(Level.WARNING, ex.getLocalizedMessage(), ex);
			setStatusText("无法更新程序："+ex.getLocalizedMessage()+"，请联系技术人员解决。");
		} finally {
			try {
				// Closing the BufferedReader also closes the wrapped reader, so the second close
				// does nothing harmful.
				if (bfReader != null) {
					bfReader.close();
				}
				if (fReader != null) {
					fReader.close();
				}
			} catch (IOException ex) {
				log.log(Level.WARNING, ex.getLocalizedMessage(), ex);
			}
		}
		checkProgressBar.setValue(checkProgressBar.getValue()+1);
		// Three outcomes: unreadable local version or a mismatch both download, while a match
		// skips straight to completion.
		if (version == null) {
			// 3.1 version file not exists, something wrong.
			log.log(Level.WARNING, bundle.getString("ERROR.cannotGetVersion"));
			getNewVersion(zipFile, userDir) ;
		} else if (version.equals(lastVersion)) {
			// 3.2 current version is newest, start program
			log.log(Level.INFO, bundle.getString("INFO.newestVersion"));
			checkProgressBar.setValue(100);
			setStatusText(bundle.getString("INFO.startingOldVersion"));
		} else {
			// 3.3 current version is not newest,get new version
			getNewVersion(zipFile, userDir) ;
		}
		// True once the properties file arrived, even if fetching or extracting the archive in
		// getNewVersion failed.
		return true ;
	}
	
	/**
	 * Downloads the archive from the same update address, extracts it into userDir and removes the
	 * downloaded copy; a failed download is only logged and leaves progress and status unchanged.
	 */
	private void getNewVersion(String zipFile,String userDir)
	{
		log.log(Level.INFO, bundle.getString("INFO.updateToNewVersion"));
		File zip = getRemoteFile(ConfigHandler.getConfig().getUpdateAddress()+zipFile) ;
		if (zip == null) {
			// 3.3.1 cannot get update file, something wrong
			log.log(Level.WARNING, bundle.getString("ERROR.cannotGetUpdateFile"));
		} else {
			// 3.3.2 true get update file
			checkProgressBar.setValue(checkProgressBar.getValue()+3);
			log.log(Level.INFO, bundle.getString("INFO.successGetUpdateFile"));
			setStatusText(bundle.getString("INFO.successGetUpdateFile"));
			// 4. unzip update file to folder,and delete the update file
			try {
				// The archive is deleted only after a successful extraction; on IOException it
				// stays in ./temp, yet progress still reaches 100 and the status reports the new
				// version.
				unzip(zip,userDir) ;
				zip.delete() ;
			} catch (IOException ex) {
				log.log(Level.WARNING, ex.getLocalizedMessage(), ex);
			}
			// 5. start new version
			checkProgressBar.setValue(100);
			log.log(Level.INFO, bundle.getString("INFO.startingNewVersion"));
			setStatusText(bundle.getString("INFO.startingNewVersion"));
		}
	}
	
	/**
	 * Copies every entry whose resolved path lies inside unzipDirectory, creating folders as
	 * needed and overwriting existing files.
	 */
	public void unzip(File file, String unzipDirectory) throws IOException
	{
		ZipFile zipFile = new ZipFile(file) ;
		File unzipFile = new File(unzipDirectory) ;
		String rootPath = unzipFile.getCanonicalPath() ;
		Enumeration<? extends ZipEntry> zipEnum = zipFile.entries() ;
		InputStream input = null ;
		OutputStream output = null ;
		while (zipEnum.hasMoreElements()) {
			ZipEntry entry = zipEnum.nextElement() ;
			String entryName = entry.getName() ;
			// skip entries that would be written outside the target folder
			String entryPath = new File(unzipFile, entryName).getCanonicalPath() ;
			// Canonical paths resolve "..": with root /app, entry "../x" becomes /x and is
			// skipped; appending the separator stops /app2/x from passing as a child of /app.
			if (!entryPath.equals(rootPath) && !entryPath.startsWith(rootPath + File.separator)) {
				continue ;
			}
			if (entry.isDirectory()) {
				new File(unzipFile.getAbsolutePath()+"/"+entryName).mkdirs() ;
				continue ;
			}
			// Files may come before their directory entry, or have none, so the parent folder is
			// created here too.
			new File(entryPath).getParentFile().mkdirs() ;
			input = zipFile.getInputStream(entry) ;
			output = new FileOutputStream(new File(unzipFile.getAbsolutePath()+"/"+entryName)) ;
			byte [] buffer = new byte[8192] ;
			int readLen = 0 ;
			while ((readLen=input.read(buffer, 0, buffer.length)) != -1) {
				output.write(buffer, 0, readLen);
			}
			input.close() ;
			output.flush();
			output.close() ;
		}
		zipFile.close() ;
	}

	/**
	 * Downloads fileUrl into ./temp, naming the local file after the URL's last path segment;
	 * returns that File, or null on any IOException.
	 */
	private File getRemoteFile(String fileUrl) {
		log.log(Level.INFO, "{0} {1}", new Object[] {
				bundle.getString("INFO.gettingRemoteFile"),
				fileUrl
		});
		URL url = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		// The substring keeps the last slash, e.g. a URL ending in /update.properties gives
		// ./temp/update.properties.
		String localFile =
			new StringBuilder("./temp").append(fileUrl.substring(fileUrl
				.lastIndexOf("/"))).toString() ;
		File file = new File(localFile) ;
		// Ensures ./temp is a folder: created if missing, replaced if a plain file has that name,
		// otherwise any earlier download of the same name is deleted and the result logged.
		if (!file.getParentFile().exists()) {
			file.getParentFile().mkdirs();
		} else if (!file.getParentFile().isDirectory()) {
			file.getParentFile().delete();
			file.getParentFile().mkdirs();
		} else {
			if (file.exists()) {
				log.log(Level.INFO, "{0} {1} {2} {3}", new Object[] {
						bundle.getString("INFO.deleteExistsFile.0"),
						file.getAbsoluteFile(),
						bundle.getString("INFO.deleteExistsFile.1"),
						String.valueOf(file.delete())
				});
			}
		}
		FileOutputStream fos = null;
		try {
			url = new URL(fileUrl);
			conn = (HttpURLConnection)url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			conn.setUseCaches(false);
			conn.connect();
			is = conn.getInputStream();
			fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int size = 0;
			// read returns -1 only at end of stream, so a zero-length read just loops again.
			while ((size = is.read(buffer)) >= 0) {
				fos.write(buffer, 0, size);
			}
		} catch (IOException ex) {
			log.log(Level.WARNING, ex.getLocalizedMessage(), ex);
			// The finally block still closes both streams before null reaches the caller.
			return null;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
				log.log(Level.WARNING, ex.getLocalizedMessage(), ex);
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ex) {
				log.log(Level.WARNING, ex.getLocalizedMessage(), ex);
			}
		}
		return file;
	}
	
}
