// STAND-IN (not the Facebook SDK): plain stand-in for com.facebook.model.GraphUser.
package com.facebook.model;

public interface GraphUser
{
  String getId();

  String getFirstName();

  String getLastName();

  String getName();
}
