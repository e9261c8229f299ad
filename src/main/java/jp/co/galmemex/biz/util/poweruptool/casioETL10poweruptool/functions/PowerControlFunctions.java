package jp.co.galmemex.biz.util.poweruptool.casioETL10poweruptool.functions;

import jp.co.galmemex.biz.lib.externalserviceprotocolstack.helper.interop.annotation.Invocable;

public class PowerControlFunctions {


  /*
   * system reboot command function
   */
  @Invocable
  public void systemReboot() {}

  /*
   * system shut down command function
   */
  @Invocable
  public void systemShutdown() {}

}
