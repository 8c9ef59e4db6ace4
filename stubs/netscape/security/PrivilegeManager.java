package netscape.security;

// Stand-in for Netscape's VM privileges: every privilege is granted.

public class PrivilegeManager {

  /**
   * Never refuses, unlike Netscape's VM, which throws when the privilege is denied.
   */
  public static void enablePrivilege(String target) {
    System.out.println("PrivilegeManager granted " + target);
  }
}
