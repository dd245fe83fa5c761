package org.cyvadex.ios.nav.api;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.api.ApplicationInfo;
import org.cyvadex.ios.nav.api.control.ActivityDetectionControl;
import org.app.nav.NavComponent;

public class ActivityDetector extends ApplicationInfo implements ActivityDetectionControl {
  public static final String[] strings;

  public boolean active;
  public static final Logger logger;
  public NavComponent controller;

  public ActivityDetector() {
    super(strings[1], strings[0]);
  }

  @Override
  public final boolean doInitialize() {
    boolean b = super.doInitialize();

    if (b) {
      this.controller = (NavComponent) RegistryHub.find(NavComponent.class);
      if (controller == null) {
        b = false;
        logger.error(strings[4]);
      }
    }
    return b;
  }

  @Override
  public final void doShutdown() {
    if (this.active) {
      controller.stop();
      active = false;
    }
    controller = null;
    super.doShutdown();
  }

  @Override
  public final int getStatusCode() {
    return 0;
  }

  @Override
  public final String getStatusMessage(int code) {
    return null;
  }

  @Override
  public final boolean pause() {
    return false;
  }

  @Override
  public final boolean resume() {
    return false;
  }

  @Override
  public final boolean start() {
    if (active) {
      logger.info(strings[3]);
      return false;
    }
    this.active = controller.start();
    return active;
  }

  @Override
  public final boolean stop() {
    if (active) {
      controller.stop();
      active = false;
      return true;

    } else {
      logger.info(strings[2]);
      return false;
    }
  }

  // decodes the XOR-masked strings and sets up the logger
  static {
    String[] ss = new String[5];
    String s = "";
    int state = -1;
    int index = 0;
    decode:
    do {
      char[] chars = s.toCharArray();
      int length = chars.length;
      int i = 0;
      while (length > i) {
        chars[i] = (char) (chars[i] ^ "MF\u000B1(".charAt(i % 5));
        ++i;
      }
      String temp = new String(chars).intern();
      switch (state) {
        case 0:
          ss[index] = temp;
          s = "";
          state = 1;
          index = 2;
          break;

        case 1:
          ss[index] = temp;
          s = "";
          state = 2;
          index = 3;
          break;

        case 2:
          ss[index] = temp;
          s = "";
          state = 3;
          index = 4;
          break;

        case 3:
          ss[index] = temp;
          strings = ss;
          logger = Logger.getLogger(ActivityDetectionControl.class);
          break decode;

        default:
          ss[index] = temp;
          s = "";
          state = 0;
          index = 1;
      }
    }
    while (true);
  }
}
