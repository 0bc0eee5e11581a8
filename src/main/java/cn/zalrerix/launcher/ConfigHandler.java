/*
 * Reads config.properties once, during class initialisation, into a shared Config reached through
 * getConfig. Before reading, the constructor passes the working-directory copy of the file to
 * FileEncrypt.decryptFile, and it passes it to encryptFile after parsing. It tries the classpath
 * resource first and falls back to that file. It then expands ${JAVA_HOME} and ${SMS_HOME} in each
 * classpath entry and converts separators to the platform's. An IOException is only logged, and
 * any field not yet set keeps its Config default.
 */
package cn.zalrerix.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 配置信息处理器（单例），读取并解析配置文件。
 * 
 */
public class ConfigHandler {
	private static final Logger log = LogManager.getLogger(ConfigHandler.class);
	/**
	 * Built when the class initialises, so the file is read on the first call to getInstance or
	 * getConfig.
	 */
	private final static ConfigHandler instance = new ConfigHandler();
	private Config config;
	private String configFile = "/config.properties";

	/**
	 * 单例实现
	 */
	private ConfigHandler() {
		config = new Config();
		Properties ps = new Properties();
		InputStream is = null;
		String path = System.getProperty("user.dir")+File.separator+"config.properties";
		FileEncrypt.decryptFile(path);
		try {
			is = getClass().getResourceAsStream(configFile);
			try{
				// getResourceAsStream returns null when the resource is absent, and load then
				// throws; catching Exception covers that case too and switches to the
				// working-directory file.
				ps.load(is);
			}catch(Exception ioe){
				//配置文件从当前目录读取
				 log.info("无法从当前类加载器装载配置文件，从上级类加载器装载。");
				 if(is!=null){
					 is.close();
				 }
				 is = new FileInputStream(new File(path));
				 ps.load(is);
			}
			//对classpath配置进行解析，替换其中的${JAVA_HOME}、${SMS_HOME}
			String javaHome = System.getProperty("java.home");
			char fileSeparator = System.getProperty("file.separator").toCharArray()[0];
			char pathSeparator = System.getProperty("path.separator").toCharArray()[0];
			String userDir = System.getProperty("user.dir");
			
			String classPath = ps.getProperty("classpath");
			String[] paths = classPath.split(";");
			classPath = "";
			for(int i = 0; i< paths.length;i++){
				String s = paths[i];
				// Example: for "${JAVA_HOME}/lib/rt.jar", startIndex is 0 and endIndex is 12, so
				// end is "/lib/rt.jar" and the entry becomes javaHome + "/lib/rt.jar;". With no
				// '$', endIndex is 0 and end is the whole entry.
				int startIndex = s.indexOf('$');
				int endIndex = s.indexOf('}')+1;
				String start = "";
				// Text before the placeholder is kept only when the placeholder is not at the
				// start.
				if(startIndex>0){
					start = s.substring(0, startIndex);
				}
				String end = s.substring(endIndex);
				//必须改变路径分隔符，否则windows中使用linux系统中配置；linux中使用windows的写法无法读取；
				classPath += start;
				if(s.indexOf("${JAVA_HOME}")>=0){
					classPath += (javaHome + end+";");
				}else if(s.indexOf("${SMS_HOME}")>=0){
					// ${SMS_HOME} becomes the working directory, not an environment variable.
					classPath += (userDir+end+";");
				}else if(startIndex<0){
					classPath += (s+";");
				}
				
			}
			// Drops the ';' appended after the last entry.
			if(classPath.endsWith(";")){
				classPath = classPath.substring(0,classPath.length()-1);
			}
			// Example: on Linux "/opt/jre/lib/rt.jar;/app/sms.jar" keeps its slashes and the ';'
			// becomes ':'; on Windows the slashes become '\' and ';' stays.
			classPath = classPath.replace('/', fileSeparator);
			classPath = classPath.replace(';', pathSeparator);
			config.setClasspath(classPath);
			config.setUpdateAddress(ps.getProperty("updateAddress"));
			config.setExecuteMainClass(ps.getProperty("executeMainClass"));
			is.close();
			FileEncrypt.encryptFile(path);
		} catch (IOException ex) {
			log.log(Level.WARNING,ex.getLocalizedMessage(), ex);
		} finally {
			if(is!=null)
			try {
				is.close();
			} catch (IOException ex) {
				log.log(Level.WARNING,ex.getLocalizedMessage(), ex);
			}
		}

	}

	/**
	 * 单例获取
	 * 
	 * @return
	 */
	public static ConfigHandler getInstance() {
		return instance;
	}

	/**
	 * 装载file文件，返回
	 * 
	 * @param file
	 * @return
	 */
	public Properties loadProperties(File file) {
		// Returns whatever was loaded before an IOException, possibly nothing; errors are only
		// logged.
		Properties ps = new Properties();
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			ps.load(is);
		} catch (IOException ex) {
			log.log(Level.WARNING,ex.getLocalizedMessage(), ex);
		} finally {
			if(is!=null)
			try {
				is.close();
			} catch (IOException ex) {
				log.log(Level.WARNING,ex.getLocalizedMessage(), ex);
			}
		}
		return ps;
	}

	/**
	 * @return the config
	 */
	public static Config getConfig() {
		return instance.config;
	}
}
