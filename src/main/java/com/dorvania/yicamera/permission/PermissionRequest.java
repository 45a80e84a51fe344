/*
 * Marks a method with the request code it handles; it is kept at runtime so reflection can read
 * it.
 */
package com.dorvania.yicamera.permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionRequest {

    int requestCode();
}
