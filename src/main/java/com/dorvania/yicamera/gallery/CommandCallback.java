/*
 * No-op hook, overridden to learn whether commands remain queued.
 */
package com.dorvania.yicamera.gallery;

public class CommandCallback {
  public void onQueueChanged(boolean queued) {
  }
}
