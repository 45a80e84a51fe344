/*
 * Result of a check for one uid: a return code and a checkAfter value, printable through toString.
 */
package com.dorvania.yicamera.bean;

public class CheckResult {
    public String uid;
    public int checkAfter;
    public int ret;

    @Override
    public String toString() {
        return "checkAfter:" + checkAfter + ",ret:" + ret + ",uid:" + uid;
    }
}
