package com.ralsara.app;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int email = 2131230882;
    public static int password = 2131231026;
    public static int status = 2131231114;
    public static int btnLogin = 2131230813;
    public static int btnRegister = 2131230815;
    public static int serverSpinner = 2131231085;
    public static int connStatus = 2131230839;
    public static int configBox = 2131230837;
    public static int btnConnect = 2131230808;
    public static int btnWireGuard = 2131230817;
    public static int btnVless = 2131230816;
    public static int btnDownloadZip = 2131230811;
    public static int btnImportWg = 2131230812;
    public static int btnConnectWg = 2131230809;
    public static int btnCopy = 2131230810;
    public static int btnLogout = 2131230814;
  }

  public static final class layout {
    private layout() {}

    public static int activity_login = 2131427357;
    public static int activity_dashboard = 2131427356;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131165322;
    public static int ic_launcher_foreground = 2131165323;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131558400;
    public static int ic_launcher_round = 2131558401;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131689500;
  }

  public static final class xml {
    private xml() {}

    public static int network_security_config = 2131886081;
    public static int file_paths = 2131886080;
  }
}
