package com.dorvania.yicamera.base;

/**
 * The user account under its other name: AccountManager.getInstance() is UserManager's singleton,
 * with its getUser() and login calls.
 */
public class AccountManager extends UserManager {
}
