package com.ms.security;

// Stand-in for the Microsoft VM's permission names.

public class PermissionID {

  public static final PermissionID REGISTRY = new PermissionID();
  public static final PermissionID CLIENTSTORE = new PermissionID();
  public static final PermissionID NETIO = new PermissionID();
  public static final PermissionID FILEIO = new PermissionID();
}
