package cn.pririvo.aitutor;

public final class BuildConfig {
	
	public static final boolean DEBUG = false;
	
	public static final String APPLICATION_ID = "cn.pririvo.aitutor";
	
	public static final String BUILD_TYPE = "release";
	
	public static final int VERSION_CODE = 2;
	
	public static final String VERSION_NAME = "0.2.0-service";
	
	public static final String SERVICE_BASE_URL = "https://service.example";
}
