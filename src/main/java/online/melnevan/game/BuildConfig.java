package online.melnevan.game;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "online.melnevan.game";
  public static final String BUILD_TYPE = "release";

  public static final String GAME_URL = "https://play.game.example/";
  public static final String UPDATE_AS_VERSION = "1.3.1";
  public static final boolean UPDATE_CHECK = true;
  public static final String UPDATE_MANIFEST_URL = "https://game.example/downloads/manifest.json";
  public static final int VERSION_CODE = 121;
  public static final String VERSION_NAME = "1.3.1";
}
