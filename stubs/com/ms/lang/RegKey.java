package com.ms.lang;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

// Stand-in for the Microsoft VM's registry key: the values of the one key
// that Netlet opens, kept as name=value lines in the file that the system
// property registry.file names.

public class RegKey {

  private String file = System.getProperty("registry.file");
  private Properties values = new Properties();

  /**
   * Root, key and access are ignored here, while the Microsoft VM opens that registry key.
   */
  public RegKey(int root, String key, int access) throws RegKeyException {
    try {
      FileInputStream in = new FileInputStream(file);
      values.load(in);
      in.close();
    } catch (Exception e) {
      throw new RegKeyException(key + ": " + e);
    }
  }

  public int getIntValue(String name) throws RegKeyException {
    return Integer.parseInt(getStringValue(name));
  }

  public String getStringValue(String name) throws RegKeyException {
    String value = values.getProperty(name);
    if (value == null) {
      throw new RegKeyException(name + " is not set");
    }
    return value;
  }

  public void setValue(String name, String value) throws RegKeyException {
    values.setProperty(name, value);
    try {
      FileOutputStream out = new FileOutputStream(file);
      values.store(out, null);
      out.close();
    } catch (IOException e) {
      throw new RegKeyException(name + ": " + e);
    }
  }
}
