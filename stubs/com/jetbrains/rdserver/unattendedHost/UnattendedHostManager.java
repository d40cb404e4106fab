// Stand-in for the host IDE: whether the host runs unattended, and the connection manager it uses then.
package com.jetbrains.rdserver.unattendedHost;

import com.intellij.openapi.application.ApplicationManager;
import com.jetbrains.rdserver.j.jc;

public class UnattendedHostManager {
  private final jc connectionManager = new jc();
  private volatile boolean unattendedMode;

  public static UnattendedHostManager getInstance() {
    return ApplicationManager.getApplication().getService(UnattendedHostManager.class);
  }

  public boolean isUnattendedMode() {
    return unattendedMode;
  }

  public void setUnattendedMode(boolean unattendedMode) {
    this.unattendedMode = unattendedMode;
  }

  public jc getConnectionManager() {
    return connectionManager;
  }
}
