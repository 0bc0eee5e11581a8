/*
 * Holds the three launcher settings (update address, classpath and entry class name), with
 * defaults that stand until ConfigHandler overwrites them from the properties file.
 */
package cn.zalrerix.launcher;

/**
 * 封装配置文件中的信息
 * 
 */
public final class Config {
	private String updateAddress = "http://192.168.7.17/sms/update/";
	/**
	 * Entries are separated by ';' and may begin with ${JAVA_HOME} or ${SMS_HOME}, the same form
	 * ConfigHandler expands in the properties file.
	 */
	private String classpath = "${JAVA_HOME}/lib/rt.jar;${JAVA_HOME}/jre/lib/rt.jar;${SMS_HOME}/sms.jar";
	private String executeMainClass = "cn.mcqj.sms.comp.LoginFrame";
	
	public String getUpdateAddress() {
		return updateAddress;
	}
	public void setUpdateAddress(String updateAddress) {
		this.updateAddress = updateAddress;
	}
	public String getClasspath() {
		return classpath;
	}
	public void setClasspath(String classpath) {
		this.classpath = classpath;
	}
	public String getExecuteMainClass() {
		return executeMainClass;
	}
	public void setExecuteMainClass(String executeMainClass) {
		this.executeMainClass = executeMainClass;
	}
	
}
