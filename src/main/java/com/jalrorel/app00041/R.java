package com.jalrorel.app00041;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static final int black = 0x7f050021;

    public static final int purple_200 = 0x7f0502f8;

    public static final int purple_500 = 0x7f0502f9;

    public static final int purple_700 = 0x7f0502fa;

    public static final int teal_200 = 0x7f050307;

    public static final int teal_700 = 0x7f050308;

    public static final int white = 0x7f05030b;
  }

  public static final class dimen {
    private dimen() {}

    public static final int fab_margin = 0x7f060090;
  }

  public static final class drawable {
    private drawable() {}

    public static final int ic_launcher_background = 0x7f070091;

    public static final int ic_launcher_foreground = 0x7f070092;
  }

  public static final class id {
    private id() {}

    public static final int FirstFragment = 0x7f080005;

    public static final int SecondFragment = 0x7f08000d;

    public static final int action_FirstFragment_to_SecondFragment = 0x7f080035;

    public static final int action_SecondFragment_to_FirstFragment = 0x7f080036;

    public static final int action_settings = 0x7f080047;

    public static final int button_first = 0x7f080069;

    public static final int button_second = 0x7f08006a;

    public static final int fab = 0x7f0800bf;

    public static final int nav_graph = 0x7f080139;

    public static final int nav_host_fragment_content_main = 0x7f08013b;

    public static final int textview_first = 0x7f0801dc;

    public static final int textview_second = 0x7f0801dd;

    public static final int toolbar = 0x7f0801e3;
  }

  public static final class layout {
    private layout() {}

    public static final int activity_main = 0x7f0b001c;

    public static final int content_main = 0x7f0b001d;

    public static final int fragment_first = 0x7f0b002e;

    public static final int fragment_second = 0x7f0b002f;
  }

  public static final class menu {
    private menu() {}

    public static final int menu_main = 0x7f0d0000;
  }

  public static final class mipmap {
    private mipmap() {}

    public static final int ic_launcher = 0x7f0e0000;

    public static final int ic_launcher_round = 0x7f0e0001;
  }

  public static final class navigation {
    private navigation() {}

    public static final int nav_graph = 0x7f0f0000;
  }

  public static final class string {
    private string() {}

    public static final int action_settings = 0x7f11001b;

    public static final int app_name = 0x7f11001d;

    public static final int first_fragment_label = 0x7f110036;

    public static final int hello_first_fragment = 0x7f110037;

    public static final int hello_second_fragment = 0x7f110038;

    public static final int next = 0x7f1100a2;

    public static final int previous = 0x7f1100a8;

    public static final int second_fragment_label = 0x7f1100ad;
  }

  public static final class style {
    private style() {}

    public static final int Theme_AppNameToReplace = 0x7f120221;

    public static final int Theme_AppNameToReplace_AppBarOverlay = 0x7f120222;

    public static final int Theme_AppNameToReplace_NoActionBar = 0x7f120223;

    public static final int Theme_AppNameToReplace_PopupOverlay = 0x7f120224;
  }

  public static final class xml {
    private xml() {}

    public static final int backup_rules = 0x7f140000;

    public static final int data_extraction_rules = 0x7f140001;
  }
}
