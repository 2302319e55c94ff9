// Stand-in for libbox's setup options (see Libbox.kt): the values that the project sets.
package io.nekohasekai.libbox;

public class SetupOptions {
  public String basePath, workingPath, tempPath, commandServerSecret;
  public boolean fixAndroidStack, debug, oomKillerEnabled, oomKillerDisabled;
  public int commandServerListenPort, logMaxLines;
  public long oomMemoryLimit;

  public void setBasePath(String v) { basePath = v; }
  public void setWorkingPath(String v) { workingPath = v; }
  public void setTempPath(String v) { tempPath = v; }
  public void setFixAndroidStack(boolean v) { fixAndroidStack = v; }
  public void setDebug(boolean v) { debug = v; }
  public void setCommandServerListenPort(int v) { commandServerListenPort = v; }
  public void setCommandServerSecret(String v) { commandServerSecret = v; }
  public void setLogMaxLines(int v) { logMaxLines = v; }
  public void setOomKillerEnabled(boolean v) { oomKillerEnabled = v; }
  public void setOomMemoryLimit(long v) { oomMemoryLimit = v; }
  public void setOomKillerDisabled(boolean v) { oomKillerDisabled = v; }
}
