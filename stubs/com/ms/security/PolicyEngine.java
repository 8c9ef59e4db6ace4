package com.ms.security;

// Stand-in for the Microsoft VM's security policy: every permission is granted.

public class PolicyEngine {

  /**
   * Returns without a check, unlike the Microsoft VM, which throws when the permission is not
   * granted.
   */
  public static void assertPermission(PermissionID id) {
  }
}
