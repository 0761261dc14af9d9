package garvotec.toolkit;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class ACSConfLoader
{
	public static String confpath = "acsconf.ini";
	private static boolean inited = false;
	private static Properties properties;
	
	public static void init() throws Exception 
	{
		init(confpath);
	}
	
	public static void init(String path) throws Exception
	{
		if (!inited)
		{
			File f = new File(path);
			try (FileInputStream fis = new FileInputStream(f)) {
				properties = new Properties();
				properties.load(fis);
			}
		}
		inited = true;
	}
	
	public static String getString(String key)
	{
		if (!inited)
		{
			try {
				init(confpath);
			} catch (Exception e) {
				System.out.println("Could not find acsconf.ini");
				return null;
			}
		}
		return properties.getProperty(key);
	}
	
	public static int getInt(String key)
	{
		if (!inited)
		{
			try {
				init(confpath);
			} catch (Exception e) {
				System.out.println("Could not find acsconf.ini");
				return 0;
			}
		}
		return Integer.parseInt(properties.getProperty(key));
	}
}
