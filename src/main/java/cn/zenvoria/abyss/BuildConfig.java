package cn.zenvoria.abyss;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "cn.zenvoria.abyss.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "member";
  public static final int VERSION_CODE = 1001;
  public static final String VERSION_NAME = "0.10.1";
  public static final String ENTRY_URL = "https://app-host.example/member.html";
  public static final String UPDATE_URL = "https://app-host.example/app-version-member.json";
}
