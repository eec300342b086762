/*
 * Finds and calls methods through reflection by name, for boolean checks and getter reads.
 */
package com.selbeto.commons.objects;

import java.lang.reflect.Method;

/**
 * Calls methods and reads bean properties by name
 */
public class ObjectUtils {

  /**
   * Calls the public method of that name whose parameters accept the arguments
   *
   * @return the method's boolean result
   * @throws Exception when the target is null, no such method exists or the method throws
   */
  public static boolean invokeMethod(Object target, String methodName, Object... args) throws Exception {
    for (Method method : target.getClass().getMethods()) {
      Class<?>[] types = method.getParameterTypes();
      if (!method.getName().equals(methodName) || types.length != args.length) {
        continue;
      }
      boolean accepts = true;
      for (int i = 0; i < types.length; i++) {
        // A null argument fits any parameter, but a primitive parameter never matches a non-null
        // argument, since isInstance is false for primitive classes.
        accepts = accepts && (args[i] == null || types[i].isInstance(args[i]));
      }
      if (accepts) {
        // The first public method that fits, in getMethods order, is invoked; its result must be a
        // non-null boolean.
        return (Boolean) method.invoke(target, args);
      }
    }
    throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);
  }

  /**
   * @return the bean property read through its getter, as a String, or null when absent
   */
  public static String getParam(Object target, String name) {
    try {
      // The name email reads getEmail; any failure, such as no getter or an empty name, lands in
      // the catch and gives null.
      Method getter = target.getClass().getMethod("get" + name.substring(0, 1).toUpperCase() + name.substring(1));
      Object value = getter.invoke(target);
      return value == null ? null : String.valueOf(value);
    } catch (Exception e) {
      return null;
    }
  }
}
