package com.ms.lang;

// Stand-in for the Microsoft VM's registry error.

public class RegKeyException extends Exception {

  public RegKeyException(String message) {
    super(message);
  }
}
